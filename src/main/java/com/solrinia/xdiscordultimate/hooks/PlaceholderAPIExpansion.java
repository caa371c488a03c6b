/*
 * Serves PlaceholderAPI placeholders under the xdiscord identifier, resolving each one on demand.
 * onRequest answers bot- and guild-wide keys first, without needing a player, and then per-player
 * keys that start from a database lookup of the player's Discord ID, bounded by a one-second wait.
 * Per-player Discord details are fetched through JDA with blocking complete() calls. The
 * per-player helpers turn missing links, an absent JDA or guild, and exceptions into fixed
 * fallback strings or false instead of throwing.
 */
package com.solrinia.xdiscordultimate.hooks;

import com.solrinia.xdiscordultimate.XDiscordUltimate;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI integration for XDiscordUltimate
 * Provides placeholders for Discord linking status and information
 */
public class PlaceholderAPIExpansion extends PlaceholderExpansion {
    
    private final XDiscordUltimate plugin;
    /**
     * Upper bound on each wait for the database's Discord ID future; a timeout throws and is
     * caught, so the player is then treated as unlinked.
     */
    private static final long TIMEOUT_SECONDS = 1;
    
    public PlaceholderAPIExpansion(XDiscordUltimate plugin) {
        this.plugin = plugin;
    }
    
    @Override
    @NotNull
    public String getIdentifier() {
        // PlaceholderAPI joins this with the parameter, so %xdiscord_guild_name% reaches onRequest
        // with params "guild_name".
        return "xdiscord";
    }
    
    @Override
    @NotNull
    public String getAuthor() {
        // First declared author, or a fixed fallback name when the plugin description lists none.
        return plugin.getDescription().getAuthors().isEmpty() ? "ExampleStudio" : plugin.getDescription().getAuthors().get(0);
    }
    
    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }
    
    @Override
    public boolean persist() {
        return true; // This expansion should persist through reloads
    }
    
    @Override
    @Nullable
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Server-wide placeholders (no player needed)
        switch (params.toLowerCase()) {
            // Checked before the null-player test so these keys resolve even without a player;
            // params are lowercased, so "BOT_STATUS" matches as well.
            case "bot_status":
                return getBotStatus();
            case "guild_name":
                return getGuildName();
            case "guild_members":
                return getGuildMemberCount();
            case "guild_online":
                return getGuildOnlineCount();
        }
        
        // Player-specific placeholders (player needed)
        if (player == null) {
            // With no player, per-player keys and unknown keys both yield an empty string rather
            // than null.
            return "";
        }
        
        UUID uuid = player.getUniqueId();
        
        switch (params.toLowerCase()) {
            // verified and linked run the same lookup and differ only in wording, "true"/"false"
            // versus "Yes"/"No".
            case "verified":
                return isVerified(uuid) ? "true" : "false";
            case "linked":
                return isVerified(uuid) ? "Yes" : "No";
            case "discord_name":
                return getDiscordName(uuid);
            case "discord_id":
                return getDiscordId(uuid);
            case "discord_tag":
                return getDiscordTag(uuid);
            case "discord_avatar":
                return getDiscordAvatar(uuid);
            case "has_nitro":
                return hasNitro(uuid) ? "true" : "false";
            case "is_booster":
                return isBooster(uuid) ? "true" : "false";
            default:
                return null; // Invalid placeholder
        }
    }
    
    /**
     * Check if player is verified (linked Discord account)
     */
    private boolean isVerified(UUID uuid) {
        try {
            CompletableFuture<String> future = plugin.getDatabaseManager().getDiscordId(uuid);
            // Blocks the calling thread for up to TIMEOUT_SECONDS; an empty ID string counts as
            // unlinked, just like null.
            String discordId = future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return discordId != null && !discordId.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Get Discord ID for player
     */
    private String getDiscordId(UUID uuid) {
        try {
            CompletableFuture<String> future = plugin.getDatabaseManager().getDiscordId(uuid);
            String discordId = future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // "N/A" doubles as the unlinked sentinel that the Discord helpers below compare
            // against.
            return discordId != null ? discordId : "N/A";
        } catch (Exception e) {
            return "N/A";
        }
    }
    
    /**
     * Get Discord username for player
     */
    private String getDiscordName(UUID uuid) {
        try {
            // Reuses getDiscordId, so a database timeout or failure also ends here as "Not
            // Linked".
            String discordId = getDiscordId(uuid);
            if (discordId.equals("N/A")) {
                return "Not Linked";
            }
            
            JDA jda = plugin.getDiscordManager().getJDA();
            if (jda == null) {
                return "Not Linked";
            }
            
            // complete() waits for the REST request; an unknown user or a failed request throws
            // and is mapped to "Not Linked".
            return jda.retrieveUserById(discordId)
                .map(user -> user.getName())
                .complete();
        } catch (Exception e) {
            return "Not Linked";
        }
    }
    
    /**
     * Get Discord tag (username#discriminator) for player
     */
    private String getDiscordTag(UUID uuid) {
        try {
            String discordId = getDiscordId(uuid);
            if (discordId.equals("N/A")) {
                return "Not Linked";
            }
            
            JDA jda = plugin.getDiscordManager().getJDA();
            if (jda == null) {
                return "Not Linked";
            }
            
            // Users without a discriminator (JDA gives "0000") have no tag suffix, so only the
            // name is shown; otherwise it reads like "name#1234".
            return jda.retrieveUserById(discordId)
                .map(user -> user.getName() + (user.getDiscriminator().equals("0000") ? "" : "#" + user.getDiscriminator()))
                .complete();
        } catch (Exception e) {
            return "Not Linked";
        }
    }
    
    /**
     * Get Discord avatar URL for player
     */
    private String getDiscordAvatar(UUID uuid) {
        try {
            String discordId = getDiscordId(uuid);
            if (discordId.equals("N/A")) {
                // Unlinked players get an empty string here, not the "Not Linked" text used by the
                // name and tag helpers.
                return "";
            }
            
            JDA jda = plugin.getDiscordManager().getJDA();
            if (jda == null) {
                return "";
            }
            
            // The effective avatar URL falls back to Discord's default avatar when the user has
            // not set one.
            return jda.retrieveUserById(discordId)
                .map(user -> user.getEffectiveAvatarUrl())
                .complete();
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Check if player's Discord member is boosting the main guild
     */
    private boolean hasNitro(UUID uuid) {
        try {
            String discordId = getDiscordId(uuid);
            if (discordId.equals("N/A")) {
                return false;
            }
            
            JDA jda = plugin.getDiscordManager().getJDA();
            if (jda == null) {
                return false;
            }
            
            // Boost status is read only from membership in the main guild; with no guild the
            // answer is false.
            Guild guild = plugin.getDiscordManager().getMainGuild();
            if (guild == null) {
                return false;
            }
            
            // Fetches from Discord when the member is not cached; a user who is not in the guild
            // makes this throw, which ends as false.
            Member member = guild.retrieveMemberById(discordId).complete();
            return member != null && member.isBoosting();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Check if player is a booster (same check as nitro)
     */
    private boolean isBooster(UUID uuid) {
        // Delegates to hasNitro, so has_nitro and is_booster always resolve to the same value.
        return hasNitro(uuid);
    }
    
    /**
     * Get bot online status
     */
    private String getBotStatus() {
        JDA jda = plugin.getDiscordManager().getJDA();
        if (jda == null) {
            return "Offline";
        }
        // Compares the status name, so states such as reconnecting or shutting down report
        // Offline; only CONNECTED reads as Online.
        return jda.getStatus().name().equals("CONNECTED") ? "Online" : "Offline";
    }
    
    /**
     * Get guild name
     */
    private String getGuildName() {
        Guild guild = plugin.getDiscordManager().getMainGuild();
        return guild != null ? guild.getName() : "N/A";
    }
    
    /**
     * Get guild member count
     */
    private String getGuildMemberCount() {
        Guild guild = plugin.getDiscordManager().getMainGuild();
        // With no main guild the count is "0", the same text as an empty guild.
        return guild != null ? String.valueOf(guild.getMemberCount()) : "0";
    }
    
    /**
     * Get guild online member count
     */
    private String getGuildOnlineCount() {
        Guild guild = plugin.getDiscordManager().getMainGuild();
        if (guild == null) {
            return "0";
        }
        
        try {
            // Counts only members held in JDA's member cache whose status is online, idle or
            // do-not-disturb; offline and any other status are excluded.
            return String.valueOf(guild.getMembers().stream()
                .filter(m -> m.getOnlineStatus().name().equals("ONLINE") || 
                            m.getOnlineStatus().name().equals("IDLE") || 
                            m.getOnlineStatus().name().equals("DO_NOT_DISTURB"))
                .count());
        } catch (Exception e) {
            return "0";
        }
    }
}
