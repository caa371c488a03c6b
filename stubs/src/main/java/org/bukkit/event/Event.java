// Stand-in for the Bukkit API (org.bukkit.event.Event). Each concrete event has a static getHandlerList().
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() { this(false); }
    /** An async event must be called off the main thread, a sync one on it. */
    public Event(boolean isAsync) { this.async = isAsync; }

    public final boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
    public abstract HandlerList getHandlers();
}
