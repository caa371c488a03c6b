// Stand-in for the Bukkit API (org.bukkit.command.Command): only the members this project calls.
package org.bukkit.command;

import java.util.List;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name, description, usage, permission;
    private final List<String> aliases;

    protected Command(String name, String description, String usage, String permission, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usage = usage;
        this.permission = permission;
        this.aliases = aliases;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usage; }
    public List<String> getAliases() { return aliases; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** By default: names of online players starting with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // With no arguments this lists all online players; Bukkit returns none and sorts ignoring
        // case.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(last)).sorted().collect(Collectors.toList());
    }

    public boolean testPermissionSilent(CommandSender sender) {
        // Bukkit accepts any ';'-separated part of the permission; this stub doesn't split.
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** Tells the sender when the permission is missing. */
    public boolean testPermission(CommandSender sender) {
        if (testPermissionSilent(sender)) return true;
        sender.sendMessage("\u00A7cSorry, you do not have permission to run this command.");
        return false;
    }
}
