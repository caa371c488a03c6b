// Stand-in for the Bukkit API (org.bukkit.event.Listener): holds @EventHandler methods.
package org.bukkit.event;

public interface Listener {}
