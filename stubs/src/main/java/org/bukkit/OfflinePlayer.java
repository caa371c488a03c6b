// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): only the members this project calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    /** The online player, or null. */
    Player getPlayer();
    /** Throws IllegalArgumentException for a statistic that needs a block, item or entity. */
    int getStatistic(Statistic statistic);
    /** Throws IllegalArgumentException unless the statistic is kept per block and the material is a block. */
    int getStatistic(Statistic statistic, Material material);
    boolean isWhitelisted();
    void setWhitelisted(boolean value);
    boolean isOp();
    void setOp(boolean value);
}
