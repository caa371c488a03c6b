/*
 * Reads Bukkit's built-in per-player statistics and shows them either as a Discord embed or as a
 * colored in-game text block. A name or UUID lookup returns null for players who have never
 * joined, and both formatters turn that null into a not-found result. Callers can therefore pass a
 * lookup straight to a formatter. The death listener registered on enable only logs PvP kills,
 * because the numbers come from the server's own statistic store.
 */
package com.solrinia.xdiscordultimate.modules.stats;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.Module;
import com.solrinia.xdiscordultimate.utils.ColorUtils;

import java.awt.Color;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.UUID;

import net.dv8tion.jda.api.EmbedBuilder;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Track and display player statistics.
 */
public class PlayerStatsModule extends Module implements Listener {

    public PlayerStatsModule(XDiscordUltimate plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "Player Stats";
    }

    @Override
    public String getDescription() {
        return "Track and display player statistics";
    }

    @Override
    protected void onEnable() {
        // Death events reach onPlayerDeath from here until onDisable removes this listener from
        // the death event's handler list.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        info("Player stats module enabled");
    }

    @Override
    protected void onDisable() {
        PlayerDeathEvent.getHandlerList().unregister(this);
        info("Player stats module disabled");
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();

        // Only deaths with a different player as killer are logged; nothing is stored here.
        if (killer != null && killer != victim) {
            // PvP death
            // Stats are tracked by Bukkit's built-in statistics
            debug(killer.getName() + " killed " + victim.getName());
        }
    }

    /**
     * Get player statistics.
     */
    public PlayerStats getStats(OfflinePlayer player) {
        int kills = player.getStatistic(Statistic.PLAYER_KILLS);
        int deaths = player.getStatistic(Statistic.DEATHS);
        int mobKills = player.getStatistic(Statistic.MOB_KILLS);
        // This statistic is counted in ticks, so dividing by 20 and then by 60 gives whole
        // minutes; for example, 90,000 ticks gives 75 minutes.
        long playtimeTicks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
        long playtimeMinutes = playtimeTicks / 20 / 60; // Convert ticks to minutes

        return new PlayerStats(
                player.getName(),
                kills,
                deaths,
                mobKills,
                playtimeMinutes
        );
    }

    /**
     * Get stats by player name.
     */
    public PlayerStats getStats(String playerName) {
        // hasPlayedBefore filters out names that never joined, so those return null rather than
        // stats.
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
        if (player != null && player.hasPlayedBefore()) {
            return getStats(player);
        }
        return null;
    }

    /**
     * Get stats by UUID.
     */
    public PlayerStats getStats(UUID uuid) {
        // Same rule as the name lookup: an unseen UUID yields null.
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        if (player != null && player.hasPlayedBefore()) {
            return getStats(player);
        }
        return null;
    }

    /**
     * Build Discord embed for player stats.
     */
    public EmbedBuilder buildStatsEmbed(PlayerStats stats) {
        if (stats == null) {
            return new EmbedBuilder()
                    .setTitle("Player Not Found")
                    .setDescription("Could not find stats for this player.")
                    .setColor(Color.RED);
        }

        // With zero deaths the ratio is the kill count, which avoids dividing by zero. For
        // example, 5 kills and 0 deaths show 5.00, while 7 kills and 2 deaths show 3.50.
        double kdRatio = stats.deaths > 0 ? (double) stats.kills / stats.deaths : stats.kills;
        String kdFormatted = new DecimalFormat("0.00").format(kdRatio);

        // The thumbnail uses the UUID looked up again from the stored name, not one kept in the
        // stats object.
        return new EmbedBuilder()
                .setTitle("\ud83d\udcca " + stats.playerName + "'s Stats")
                .setColor(new Color(0, 170, 255))
                .addField("\u2694\ufe0f Kills", String.valueOf(stats.kills), true)
                .addField("\ud83d\udc80 Deaths", String.valueOf(stats.deaths), true)
                .addField("\ud83d\udcc8 K/D Ratio", kdFormatted, true)
                .addField("\ud83d\udc3e Mob Kills", String.valueOf(stats.mobKills), true)
                .addField("\u23f1\ufe0f Playtime", formatPlaytime(stats.playtimeMinutes), true)
                .setThumbnail("https://crafatar.com/avatars/" +
                        Bukkit.getOfflinePlayer(stats.playerName).getUniqueId() + "?overlay")
                .setTimestamp(Instant.now());
    }

    /**
     * Format stats for in-game display.
     */
    public String formatStatsMessage(PlayerStats stats) {
        if (stats == null) {
            return ColorUtils.parse("<gradient:#FF5555:#AA0000>Player not found!</gradient>");
        }

        // Same ratio rule and two-decimal format as the Discord embed, so both views agree.
        double kdRatio = stats.deaths > 0 ? (double) stats.kills / stats.deaths : stats.kills;
        String kdFormatted = new DecimalFormat("0.00").format(kdRatio);

        // Opens with a blank line; each row passes through ColorUtils.parse on its own, so its
        // tags are translated before the rows are joined.
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append(ColorUtils.parse("<gradient:#FFAA00:#FF5555>\u2501\u2501\u2501 " + stats.playerName + "'s Stats \u2501\u2501\u2501</gradient>")).append("\n");
        sb.append(ColorUtils.parse("&8\u25b8 <gradient:#FF5555:#FFAA00>Kills</gradient>&8: &f" + stats.kills)).append("\n");
        sb.append(ColorUtils.parse("&8\u25b8 <gradient:#AAAAAA:#555555>Deaths</gradient>&8: &f" + stats.deaths)).append("\n");
        sb.append(ColorUtils.parse("&8\u25b8 <gradient:#55FFFF:#5555FF>K/D Ratio</gradient>&8: &f" + kdFormatted)).append("\n");
        sb.append(ColorUtils.parse("&8\u25b8 <gradient:#55FF55:#00AA00>Mob Kills</gradient>&8: &f" + stats.mobKills)).append("\n");
        sb.append(ColorUtils.parse("&8\u25b8 <gradient:#AA00AA:#FF55FF>Playtime</gradient>&8: &f" + formatPlaytime(stats.playtimeMinutes))).append("\n");

        return sb.toString();
    }

    /**
     * Minutes are split into days, hours and leftover minutes, so 1500 gives "1d 1h 0m" and 45
     * gives "45m".
     */
    private String formatPlaytime(long minutes) {
        long hours = minutes / 60;
        long days = hours / 24;
        hours = hours % 24;
        minutes = minutes % 60;

        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        } else if (hours > 0) {
            return hours + "h " + minutes + "m";
        } else {
            return minutes + "m";
        }
    }

    /**
     * Player statistics data class.
     */
    public static class PlayerStats {
        /**
         * Snapshot taken at lookup time, with playtime already converted to whole minutes.
         */
        public final String playerName;
        public final int kills;
        public final int deaths;
        public final int mobKills;
        public final long playtimeMinutes;

        public PlayerStats(String playerName, int kills, int deaths, int mobKills, long playtimeMinutes) {
            this.playerName = playerName;
            this.kills = kills;
            this.deaths = deaths;
            this.mobKills = mobKills;
            this.playtimeMinutes = playtimeMinutes;
        }
    }
}
