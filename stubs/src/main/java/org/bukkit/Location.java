// Stand-in for the Bukkit API (org.bukkit.Location): a place in a world, for Player.playSound.
package org.bukkit;

public class Location {
    private final World world;

    public Location(World world) { this.world = world; }

    public World getWorld() { return world; }
}
