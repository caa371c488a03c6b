/*
 * Keeps one Discord message in a configured channel updated with a live server summary. Settings
 * are read on enable, but the repeating asynchronous timer starts only once Discord reports ready.
 * Each run builds a fresh embed and edits the stored message. If no message is stored, or it can
 * no longer be fetched, the run posts a new one and saves its ID to the plugin config so later
 * runs edit it. Disabling cancels the timer, and forceUpdate queues one extra refresh outside the
 * schedule.
 */
package com.solrinia.xdiscordultimate.modules.serverstatus;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.Module;
import com.solrinia.xdiscordultimate.utils.EmbedUtils;

import java.awt.Color;
import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.scheduler.BukkitTask;

/**
 * Auto-updating server status embed in Discord.
 */
public class ServerStatusModule extends Module {

    /**
     * Null until Discord is ready and again after disable, so every cancel checks it first.
     */
    private BukkitTask updateTask;
    /**
     * An empty ID means no message exists yet, which makes the next update post one.
     */
    private String statusMessageId;
    private String statusChannelId;
    private int updateInterval;

    public ServerStatusModule(XDiscordUltimate plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "Server Status";
    }

    @Override
    public String getDescription() {
        return "Auto-updating server status embed in Discord";
    }

    @Override
    protected void onEnable() {
        // Only settings are loaded here; the timer waits for onDiscordReady because each run
        // returns early while Discord is missing or not ready.
        loadConfiguration();
        info("Server status module enabled");
        // Start updater after Discord is ready, not immediately
    }

    @Override
    protected void onDisable() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        info("Server status module disabled");
    }

    @Override
    public void onDiscordReady() {
        // Start the status updater once Discord is ready
        startStatusUpdater();
    }

    /**
     * Falls back to empty IDs and a 60-second interval when the module's config section is null.
     */
    private void loadConfiguration() {
        ConfigurationSection config = getConfig();
        if (config != null) {
            statusChannelId = config.getString("channel-id", "");
            updateInterval = config.getInt("update-interval", 60);
            statusMessageId = config.getString("message-id", "");
        } else {
            // Set defaults if config is null
            statusChannelId = "";
            updateInterval = 60;
            statusMessageId = "";
        }
    }

    private void startStatusUpdater() {
        // Cancelling first keeps a repeated ready callback from leaving two timers posting at
        // once.
        if (updateTask != null) {
            updateTask.cancel();
        }

        // Delay and period are in ticks at 20 per second, so a 60-second interval becomes a
        // 1200-tick period after a 20-tick first delay.
        updateTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            updateStatusEmbed();
        }, 20L, updateInterval * 20L); // 1 second delay, then every interval

        info("Status updater started (interval: " + updateInterval + "s)");
    }

    private void updateStatusEmbed() {
        if (plugin.getDiscordManager() == null || !plugin.getDiscordManager().isReady()) {
            return;
        }

        if (statusChannelId == null || statusChannelId.isEmpty()) {
            return;
        }

        TextChannel channel = 
                plugin.getDiscordManager().getTextChannelById(statusChannelId);
        if (channel == null) {
            debug("Status channel not found: " + statusChannelId);
            return;
        }

        EmbedBuilder embed = buildStatusEmbed();

        // Both branches queue on JDA and return before Discord answers; any failure to fetch the
        // stored message falls back to posting a new one.
        if (statusMessageId != null && !statusMessageId.isEmpty()) {
            // Try to edit existing message
            channel.retrieveMessageById(statusMessageId).queue(
                    message -> message.editMessageEmbeds(embed.build()).queue(),
                    error -> {
                        // Message not found, create new one
                        createNewStatusMessage(channel, embed);
                    }
            );
        } else {
            // Create new message
            createNewStatusMessage(channel, embed);
        }
    }

    private void createNewStatusMessage(TextChannel channel, EmbedBuilder embed) {
        channel.sendMessageEmbeds(embed.build()).queue(message -> {
            // The new ID is kept in memory and written to the config file, so later runs and
            // restarts edit this message instead of posting another.
            statusMessageId = message.getId();
            // Save the message ID to config for persistence
            plugin.getConfig().set("features.server-status.message-id", statusMessageId);
            plugin.saveConfig();
            debug("Created new status message: " + statusMessageId);
        });
    }

    public EmbedBuilder buildStatusEmbed() {
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int maxPlayers = Bukkit.getMaxPlayers();
        double tps = getTPS();

        // Used heap is total minus free; both figures are integer-divided to whole mebibytes,
        // dropping fractions.
        long usedMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024;
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;

        long uptime = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
        String uptimeStr = formatUptime(uptime);

        String playerList = getPlayerList();

        // For example, 16.4 TPS is below 18 but at least 15, so it gets WARNING and "Good";
        // anything under 15 gets ERROR and "Lag".
        Color statusColor = tps >= 18 ? EmbedUtils.SUCCESS :
                tps >= 15 ? EmbedUtils.WARNING : EmbedUtils.ERROR;

        // The Version field keeps only the text before the first hyphen, so "1.20.4-R0.1-SNAPSHOT"
        // shows as "1.20.4".
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("Server Status")
                .setColor(statusColor)
                .addField("Players", onlinePlayers + "/" + maxPlayers, true)
                .addField("TPS", String.format("%.1f", tps), true)
                .addField("Memory", usedMemory + "/" + maxMemory + " MB", true)
                .addField("Uptime", uptimeStr, true)
                .addField("Version", Bukkit.getBukkitVersion().split("-")[0], true)
                .addField("Status", tps >= 18 ? "Excellent" : tps >= 15 ? "Good" : "Lag", true)
                .setTimestamp(Instant.now())
                .setFooter("Last updated");

        if (!playerList.isEmpty()) {
            embed.addField("Online Players", playerList, false);
        }

        return embed;
    }

    /**
     * Shows at most 20 names and adds a count for the rest, so 23 players give 20 names then " +3
     * more", all wrapped in backticks.
     */
    private String getPlayerList() {
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return "*No players online*";
        }

        String players = Bukkit.getOnlinePlayers().stream()
                .map(OfflinePlayer::getName)
                .limit(20)
                .collect(Collectors.joining(", "));

        if (Bukkit.getOnlinePlayers().size() > 20) {
            players += " +" + (Bukkit.getOnlinePlayers().size() - 20) + " more";
        }

        return "`" + players + "`";
    }

    /**
     * Leftover seconds are dropped and leading zero units are omitted: 90061 s gives "1d 1h 1m",
     * 3599 s gives "59m".
     */
    private String formatUptime(long seconds) {
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;

        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        } else if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else {
            return minutes + "m";
        }
    }

    /**
     * Reads the server's recentTps array by reflection and returns its first entry capped at 20.0.
     * Any reflective failure reports a full 20.0.
     */
    public double getTPS() {
        try {
            Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            double[] tps = (double[]) server.getClass().getField("recentTps").get(server);
            return Math.min(20.0, tps[0]);
        } catch (Exception e) {
            return 20.0;
        }
    }

    /**
     * Force update the status embed immediately.
     */
    public void forceUpdate() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::updateStatusEmbed);
    }
}
