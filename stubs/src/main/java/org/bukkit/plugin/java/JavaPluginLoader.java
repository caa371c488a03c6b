// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPluginLoader): used by the host to create,
// enable and disable plug-ins.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.*;
import java.util.concurrent.Callable;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    record Init(PluginDescriptionFile description, Server server, File pluginsDir, URLClassLoader loader) {}

    static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private JavaPluginLoader() {}

    /** Loads a plug-in jar or class directory holding a plugin.yml; classes are looked up parent-first. */
    public static JavaPlugin load(File file, Server server, File pluginsDir) throws Exception {
        URLClassLoader cl = new URLClassLoader(new URL[] {file.toURI().toURL()}, JavaPluginLoader.class.getClassLoader());
        try {
            URL yml = cl.findResource("plugin.yml");
            if (yml == null) throw new IllegalArgumentException("no plugin.yml in " + file);
            URLConnection c = yml.openConnection();
            c.setUseCaches(false);
            PluginDescriptionFile d;
            try (InputStream in = c.getInputStream()) {
                d = new PluginDescriptionFile(in);
            }
            Class<? extends JavaPlugin> main = Class.forName(d.getMain(), true, cl).asSubclass(JavaPlugin.class);
            return create(d, server, pluginsDir, cl, () -> main.getDeclaredConstructor().newInstance());
        } catch (Exception | Error e) {
            cl.close();
            throw e;
        }
    }

    /** Runs the constructor with the plug-in's description at hand; loader is null for the host's own plug-ins. */
    public static JavaPlugin create(PluginDescriptionFile d, Server server, File pluginsDir, URLClassLoader loader,
                                    Callable<? extends JavaPlugin> constructor) throws Exception {
        PENDING.set(new Init(d, server, pluginsDir, loader));
        try {
            return constructor.call();
        } finally {
            PENDING.remove();
        }
    }

    /** Calls onEnable or onDisable; disabling also closes the plug-in's class loader. */
    public static void setEnabled(JavaPlugin p, boolean on) throws Exception {
        // Unlike Bukkit's loader, no PluginEnableEvent or PluginDisableEvent is fired.
        if (p.enabled == on) return;
        p.enabled = on;
        if (on) {
            p.onEnable();
            return;
        }
        try {
            p.onDisable();
        } finally {
            if (p.loader != null) p.loader.close();
        }
    }
}
