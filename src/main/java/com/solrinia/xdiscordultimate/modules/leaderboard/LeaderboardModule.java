/*
 * Publishes Minecraft player statistics as a Discord leaderboard embed. The embed is shown on
 * demand through a slash or text command, and a timer keeps it current by editing one stored
 * message in a configured channel. Every display path calls buildLeaderboardEmbed, which asks
 * getTopPlayers for a sorted slice of statsCache; that cache is rebuilt from the server's
 * offline-player statistics at most once a minute, unless it is empty or marked stale. The shared
 * currentType field picks the category, and commands and category buttons overwrite it, so the
 * next timed update shows whatever category was chosen last. onEnable reads the config,
 * onDiscordReady registers the button listener and starts the timer, and onDisable cancels the
 * timer, removes the listener and empties the cache.
 */
package com.solrinia.xdiscordultimate.modules.leaderboard;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.Module;

import java.awt.Color;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;
import net.dv8tion.jda.api.interactions.components.ActionRow;
import net.dv8tion.jda.api.interactions.components.LayoutComponent;
import net.dv8tion.jda.api.interactions.components.buttons.Button;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.scheduler.BukkitTask;

/**
 * Leaderboard Module - Auto-updating server statistics with interactive buttons.
 * 
 * Features:
 * - Auto-updating leaderboard in configured channel
 * - Multiple categories via buttons (kills, deaths, playtime, K/D ratio)
 * - Slash command for on-demand viewing
 * - Statistics from the Minecraft server
 */
public class LeaderboardModule extends Module {

    // Configuration
    private String channelId;
    /**
     * Id of the message the timer edits. Empty means a new message is sent;
     * createNewLeaderboardMessage then fills this field and writes it back to the config so later
     * runs edit that message instead.
     */
    private String messageId;
    /**
     * Seconds between timed updates; multiplied by 20 to get scheduler ticks, and also printed in
     * the embed footer.
     */
    private int updateInterval;
    /**
     * Upper bound on rows in each embed, passed to getTopPlayers as the stream limit.
     */
    private int topPlayersCount;
    private String customThumbnail;
    /**
     * Category used by timed updates and the refresh button; written by commands, category buttons
     * and the default-type config key.
     */
    private LeaderboardType currentType;
    
    // Tasks
    private BukkitTask updateTask;
    
    // Listeners
    private LeaderboardListener listener;
    
    // Cached data
    private final Map<UUID, PlayerLeaderboardStats> statsCache = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of the last cache rebuild; zero makes the next updateStatsCache call
     * rebuild, since the elapsed time then exceeds CACHE_DURATION.
     */
    private long lastCacheUpdate = 0;
    private static final long CACHE_DURATION = 60000; // 1 minute

    public LeaderboardModule(XDiscordUltimate plugin) {
        super(plugin);
        // Starting category until loadConfiguration replaces it from default-type during onEnable.
        this.currentType = LeaderboardType.KILLS;
    }

    /**
     * Display settings per category: the embed title and color used by buildLeaderboardEmbed, and
     * a button id equal to the ids built in getLeaderboardButtons and mapped back in the
     * listener's switch.
     */
    public enum LeaderboardType {
        KILLS("⚔️ Top Kills", Color.RED, "lb_kills"),
        DEATHS("💀 Top Deaths", Color.GRAY, "lb_deaths"),
        KD_RATIO("📈 Top K/D Ratio", Color.CYAN, "lb_kd"),
        PLAYTIME("⏱️ Top Playtime", Color.MAGENTA, "lb_playtime"),
        MOB_KILLS("🐾 Top Mob Kills", Color.GREEN, "lb_mobs"),
        /**
         * Colors outside the java.awt.Color constants are given as packed RGB hex values.
         */
        BLOCKS_MINED("⛏️ Top Blocks Mined", new Color(0x8b4513), "lb_blocks_mined"),
        BLOCKS_PLACED("🧱 Top Blocks Placed", new Color(0x20b2aa), "lb_blocks_placed"),
        DISTANCE_TRAVELED("🚶 Top Distance Traveled", new Color(0x9370db), "lb_distance");
        
        public final String title;
        public final Color color;
        public final String buttonId;
        
        LeaderboardType(String title, Color color, String buttonId) {
            this.title = title;
            this.color = color;
            this.buttonId = buttonId;
        }
    }

    @Override
    public String getName() {
        return "Leaderboard";
    }

    @Override
    public String getDescription() {
        return "Auto-updating Discord leaderboard with interactive buttons";
    }

    @Override
    protected void onEnable() {
        // Only settings are read here; the listener and the timer wait for onDiscordReady because
        // they need a ready connection.
        loadConfiguration();
        info("Leaderboard module enabled");
    }

    @Override
    protected void onDisable() {
        if (updateTask != null) {
            updateTask.cancel();
        }
        // The listener is detached only while the Discord manager exists and reports ready, so JDA
        // is never requested otherwise.
        if (listener != null && plugin.getDiscordManager() != null && plugin.getDiscordManager().isReady()) {
            plugin.getDiscordManager().getJDA().removeEventListener(listener);
        }
        // An empty cache is always rebuilt on the next updateStatsCache call, whatever
        // lastCacheUpdate holds.
        statsCache.clear();
    }

    @Override
    public void onDiscordReady() {
        if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isReady()) {
            // The listener is kept in a field so onDisable can remove the same instance.
            listener = new LeaderboardListener();
            plugin.getDiscordManager().getJDA().addEventListener(listener);
            startUpdateTask();
            // Initial update after a short delay
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this::updateLeaderboard, 60L);
            info("Leaderboard connected to Discord");
        }
    }

    @Override
    public List<SlashCommandData> getSlashCommands() {
        // The subcommand names are the strings resolveType matches; kills has no case of its own
        // and reaches KILLS through the default branch.
        return Collections.singletonList(
            Commands.slash("leaderboard", "View the server leaderboard")
                .addSubcommands(
                    new SubcommandData("kills", "Top player kills"),
                    new SubcommandData("deaths", "Top player deaths"),
                    new SubcommandData("kd", "Top K/D ratio"),
                    new SubcommandData("playtime", "Top playtime"),
                    new SubcommandData("mobs", "Top mob kills"),
                    new SubcommandData("blocks-mined", "Top blocks mined"),
                    new SubcommandData("blocks-placed", "Top blocks placed"),
                    new SubcommandData("distance", "Top distance traveled")
                )
        );
    }

    @Override
    public boolean handleSlashCommand(SlashCommandInteractionEvent event) {
        if (!"leaderboard".equals(event.getName())) {
            return false;
        }

        String subcommand = event.getSubcommandName();
        LeaderboardType type = resolveType(subcommand);
        // Storing the type changes what the channel's timed message shows on its next run, not
        // only this reply.
        this.currentType = type;

        // The reply carries the same button rows as the channel message, so clicks on it reach the
        // same listener and edit this reply.
        event.replyEmbeds(buildLeaderboardEmbed(type).build())
            .setComponents(getLeaderboardActionRows().toArray(new LayoutComponent[0]))
            .queue();
        return true;
    }

    @Override
    public boolean handleTextCommand(MessageReceivedEvent event, String command, String args) {
        if (!"leaderboard".equals(command)) {
            return false;
        }

        // Blank arguments mean kills; otherwise the trimmed, lower-cased text is matched, so
        // "Blocks-Mined" works and unknown words fall back to KILLS.
        String subcommand = args.trim().isEmpty() ? "kills" : args.trim().toLowerCase();
        this.currentType = resolveType(subcommand);
        
        event.getChannel().sendMessageEmbeds(buildLeaderboardEmbed(currentType).build())
            .setComponents(getLeaderboardActionRows().toArray(new LayoutComponent[0]))
            .queue();
        return true;
    }

    /**
     * Null, as when the slash event has no subcommand, and any unmatched name both give KILLS.
     * Hyphen and underscore spellings of the block categories are both accepted, so slash names
     * and typed arguments resolve alike.
     */
    private LeaderboardType resolveType(String subcommand) {
        if (subcommand == null) {
            return LeaderboardType.KILLS;
        }

        return switch (subcommand) {
            case "deaths" -> LeaderboardType.DEATHS;
            case "kd" -> LeaderboardType.KD_RATIO;
            case "playtime" -> LeaderboardType.PLAYTIME;
            case "mobs" -> LeaderboardType.MOB_KILLS;
            case "blocks-mined", "blocks_mined" -> LeaderboardType.BLOCKS_MINED;
            case "blocks-placed", "blocks_placed" -> LeaderboardType.BLOCKS_PLACED;
            case "distance" -> LeaderboardType.DISTANCE_TRAVELED;
            default -> LeaderboardType.KILLS;
        };
    }

    /**
     * Nine buttons whose ids start with lb_, the prefix the listener filters on; the category ids
     * must stay equal to the switch cases in onButtonInteraction.
     */
    private List<Button> getLeaderboardButtons() {
        return Arrays.asList(
            Button.danger("lb_kills", "Kills").withEmoji(Emoji.fromUnicode("⚔️")),
            Button.secondary("lb_deaths", "Deaths").withEmoji(Emoji.fromUnicode("💀")),
            Button.primary("lb_kd", "K/D").withEmoji(Emoji.fromUnicode("📈")),
            Button.success("lb_playtime", "Time").withEmoji(Emoji.fromUnicode("⏱️")),
            Button.secondary("lb_mobs", "Mobs").withEmoji(Emoji.fromUnicode("🐾")),
            Button.secondary("lb_blocks_mined", "Mined").withEmoji(Emoji.fromUnicode("⛏️")),
            Button.secondary("lb_blocks_placed", "Placed").withEmoji(Emoji.fromUnicode("🧱")),
            Button.secondary("lb_distance", "Distance").withEmoji(Emoji.fromUnicode("🚶")),
            Button.primary("lb_refresh", "Refresh").withEmoji(Emoji.fromUnicode("🔄"))
        );
    }

    /**
     * Splits the leaderboard buttons into Discord-compatible action rows
     * of at most 5 buttons each.
     */
    private List<ActionRow> getLeaderboardActionRows() {
        List<Button> buttons = getLeaderboardButtons();
        List<ActionRow> rows = new ArrayList<>();
        int chunkSize = 5;
        // Example: nine buttons give i = 0 and i = 5, so the rows hold buttons 0–4 and 5–8;
        // Math.min caps the last subList end at the list size.
        for (int i = 0; i < buttons.size(); i += chunkSize) {
            rows.add(ActionRow.of(buttons.subList(i, Math.min(i + chunkSize, buttons.size()))));
        }
        return rows;
    }

    private void loadConfiguration() {
        // Defaults: no channel and no stored message, 300 seconds between updates, ten rows and no
        // custom thumbnail.
        this.channelId = getConfig().getString("channel-id", "");
        this.messageId = getConfig().getString("message-id", "");
        this.updateInterval = getConfig().getInt("update-interval", 300);
        this.topPlayersCount = getConfig().getInt("top-players", 10);
        this.customThumbnail = getConfig().getString("custom-thumbnail", "");
        
        String typeStr = getConfig().getString("default-type", "KILLS");
        try {
            // Upper-casing lets a lower-case enum name in the config match; any other text throws
            // IllegalArgumentException and falls back to KILLS.
            this.currentType = LeaderboardType.valueOf(typeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            this.currentType = LeaderboardType.KILLS;
        }
    }

    private void startUpdateTask() {
        // Cancelling first keeps a single timer when onDiscordReady runs more than once.
        if (updateTask != null) {
            updateTask.cancel();
        }
        
        // Delay and period are both updateInterval * 20 ticks; with the default 300 s that is 6000
        // ticks, so the first timed run comes well after the three-second initial update.
        updateTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
            plugin,
            this::updateLeaderboard,
            updateInterval * 20L,
            updateInterval * 20L
        );
        
        info("Leaderboard auto-update started (interval: " + updateInterval + "s)");
    }

    /**
     * Update the leaderboard in the configured channel.
     */
    public void updateLeaderboard() {
        // With no channel configured this only logs at debug level; commands and buttons still
        // work without a channel.
        if (channelId == null || channelId.isEmpty()) {
            debug("Leaderboard channel not configured");
            return;
        }

        TextChannel channel = plugin.getDiscordManager().getTextChannelById(channelId);
        if (channel == null) {
            warning("Leaderboard channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = buildLeaderboardEmbed(currentType);
        List<ActionRow> rows = getLeaderboardActionRows();

        // With a stored id the message is fetched and edited. If either the fetch or the edit
        // fails, a fresh message is sent instead and becomes the stored one.
        if (messageId != null && !messageId.isEmpty()) {
            channel.retrieveMessageById(messageId).queue(
                message -> {
                    message.editMessageEmbeds(embed.build())
                        .setComponents(rows.toArray(new LayoutComponent[0]))
                        .queue(
                            success -> debug("Leaderboard updated"),
                            error -> {
                                warning("Failed to update leaderboard, creating new: " + error.getMessage());
                                createNewLeaderboardMessage(channel, embed, rows);
                            }
                        );
                },
                error -> {
                    debug("Leaderboard message not found, creating new");
                    createNewLeaderboardMessage(channel, embed, rows);
                }
            );
        } else {
            createNewLeaderboardMessage(channel, embed, rows);
        }
    }

    /**
     * On success the new id goes into the field and the config, and plugin.saveConfig persists it
     * across restarts. On failure only a warning is logged and messageId keeps its old value.
     */
    private void createNewLeaderboardMessage(TextChannel channel, EmbedBuilder embed, List<ActionRow> rows) {
        channel.sendMessageEmbeds(embed.build())
            .setComponents(rows.toArray(new LayoutComponent[0]))
            .queue(message -> {
                this.messageId = message.getId();
                // Save to config
                getConfig().set("message-id", this.messageId);
                plugin.saveConfig();
                info("Created new leaderboard message: " + this.messageId);
            }, error -> warning("Failed to create leaderboard: " + error.getMessage()));
    }

    private EmbedBuilder buildLeaderboardEmbed(LeaderboardType type) {
        // This call may rebuild the cache first, so the Server Stats totals below read the freshly
        // built cache.
        List<PlayerLeaderboardStats> stats = getTopPlayers(type, topPlayersCount);
        
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle(type.title)
            .setColor(type.color)
            .setFooter("Updates every " + updateInterval + "s • Tap a button below to switch category or refresh")
            .setTimestamp(Instant.now());

        // Thumbnail order: a configured image wins, then the first-ranked player's avatar; with no
        // players there is none.
        if (customThumbnail != null && !customThumbnail.isEmpty()) {
            embed.setThumbnail(customThumbnail);
        } else if (!stats.isEmpty()) {
            // Use top player's avatar as thumbnail
            embed.setThumbnail(stats.get(0).avatarUrl());
        }

        // An empty result still yields a titled, colored embed with this note, and the Leader and
        // Server Stats fields are skipped.
        if (stats.isEmpty()) {
            embed.setDescription("No player data available yet.\nPlayers need to join the server to appear on the leaderboard.");
            return embed;
        }

        StringBuilder description = new StringBuilder();
        String[] medals = {"🥇", "🥈", "🥉"};
        DecimalFormat df = new DecimalFormat("0.00");
        
        for (int i = 0; i < stats.size(); i++) {
            PlayerLeaderboardStats player = stats.get(i);
            // Ranks 1–3 take medals from the array; from the fourth on the rank number is shown,
            // e.g. i = 3 gives `#4`.
            String rank = i < 3 ? medals[i] : "`#" + (i + 1) + "`";
            String value = formatStatValue(player, type, df);
            // Names are cut to 14 characters in the list and 16 in the Leader field; see truncate
            // for how.
            String name = truncate(player.name, 14);
            
            description.append(rank)
                .append(" **").append(name).append("** — `")
                .append(value).append("`\n");
        }

        embed.setDescription(description.toString());

        // Add top player details if available
        if (!stats.isEmpty()) {
            PlayerLeaderboardStats top = stats.get(0);
            embed.addField("🏆 Leader", 
                "**" + truncate(top.name, 16) + "** with `" 
                + formatStatValue(top, type, df) + "`", false);
        }

        // Stats summary line
        int totalPlayers = statsCache.size();
        long totalKills = statsCache.values().stream().mapToLong(s -> s.kills).sum();
        long totalPlaytime = statsCache.values().stream().mapToLong(s -> s.playtimeMinutes).sum();
        
        embed.addField("📊 Server Stats", 
            "**Players:** " + totalPlayers + "\n"
            + "**Total Kills:** " + totalKills + "\n"
            + "**Total Playtime:** " + formatPlaytime(totalPlaytime), false);

        return embed;
    }
    
    /**
     * One branch per category. The switch expression has no default, so a new enum constant needs
     * a case here and in the comparator switch of getTopPlayers or the code will not compile.
     */
    private String formatStatValue(PlayerLeaderboardStats player, LeaderboardType type, DecimalFormat df) {
        return switch (type) {
            case KILLS -> String.valueOf(player.kills);
            case DEATHS -> String.valueOf(player.deaths);
            // Two decimals: 10 kills and 4 deaths give 2.5, shown as 2.50.
            case KD_RATIO -> df.format(player.kdRatio);
            case PLAYTIME -> formatPlaytime(player.playtimeMinutes);
            case MOB_KILLS -> String.valueOf(player.mobKills);
            case BLOCKS_MINED -> formatBigNumber(player.blocksMined);
            case BLOCKS_PLACED -> formatBigNumber(player.blocksPlaced);
            case DISTANCE_TRAVELED -> formatDistance(player.distanceTraveledMeters);
        };
    }
    
    /**
     * Values from a million up are shown in millions with one decimal (1,234,567 → 1.2M), values
     * from 1,000 up in thousands (1,500 → 1.5K), and smaller values as they are. String.format
     * uses the default locale, so the decimal mark can differ.
     */
    private String formatBigNumber(long value) {
        if (value >= 1_000_000) return String.format("%.1fM", value / 1_000_000.0);
        if (value >= 1_000) return String.format("%.1fK", value / 1000.0);
        return String.valueOf(value);
    }
    
    /**
     * Below 1000 meters the whole number is shown, e.g. 123 m; from 1000 on it switches to
     * kilometers with one decimal, e.g. 2500 → 2.5 km.
     */
    private String formatDistance(long meters) {
        if (meters >= 1000) {
            double km = meters / 1000.0;
            return String.format("%.1f km", km);
        }
        return meters + " m";
    }
    
    /**
     * Keeps the result at maxLen characters by taking maxLen − 1 characters of text plus one
     * ellipsis. For example, a 20-character name with maxLen 14 becomes 13 characters and the
     * ellipsis. text must be non-null; cached names are, because updateStatsCache skips players
     * without one.
     */
    private String truncate(String text, int maxLen) {
        if (text.length() <= maxLen) return text;
        return text.substring(0, maxLen - 1) + "…";
    }

    /**
     * Shows only the two largest units: 1500 minutes → 25 hours → 1 day 1 hour → "1d 1h"; 90
     * minutes → "1h 30m"; 45 → "45m"; zero → "0m". Leftover minutes are dropped once days appear.
     */
    private String formatPlaytime(long minutes) {
        long hours = minutes / 60;
        long days = hours / 24;
        hours = hours % 24;
        
        if (days > 0) {
            return days + "d " + hours + "h";
        } else if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else {
            return minutes + "m";
        }
    }

    /**
     * Refreshes the cache if needed, then sorts its values by the chosen statistic, largest first,
     * and keeps the first limit entries.
     */
    private List<PlayerLeaderboardStats> getTopPlayers(LeaderboardType type, int limit) {
        updateStatsCache();

        Comparator<PlayerLeaderboardStats> comparator = switch (type) {
            // Each comparator negates its key so the ascending sort puts the largest values first;
            // ties keep the cache's iteration order.
            case KILLS -> Comparator.comparingInt((PlayerLeaderboardStats s) -> -s.kills);
            case DEATHS -> Comparator.comparingInt((PlayerLeaderboardStats s) -> -s.deaths);
            case KD_RATIO -> Comparator.comparingDouble((PlayerLeaderboardStats s) -> -s.kdRatio);
            case PLAYTIME -> Comparator.comparingLong((PlayerLeaderboardStats s) -> -s.playtimeMinutes);
            case MOB_KILLS -> Comparator.comparingInt((PlayerLeaderboardStats s) -> -s.mobKills);
            case BLOCKS_MINED -> Comparator.comparingLong((PlayerLeaderboardStats s) -> -s.blocksMined);
            case BLOCKS_PLACED -> Comparator.comparingLong((PlayerLeaderboardStats s) -> -s.blocksPlaced);
            case DISTANCE_TRAVELED -> Comparator.comparingLong((PlayerLeaderboardStats s) -> -s.distanceTraveledMeters);
        };

        return statsCache.values().stream()
            .sorted(comparator)
            .limit(limit)
            .collect(Collectors.toList());
    }

    /**
     * Rebuild rule: skip when less than CACHE_DURATION has passed since the last rebuild and the
     * cache holds entries; an empty cache is rebuilt on every call.
     */
    private void updateStatsCache() {
        long now = System.currentTimeMillis();
        if (now - lastCacheUpdate < CACHE_DURATION && !statsCache.isEmpty()) {
            return;
        }

        // Clearing before refilling drops players the server no longer returns.
        statsCache.clear();
        
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            // Players with no recorded join or no known name are left out; the name check also
            // keeps truncate from ever receiving null.
            if (!player.hasPlayedBefore() || player.getName() == null) {
                continue;
            }

            try {
                int kills = player.getStatistic(Statistic.PLAYER_KILLS);
                int deaths = player.getStatistic(Statistic.DEATHS);
                int mobKills = player.getStatistic(Statistic.MOB_KILLS);
                // PLAY_ONE_MINUTE counts ticks; dividing by 20 ticks per second and 60 seconds
                // gives whole minutes, e.g. 72,000 ticks → 60.
                long playtimeTicks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
                long playtimeMinutes = playtimeTicks / 20 / 60;
                
                // With no deaths the ratio is the kill count itself, so 5 kills and 0 deaths rank
                // as 5.0.
                double kdRatio = deaths > 0 ? (double) kills / deaths : kills;

                long blocksMined = 0;
                long blocksPlaced = 0;
                long distanceMeters = 0;

                // Try reading MINE_BLOCK statistic
                try {
                    // MINE_BLOCK is kept per block, so it is summed over every block material. If
                    // a call throws one of the listed errors, the sum stops there and the player
                    // is still added.
                    for (Material material : Material.values()) {
                        if (material.isBlock() && !material.isLegacy()) {
                            blocksMined += player.getStatistic(Statistic.MINE_BLOCK, material);
                        }
                    }
                } catch (NoSuchMethodError | NoSuchFieldError | IllegalStateException | IllegalArgumentException ignored) {
                    // Not available on this server version
                }

                // Block placement is not tracked
                blocksPlaced = 0;

                // Try reading combined distance travel stats
                try {
                    // The cast on the first term makes the whole sum long; these statistics are
                    // kept in centimeters. If any lookup throws one of the listed errors, distance
                    // stays zero for that player.
                    distanceMeters = (long) player.getStatistic(Statistic.WALK_ONE_CM)
                        + player.getStatistic(Statistic.SPRINT_ONE_CM)
                        + player.getStatistic(Statistic.CROUCH_ONE_CM)
                        + player.getStatistic(Statistic.SWIM_ONE_CM)
                        + player.getStatistic(Statistic.FALL_ONE_CM)
                        + player.getStatistic(Statistic.BOAT_ONE_CM)
                        + player.getStatistic(Statistic.HORSE_ONE_CM)
                        + player.getStatistic(Statistic.AVIATE_ONE_CM)
                        + player.getStatistic(Statistic.MINECART_ONE_CM)
                        + player.getStatistic(Statistic.PIG_ONE_CM)
                        + player.getStatistic(Statistic.STRIDER_ONE_CM)
                        + player.getStatistic(Statistic.CLIMB_ONE_CM);
                    // Integer division drops the remainder, e.g. 12,345 cm → 123 m.
                    distanceMeters = distanceMeters / 100; // cm to meters
                } catch (NoSuchMethodError | NoSuchFieldError | IllegalStateException | NoClassDefFoundError ignored) {
                    // Not available
                }

                // Keyed by UUID, so each player appears at most once per rebuild.
                statsCache.put(player.getUniqueId(), new PlayerLeaderboardStats(
                    player.getName(),
                    player.getUniqueId(),
                    kills,
                    deaths,
                    kdRatio,
                    mobKills,
                    playtimeMinutes,
                    blocksMined,
                    blocksPlaced,
                    distanceMeters
                ));
            } catch (Exception e) {
                // Any other failure skips only this player, and the loop goes on with the rest.
                debug("Failed to get stats for " + player.getName() + ": " + e.getMessage());
            }
        }

        // The timestamp is set even when no player was added, but an empty cache still rebuilds on
        // the next call under the rule above.
        lastCacheUpdate = now;
        debug("Stats cache updated: " + statsCache.size() + " players");
    }

    /**
     * Handler for leaderboard button interactions.
     */
    private class LeaderboardListener extends ListenerAdapter {
        
        /**
         * Runs for clicks on any message carrying these buttons, including command replies; the
         * clicked message is the one edited, which need not be the stored channel message.
         */
        @Override
        public void onButtonInteraction(ButtonInteractionEvent event) {
            String buttonId = event.getComponentId();
            
            // Ids without the lb_ prefix are left for other listeners.
            if (!buttonId.startsWith("lb_")) {
                return;
            }

            if ("lb_refresh".equals(buttonId)) {
                // Force refresh
                lastCacheUpdate = 0; // Mark cache as stale
                // The rebuilt embed uses currentType rather than the clicked message's category,
                // and the two can differ after another message switched categories.
                EmbedBuilder embed = buildLeaderboardEmbed(currentType);
                event.editMessageEmbeds(embed.build())
                    .setComponents(getLeaderboardActionRows().toArray(new LayoutComponent[0]))
                    .queue();
                debug("Leaderboard refreshed by " + event.getUser().getName());
                return;
            }

            // Handle category switch
            LeaderboardType newType = null;
            // An lb_ id outside these cases leaves newType null, and nothing is edited.
            switch (buttonId) {
                case "lb_kills" -> newType = LeaderboardType.KILLS;
                case "lb_deaths" -> newType = LeaderboardType.DEATHS;
                case "lb_kd" -> newType = LeaderboardType.KD_RATIO;
                case "lb_playtime" -> newType = LeaderboardType.PLAYTIME;
                case "lb_mobs" -> newType = LeaderboardType.MOB_KILLS;
                case "lb_blocks_mined" -> newType = LeaderboardType.BLOCKS_MINED;
                case "lb_blocks_placed" -> newType = LeaderboardType.BLOCKS_PLACED;
                case "lb_distance" -> newType = LeaderboardType.DISTANCE_TRAVELED;
            }

            if (newType != null) {
                // Besides this message, the switch also sets the category of the channel's next
                // timed update.
                currentType = newType;
                EmbedBuilder embed = buildLeaderboardEmbed(currentType);
                event.editMessageEmbeds(embed.build())
                    .setComponents(getLeaderboardActionRows().toArray(new LayoutComponent[0]))
                    .queue();
                debug("Leaderboard switched to: " + newType.title);
            }
        }
    }

    /**
     * Player statistics for leaderboard.
     */
    public static class PlayerLeaderboardStats {
        /**
         * Snapshot of one player's statistics taken during a cache rebuild; the final public
         * fields are read directly by the formatters and comparators.
         */
        public final String name;
        public final UUID uuid;
        public final int kills;
        public final int deaths;
        /**
         * Kills divided by deaths, or kills alone when deaths is zero; the caller computes it.
         */
        public final double kdRatio;
        public final int mobKills;
        public final long playtimeMinutes;
        /**
         * Sum of MINE_BLOCK over block materials; partial if a lookup threw partway through.
         */
        public final long blocksMined;
        /**
         * updateStatsCache always passes zero here.
         */
        public final long blocksPlaced;
        /**
         * Total travel converted from centimeters and truncated to whole meters.
         */
        public final long distanceTraveledMeters;

        /**
         * Shorter form that sets blocks mined, blocks placed and distance to zero.
         */
        public PlayerLeaderboardStats(String name, UUID uuid, int kills, int deaths, double kdRatio, int mobKills, long playtimeMinutes) {
            this(name, uuid, kills, deaths, kdRatio, mobKills, playtimeMinutes, 0, 0, 0);
        }

        public PlayerLeaderboardStats(String name, UUID uuid, int kills, int deaths, double kdRatio, int mobKills, long playtimeMinutes,
                                      long blocksMined, long blocksPlaced, long distanceTraveledMeters) {
            this.name = name;
            this.uuid = uuid;
            this.kills = kills;
            this.deaths = deaths;
            this.kdRatio = kdRatio;
            this.mobKills = mobKills;
            this.playtimeMinutes = playtimeMinutes;
            this.blocksMined = blocksMined;
            this.blocksPlaced = blocksPlaced;
            this.distanceTraveledMeters = distanceTraveledMeters;
        }

        /**
         * Builds an image address from the UUID when present, otherwise from the name, at 32
         * pixels; buildLeaderboardEmbed uses it as the thumbnail.
         */
        public String avatarUrl() {
            return "https://minotar.net/helm/" + (uuid != null ? uuid : name) + "/32.png";
        }
    }
}
