package com.solrinia.xdiscordultimate.database;

import com.solrinia.xdiscordultimate.XDiscordUltimate;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * SQLite storage in the plug-in's data folder: the links between Minecraft players and Discord
 * users, and each player's chosen locale.
 */
public class DatabaseManager {

    private final XDiscordUltimate plugin;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "XDiscord-Database"));
    private Connection connection;

    public DatabaseManager(XDiscordUltimate plugin) {
        this.plugin = plugin;
    }

    public synchronized void initialize() throws SQLException, ClassNotFoundException {
        plugin.getDataFolder().mkdirs();
        // Registers the driver from the plug-in's own class loader, which DriverManager does not scan.
        Class.forName("org.sqlite.JDBC");
        File file = new File(plugin.getDataFolder(), "database.db");
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS linked_accounts ("
                    + "minecraft_uuid TEXT PRIMARY KEY, discord_id TEXT NOT NULL UNIQUE, linked_at INTEGER NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_locales ("
                    + "minecraft_uuid TEXT PRIMARY KEY, locale TEXT NOT NULL)");
        }
    }

    public CompletableFuture<String> getDiscordId(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> getDiscordIdSync(uuid), executor);
    }

    public CompletableFuture<UUID> getMinecraftUUID(String discordId) {
        return CompletableFuture.supplyAsync(() -> getMinecraftUuidSync(discordId), executor);
    }

    public String getDiscordIdSync(UUID uuid) {
        return query("SELECT discord_id FROM linked_accounts WHERE minecraft_uuid = ?", uuid.toString());
    }

    public UUID getMinecraftUuidSync(String discordId) {
        String uuid = query("SELECT minecraft_uuid FROM linked_accounts WHERE discord_id = ?", discordId);
        return uuid != null ? UUID.fromString(uuid) : null;
    }

    /**
     * Returns false when the player or the Discord user is linked already.
     */
    public boolean linkAccount(UUID uuid, String discordId) {
        return update("INSERT INTO linked_accounts (minecraft_uuid, discord_id, linked_at) VALUES (?, ?, ?)",
                uuid.toString(), discordId, System.currentTimeMillis());
    }

    public void unlinkAccount(UUID uuid) {
        update("DELETE FROM linked_accounts WHERE minecraft_uuid = ?", uuid.toString());
    }

    public String getPlayerLocale(UUID uuid) {
        return query("SELECT locale FROM player_locales WHERE minecraft_uuid = ?", uuid.toString());
    }

    public void setPlayerLocale(UUID uuid, String locale) {
        update("INSERT OR REPLACE INTO player_locales (minecraft_uuid, locale) VALUES (?, ?)", uuid.toString(), locale);
    }

    private synchronized String query(String sql, String value) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database query failed", e);
            return null;
        }
    }

    private synchronized boolean update(String sql, Object... values) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database update failed", e);
            return false;
        }
    }

    public synchronized void close() {
        executor.shutdown();
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to close the database", e);
        }
    }
}
