// Stand-in for the Bukkit API (org.bukkit.plugin.RegisteredListener): one @EventHandler method.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.bukkit.event.*;

public class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final Plugin plugin;
    private final EventPriority priority;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, Method method, Plugin plugin, EventPriority priority, boolean ignoreCancelled) {
        this.listener = listener;
        this.method = method;
        this.plugin = plugin;
        this.priority = priority;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Listener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }

    /** Throws what the handler throws. */
    public void callEvent(Event event) throws Throwable {
        if (!method.getParameterTypes()[0].isInstance(event)) return;
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            // Bukkit's callEvent throws an EventException wrapping the cause; this stub rethrows
            // the cause itself.
            throw e.getCause();
        }
    }
}
