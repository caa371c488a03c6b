/*
 * Grants Discord roles in the main guild according to each linked player's Minecraft playtime.
 * Tiers are loaded from config on enable and sorted by minimum hours, highest first, so a forward
 * scan finds the best match; for example thresholds 0, 10 and 50 are kept as 50, 10, 0. Once
 * Discord is ready, a repeating async task and a one-off delayed run sync every player who has
 * played before, and join and quit events sync single players. Each sync finds the guild member,
 * picks the tier, may strip other tier roles and then adds the tier role; on success the tier name
 * is cached per UUID, and a change from the cached name triggers an announcement.
 */
package com.solrinia.xdiscordultimate.modules.activityroles;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.Module;
import com.solrinia.xdiscordultimate.utils.ColorUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Activity-based role assignment module
 * Automatically assigns Discord roles based on time spent on Minecraft server
 */
public class ActivityRolesModule extends Module implements Listener {
    
    /**
     * Copy-on-write because async sync tasks iterate it while enable, disable and reload may
     * rewrite it; after loading it stays in descending minHours order.
     */
    private final List<ActivityTier> tiers = new CopyOnWriteArrayList<>();
    /**
     * Seconds between timed syncs, turned into ticks at 20 per second when scheduling.
     */
    private int syncInterval;
    private boolean removeOldRoles;
    private boolean announcePromotion;
    private BukkitTask syncTask;
    /**
     * Player UUID to the name of the last tier successfully assigned since the module started;
     * written from JDA callback threads, hence the concurrent map, and emptied on disable.
     */
    private final Map<UUID, String> lastTierCache = new ConcurrentHashMap<>();
    
    public ActivityRolesModule(XDiscordUltimate plugin) {
        super(plugin);
    }
    
    @Override
    public String getName() {
        return "Activity Roles";
    }
    
    @Override
    public String getDescription() {
        return "Auto-assign Discord roles based on playtime tiers";
    }
    
    @Override
    protected void onEnable() {
        loadConfiguration();
        
        // Register Bukkit event listeners
        Bukkit.getPluginManager().registerEvents(this, plugin);
        
        info("Activity roles module enabled with " + tiers.size() + " tiers");
    }
    
    @Override
    protected void onDisable() {
        // Stops further timed syncs before the tier list is cleared underneath them.
        if (syncTask != null) {
            syncTask.cancel();
        }
        
        // Unregister Bukkit event listeners
        PlayerJoinEvent.getHandlerList().unregister(this);
        PlayerQuitEvent.getHandlerList().unregister(this);
        
        tiers.clear();
        lastTierCache.clear();
    }
    
    @Override
    public void onDiscordReady() {
        // Starts the repeating sync, then schedules a one-off sync 100 ticks, about 5 seconds,
        // later, because the first timed run waits a full interval.
        startSyncTask();
        info("Activity roles connected to Discord");
        
        // Initial sync for all players
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this::syncAllPlayers, 100L);
    }
    
    /**
     * Load activity roles configuration
     */
    private void loadConfiguration() {
        // Cleared first so that loading again replaces the tiers instead of appending duplicates.
        tiers.clear();
        
        // Load from config
        syncInterval = getConfig().getInt("sync-interval", 300);
        removeOldRoles = getConfig().getBoolean("remove-old-roles", true);
        announcePromotion = getConfig().getBoolean("announce-promotion", true);
        
        // Load tiers from config
        if (getConfig().contains("tiers")) {
            for (String tierName : getConfig().getConfigurationSection("tiers").getKeys(false)) {
                String path = "tiers." + tierName;
                long minHours = getConfig().getLong(path + ".min-hours", 0);
                String roleId = getConfig().getString(path + ".role-id", "");
                String displayName = getConfig().getString(path + ".display-name", tierName);
                String color = getConfig().getString(path + ".color", "&7");
                
                // Tiers without a role-id are dropped, so a config holding only such tiers falls
                // through to the defaults.
                if (!roleId.isEmpty()) {
                    tiers.add(new ActivityTier(tierName, displayName, minHours, roleId, color));
                }
            }
        }
        
        // Default tiers if none configured
        if (tiers.isEmpty()) {
            info("No tiers configured, using defaults (you need to set role IDs in config)");
            // Default tiers carry empty role IDs, so syncPlayerRole never selects them, while
            // getPlayerTier still can.
            tiers.add(new ActivityTier("newcomer", "🌱 Newcomer", 0, "", "&a"));
            tiers.add(new ActivityTier("regular", "⭐ Regular", 10, "", "&e"));
            tiers.add(new ActivityTier("veteran", "💎 Veteran", 50, "", "&b"));
            tiers.add(new ActivityTier("elite", "👑 Elite", 100, "", "&6"));
            tiers.add(new ActivityTier("legend", "🏆 Legend", 500, "", "&d"));
        }
        
        // Sort tiers by minimum hours (descending)
        tiers.sort((a, b) -> Long.compare(b.minHours, a.minHours));
    }
    
    /**
     * Start the periodic sync task
     */
    private void startSyncTask() {
        // Cancels any earlier timer so repeated Discord-ready calls do not stack several sync
        // loops.
        if (syncTask != null) {
            syncTask.cancel();
        }
        
        // The interval serves as both the first delay and the period; the default 300 seconds
        // becomes 6000 ticks.
        syncTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, 
            this::syncAllPlayers, 
            syncInterval * 20L,
            syncInterval * 20L);
        
        info("Activity roles sync started (interval: " + syncInterval + "s)");
    }
    
    /**
     * Sync roles for all players
     */
    private void syncAllPlayers() {
        // Without the main guild nothing can be assigned, so the whole pass is skipped with a
        // warning.
        Guild guild = plugin.getDiscordManager().getMainGuild();
        if (guild == null) {
            warning("Cannot sync activity roles: guild not found");
            return;
        }
        
        int synced = 0;
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            // Online players are included; the count covers every player with history, linked or
            // not, so it counts attempts rather than role changes.
            if (player.hasPlayedBefore()) {
                syncPlayerRole(player, guild);
                synced++;
            }
        }
        
        debug("Synced activity roles for " + synced + " players");
    }
    
    /**
     * Handle player join - update role if needed
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Small delay before syncing the joined player
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            // Runs 40 ticks after the join, off the main thread, because syncPlayerRole blocks on
            // the database.
            Guild guild = plugin.getDiscordManager().getMainGuild();
            if (guild != null) {
                syncPlayerRole(event.getPlayer(), guild);
            }
        }, 40L); // 2 second delay
    }
    
    /**
     * Handle player quit - final role update
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Runs off the main thread with no delay; the quitting player is still usable as an
        // OfflinePlayer.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Guild guild = plugin.getDiscordManager().getMainGuild();
            if (guild != null) {
                syncPlayerRole(event.getPlayer(), guild);
            }
        });
    }
    
    /**
     * Sync role for a specific player
     */
    private void syncPlayerRole(OfflinePlayer player, Guild guild) {
        // Get linked Discord ID
        String discordId = plugin.getDatabaseManager().getDiscordIdSync(player.getUniqueId());
        // Blocking database lookup; every shown caller reaches this from an async task, so the
        // main thread does not wait on it.
        if (discordId == null) {
            return; // Player not verified
        }
        
        // Reads JDA's member cache only, so an uncached member is skipped the same way as one who
        // is not in the guild.
        Member member = guild.getMemberById(discordId);
        if (member == null) {
            return; // Not in guild
        }
        
        // Calculate playtime in hours
        long playtimeMinutes;
        try {
            // The statistic is counted in ticks, so dividing by 20 and then 60 gives minutes:
            // 432000 ticks is 360 minutes, which is 6 hours.
            long playtimeTicks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
            playtimeMinutes = playtimeTicks / 20 / 60; // Convert ticks to minutes
        } catch (Exception e) {
            debug("Could not get playtime for " + player.getName());
            return;
        }
        
        // Integer division truncates, so 119 minutes counts as 1 hour.
        long playtimeHours = playtimeMinutes / 60;
        
        // Find appropriate tier
        ActivityTier newTier = null;
        // Tiers are in descending order, so the first match is the highest reachable; 60 hours
        // over thresholds 500, 100, 50, 10, 0 picks 50, skipping tiers with no role ID.
        for (ActivityTier tier : tiers) {
            if (playtimeHours >= tier.minHours && !tier.roleId.isEmpty()) {
                newTier = tier;
                break;
            }
        }
        
        if (newTier == null) {
            return; // No tier matches or no role configured
        }
        
        // Check if player already has the role
        Role newRole = guild.getRoleById(newTier.roleId);
        if (newRole == null) {
            warning("Role not found for tier " + newTier.name + ": " + newTier.roleId);
            return;
        }
        
        // Returning here leaves other tier roles and the tier cache untouched.
        if (member.getRoles().contains(newRole)) {
            return; // Already has correct role
        }
        
        // Remove old activity roles if configured
        if (removeOldRoles) {
            for (ActivityTier tier : tiers) {
                // Compared by role ID, so another tier that shares the new role's ID is not
                // removed.
                if (!tier.roleId.isEmpty() && !tier.roleId.equals(newTier.roleId)) {
                    Role oldRole = guild.getRoleById(tier.roleId);
                    if (oldRole != null && member.getRoles().contains(oldRole)) {
                        // Removals are queued and not awaited, so they may finish before or after
                        // the new role is added.
                        guild.removeRoleFromMember(member, oldRole).queue(
                            success -> debug("Removed old role " + oldRole.getName() + " from " + member.getEffectiveName()),
                            error -> warning("Failed to remove role: " + error.getMessage())
                        );
                    }
                }
            }
        }
        
        // Assign new role
        final ActivityTier finalNewTier = newTier;
        
        guild.addRoleToMember(member, newRole).queue(
            success -> {
                info("Assigned role " + newRole.getName() + " to " + member.getEffectiveName() + 
                     " (" + playtimeHours + " hours playtime)");
                
                // Check if promotion occurred
                String lastTier = lastTierCache.get(player.getUniqueId());
                // The first successful assignment for a UUID only seeds the cache; any later
                // change of tier name, upward or downward, is announced.
                if (lastTier != null && !lastTier.equals(finalNewTier.name)) {
                    onPlayerPromotion(player, finalNewTier);
                }
                
                lastTierCache.put(player.getUniqueId(), finalNewTier.name);
            },
            error -> warning("Failed to assign role " + newRole.getName() + ": " + error.getMessage())
        );
    }
    
    /**
     * Handle player promotion to new tier
     */
    private void onPlayerPromotion(OfflinePlayer player, ActivityTier newTier) {
        // Announcements can be switched off in config; the tier cache is still updated by the
        // caller either way.
        if (!announcePromotion) {
            return;
        }
        
        // Send in-game message if online
        if (player.isOnline()) {
            // getPlayer can still return null even after isOnline, hence the second check.
            Player onlinePlayer = player.getPlayer();
            if (onlinePlayer != null) {
                onlinePlayer.sendMessage(ColorUtils.parse("<gradient:#FFD700:#FFA500>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</gradient>"));
                onlinePlayer.sendMessage(ColorUtils.parse("&6&l⬆ &eYou have been promoted to " + newTier.color + newTier.displayName + "&e!"));
                onlinePlayer.sendMessage(ColorUtils.parse("&7Keep playing to unlock even more rewards!"));
                onlinePlayer.sendMessage(ColorUtils.parse("<gradient:#FFD700:#FFA500>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</gradient>"));
            }
        }
        
        // Log the promotion when the chat bridge module is loaded
        if (plugin.getModuleManager().getModule("chat-bridge") != null) {
            // Only logs at debug level, and only when a module with this ID is loaded.
            debug("Player " + player.getName() + " promoted to " + newTier.displayName);
        }
    }
    
    /**
     * Get player's current activity tier
     */
    public ActivityTier getPlayerTier(OfflinePlayer player) {
        // Unlike syncPlayerRole, this ignores whether a tier has a role ID, and it returns null
        // when the statistic cannot be read or every threshold is above the playtime.
        long playtimeMinutes;
        try {
            long playtimeTicks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
            playtimeMinutes = playtimeTicks / 20 / 60;
        } catch (Exception e) {
            return null;
        }
        
        long playtimeHours = playtimeMinutes / 60;
        
        for (ActivityTier tier : tiers) {
            if (playtimeHours >= tier.minHours) {
                return tier;
            }
        }
        
        return null;
    }
    
    /**
     * Get all configured tiers
     */
    public List<ActivityTier> getTiers() {
        // A read-only view over the live list, so later reloads are visible through it.
        return Collections.unmodifiableList(tiers);
    }
    
    /**
     * Represents an activity tier
     */
    public static class ActivityTier {
        /**
         * The config key; also the value stored in lastTierCache and compared to detect tier
         * changes.
         */
        public final String name;
        public final String displayName;
        public final long minHours;
        public final String roleId;
        /**
         * Legacy colour code placed before displayName in the promotion message.
         */
        public final String color;
        
        public ActivityTier(String name, String displayName, long minHours, String roleId, String color) {
            this.name = name;
            this.displayName = displayName;
            this.minHours = minHours;
            this.roleId = roleId;
            this.color = color;
        }
    }
}
