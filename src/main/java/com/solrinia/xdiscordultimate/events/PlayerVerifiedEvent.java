/*
 * Immutable record of a player's Minecraft identity being linked to a Discord account, keeping
 * both sides' IDs and display names plus a creation time in epoch milliseconds.
 */
package com.solrinia.xdiscordultimate.events;

import java.util.UUID;

/**
 * Event data for a player linking their Discord account
 */
public class PlayerVerifiedEvent {
    private final UUID playerUuid;
    private final String playerName;
    private final String discordId;
    private final String discordUsername;
    private final long timestamp;
    
    public PlayerVerifiedEvent(UUID playerUuid, String playerName, String discordId, String discordUsername) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.discordId = discordId;
        this.discordUsername = discordUsername;
        // Taken once from the wall clock at construction, so it records when this object was
        // built.
        this.timestamp = System.currentTimeMillis();
    }
    
    public UUID getPlayerUuid() {
        return playerUuid;
    }
    
    public String getPlayerName() {
        return playerName;
    }
    
    public String getDiscordId() {
        return discordId;
    }
    
    public String getDiscordUsername() {
        return discordUsername;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    @Override
    public String toString() {
        // Shows only the two names and the time; the UUID and Discord ID are left out of the text.
        return "PlayerVerifiedEvent{player=" + playerName + ", discord=" + discordUsername + 
               ", time=" + timestamp + "}";
    }
}
