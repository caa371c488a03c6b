/*
 * Listens for player joins and, for players who pass the configured flags, sends a welcome message
 * to their linked Discord account as a direct message. A join goes through attemptSend, which
 * checks the sentPlayers set and bot readiness, then looks up the Discord ID asynchronously.
 * sendWelcomeDM then retrieves the user, and sendDMToUser opens the private channel and sends
 * either an embed from buildEmbed or plain text. sendManualWelcomeDM reuses the same lookup and
 * sending chain but reports its outcome through a future.
 */
package com.solrinia.xdiscordultimate.modules.welcomedm;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.DependsOn;
import com.solrinia.xdiscordultimate.modules.Module;
import com.solrinia.xdiscordultimate.utils.ColorUtils;

import java.awt.Color;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Welcome DM Module
 *
 * <p>Sends a welcome message to players via Discord DM when they join the server.
 */
@DependsOn("verification")
public class WelcomeDMModule extends Module implements Listener {

  /**
   * Set by loadConfig and read on every join to choose between the send-to-all, first-join and
   * normal paths in onPlayerJoin.
   */
  private boolean sendToFirstJoinOnly;
  /**
   * Only changes which log line attemptSend writes when no Discord ID is found. In both cases the
   * DM is skipped, since a DM needs an ID.
   */
  private boolean sendToVerifiedOnly;
  /**
   * When true, onPlayerJoin ignores first-join-only and calls attemptSend with force true for
   * every join.
   */
  private boolean sendToAllPlayers;
  /**
   * Chooses between the embed built by buildEmbed and plainMessage after placeholder replacement.
   */
  private boolean useEmbed;
  private String plainMessage;
  private String embedTitle;
  private String embedDescription;
  private String embedColor;
  private String embedFooter;
  private String embedThumbnail;
  private String embedImage;
  /**
   * Each entry has the form name|value, with an optional third part of true for an inline field.
   * buildEmbed splits each entry on the pipe.
   */
  private List<String> embedFields;

  /**
   * Holds the UUIDs already handled. It is written from a JDA callback thread and read from the
   * join handler, hence a concurrent set. Entries stay until onDisable clears them, so a rejoin in
   * the meantime does not resend.
   */
  private Set<UUID> sentPlayers = ConcurrentHashMap.newKeySet();

  public WelcomeDMModule(XDiscordUltimate plugin) {
    super(plugin);
  }

  @Override
  public String getName() {
    return "Welcome DM";
  }

  @Override
  public String getDescription() {
    return "Sends welcome DM to new players on Discord";
  }

  @Override
  protected void onEnable() {
    // The config must load before the listener is registered. Otherwise a join arriving in between
    // would see the flags at their Java defaults and the templates as null.
    loadConfig();
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
    info("Welcome DM module enabled (first-join-only=" + sendToFirstJoinOnly +
         ", verified-only=" + sendToVerifiedOnly +
         ", send-to-all=" + sendToAllPlayers + ")");
  }

  @Override
  protected void onDisable() {
    sentPlayers.clear();
    // Removes this listener from the join handler list, so a disabled module stops receiving joins
    // and a later enable does not register it twice.
    PlayerJoinEvent.getHandlerList().unregister(this);
  }

  private void loadConfig() {
    ConfigurationSection config = getConfig();
    // Without a config section, every value falls back to the built-in template, including four
    // sample fields, and the method returns before reading any keys.
    if (config == null) {
      // Set defaults
      sendToFirstJoinOnly = true;
      sendToVerifiedOnly = true;
      sendToAllPlayers = false;
      useEmbed = true;
      plainMessage = "Welcome, %player%! Your Discord account is linked.";
      embedTitle = "Welcome to %server_name%";
      embedDescription = "Hey **%player%**, welcome! Your accounts are now linked.";
      embedColor = "#55FFFF";
      embedFooter = "";
      embedThumbnail = "%player_head%";
      embedImage = "";
      embedFields = List.of(
        "Server IP|play.example.com|true",
        "Website|example.com|true",
        "Discord|discord.gg/example|true",
        "Need help?|Use /support in-game|false"
      );
      return;
    }

    sendToFirstJoinOnly = config.getBoolean("first-join-only", true);
    sendToVerifiedOnly = config.getBoolean("verified-only", true);
    sendToAllPlayers = config.getBoolean("send-to-all-players", false);
    useEmbed = config.getBoolean("use-embed", true);
    plainMessage = config.getString("plain-message", "Welcome, %player%!");

    // A missing embed section leaves the field list empty, unlike the no-config case above, which
    // supplies four fields.
    ConfigurationSection embedConfig = config.getConfigurationSection("embed");
    if (embedConfig != null) {
      embedTitle = embedConfig.getString("title", "Welcome to %server_name%");
      embedDescription = embedConfig.getString("description", "Hey **%player%**, welcome!");
      embedColor = embedConfig.getString("color", "#55FFFF");
      embedFooter = embedConfig.getString("footer", "");
      embedThumbnail = embedConfig.getString("thumbnail", "%player_head%");
      embedImage = embedConfig.getString("image", "");
      // An absent fields key yields an empty list, so buildEmbed adds no fields.
      embedFields = embedConfig.getStringList("fields");
    } else {
      embedTitle = "Welcome to %server_name%";
      embedDescription = "Hey **%player%**, welcome!";
      embedColor = "#55FFFF";
      embedFooter = "";
      embedThumbnail = "%player_head%";
      embedImage = "";
      embedFields = List.of();
    }
  }

  /**
   * MONITOR runs after all other handlers for the join. The handler only reads the player and
   * starts asynchronous work.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onPlayerJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();

    // If send-to-all-players is enabled, send every join immediately
    if (sendToAllPlayers) {
      info("Send-to-all-players is enabled - attempting welcome DM for " + player.getName() +
           " (hasPlayedBefore=" + player.hasPlayedBefore() + ")");
      attemptSend(player, true);
      return;
    }

    // If first-join-only is enabled, skip non-first-join players
    if (sendToFirstJoinOnly && player.hasPlayedBefore()) {
      info("Skipping welcome DM for " + player.getName() +
           " - first-join-only is enabled and player has played before");
      return;
    }

    attemptSend(player, false);
  }

  /**
   * Attempts to send a welcome DM to the player if they have a linked Discord account.
   * Uses the database lookup (player.hasPlayedBefore() is NOT used for Discord link checks).
   */
  private void attemptSend(Player player, boolean force) {
    // Don't send if already sent in this session
    if (sentPlayers.contains(player.getUniqueId())) {
      debug("Already sent welcome DM to " + player.getName() + " this session");
      return;
    }

    // Check Discord status - check if JDA is ready
    if (plugin.getDiscordManager() == null ||
        plugin.getDiscordManager().getJDA() == null ||
        !plugin.getDiscordManager().isReady()) {
      info("Skipping welcome DM for " + player.getName() + " - JDA not ready yet");
      return;
    }

    // Look up the linked Discord account from the database by player UUID.
    // We do NOT use player.hasPlayedBefore() here because it only checks server history,
    // not whether the player has actually linked a Discord account.
    plugin.getDatabaseManager().getDiscordId(player.getUniqueId())
      .thenAccept(discordId -> {
        // Runs on whichever thread completes the database future. A null or empty ID means no
        // link, and the DM is skipped whichever way verified-only is set.
        if (discordId == null || discordId.isEmpty()) {
          // Player is not linked to Discord
          if (sendToVerifiedOnly) {
            info("Skipping welcome DM for " + player.getName() +
                 " - player is not linked to Discord (verified-only=true)");
          } else {
            info("Skipping welcome DM for " + player.getName() +
                 " - no Discord ID found in database (set verified-only=false will not help if no link exists)");
          }
          return;
        }

        // Try to send the DM
        sendWelcomeDM(player, discordId, force);
      })
      .exceptionally(t -> {
        // Catches a failed lookup as well as any exception thrown inside the thenAccept callback,
        // and logs it as a warning.
        warning("Failed to look up Discord ID for " + player.getName() + ": " + t.getMessage());
        return null;
      });
  }

  private void sendWelcomeDM(Player player, String discordId, boolean force) {
    // retrieveUserById fetches the user asynchronously through queue. Its success and failure
    // callbacks run on JDA threads, not the server thread.
    plugin.getDiscordManager().getJDA().retrieveUserById(discordId).queue(
      (User user) -> {
        if (user == null) {
          warning("Could not find Discord user with ID: " + discordId + " (player: " + player.getName() + ")");
          return;
        }
        sendDMToUser(user, player, force);
        // The UUID is recorded once the user is found, while the DM has only been queued. A later
        // failure to open the channel or send the message therefore still counts as sent.
        sentPlayers.add(player.getUniqueId());
      },
      (Throwable error) -> warning("Failed to retrieve Discord user " + discordId + " for player " + player.getName() + ": " + error.getMessage())
    );
  }

  private void sendDMToUser(User user, Player player, boolean force) {
    user.openPrivateChannel().queue(
      (PrivateChannel channel) -> {
        if (useEmbed) {
          channel.sendMessageEmbeds(buildEmbed(player, user).build())
            .queue(
              (Message msg) -> {
                info("Sent welcome DM to " + player.getName() + " (Discord: " + user.getName() + ")");
                // Notify player in-game after successful DM
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                  if (player.isOnline()) {
                    player.sendMessage(ColorUtils.parse(
                      "<gradient:#55FFFF:#5555FF>✉</gradient> &7A welcome message has been sent to your Discord DMs!"));
                  }
                });
              },
              (Throwable error) -> {
                // Check for DMs disabled error (blocked user or bots not allowed)
                String msg = error.getMessage();
                // The Discord error text for recipients who refuse DMs is matched by substring and
                // logged as info, while other failures are logged as warnings. A null message
                // falls to the warning branch.
                if (msg != null && msg.contains("Cannot send messages to this user")) {
                  info("Cannot DM " + user.getName() + " (player: " + player.getName() + ") - recipient has DMs disabled");
                } else {
                  warning("Failed to send welcome DM to " + user.getName() + " (player: " + player.getName() + "): " + msg);
                }
              }
            );
        } else {
          // Unlike the embed path, the plain path sends no in-game notice on success.
          String message = replacePlaceholders(plainMessage, player, user);
          channel.sendMessage(message).queue(
            (Message success) -> info("Sent welcome DM (plain) to " + player.getName() + " (Discord: " + user.getName() + ")"),
            (Throwable error) -> warning("Failed to send welcome DM: " + error.getMessage())
          );
        }
      },
      (Throwable error) -> warning("Failed to open DM channel with " + user.getName() + " (player: " + player.getName() + "): " + error.getMessage())
    );
  }

  /**
   * Every text part goes through replacePlaceholders, so a null template becomes an empty string
   * rather than an error.
   */
  private EmbedBuilder buildEmbed(Player player, User user) {
    EmbedBuilder embed = new EmbedBuilder();

    embed.setTitle(replacePlaceholders(embedTitle, player, user));
    embed.setDescription(replacePlaceholders(embedDescription, player, user));

    // Parse color
    try {
      // Color.decode accepts strings such as #55FFFF. An unparsable string falls back to RGB 85,
      // 255, 255, the same color as the default hex value.
      embed.setColor(Color.decode(embedColor));
    } catch (NumberFormatException e) {
      embed.setColor(new Color(85, 255, 255));
    }

    // Add thumbnail
    String thumbnail = replacePlaceholders(embedThumbnail, player, user);
    // An empty thumbnail or image string is skipped, so setting either to an empty string in the
    // config leaves it off the embed.
    if (!thumbnail.isEmpty()) {
      embed.setThumbnail(thumbnail);
    }

    // Add image
    String image = replacePlaceholders(embedImage, player, user);
    if (!image.isEmpty()) {
      embed.setImage(image);
    }

    // Add fields
    for (String field : embedFields) {
      // The pipe is escaped because split takes a regular expression. For example, Need help?|Use
      // /support in-game|false gives the name Need help?, the value Use /support in-game, and
      // inline false. An entry with no pipe is dropped. A missing third part, or any value other
      // than true, makes the field not inline.
      String[] parts = field.split("\\|");
      if (parts.length >= 2) {
        String name = replacePlaceholders(parts[0], player, user);
        String value = replacePlaceholders(parts[1], player, user);
        boolean inline = parts.length > 2 && Boolean.parseBoolean(parts[2]);
        embed.addField(name, value, inline);
      }
    }

    String footer = replacePlaceholders(embedFooter, player, user);
    embed.setFooter(footer);
    // Stamps the embed with the time it was built, not the time of the join.
    embed.setTimestamp(Instant.now());

    return embed;
  }

  private String replacePlaceholders(String text, Player player, User user) {
    if (text == null) return "";

    // Get server name - handle case where server.getName() returns "Unknown Server"
    String serverName = plugin.getServer().getName();
    // When the server reports this fixed name, the MOTD is used instead, cut to its first 32
    // characters. A 40-character MOTD keeps characters 0 to 31.
    if (serverName.equals("Unknown Server")) {
      // Use the MOTD as fallback, truncated to 32 characters
      serverName = plugin.getServer().getMotd();
      if (serverName.length() > 32) {
        serverName = serverName.substring(0, 32);
      }
    }

    // Each replacement runs on the result of the one before it. %player_head% and %player_body%
    // become avatar image URLs built from the player UUID, and an empty server IP is shown as
    // localhost.
    String result = text
      .replace("%player%", player.getName())
      .replace("%player_name%", player.getName())
      .replace("%player_uuid%", player.getUniqueId().toString())
      .replace("%player_head%", "https://crafatar.com/avatars/" + player.getUniqueId() + "?overlay=true")
      .replace("%player_body%", "https://crafatar.com/renders/body/" + player.getUniqueId() + "?overlay=true")
      .replace("%discord_name%", user.getName())
      .replace("%discord_id%", user.getId())
      .replace("%discord_mention%", user.getAsMention())
      .replace("%discord_avatar%", user.getEffectiveAvatarUrl())
      .replace("%server_name%", serverName)
      .replace("%server_ip%", plugin.getServer().getIp().isEmpty() ? "localhost" : plugin.getServer().getIp())
      .replace("%server_port%", String.valueOf(plugin.getServer().getPort()))
      .replace("%online_players%", String.valueOf(plugin.getServer().getOnlinePlayers().size()))
      .replace("%max_players%", String.valueOf(plugin.getServer().getMaxPlayers()));

    // Use PlaceholderAPI for additional placeholders if available
    if (plugin.isPlaceholderAPIEnabled()) {
      // PlaceholderAPI runs last, on the already substituted text, so the built-in tokens are
      // replaced before it sees them.
      result = plugin.parsePlaceholders(result, player);
    }

    return result;
  }

  /**
   * Manually send a welcome DM to a player.
   * This bypasses the first-join-only setting but still requires the player
   * to have a linked Discord account in the database.
   */
  public CompletableFuture<Boolean> sendManualWelcomeDM(Player player) {
    // The future completes false on each shown failure path and true once sending has started, not
    // when Discord confirms delivery. This path skips the sentPlayers check and the first-join
    // test, and never adds the player to sentPlayers.
    CompletableFuture<Boolean> future = new CompletableFuture<>();

    // Check Discord status
    if (plugin.getDiscordManager() == null ||
        plugin.getDiscordManager().getJDA() == null ||
        !plugin.getDiscordManager().isReady()) {
      warning("Cannot send manual welcome DM - Discord bot not ready");
      future.complete(false);
      return future;
    }

    info("Manual welcome DM triggered for " + player.getName());

    // Look up the linked Discord account from the database
    plugin.getDatabaseManager().getDiscordId(player.getUniqueId())
      .thenAccept(discordId -> {
        if (discordId == null || discordId.isEmpty()) {
          info("Cannot send manual welcome DM to " + player.getName() + " - player is not linked to a Discord account");
          future.complete(false);
          return;
        }

        plugin.getDiscordManager().getJDA().retrieveUserById(discordId).queue(
          (User user) -> {
            if (user == null) {
              warning("Cannot send manual welcome DM - Discord user not found: " + discordId);
              future.complete(false);
              return;
            }

            // Completion with true follows immediately after the channel open is queued, so a
            // later send failure is only logged.
            sendDMToUser(user, player, true);
            future.complete(true);
          },
          (Throwable error) -> {
            warning("Failed to retrieve Discord user for manual welcome DM: " + error.getMessage());
            future.complete(false);
          }
        );
      })
      .exceptionally(t -> {
        warning("Failed manual welcome DM for " + player.getName() + ": " + t.getMessage());
        future.complete(false);
        return null;
      });

    return future;
  }
}
