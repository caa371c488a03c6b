// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): a plug-in's main class. It learns its
// description, server, data folder (plugins/<name>/) and jar from JavaPluginLoader while it is constructed.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.server.Out;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private final PluginDescriptionFile description;
    private final Server server;
    private final File dataFolder, configFile;
    private final Logger logger;
    final URLClassLoader loader;
    volatile boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {
        JavaPluginLoader.Init init = JavaPluginLoader.PENDING.get();
        // The stub throws here unless JavaPluginLoader has set up the current thread. Bukkit's
        // JavaPlugin instead throws unless its class was loaded by a PluginClassLoader.
        if (init == null) throw new IllegalStateException("A JavaPlugin can only be created by the server");
        description = init.description();
        server = init.server();
        loader = init.loader();
        dataFolder = new File(init.pluginsDir(), description.getName());
        configFile = new File(dataFolder, "config.yml");
        logger = Out.logger(description.getName());
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final Server getServer() { return server; }

    /** plugins/<name>/config.yml, with the jar's config.yml as defaults. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        FileConfiguration c = YamlConfiguration.loadConfiguration(configFile);
        InputStream in = getResource("config.yml");
        if (in != null) c.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        config = c;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /** A file of the plug-in's own jar or class directory, or null. */
    public InputStream getResource(String name) {
        try {
            // This stub searches only the plug-in's own jar or directory with findResource, and it
            // gives null when loader is null. Bukkit's JavaPlugin instead asks its class loader's
            // getResource, which consults the parent loaders first.
            URL url = loader == null ? null : loader.findResource(name);
            if (url == null) return null;
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a resource into the data folder; an existing file is kept unless replace. */
    public void saveResource(String path, boolean replace) {
        path = path.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
        File out = new File(dataFolder, path);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /** A command of this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginCommand(name.toLowerCase());
        if (c == null || c.getPlugin() != this) c = server.getPluginCommand(getName().toLowerCase() + ":" + name.toLowerCase());
        return c != null && c.getPlugin() == this ? c : null;
    }

    /** The executor of this plug-in's commands until setExecutor is called. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }
}
