// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): the registered handlers of one event type.
package org.bukkit.event;

import java.util.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final Set<HandlerList> ALL = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final List<RegisteredListener> handlers = new ArrayList<>();

    public HandlerList() { ALL.add(this); }

    /**
     * Bukkit throws IllegalStateException when the same RegisteredListener is registered twice;
     * this stub adds it again.
     */
    public synchronized void register(RegisteredListener l) { handlers.add(l); }

    /** Sorted by priority, LOWEST first. */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        List<RegisteredListener> l = new ArrayList<>(handlers);
        l.sort(Comparator.comparing(RegisteredListener::getPriority));
        return l.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Listener listener) { handlers.removeIf(h -> h.getListener() == listener); }
    public synchronized void unregister(Plugin plugin) { handlers.removeIf(h -> h.getPlugin() == plugin); }

    public static void unregisterAll(Listener listener) { all().forEach(h -> h.unregister(listener)); }
    public static void unregisterAll(Plugin plugin) { all().forEach(h -> h.unregister(plugin)); }

    private static List<HandlerList> all() {
        synchronized (ALL) { return new ArrayList<>(ALL); }
    }
}
