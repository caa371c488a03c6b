// Stand-in for the Bukkit API (org.bukkit.Server): only the members this project calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    String getIp();
    int getPort();
    String getMotd();
    int getMaxPlayers();
    Collection<? extends Player> getOnlinePlayers();
    OfflinePlayer[] getOfflinePlayers();
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    PluginCommand getPluginCommand(String name);
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    int broadcastMessage(String message);
}
