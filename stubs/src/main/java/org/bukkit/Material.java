// Stand-in for the Bukkit API (org.bukkit.Material): a few blocks and an item, none of them legacy.
package org.bukkit;

public enum Material {
    STONE, DIRT, COBBLESTONE, OAK_LOG, DIAMOND_ORE, DIAMOND(false);

    private final boolean block;

    Material() { this(true); }
    Material(boolean block) { this.block = block; }

    public boolean isBlock() { return block; }

    /** Bukkit keeps pre-1.13 names as legacy materials; the stand-in has none. */
    public boolean isLegacy() { return false; }
}
