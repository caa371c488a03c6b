package com.solrinia.xdiscordultimate.modules;

import com.solrinia.xdiscordultimate.XDiscordUltimate;

import java.util.Collections;
import java.util.List;

import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Base class of every feature module. A module's id is its name in lower case with spaces as
 * dashes ("Server Status" is "server-status"), and its settings are the section
 * features.&lt;id&gt; of config.yml.
 */
public abstract class Module {

    protected final XDiscordUltimate plugin;
    private volatile boolean enabled;

    public Module(XDiscordUltimate plugin) {
        this.plugin = plugin;
    }

    public abstract String getName();

    public abstract String getDescription();

    protected abstract void onEnable();

    protected abstract void onDisable();

    /**
     * Called once the bot is connected, for modules that attach Discord listeners.
     */
    public void onDiscordReady() {
    }

    public String getId() {
        return getName().toLowerCase().replace(' ', '-');
    }

    public boolean isEnabled() {
        return enabled;
    }

    void enable() {
        onEnable();
        enabled = true;
    }

    void disable() {
        enabled = false;
        onDisable();
    }

    public ConfigurationSection getConfig() {
        return plugin.getConfig().getConfigurationSection("features." + getId());
    }

    public List<SlashCommandData> getSlashCommands() {
        return Collections.emptyList();
    }

    /**
     * Returns true when this module answered the command.
     */
    public boolean handleSlashCommand(SlashCommandInteractionEvent event) {
        return false;
    }

    /**
     * Returns true when this module answered the text command ("!command args").
     */
    public boolean handleTextCommand(MessageReceivedEvent event, String command, String args) {
        return false;
    }

    protected void info(String message) {
        plugin.getLogger().info("[" + getName() + "] " + message);
    }

    protected void warning(String message) {
        plugin.getLogger().warning("[" + getName() + "] " + message);
    }

    protected void debug(String message) {
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("[" + getName() + "] [Debug] " + message);
        }
    }
}
