// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager): only the members this project calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the listener's @EventHandler methods with their events' handler lists. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Runs the handlers by priority; a handler's exception is logged, not thrown. */
    void callEvent(Event event);
    /** By exact name, enabled or not; null if none. */
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
    void disablePlugin(Plugin plugin);
}
