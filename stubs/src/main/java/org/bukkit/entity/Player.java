// Stand-in for the Bukkit API (org.bukkit.entity.Player): only the members this project calls.
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.conversations.Conversable;

public interface Player extends OfflinePlayer, CommandSender, Conversable {
    World getWorld();
    /** The player who killed this one, set while a death is handled. */
    Player getKiller();
}
