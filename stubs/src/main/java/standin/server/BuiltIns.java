// Stand-in server host: the plug-ins every stand-in server has: PlaceholderAPI, Vault with an in-memory
// economy, and LuckPerms with its `lp user` command (groups kept in memory).
package standin.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Builds three plug-ins from inline plugin.yml text through make: the Vault one registers the
 * shared Bank as the Economy service, and the LuckPerms one hands every lp command to lp, which
 * keeps groups per player UUID and starts each player in default.
 */
final class BuiltIns {
    private final StandInServer server;
    final Bank bank = new Bank();
    private final Map<UUID, Set<String>> groups = new ConcurrentHashMap<>();

    BuiltIns(StandInServer server) { this.server = server; }

    List<JavaPlugin> create() throws Exception {
        return List.of(
                make("name: PlaceholderAPI\nversion: 2.11.6\nmain: me.clip.placeholderapi.PlaceholderAPIPlugin", PlaceholderAPIPlugin::new),
                make("name: Vault\nversion: 1.7.3\nmain: net.milkbowl.vault.Vault", () -> new JavaPlugin() {
                    // Here Vault itself supplies the economy, unlike real Vault, which only
                    // bridges to an economy that another plug-in registers.
                    @Override
                    public void onEnable() { getServer().getServicesManager().register(Economy.class, bank, this, ServicePriority.Normal); }
                }),
                make("name: LuckPerms\nversion: 5.4.0\nmain: me.lucko.luckperms.LuckPerms\n"
                        + "commands: {lp: {aliases: [luckperms], permission: luckperms.use}}", () -> new JavaPlugin() {
                    @Override
                    public boolean onCommand(CommandSender s, Command c, String label, String[] args) { return lp(s, args); }
                }));
    }

    private JavaPlugin make(String yml, Callable<? extends JavaPlugin> constructor) throws Exception {
        PluginDescriptionFile d = new PluginDescriptionFile(new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8)));
        return JavaPluginLoader.create(d, server, server.pluginsDir, null, constructor);
    }

    /** lp user <uuid|name> info | lp user <uuid|name> parent add|remove <group> */
    private boolean lp(CommandSender s, String[] a) {
        if (a.length >= 3 && a[0].equalsIgnoreCase("user")) {
            OfflinePlayer p = user(a[1]);
            String who = p.getName() != null ? p.getName() : a[1];
            Set<String> g = groups.computeIfAbsent(p.getUniqueId(), k -> new ConcurrentSkipListSet<>(Set.of("default")));
            if (a.length == 3 && a[2].equalsIgnoreCase("info")) {
                s.sendMessage("[LP] " + who + " is in groups: " + String.join(", ", g));
                return true;
            }
            if (a.length == 5 && a[2].equalsIgnoreCase("parent")) {
                // Any group name is accepted and stored in lower case, unlike LuckPerms, which
                // refuses to add a parent group that does not exist.
                String group = a[4].toLowerCase(Locale.ROOT);
                if (a[3].equalsIgnoreCase("add")) {
                    s.sendMessage("[LP] " + who + (g.add(group) ? " now inherits from " : " already inherits from ") + group + ".");
                    return true;
                }
                if (a[3].equalsIgnoreCase("remove")) {
                    s.sendMessage("[LP] " + who + (g.remove(group) ? " no longer inherits from " : " does not inherit from ") + group + ".");
                    return true;
                }
            }
        }
        s.sendMessage("[LP] Usage: lp user <user> info | lp user <user> parent add|remove <group>");
        return true;
    }

    private OfflinePlayer user(String s) {
        try {
            return server.getOfflinePlayer(UUID.fromString(s));
        } catch (IllegalArgumentException notAUuid) {
            return server.getOfflinePlayer(s);
        }
    }

    /** Vault's economy: balances in memory; a withdrawal past the balance fails. */
    static final class Bank implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override public String getName() { return "StandInEconomy"; }
        @Override public double getBalance(OfflinePlayer p) { return balances.getOrDefault(p.getUniqueId(), 0.0); }

        synchronized void set(OfflinePlayer p, double amount) { balances.put(p.getUniqueId(), amount); }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
            double b = getBalance(p);
            if (amount < 0) return failed(amount, b, "Cannot withdraw negative funds");
            if (amount > b) return failed(amount, b, "Insufficient funds");
            set(p, b - amount);
            return new EconomyResponse(amount, b - amount, EconomyResponse.ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
            double b = getBalance(p);
            if (amount < 0) return failed(amount, b, "Cannot deposit negative funds");
            set(p, b + amount);
            return new EconomyResponse(amount, b + amount, EconomyResponse.ResponseType.SUCCESS, null);
        }

        private static EconomyResponse failed(double amount, double balance, String why) {
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.FAILURE, why);
        }
    }
}
