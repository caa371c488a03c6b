/*
 * Static helpers that build Discord embed builders for replies. Each of successEmbed, errorEmbed
 * and warningEmbed puts a fixed symbol before the title, sets the matching colour constant and
 * stamps the current time through the shared embed method. The builder is returned unbuilt, so
 * callers can add fields or a footer before building it.
 */
package com.solrinia.xdiscordultimate.utils;

import java.awt.Color;
import java.time.Instant;

import net.dv8tion.jda.api.EmbedBuilder;

/**
 * Colours and ready-made embeds for Discord replies.
 */
public class EmbedUtils {

    public static final Color SUCCESS = new Color(85, 255, 85);
    public static final Color WARNING = new Color(255, 170, 0);
    public static final Color ERROR = new Color(255, 85, 85);
    public static final Color BRAND_PRIMARY = new Color(85, 85, 255);

    public static EmbedBuilder successEmbed(String title, String description) {
        return embed("\u2705 " + title, description, SUCCESS);
    }

    public static EmbedBuilder errorEmbed(String title, String description) {
        return embed("\u274c " + title, description, ERROR);
    }

    public static EmbedBuilder warningEmbed(String title, String description) {
        return embed("\u26a0\ufe0f " + title, description, WARNING);
    }

    /**
     * The timestamp is taken when the builder is made, not when the message is sent.
     */
    private static EmbedBuilder embed(String title, String description, Color color) {
        return new EmbedBuilder()
                .setTitle(title)
                .setDescription(description)
                .setColor(color)
                .setTimestamp(Instant.now());
    }
}
