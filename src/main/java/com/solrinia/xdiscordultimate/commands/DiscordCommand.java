/*
 * Handles the Discord invite command. It reads the invite URL and guild name from the plugin
 * config, then sends them to the sender as three colored lines. When no usable URL is set, it
 * instead tells the sender to ask an admin.
 */
package com.solrinia.xdiscordultimate.commands;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.utils.ColorUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Discord invite command - sends the sender the server's Discord invite URL.
 */
public class DiscordCommand implements CommandExecutor {

    private final XDiscordUltimate plugin;

    public DiscordCommand(XDiscordUltimate plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String inviteUrl = plugin.getConfig().getString("discord.invite-url", "");
        String guildName = plugin.getConfig().getString("discord.guild-name", "Discord Server");

        // A URL counts as usable only if it starts with "http". The empty default fails this
        // check, and so does a bare value like "discord.gg/x", which takes the error branch.
        if (inviteUrl == null || inviteUrl.isEmpty() || !inviteUrl.startsWith("http")) {
            sender.sendMessage(ColorUtils.parse("<gradient:#FF5555:#FFAA00>Discord invite not configured!</gradient> &7Ask an admin to set &ediscord.invite-url&7 in config.yml."));
            return true;
        }

        sender.sendMessage(ColorUtils.parse("<gradient:#55FFFF:#5555FF>━━━ Discord ━━━</gradient>"));
        sender.sendMessage(ColorUtils.parse("&7Join our Discord: &f" + guildName));
        sender.sendMessage(ColorUtils.parse("&e" + inviteUrl));
        return true;
    }
}
