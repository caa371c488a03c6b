// Stand-in for the Bukkit API (org.bukkit.event.server.ServerCommandEvent): fired for each console line
// before it runs; cancelling it drops the line.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.*;

public class ServerCommandEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CommandSender sender;
    private final String command;
    private boolean cancelled;

    public ServerCommandEvent(CommandSender sender, String command) {
        this.sender = sender;
        this.command = command;
    }

    public CommandSender getSender() { return sender; }
    /** The line without a leading slash. */
    public String getCommand() { return command; }
    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
