// Stand-in server host: the plug-in manager: plug-ins, events and the permissions of plugin.yml.
package standin.server;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

final class Plugins implements PluginManager {
    /** A permission's default (true, false, op, not op) and children. */
    private record Perm(String def, Map<String, Boolean> children) {}

    private final StandInServer server;
    final List<JavaPlugin> list = new CopyOnWriteArrayList<>();
    private final Map<String, Perm> perms = new ConcurrentHashMap<>();

    Plugins(StandInServer server) { this.server = server; }

    /** Adds a loaded plug-in with the permissions of its plugin.yml. */
    void add(JavaPlugin p) {
        list.add(p);
        p.getDescription().getPermissions().forEach((name, m) -> {
            Map<String, Boolean> children = new HashMap<>();
            Object c = m.get("children");
            if (c instanceof Map<?, ?> cm) cm.forEach((k, v) -> children.put(lower(k), !Boolean.FALSE.equals(v)));
            else if (c instanceof List<?> cl) cl.forEach(k -> children.put(lower(k), true));
            // For a permission declared twice, the first declaration silently wins here, where
            // Bukkit logs a warning for the second.
            perms.putIfAbsent(lower(name), new Perm(String.valueOf(m.getOrDefault("default", "op")), children));
        });
    }

    private static String lower(Object o) { return String.valueOf(o).toLowerCase(Locale.ROOT); }

    /** Declared permissions by their defaults and children; undeclared ones are for ops only. */
    boolean hasPermission(boolean op, String permission) {
        Map<String, Boolean> granted = new HashMap<>();
        perms.forEach((n, p) -> {
            if (applies(p.def, op)) grant(granted, n, true);
        });
        Boolean v = granted.get(lower(permission));
        return v != null ? v : !perms.containsKey(lower(permission)) && op;
    }

    private static boolean applies(String def, boolean op) {
        return switch (def.toLowerCase(Locale.ROOT).replaceAll("[\\s_-]", "")) {
            case "true" -> true;
            case "false" -> false;
            // Only these spellings mean not op here, and any other value counts as op, where
            // Bukkit rejects a default it does not know.
            case "notop", "!op", "nonop" -> !op;
            default -> op;
        };
    }

    private void grant(Map<String, Boolean> granted, String name, boolean value) {
        if (Objects.equals(granted.put(name, value), value)) return;
        Perm p = perms.get(name);
        if (p != null) p.children.forEach((c, cv) -> grant(granted, c, value == cv));
    }

    void enable(JavaPlugin p) {
        p.getLogger().info("Enabling " + p.getDescription().getFullName());
        try {
            JavaPluginLoader.setEnabled(p, true);
        } catch (Throwable e) {
            Out.log(Level.SEVERE, "Error occurred while enabling " + p.getDescription().getFullName() + " (Is it up to date?)", e);
            disablePlugin(p);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin p) || !p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getDescription().getFullName());
        try {
            JavaPluginLoader.setEnabled(p, false);
        } catch (Throwable e) {
            Out.log(Level.SEVERE, "Error occurred while disabling " + p.getDescription().getFullName(), e);
        }
        server.getScheduler().cancelTasks(p);
        HandlerList.unregisterAll(p);
        server.getServicesManager().unregisterAll(p);
    }

    @Override
    public Plugin getPlugin(String name) {
        return list.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, while this stub throws
        // IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers(m.getParameterTypes()[0]).register(new RegisteredListener(listener, m, plugin, h.priority(), h.ignoreCancelled()));
        }
    }

    /** The static getHandlerList() of the event class or its nearest superclass. */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return (HandlerList) m.invoke(null);
                }
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered " + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (Throwable e) {
                Out.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + l.getPlugin().getDescription().getFullName(), e);
            }
        }
    }
}
