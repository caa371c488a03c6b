// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerJoinEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private String message;

    public PlayerJoinEvent(Player player, String joinMessage) {
        super(player);
        this.message = joinMessage;
    }

    /** Broadcast after the event; null for none. */
    public String getJoinMessage() { return message; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
