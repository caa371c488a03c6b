// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand): a command declared in plugin.yml.
package org.bukkit.command;

import java.util.*;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** From the command's entry in plugin.yml: description, usage, permission, aliases. */
    public PluginCommand(String name, Plugin plugin, Map<?, ?> yml) {
        super(name, String.valueOf(yml.get("description") == null ? "" : yml.get("description")),
                yml.get("usage") == null ? "/" + name : yml.get("usage").toString(),
                yml.get("permission") == null ? null : yml.get("permission").toString(), aliases(yml.get("aliases")));
        this.plugin = plugin;
        this.executor = (CommandExecutor) plugin;
    }

    private static List<String> aliases(Object o) {
        List<String> r = new ArrayList<>();
        if (o instanceof List<?> l) l.forEach(a -> r.add(a.toString()));
        else if (o != null) r.add(o.toString());
        return r;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? (CommandExecutor) plugin : executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) {
            // Bukkit throws CommandException here; this stub throws IllegalStateException.
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + plugin.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        // An exception from the executor propagates as is, where Bukkit wraps it in
        // CommandException.
        if (executor.onCommand(sender, this, label, args)) return true;
        if (!getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return false;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Completer exceptions are likewise not wrapped in CommandException.
        List<String> r = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        if (r == null && executor instanceof TabCompleter t) r = t.onTabComplete(sender, this, alias, args);
        return r == null ? super.tabComplete(sender, alias, args) : r;
    }
}
