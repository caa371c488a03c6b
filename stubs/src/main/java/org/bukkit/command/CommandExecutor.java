// Stand-in for the Bukkit API (org.bukkit.command.CommandExecutor).
package org.bukkit.command;

public interface CommandExecutor {
    /** Returning false makes the server print the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
