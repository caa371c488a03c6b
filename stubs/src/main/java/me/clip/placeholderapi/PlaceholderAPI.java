// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI): replaces %identifier_params%
// through the registered expansions.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    private PlaceholderAPI() {}

    private static PlaceholderAPIPlugin plugin() { return (PlaceholderAPIPlugin) Bukkit.getPluginManager().getPlugin("PlaceholderAPI"); }

    /** A placeholder whose expansion is missing or answers null stays as it is. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = plugin().expansions.get(m.group(1).toLowerCase());
            String v = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(b, Matcher.quoteReplacement(v == null ? m.group() : v));
        }
        return m.appendTail(b).toString();
    }

    public static boolean registerExpansion(PlaceholderExpansion e) {
        plugin().expansions.put(e.getIdentifier().toLowerCase(), e);
        return true;
    }
}
