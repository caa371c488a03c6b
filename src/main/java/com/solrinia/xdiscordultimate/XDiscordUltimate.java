package com.solrinia.xdiscordultimate;

import com.solrinia.xdiscordultimate.commands.DiscordCommand;
import com.solrinia.xdiscordultimate.commands.LanguageCommand;
import com.solrinia.xdiscordultimate.commands.StatsCommand;
import com.solrinia.xdiscordultimate.commands.XDiscordSetupCommand;
import com.solrinia.xdiscordultimate.database.DatabaseManager;
import com.solrinia.xdiscordultimate.discord.DiscordManager;
import com.solrinia.xdiscordultimate.discord.SlashCommandManager;
import com.solrinia.xdiscordultimate.hooks.PlaceholderAPIExpansion;
import com.solrinia.xdiscordultimate.modules.Module;
import com.solrinia.xdiscordultimate.modules.ModuleManager;
import com.solrinia.xdiscordultimate.utils.AdminUtils;
import com.solrinia.xdiscordultimate.utils.ColorUtils;
import com.solrinia.xdiscordultimate.utils.MessageManager;
import com.solrinia.xdiscordultimate.utils.VersionUtils;
import com.solrinia.xdiscordultimate.utils.WebhookManager;

import java.util.logging.Level;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: creates and joins every part, and serves /xdiscord.
 */
public class XDiscordUltimate extends JavaPlugin implements Listener {

    private MessageManager messageManager;
    private DatabaseManager databaseManager;
    private AdminUtils adminUtils;
    private WebhookManager webhookManager;
    private ModuleManager moduleManager;
    private SlashCommandManager slashCommandManager;
    private DiscordManager discordManager;
    private XDiscordSetupCommand setupCommand;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        if (!VersionUtils.isSupported()) {
            getLogger().warning("Server version " + VersionUtils.getVersionString() + " is not supported; supported: "
                    + VersionUtils.getSupportedVersions());
        }
        databaseManager = new DatabaseManager(this);
        try {
            databaseManager.initialize();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Could not open the database", e);
        }
        messageManager = new MessageManager(this);
        adminUtils = new AdminUtils(this);
        webhookManager = new WebhookManager(this);
        moduleManager = new ModuleManager(this);
        slashCommandManager = new SlashCommandManager(this);
        discordManager = new DiscordManager(this);
        setupCommand = new XDiscordSetupCommand(this);

        getCommand("discord").setExecutor(new DiscordCommand(this));
        getCommand("stats").setExecutor(new StatsCommand(this));
        LanguageCommand languageCommand = new LanguageCommand(this);
        getCommand("language").setExecutor(languageCommand);
        getCommand("language").setTabCompleter(languageCommand);
        getCommand("xdiscord").setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);

        if (isPlaceholderAPIEnabled()) {
            new PlaceholderAPIExpansion(this).register();
            getLogger().info("Registered PlaceholderAPI placeholders");
        }

        moduleManager.enableModules();
        discordManager.start();
        getLogger().info("XDiscordUltimate enabled");
    }

    @Override
    public void onDisable() {
        if (moduleManager != null) moduleManager.disableModules();
        if (discordManager != null) discordManager.shutdown();
        if (databaseManager != null) databaseManager.close();
        if (webhookManager != null) webhookManager.shutdown();
    }

    /**
     * Console lines go to an open console setup first.
     */
    @EventHandler
    public void onServerCommand(ServerCommandEvent event) {
        if (setupCommand.handleConsoleInput(event.getSender(), event.getCommand())) {
            event.setCancelled(true);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Commands of disabled modules land here too; the server then shows their usage.
        if (!command.getName().equalsIgnoreCase("xdiscord")) return false;
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        if (sub.equals("setup")) {
            return setupCommand.onCommand(sender, command, label, args);
        }
        if (!sub.equals("status") && !sub.equals("reload")) {
            messageManager.sendMessage(sender, "errors.invalid-usage", "%usage%", "/xdiscord <setup|status|reload>");
            return true;
        }
        if (!sender.hasPermission("xdiscord.admin")) {
            messageManager.sendMessage(sender, "errors.no-permission");
            return true;
        }
        if (sub.equals("reload")) {
            moduleManager.disableModules();
            discordManager.shutdown();
            reloadConfig();
            moduleManager.enableModules();
            discordManager.start();
            sender.sendMessage(ColorUtils.parse("&aXDiscordUltimate reloaded."));
            return true;
        }
        JDA jda = discordManager.getJDA();
        Guild guild = discordManager.getMainGuild();
        sender.sendMessage(ColorUtils.parse("<gradient:#55FFFF:#5555FF>\u2501\u2501\u2501 XDiscordUltimate Status \u2501\u2501\u2501</gradient>"));
        sender.sendMessage(ColorUtils.parse("&7Discord: " + (jda == null ? "&cNot connected"
                : (discordManager.isReady() ? "&aConnected" : "&e" + jda.getStatus()) + " &7as &f" + jda.getSelfUser().getName())));
        sender.sendMessage(ColorUtils.parse("&7Main guild: " + (guild == null ? "&cNot found" : "&f" + guild.getName() + " &7(" + guild.getMemberCount() + " members)")));
        sender.sendMessage(ColorUtils.parse("&7Modules: &f" + moduleManager.getModules().values().stream()
                .filter(Module::isEnabled).map(Module::getName).collect(Collectors.joining(", "))));
        return true;
    }

    public boolean isLuckPermsEnabled() {
        return getServer().getPluginManager().isPluginEnabled("LuckPerms");
    }

    public boolean isPlaceholderAPIEnabled() {
        return getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    public String parsePlaceholders(String text, Player player) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public AdminUtils getAdminUtils() {
        return adminUtils;
    }

    public WebhookManager getWebhookManager() {
        return webhookManager;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public SlashCommandManager getSlashCommandManager() {
        return slashCommandManager;
    }

    public DiscordManager getDiscordManager() {
        return discordManager;
    }
}
