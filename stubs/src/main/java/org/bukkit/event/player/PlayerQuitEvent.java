// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerQuitEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private String message;

    public PlayerQuitEvent(Player player, String quitMessage) {
        super(player);
        this.message = quitMessage;
    }

    /** Broadcast after the event; null for none. */
    public String getQuitMessage() { return message; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
