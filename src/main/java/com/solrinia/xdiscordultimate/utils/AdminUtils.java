package com.solrinia.xdiscordultimate.utils;

import com.solrinia.xdiscordultimate.XDiscordUltimate;

/**
 * Trusted Discord admins: the user ids listed under discord.trusted-admins in config.yml.
 */
public class AdminUtils {

    private final XDiscordUltimate plugin;

    public AdminUtils(XDiscordUltimate plugin) {
        this.plugin = plugin;
    }

    public boolean isTrustedAdmin(String discordId) {
        // The list is read from the config on every call, so a reload applies at once. A null id
        // is never trusted.
        return discordId != null && plugin.getConfig().getStringList("discord.trusted-admins").contains(discordId);
    }
}
