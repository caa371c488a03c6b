// Stand-in for the Bukkit API (org.bukkit.Statistic): only the statistics this project reads.
package org.bukkit;

public enum Statistic {
    PLAYER_KILLS, DEATHS, MOB_KILLS, PLAY_ONE_MINUTE, MINE_BLOCK(true),
    WALK_ONE_CM, SPRINT_ONE_CM, CROUCH_ONE_CM, SWIM_ONE_CM, FALL_ONE_CM, BOAT_ONE_CM, HORSE_ONE_CM,
    AVIATE_ONE_CM, MINECART_ONE_CM, PIG_ONE_CM, STRIDER_ONE_CM, CLIMB_ONE_CM;

    private final boolean sub;

    Statistic() { this(false); }
    Statistic(boolean sub) { this.sub = sub; }

    /** True when the statistic is kept per block, item or entity type. */
    public boolean isSubstatistic() { return sub; }
}
