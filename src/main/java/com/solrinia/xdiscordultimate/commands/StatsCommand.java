/*
 * Shows player statistics from PlayerStatsModule. It fetches the module, takes the target name
 * from the first argument or else the sender's own name, then sends whatever text the module
 * formats for that name. Console senders must name a player.
 */
package com.solrinia.xdiscordultimate.commands;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.stats.PlayerStatsModule;
import com.solrinia.xdiscordultimate.utils.ColorUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Stats command - view player statistics
 */
public class StatsCommand implements CommandExecutor {

    private final XDiscordUltimate plugin;

    public StatsCommand(XDiscordUltimate plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        PlayerStatsModule statsModule = plugin.getModuleManager().getModule(PlayerStatsModule.class);
        
        // A module missing from the manager and one that is present but disabled both get the same
        // error, and the command stops before any lookup.
        if (statsModule == null || !statsModule.isEnabled()) {
            sender.sendMessage(ColorUtils.parse("<gradient:#FF5555:#AA0000>Error!</gradient> &7Stats module is not enabled!"));
            return true;
        }

        String targetName;
        
        if (args.length > 0) {
            // Only the first argument is used, and later ones are ignored. The name is passed to
            // getStats exactly as typed, with no check that such a player exists.
            targetName = args[0];
        } else {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ColorUtils.parse("<gradient:#FF5555:#FFAA00>Usage:</gradient> &e/stats <player>"));
                return true;
            }
            targetName = sender.getName();
        }
        
        // Get stats
        PlayerStatsModule.PlayerStats stats = statsModule.getStats(targetName);
        String message = statsModule.formatStatsMessage(stats);
        
        sender.sendMessage(message);
        return true;
    }
}
