// Stand-in for PlaceholderAPI's plug-in (me.clip.placeholderapi.PlaceholderAPIPlugin): holds the expansions.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
}
