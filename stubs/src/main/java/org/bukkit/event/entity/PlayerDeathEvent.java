// Stand-in for the Bukkit API (org.bukkit.event.entity.PlayerDeathEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Unlike Bukkit's, this event extends Event directly, not EntityDeathEvent.
 */
public class PlayerDeathEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private String deathMessage;

    public PlayerDeathEvent(Player player, String deathMessage) {
        this.player = player;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() { return player; }
    /** Broadcast after the event; null for none. */
    public String getDeathMessage() { return deathMessage; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
