package com.solrinia.xdiscordultimate.utils;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Color utility for Minecraft chat text.
 * Supports: Legacy codes, Hex, Gradients, Rainbow and MiniMessage-style tags.
 */
public class ColorUtils {

    // Pre-compiled patterns
    private static final Pattern HEX_PATTERN = Pattern.compile("(?:&#|<#)([A-Fa-f0-9]{6})>?");
    /**
     * The text group is lazy, so a gradient ends at the first closing tag. A gradient nested
     * inside another gradient does not pair up as a nested one.
     */
    private static final Pattern GRADIENT_PATTERN = Pattern.compile("<gradient:?(#[A-Fa-f0-9]{6}):(#[A-Fa-f0-9]{6})>(.+?)</gradient>");
    private static final Pattern RAINBOW_PATTERN = Pattern.compile("<rainbow>(.+?)</rainbow>");
    private static final Pattern BOLD_PATTERN = Pattern.compile("<bold>(.+?)</bold>|<b>(.+?)</b>");
    private static final Pattern ITALIC_PATTERN = Pattern.compile("<italic>(.+?)</italic>|<i>(.+?)</i>|<em>(.+?)</em>");
    private static final Pattern UNDERLINE_PATTERN = Pattern.compile("<underlined>(.+?)</underlined>|<u>(.+?)</u>");
    private static final Pattern STRIKETHROUGH_PATTERN = Pattern.compile("<strikethrough>(.+?)</strikethrough>|<st>(.+?)</st>");
    /** The characters that make a code after & or §, as ChatColor.translateAlternateColorCodes reads them. */
    private static final String CODE_CHARS = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    /**
     * Parse all color formats in the given message.
     * This is the main entry point for color translation.
     *
     * @param message the message to parse
     * @return the colored message
     */
    public static String parse(String message) {
        if (message == null || message.isEmpty()) {
            return message;
        }

        // Apply in order
        message = parseGradients(message);
        // Gradients and rainbow run first because they write a § code before every character, and
        // they keep or drop any & codes inside their text before the final translation turns those
        // codes into §.
        message = parseRainbow(message);
        message = parseFormattingTags(message);
        // Hex runs after the tags but before the & translation, because its output already uses §
        // and needs no further translation.
        message = parseHexColors(message);
        // This runs last so that the & codes written by the tag and gradient steps also become §
        // codes.
        message = ChatColor.translateAlternateColorCodes('&', message);

        return message;
    }

    // ===== HEX COLOR SUPPORT =====

    /**
     * Parse hex colors in formats:
     * - &#RRGGBB
     * - <#RRGGBB>
     *
     * @param message the message
     * @return message with hex colors converted
     */
    public static String parseHexColors(String message) {
        // Each match is replaced in place. Both the "&#" and the "<#" prefixes are accepted, and
        // the trailing ">" is optional.
        Matcher matcher = HEX_PATTERN.matcher(message);
        StringBuffer buffer = new StringBuffer();

        while (matcher.find()) {
            String hex = matcher.group(1);
            String replacement = hexToMinecraft(hex);
            matcher.appendReplacement(buffer, replacement);
        }

        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Convert hex color to Minecraft color format.
     *
     * @param hex the hex color (without #)
     * @return Minecraft color code
     */
    private static String hexToMinecraft(String hex) {
        // The output is a § prefix, then "x", then one § before each hex digit. For example,
        // "ff0000" becomes "§x§f§f§0§0§0§0", which is 14 characters.
        StringBuilder result = new StringBuilder("§x");

        for (char c : hex.toCharArray()) {
            result.append('§').append(c);
        }

        return result.toString();
    }

    // ===== GRADIENT SUPPORT =====

    /**
     * Parse gradients in format:
     * <gradient:#START:#END>Text</gradient>
     *
     * @param message the message
     * @return message with gradients applied
     */
    public static String parseGradients(String message) {
        Matcher matcher = GRADIENT_PATTERN.matcher(message);
        StringBuffer buffer = new StringBuffer();

        while (matcher.find()) {
            String startHex = matcher.group(1);
            String endHex = matcher.group(2);
            String text = matcher.group(3);

            // Color.decode reads the leading "#", so the captured groups are passed in unchanged.
            // The pattern limits each group to six hex digits.
            String gradientText = applyGradient(text, Color.decode(startHex), Color.decode(endHex));
            // The gradient output is quoted so that any "$" or "\" in the user text is not read as
            // a group reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(gradientText));
        }

        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Apply a gradient between two colors to text.
     *
     * @param text the text to apply gradient to
     * @param startColor the starting color
     * @param endColor the ending color
     * @return the gradient-applied text
     */
    public static String applyGradient(String text, Color startColor, Color endColor) {
        StringBuilder result = new StringBuilder();

        // Strip color codes for actual text length
        String plainText = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', text));
        // The length is measured on the text with its codes stripped, so color codes do not
        // stretch the gradient. Text made only of codes is returned unchanged.
        int plainLength = plainText.length();

        if (plainLength == 0) {
            return text;
        }

        int plainIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // Check if this is a color code
            if ((c == '&' || c == '§') && i + 1 < text.length() && CODE_CHARS.indexOf(text.charAt(i + 1)) >= 0) {
                // An existing code pair is copied through as it is, and it does not advance the
                // gradient position. A lone & or §, at the very end or before a character that
                // makes no code, is colored like any other character.
                result.append(c).append(text.charAt(i + 1));
                i++; // Skip the code character
                continue;
            }

            // Calculate interpolation factor
            float ratio = plainLength > 1 ? (float) plainIndex / (plainLength - 1) : 0;

            // Interpolate color
            int red = (int) (startColor.getRed() + ratio * (endColor.getRed() - startColor.getRed()));
            int green = (int) (startColor.getGreen() + ratio * (endColor.getGreen() - startColor.getGreen()));
            int blue = (int) (startColor.getBlue() + ratio * (endColor.getBlue() - startColor.getBlue()));

            // Each channel stays within 0 to 255 because the ratio is between 0 and 1, so every
            // value fits in two hex digits.
            String hex = String.format("%02x%02x%02x", red, green, blue);
            result.append(hexToMinecraft(hex)).append(c);

            plainIndex++;
        }

        return result.toString();
    }

    // ===== RAINBOW SUPPORT =====

    /**
     * Parse rainbow text in format:
     * <rainbow>Text</rainbow>
     *
     * @param message the message
     * @return message with rainbow applied
     */
    public static String parseRainbow(String message) {
        Matcher matcher = RAINBOW_PATTERN.matcher(message);
        StringBuffer buffer = new StringBuffer();

        while (matcher.find()) {
            String text = matcher.group(1);
            String rainbowText = applyRainbow(text);
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(rainbowText));
        }

        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Apply rainbow colors to text.
     *
     * @param text the text
     * @return rainbow-colored text
     */
    public static String applyRainbow(String text) {
        StringBuilder result = new StringBuilder();
        // The length is measured on the stripped text, as in applyGradient. Unlike there, existing
        // code pairs are dropped below, so the rainbow replaces any colors already in the text.
        String plainText = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', text));
        int plainLength = plainText.length();

        if (plainLength == 0) {
            return text;
        }

        // Rainbow colors
        Color[] rainbowColors = {
            new Color(255, 0, 0),     // Red
            new Color(255, 127, 0),   // Orange
            new Color(255, 255, 0),   // Yellow
            new Color(0, 255, 0),     // Green
            new Color(0, 255, 255),   // Cyan
            new Color(0, 0, 255),     // Blue
            new Color(127, 0, 255),   // Purple
        };

        int plainIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // Check if this is a color code
            if ((c == '&' || c == '§') && i + 1 < text.length() && CODE_CHARS.indexOf(text.charAt(i + 1)) >= 0) {
                // Drop existing color codes
                i++; // Skip the code character
                continue;
            }

            // Calculate which rainbow color to use
            float position = (float) plainIndex / plainLength * (rainbowColors.length - 1);
            int colorIndex = (int) position;
            float colorRatio = position - colorIndex;

            // Ensure we don't exceed array bounds
            if (colorIndex >= rainbowColors.length - 1) {
                // This keeps colorIndex + 1 inside the array by clamping to the end of the last
                // segment.
                colorIndex = rainbowColors.length - 2;
                colorRatio = 1.0f;
            }

            // Interpolate between two rainbow colors
            Color startColor = rainbowColors[colorIndex];
            Color endColor = rainbowColors[colorIndex + 1];

            int red = (int) (startColor.getRed() + colorRatio * (endColor.getRed() - startColor.getRed()));
            int green = (int) (startColor.getGreen() + colorRatio * (endColor.getGreen() - startColor.getGreen()));
            int blue = (int) (startColor.getBlue() + colorRatio * (endColor.getBlue() - startColor.getBlue()));

            String hex = String.format("%02x%02x%02x", red, green, blue);
            result.append(hexToMinecraft(hex)).append(c);

            plainIndex++;
        }

        return result.toString();
    }

    // ===== FORMATTING TAGS =====

    /**
     * Parse formatting tags:
     * - <bold> or <b>
     * - <italic> or <i> or <em>
     * - <underlined> or <u>
     * - <strikethrough> or <st>
     *
     * @param message the message
     * @return message with formatting applied
     */
    public static String parseFormattingTags(String message) {
        // Bold
        message = BOLD_PATTERN.matcher(message).replaceAll(result -> {
            // Only one alternative can match, so exactly one group is non-null.
            String content = result.group(1) != null ? result.group(1) : result.group(2);
            // The closing &r resets colors as well as formatting, so any color set before the tag
            // is lost after it. The lazy group ends at the first closing tag of the same kind.
            return Matcher.quoteReplacement("&l" + content + "&r");
        });

        // Italic
        message = ITALIC_PATTERN.matcher(message).replaceAll(result -> {
            // Three alternatives match here, so the third group is the fallback when neither of
            // the first two matched.
            String content = result.group(1) != null ? result.group(1) :
                           result.group(2) != null ? result.group(2) : result.group(3);
            return Matcher.quoteReplacement("&o" + content + "&r");
        });

        // Underline
        message = UNDERLINE_PATTERN.matcher(message).replaceAll(result -> {
            String content = result.group(1) != null ? result.group(1) : result.group(2);
            return Matcher.quoteReplacement("&n" + content + "&r");
        });

        // Strikethrough
        message = STRIKETHROUGH_PATTERN.matcher(message).replaceAll(result -> {
            String content = result.group(1) != null ? result.group(1) : result.group(2);
            return Matcher.quoteReplacement("&m" + content + "&r");
        });

        // Color tags (MiniMessage-style)
        message = message.replace("<red>", "&c").replace("</red>", "&r");
        message = message.replace("<green>", "&a").replace("</green>", "&r");
        message = message.replace("<blue>", "&9").replace("</blue>", "&r");
        message = message.replace("<yellow>", "&e").replace("</yellow>", "&r");
        message = message.replace("<gold>", "&6").replace("</gold>", "&r");
        message = message.replace("<aqua>", "&b").replace("</aqua>", "&r");
        message = message.replace("<white>", "&f").replace("</white>", "&r");
        message = message.replace("<gray>", "&7").replace("</gray>", "&r");
        message = message.replace("<dark_gray>", "&8").replace("</dark_gray>", "&r");
        message = message.replace("<dark_red>", "&4").replace("</dark_red>", "&r");
        message = message.replace("<dark_green>", "&2").replace("</dark_green>", "&r");
        message = message.replace("<dark_blue>", "&1").replace("</dark_blue>", "&r");
        message = message.replace("<dark_aqua>", "&3").replace("</dark_aqua>", "&r");
        message = message.replace("<dark_purple>", "&5").replace("</dark_purple>", "&r");
        message = message.replace("<light_purple>", "&d").replace("</light_purple>", "&r");
        message = message.replace("<black>", "&0").replace("</black>", "&r");

        // Reset tag
        message = message.replace("<reset>", "&r").replace("<r>", "&r");

        return message;
    }

    // ===== CONVENIENCE METHODS =====

    /**
     * Create a simple gradient from hex strings.
     *
     * @param text the text
     * @param startHex start color (e.g., "#FF0000")
     * @param endHex end color (e.g., "#00FF00")
     * @return gradient-applied text
     */
    public static String gradient(String text, String startHex, String endHex) {
        // Color.decode accepts "#RRGGBB" and also "0x" and octal forms. A string it cannot parse
        // throws NumberFormatException.
        return applyGradient(text, Color.decode(startHex), Color.decode(endHex));
    }

    /**
     * Strip all color codes from text.
     *
     * @param message the message
     * @return message without colors
     */
    public static String stripAll(String message) {
        // Remove hex colors
        message = HEX_PATTERN.matcher(message).replaceAll("");
        // Remove legacy colors
        return ChatColor.stripColor(message);
    }

    /**
     * XDiscord special gradient (Cyan to Blue).
     *
     * @param text the text
     * @return branded XDiscord gradient
     */
    public static String xdiscordGradient(String text) {
        return applyGradient(text, new Color(0x55FFFF), new Color(0x5555FF));
    }

    /**
     * Fire gradient (Red to Orange).
     *
     * @param text the text
     * @return fire gradient
     */
    public static String fireGradient(String text) {
        return applyGradient(text, new Color(0xFF5555), new Color(0xFFAA00));
    }

    /**
     * Ocean gradient (Aqua to Blue).
     *
     * @param text the text
     * @return ocean gradient
     */
    public static String oceanGradient(String text) {
        return applyGradient(text, new Color(0x00AAAA), new Color(0x5555FF));
    }

    /**
     * Sunset gradient (Purple to Orange).
     *
     * @param text the text
     * @return sunset gradient
     */
    public static String sunsetGradient(String text) {
        return applyGradient(text, new Color(0xFF55FF), new Color(0xFFAA00));
    }

    /**
     * Forest gradient (Green shades).
     *
     * @param text the text
     * @return forest gradient
     */
    public static String forestGradient(String text) {
        return applyGradient(text, new Color(0x55FF55), new Color(0x00AA00));
    }

    /**
     * Gold gradient.
     *
     * @param text the text
     * @return gold gradient
     */
    public static String goldGradient(String text) {
        return applyGradient(text, new Color(0xFFFF55), new Color(0xFFAA00));
    }
}
