package com.solrinia.xdiscordultimate.modules.boosters;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.Module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Booster Perks module - Give special perks to Discord server boosters.
 * 
 * <p>Note: Booster perks use a custom permission group via LuckPerms.</p>
 */
public class BoosterPerksModule extends Module {

    private BukkitTask syncTask;
    private Set<String> boosters = ConcurrentHashMap.newKeySet();
    private String boosterPermissionGroup;
    private List<String> boosterCommands;
    private List<String> removeCommands;
    private int syncInterval;
    private String boosterRoleId; // Custom booster role ID (server-specific)
    private List<String> additionalBoosterRoleIds; // Additional roles that count as boosters
    private boolean useNativeBoosterDetection; // Use Discord's built-in booster detection

    public BoosterPerksModule(XDiscordUltimate plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "Booster Perks";
    }

    @Override
    public String getDescription() {
        return "Give perks to Discord server boosters";
    }

    @Override
    protected void onEnable() {
        loadConfiguration();
        info("Booster perks module enabled");
    }

    @Override
    protected void onDisable() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
        info("Booster perks module disabled");
    }

    @Override
    public void onDiscordReady() {
        // Start booster sync task
        startBoosterSync();
    }

    /**
     * Loads module configuration.
     */
    private void loadConfiguration() {
        ConfigurationSection config = getConfig();
        if (config != null) {
            // A missing config section falls back to the same defaults as the else branch below.
            boosterPermissionGroup = config.getString("permission-group", "booster");
            boosterCommands = config.getStringList("reward-commands");
            removeCommands = config.getStringList("remove-commands");
            syncInterval = config.getInt("sync-interval", 300);
            boosterRoleId = config.getString("booster-role-id", "");
            additionalBoosterRoleIds = config.getStringList("additional-booster-roles");
            useNativeBoosterDetection = config.getBoolean("use-native-detection", true);
            
            // Log configuration
            if (!boosterRoleId.isEmpty()) {
                info("Custom booster role ID configured: " + boosterRoleId);
            }
            if (!additionalBoosterRoleIds.isEmpty()) {
                info("Additional booster roles: " + additionalBoosterRoleIds.size());
            }
        } else {
            boosterPermissionGroup = "booster";
            boosterCommands = new ArrayList<>();
            removeCommands = new ArrayList<>();
            syncInterval = 300;
            boosterRoleId = "";
            additionalBoosterRoleIds = new ArrayList<>();
            useNativeBoosterDetection = true;
        }
    }

    /**
     * Starts the booster sync task.
     */
    private void startBoosterSync() {
        // Cancels any earlier timer so that a repeated ready event does not leave two sync loops
        // running.
        if (syncTask != null) {
            syncTask.cancel();
        }

        // Runs off the main thread because syncBoosters makes blocking database lookups. Bukkit
        // work is sent back to the main thread through runTask in onBoosterAdded and
        // onBoosterRemoved.
        syncTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            syncBoosters();
        }, 100L, syncInterval * 20L);

        info("Booster sync started (interval: " + syncInterval + "s)");
    }

    /**
     * Syncs booster status from Discord.
     * Checks: native Discord boost, custom role ID, and additional role IDs.
     */
    private void syncBoosters() {
        // Skips the run while Discord is not ready. The timer keeps running, so the next tick
        // tries again.
        if (plugin.getDiscordManager() == null || !plugin.getDiscordManager().isReady()) {
            return;
        }

        Guild guild = plugin.getDiscordManager().getMainGuild();
        if (guild == null) {
            return;
        }

        Set<String> currentBoosters = ConcurrentHashMap.newKeySet();
        
        // Build list of all booster role IDs to check
        Set<String> boosterRoleIds = new HashSet<>();
        if (!boosterRoleId.isEmpty()) {
            boosterRoleIds.add(boosterRoleId);
        }
        boosterRoleIds.addAll(additionalBoosterRoleIds);

        // Load all members
        guild.loadMembers().onSuccess(members -> {
            for (Member member : members) {
                boolean isBooster = false;
                
                // Check 1: Native Discord boost status
                if (useNativeBoosterDetection && member.isBoosting()) {
                    isBooster = true;
                }
                
                // Check 2: Custom role ID (if configured and not already found)
                if (!isBooster && !boosterRoleIds.isEmpty()) {
                    for (Role role : member.getRoles()) {
                        if (boosterRoleIds.contains(role.getId())) {
                            isBooster = true;
                            break;
                        }
                    }
                }
                
                if (isBooster) {
                    String discordId = member.getId();

                    // New booster?
                    if (!boosters.contains(discordId)) {
                        // Find Minecraft player
                        UUID minecraftUuid = plugin.getDatabaseManager().getMinecraftUuidSync(discordId);
                        // Boosters with no linked Minecraft account are not recorded in
                        // currentBoosters, so they are treated as new once they link.
                        if (minecraftUuid == null) {
                            continue;
                        }
                        onBoosterAdded(minecraftUuid.toString(), member.getEffectiveName());
                    }
                    currentBoosters.add(discordId);
                }
            }

            // Check for removed boosters
            for (String oldBooster : boosters) {
                if (!currentBoosters.contains(oldBooster)) {
                    UUID minecraftUuid = plugin.getDatabaseManager().getMinecraftUuidSync(oldBooster);
                    if (minecraftUuid != null) {
                        onBoosterRemoved(minecraftUuid.toString());
                    }
                }
            }

            // Replaces the whole set rather than editing it, so IDs that stopped qualifying are
            // dropped. The removal loop above must run before this line, because it compares the
            // old set against currentBoosters.
            boosters = currentBoosters;
            debug("Synced " + boosters.size() + " boosters (roles checked: " + boosterRoleIds.size() + ")");
        }).onError(error -> {
            warning("Failed to sync boosters: " + error.getMessage());
        });
    }

    /**
     * Checks if a member counts as a booster, either by native boost
     * or by having one of the configured booster roles.
     * 
     * @param member The Discord member
     * @return true if member has booster status
     */
    public boolean hasBoosterRole(Member member) {
        if (member == null) {
            return false;
        }
        
        // Check native Discord boost
        if (useNativeBoosterDetection && member.isBoosting()) {
            return true;
        }
        
        // Check custom role IDs
        Set<String> boosterRoleIds = new HashSet<>();
        if (!boosterRoleId.isEmpty()) {
            boosterRoleIds.add(boosterRoleId);
        }
        boosterRoleIds.addAll(additionalBoosterRoleIds);
        
        for (Role role : member.getRoles()) {
            if (boosterRoleIds.contains(role.getId())) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Checks if a linked player is a booster and grants perks if newly found.
     * 
     * @param player The player to check
     */
    public void checkAndSyncPlayer(Player player) {
        // The lookup is asynchronous. Null means the player has no linked Discord account, and
        // then nothing is granted.
        plugin.getDatabaseManager().getDiscordId(player.getUniqueId())
            .thenAccept(discordId -> {
                if (discordId == null) {
                    return;
                }
                
                Guild guild = plugin.getDiscordManager().getMainGuild();
                if (guild == null) {
                    return;
                }
                
                guild.retrieveMemberById(discordId).queue(member -> {
                    if (member != null && hasBoosterRole(member)) {
                        // Only additions happen here. A player who stopped boosting keeps their
                        // perks until the next full sync removes them.
                        if (!boosters.contains(discordId)) {
                            // Adds to the set the sync task replaces. An ID added here while a
                            // sync is running is lost when the sync swaps in its own set, so the
                            // perks can be granted again on a later check.
                            boosters.add(discordId);
                            onBoosterAdded(player.getUniqueId().toString(), member.getEffectiveName());
                        }
                    }
                }, error -> {
                    debug("Could not check booster status for " + player.getName());
                });
            })
            .exceptionally(throwable -> {
                warning("Failed to check booster status for " + player.getName() + ": " + throwable.getMessage());
                return null;
            });
    }

    /**
     * Called when a player becomes a booster.
     */
    private void onBoosterAdded(String uuid, String discordName) {
        // Group changes, console commands and player messages run on the main server thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Apply permission group via LuckPerms
            if (plugin.isLuckPermsEnabled() && !boosterPermissionGroup.isEmpty()) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    "lp user " + uuid + " parent add " + boosterPermissionGroup);
                info("Added booster perks to " + uuid);
            }

            // Execute reward commands
            Player player = Bukkit.getPlayer(UUID.fromString(uuid));
            if (player != null) {
                for (String cmd : boosterCommands) {
                    // Placeholders are replaced with plain string substitution. A config entry
                    // without them runs unchanged.
                    String command = cmd.replace("%player%", player.getName())
                                       .replace("%uuid%", uuid);
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                }
                
                // Send message
                player.sendMessage(plugin.getMessageManager().colorize(
                    "<gradient:#FF55FF:#AA00AA>Thank you for boosting!</gradient> &fYou received booster perks!"));
            }
        });
    }

    /**
     * Called when a player is no longer a booster.
     */
    private void onBoosterRemoved(String uuid) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Remove permission group
            if (plugin.isLuckPermsEnabled() && !boosterPermissionGroup.isEmpty()) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    "lp user " + uuid + " parent remove " + boosterPermissionGroup);
                info("Removed booster perks from " + uuid);
            }

            // Execute remove commands
            Player player = Bukkit.getPlayer(UUID.fromString(uuid));
            // Remove commands and the expiry message are skipped when the player is offline or the
            // list is empty. In that case only the group is removed.
            if (player != null && !removeCommands.isEmpty()) {
                for (String cmd : removeCommands) {
                    String command = cmd.replace("%player%", player.getName())
                                       .replace("%uuid%", uuid);
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                }
                
                player.sendMessage(plugin.getMessageManager().colorize(
                    "&7Your Discord booster perks have expired."));
            }
        });
    }

    /**
     * Checks if a player is a booster.
     * 
     * @param player The player to check
     * @return true if player is a booster
     */
    public boolean isBooster(Player player) {
        // Makes a synchronous database lookup, so calling this on the main thread blocks it until
        // the lookup finishes.
        String discordId = plugin.getDatabaseManager().getDiscordIdSync(player.getUniqueId());
        return discordId != null && boosters.contains(discordId);
    }

    /**
     * Checks if a Discord user is a booster.
     * 
     * @param discordId Discord user ID
     * @return true if user is a booster
     */
    public boolean isBooster(String discordId) {
        // Reflects the last completed sync and any additions from checkAndSyncPlayer, not
        // Discord's live state.
        return boosters.contains(discordId);
    }

    /**
     * Gets the number of server boosters.
     * 
     * @return Number of boosters
     */
    public int getBoosterCount() {
        return boosters.size();
    }
}
