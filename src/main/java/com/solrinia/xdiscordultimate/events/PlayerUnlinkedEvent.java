/*
 * Immutable record of a player's Minecraft UUID being unlinked from a Discord ID, stamped with its
 * creation time in epoch milliseconds.
 */
package com.solrinia.xdiscordultimate.events;

import java.util.UUID;

/**
 * Event data for a player unlinking their Discord account
 */
public class PlayerUnlinkedEvent {
    private final UUID playerUuid;
    private final String discordId;
    private final long timestamp;
    
    public PlayerUnlinkedEvent(UUID playerUuid, String discordId) {
        this.playerUuid = playerUuid;
        this.discordId = discordId;
        // Read from the wall clock once, when the object is built, and never changed afterwards.
        this.timestamp = System.currentTimeMillis();
    }
    
    public UUID getPlayerUuid() {
        return playerUuid;
    }
    
    public String getDiscordId() {
        return discordId;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    @Override
    public String toString() {
        // Includes all three fields, so two events differing only by time still print differently.
        return "PlayerUnlinkedEvent{playerUuid=" + playerUuid + 
               ", discordId=" + discordId + ", time=" + timestamp + "}";
    }
}
