// Stand-in server host: a Minecraft server in one process. It starts the Discord stand-in, loads the
// plug-ins of plugins/ (jars, or directories holding a plugin.yml) and of -Dstandin.plugins, runs a main
// thread of 50 ms ticks for commands, events and sync tasks, and reads host lines from standard input:
// a console command, or @join/@quit/@chat/@run/@tab/@stat/@op/@death/@papi/@money/@discord/@wait.
package standin.server;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.stream.Collectors;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import standin.discord.DiscordStandIn;

public final class StandInServer implements Server {
    private static final long TICK = 50_000_000L;
    private static volatile StandInServer running;

    final Plugins plugins = new Plugins(this);
    final World world = () -> "world";
    final File pluginsDir;
    /** Ticks per second over 1, 5 and 15 minutes, as a Paper server keeps them (read by reflection too). */
    public final double[] recentTps = {20, 20, 20};
    private final File dir;
    private final Scheduler scheduler = new Scheduler();
    private final ServicesManager services = new ServicesManager();
    private final BuiltIns builtIns = new BuiltIns(this);
    private final Console console = new Console();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, Command> vanilla = new HashMap<>();
    private final BlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private volatile boolean stopping, whitelist;
    private volatile Thread main;
    private DiscordStandIn discord;

    private static final class Console extends Sender implements ConsoleCommandSender {
        @Override String tag() { return "console"; }
        @Override public String getName() { return "CONSOLE"; }
        /**
         * The console passes every permission check here, even one declared with default false,
         * which a Bukkit console, being an op, would fail.
         */
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
    }

    private StandInServer(File dir) {
        this.dir = dir;
        this.pluginsDir = new File(dir, "plugins");
        vanilla("whitelist", this::whitelistCommand);
        vanilla("op", (s, a) -> {
            if (a.length == 0) {
                s.sendMessage("Usage: /op <player>");
                return;
            }
            StandInPlayer p = player(a[0]);
            p.op = true;
            s.sendMessage("Made " + p.getName() + " a server operator");
        });
        vanilla("list", (s, a) -> s.sendMessage("There are " + online.size() + " of a max of " + getMaxPlayers() + " players online: "
                + online.stream().map(Player::getName).collect(Collectors.joining(", "))));
        vanilla("plugins", (s, a) -> s.sendMessage("Plugins (" + plugins.list.size() + "): "
                + plugins.list.stream().map(JavaPlugin::getName).collect(Collectors.joining(", "))));
        vanilla("stop", (s, a) -> stop());
    }

    /** A built-in command for ops, reachable as minecraft:NAME, and as NAME when no plug-in claims it. */
    private void vanilla(String name, BiConsumer<CommandSender, String[]> body) {
        vanilla.put(name, new Command(name, "", "/" + name, "minecraft.command." + name, List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (testPermission(sender)) body.accept(sender, args);
                return true;
            }
        });
    }

    private void whitelistCommand(CommandSender s, String[] a) {
        String sub = a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
        if (sub.equals("on") || sub.equals("off")) {
            whitelist = sub.equals("on");
            s.sendMessage("Whitelist is now turned " + sub);
        } else if (sub.equals("list")) {
            List<String> names = players.values().stream().filter(p -> p.whitelisted).map(StandInPlayer::getName).sorted().toList();
            s.sendMessage("There are " + names.size() + " whitelisted player(s): " + String.join(", ", names));
        } else if ((sub.equals("add") || sub.equals("remove")) && a.length > 1) {
            StandInPlayer p = player(a[1]);
            boolean add = sub.equals("add");
            if (p.whitelisted == add) {
                s.sendMessage(add ? "Player is already whitelisted" : "Player is not whitelisted");
            } else {
                p.whitelisted = add;
                s.sendMessage(add ? "Added " + p.getName() + " to the whitelist" : "Removed " + p.getName() + " from the whitelist");
            }
        } else {
            s.sendMessage("Usage: /whitelist add|remove <player> | list | on | off");
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(new File(args.length > 0 ? args[0] : "run"));
        s.stopped.thenRun(() -> System.exit(0));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null; ) s.line(l);
        s.stop();
    }

    /**
     * Starts a server in serverDir with the plug-ins of serverDir/plugins, of -Dstandin.plugins and the
     * given jars or class directories; returns when they are enabled.
     */
    public static StandInServer start(File serverDir, File... extraPlugins) {
        StandInServer s = new StandInServer(serverDir);
        Bukkit.setServer(s);
        running = s;
        try {
            String port = System.getProperty("discord.port", "8420");
            if (!port.equals("off")) s.discord = DiscordStandIn.start(Integer.parseInt(port), Out::println);
        } catch (Exception e) {
            Bukkit.setServer(null);
            running = null;
            throw new IllegalStateException("The Discord stand-in did not start", e);
        }
        s.loadPlayers();
        s.main = new Thread(s::loop, "Server thread");
        s.main.setDaemon(true);
        s.main.start();
        s.onMain(() -> s.boot(extraPlugins));
        return s;
    }

    /** The running server's Discord stand-in, or null. */
    public static DiscordStandIn discord() {
        StandInServer s = running;
        return s == null ? null : s.discord;
    }

    /** Runs a host line as if read from standard input, and returns when it has run. */
    public void line(String line) {
        if (line.startsWith("@wait ")) {
            try {
                Thread.sleep(Long.parseLong(line.substring(6).trim()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else if (line.startsWith("@discord")) {
            // Not on the main thread: the Discord stand-in may wait for the plug-in, which may need it.
            if (discord == null) Out.println("[host] the Discord stand-in is off");
            else discord.handleLine(line.substring(8).trim());
        } else {
            onMain(() -> exec(line));
        }
    }

    /** Disables the plug-ins and stops the threads and the Discord stand-in; another start may follow. */
    public void stop() {
        stopping = true;
        if (!isPrimaryThread()) stopped.join();
    }

    boolean isPrimaryThread() { return Thread.currentThread() == main; }

    private void onMain(Runnable r) {
        if (isPrimaryThread()) {
            r.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        inbox.add(() -> {
            try {
                r.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        CompletableFuture.anyOf(done, stopped).join();
    }

    private void boot(File[] extra) {
        pluginsDir.mkdirs();
        try {
            builtIns.create().forEach(this::register);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        List<File> files = new ArrayList<>();
        File[] found = pluginsDir.listFiles(f -> f.getName().endsWith(".jar") || new File(f, "plugin.yml").isFile());
        if (found != null) {
            Arrays.sort(found);
            files.addAll(List.of(found));
        }
        for (String p : System.getProperty("standin.plugins", "").split(File.pathSeparator)) if (!p.isBlank()) files.add(new File(p));
        files.addAll(List.of(extra));
        for (File f : files) {
            try {
                JavaPlugin p = JavaPluginLoader.load(f, this, pluginsDir);
                if (plugins.getPlugin(p.getName()) == null) register(p);
                else Out.log(Level.WARNING, "Ambiguous plugin name '" + p.getName() + "': " + f + " is left out", null);
            } catch (Throwable e) {
                Out.log(Level.SEVERE, "Could not load '" + f + "'", e);
            }
        }
        for (JavaPlugin p : plugins.list) {
            p.getLogger().info("Loading " + p.getDescription().getFullName());
            try {
                p.onLoad();
            } catch (Throwable e) {
                Out.log(Level.SEVERE, "Error occurred while loading " + p.getDescription().getFullName(), e);
            }
        }
        plugins.list.forEach(plugins::enable);
        Out.log(Level.INFO, "Done: " + plugins.list.stream().filter(JavaPlugin::isEnabled).count() + " plug-ins enabled", null);
    }

    /** Adds a plug-in with the commands of its plugin.yml: label, aliases, and plugin:label. */
    private void register(JavaPlugin p) {
        plugins.add(p);
        String prefix = p.getName().toLowerCase(Locale.ROOT) + ":";
        p.getDescription().getCommands().forEach((name, yml) -> {
            PluginCommand c = new PluginCommand(name, p, yml);
            List<String> labels = new ArrayList<>(c.getAliases());
            labels.add(0, name);
            for (String l : labels) {
                commands.putIfAbsent(l.toLowerCase(Locale.ROOT), c);
                commands.putIfAbsent(prefix + l.toLowerCase(Locale.ROOT), c);
            }
        });
    }

    private void loop() {
        long next = System.nanoTime(), window = next;
        int ticks = 0;
        while (!stopping) {
            long now = System.nanoTime();
            if (now >= next) {
                scheduler.tick();
                online.forEach(p -> p.stats.merge(Statistic.PLAY_ONE_MINUTE, 1, Integer::sum));
                if (++ticks == 20) {
                    measure((now - window) / 1e9);
                    window = now;
                    ticks = 0;
                }
                next += TICK;
                if (now - next > 40 * TICK) next = now; // more than 2 s behind: give up catching up
                continue;
            }
            try {
                Runnable r = inbox.poll(next - now, TimeUnit.NANOSECONDS);
                if (r != null) r.run();
            } catch (InterruptedException e) {
                break;
            }
        }
        halt();
    }

    /** Folds the last 20 ticks, which took the given seconds, into the 1, 5 and 15 minute averages. */
    private void measure(double seconds) {
        double tps = Math.min(20, 20 / seconds);
        int[] minutes = {1, 5, 15};
        for (int i = 0; i < 3; i++) {
            double keep = Math.exp(-seconds / (60 * minutes[i]));
            recentTps[i] = recentTps[i] * keep + tps * (1 - keep);
        }
    }

    private void halt() {
        Out.log(Level.INFO, "Stopping the server", null);
        List<JavaPlugin> ps = new ArrayList<>(plugins.list);
        Collections.reverse(ps);
        ps.forEach(plugins::disablePlugin);
        online.forEach(p -> p.online = false);
        online.clear();
        savePlayers();
        scheduler.shutdown();
        try {
            if (discord != null) discord.stop();
        } catch (Exception e) {
            Out.log(Level.WARNING, "The Discord stand-in did not stop cleanly", e);
        }
        Bukkit.setServer(null);
        running = null;
        Out.log(Level.INFO, "Server stopped", null);
        stopped.complete(null);
    }

    private void exec(String line) {
        try {
            if (!line.startsWith("@")) {
                consoleLine(line);
                return;
            }
            String[] w = line.split(" ", 3);
            String a = w.length > 1 ? w[1] : "", rest = w.length > 2 ? w[2] : "";
            switch (w[0]) {
                case "@join" -> join(player(a));
                case "@quit" -> quit(online(a));
                case "@chat" -> chat(online(a), rest);
                case "@run" -> dispatchCommand(online(a), rest.startsWith("/") ? rest.substring(1) : rest);
                case "@tab" -> tab(a.equalsIgnoreCase("console") ? console : online(a), rest);
                case "@stat" -> {
                    String[] sv = rest.toUpperCase(Locale.ROOT).split("[ :]");
                    if (sv.length > 2) player(a).mined.put(Material.valueOf(sv[1]), Integer.parseInt(sv[2]));
                    else player(a).stats.put(Statistic.valueOf(sv[0]), Integer.parseInt(sv[1]));
                }
                case "@op" -> player(a).op = true;
                case "@death" -> death(online(a), rest.isEmpty() ? null : online(rest));
                case "@papi" -> Out.println("[papi] " + PlaceholderAPI.setPlaceholders(getOfflinePlayer(a), rest));
                case "@money" -> {
                    OfflinePlayer p = getOfflinePlayer(a);
                    if (!rest.isEmpty()) builtIns.bank.set(p, Double.parseDouble(rest));
                    Out.println("[vault] " + p.getName() + " has " + builtIns.bank.getBalance(p));
                }
                default -> Out.println("[host] unknown line: " + line);
            }
        } catch (RuntimeException e) {
            Out.println("[host] " + e);
        }
    }

    /** A console line: ServerCommandEvent first; then the console's conversation, or the command. */
    private void consoleLine(String line) {
        if (line.isBlank()) return;
        if (line.startsWith("/")) line = line.substring(1);
        ServerCommandEvent e = new ServerCommandEvent(console, line);
        plugins.callEvent(e);
        if (e.isCancelled()) return;
        if (console.isConversing()) console.acceptConversationInput(line);
        else dispatchCommand(console, line);
    }

    private StandInPlayer player(String name) {
        if (!name.matches("\\w{1,16}")) throw new IllegalArgumentException("not a player name: '" + name + "'");
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name, StandInPlayer.uuidOf(name)));
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = player(name);
        if (!p.online) throw new IllegalArgumentException(p.getName() + " is not online");
        return p;
    }

    private void join(StandInPlayer p) {
        if (p.online) throw new IllegalArgumentException(p.getName() + " is already online");
        if (whitelist && !p.whitelisted && !p.op) {
            Out.println("[host] " + p.getName() + " was refused: not whitelisted");
            return;
        }
        p.online = true;
        online.add(p);
        PlayerJoinEvent e = new PlayerJoinEvent(p, ChatColor.YELLOW + p.getName() + " joined the game");
        plugins.callEvent(e);
        p.played = true;
        broadcastIfAny(e.getJoinMessage());
    }

    private void quit(StandInPlayer p) {
        PlayerQuitEvent e = new PlayerQuitEvent(p, ChatColor.YELLOW + p.getName() + " left the game");
        plugins.callEvent(e);
        online.remove(p);
        p.online = false;
        p.abandonAll();
        broadcastIfAny(e.getQuitMessage());
    }

    private void death(StandInPlayer victim, StandInPlayer killer) {
        victim.killer = killer;
        victim.stats.merge(Statistic.DEATHS, 1, Integer::sum);
        if (killer != null) killer.stats.merge(Statistic.PLAYER_KILLS, 1, Integer::sum);
        PlayerDeathEvent e = new PlayerDeathEvent(victim, victim.getName() + (killer == null ? " died" : " was slain by " + killer.getName()));
        plugins.callEvent(e);
        broadcastIfAny(e.getDeathMessage());
    }

    private void chat(StandInPlayer p, String text) {
        if (p.isConversing()) p.acceptConversationInput(text);
        else broadcastMessage("<" + p.getName() + "> " + text);
    }

    private void broadcastIfAny(String message) {
        if (message != null && !message.isEmpty()) broadcastMessage(message);
    }

    /** Prints "[tab] [completions]" for "COMMAND ARGS..." (a trailing space gives an empty last argument). */
    private void tab(Sender s, String rest) {
        String[] w = rest.split(" ", -1);
        Command c = command(w[0].toLowerCase(Locale.ROOT));
        List<String> r = c == null || !c.testPermissionSilent(s) ? List.of() : c.tabComplete(s, w[0], Arrays.copyOfRange(w, 1, w.length));
        Out.println("[tab] " + r);
    }

    private Command command(String label) {
        Command c = commands.get(label);
        return c != null ? c : vanilla.get(label.startsWith("minecraft:") ? label.substring(10) : label);
    }

    private void loadPlayers() {
        YamlConfiguration y = YamlConfiguration.loadConfiguration(new File(dir, "players.yml"));
        whitelist = y.getBoolean("whitelist");
        ConfigurationSection ps = y.getConfigurationSection("players");
        if (ps == null) return;
        for (String n : ps.getKeys(false)) {
            StandInPlayer p = player(n);
            p.played = ps.getBoolean(n + ".played");
            p.op = ps.getBoolean(n + ".op");
            p.whitelisted = ps.getBoolean(n + ".whitelisted");
            ConfigurationSection st = ps.getConfigurationSection(n + ".stats");
            if (st != null) st.getKeys(false).forEach(k -> p.stats.put(Statistic.valueOf(k), st.getInt(k)));
            ConfigurationSection mb = ps.getConfigurationSection(n + ".mined");
            if (mb != null) mb.getKeys(false).forEach(k -> p.mined.put(Material.valueOf(k), mb.getInt(k)));
        }
    }

    private void savePlayers() {
        YamlConfiguration y = new YamlConfiguration();
        y.set("whitelist", whitelist);
        players.values().stream().filter(p -> p.played || p.op || p.whitelisted).forEach(p -> {
            String k = "players." + p.getName() + ".";
            y.set(k + "played", p.played);
            y.set(k + "op", p.op);
            y.set(k + "whitelisted", p.whitelisted);
            p.stats.forEach((s, v) -> y.set(k + "stats." + s, v));
            p.mined.forEach((m, v) -> y.set(k + "mined." + m, v));
        });
        try {
            y.save(new File(dir, "players.yml"));
        } catch (IOException e) {
            Out.log(Level.SEVERE, "Could not save players.yml", e);
        }
    }

    /** As CraftServer.getServer(): the object holding recentTps. */
    public StandInServer getServer() { return this; }

    /**
     * Name, versions, address, port, message of the day and player limit are fixed values here,
     * where a real server takes most of them from its settings.
     */
    @Override public String getName() { return "StandInServer"; }
    @Override public String getVersion() { return "git-StandIn-1.0 (MC: 1.20.4)"; }
    @Override public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }
    @Override public String getIp() { return ""; }
    @Override public int getPort() { return 25565; }
    @Override public String getMotd() { return "A Minecraft Server"; }
    @Override public int getMaxPlayers() { return 20; }
    /**
     * This returns a snapshot, where CraftServer returns a live read-only view that changes as
     * players join and quit.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public Scheduler getScheduler() { return scheduler; }
    @Override public Plugins getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public OfflinePlayer getOfflinePlayer(String name) { return player(name); }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().stream().filter(p -> p.played).toArray(OfflinePlayer[]::new);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        // An unknown UUID yields a new nameless player on each call, which is not kept, so two
        // calls give different objects; CraftServer keeps one per UUID.
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .orElseGet(() -> new StandInPlayer(this, null, id));
    }

    /** An online player by exact name, else the one with the shortest name starting with it. */
    @Override
    public Player getPlayer(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return online.stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(n))
                .min(Comparator.comparingInt(p -> p.getName().length())).orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        // The name is looked up exactly as given, so a label with capitals finds nothing, where
        // Bukkit lowercases it first.
        return commands.get(name) instanceof PluginCommand c ? c : null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        String[] words = line.split(" ");
        String label = words.length == 0 ? "" : words[0].toLowerCase(Locale.ROOT);
        Command c = command(label);
        if (c == null) {
            // An unknown command gets this short message here rather than the real server's hint
            // to type /help.
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        try {
            c.execute(sender, label, Arrays.copyOfRange(words, Math.min(1, words.length), words.length));
        } catch (Throwable e) {
            Out.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + c.getName(), e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while running this command.");
        }
        return true;
    }

    @Override
    public int broadcastMessage(String message) {
        // Every online player gets the message here, where Bukkit sends it only to senders holding
        // bukkit.broadcast.user.
        online.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size() + 1;
    }
}
