/*
 * Collects Minecraft whitelist requests from three entry points: the Bukkit command, a Discord
 * slash command and a prefixed text command. Each validated request is posted as an embed with two
 * buttons in a Discord channel. Requests live only in an in-memory map keyed by a
 * counter-generated id, and that id is also carried in the button ids, which is how a later click
 * finds its request. onEnable loads configuration and registers the Bukkit executor,
 * onDiscordReady attaches the button listener once JDA is ready, and onDisable detaches it. An
 * authorized click moves a pending request to accepted or declined, optionally runs the server
 * whitelist command, rewrites the embed without buttons and optionally messages the requester.
 */
package com.solrinia.xdiscordultimate.modules.whitelist;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.Module;
import com.solrinia.xdiscordultimate.utils.EmbedUtils;

import java.awt.Color;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.interactions.components.buttons.Button;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Module that allows players to request whitelist access via Discord.
 *
 * Flow:
 *   1. A player runs {@code /whitelist <username>} in Minecraft, or a guild
 *      member runs {@code /whitelist <username>} or {@code !whitelist <username>}
 *      in Discord.
 *   2. Bot posts a request embed in the configured whitelist channel with
 *      "Accept" / "Decline" buttons.
 *   3. Staff with the support role or the Manage Channels permission click a button:
 *      - Accept: dispatches {@code minecraft:whitelist add <username>} as console if
 *        auto-whitelist is enabled, updates the embed, sends a DM to the
 *        requester if configured.
 *      - Decline: updates the embed, sends a rejection DM to the requester
 *        if configured.
 */
public class WhitelistModule extends Module implements CommandExecutor {

    /**
     * Button ids are this prefix followed by the request id, e.g. "wl_accept:7". The listener
     * strips the prefix to get the map key back, so changing a prefix changes which buttons the
     * listener claims.
     */
    private static final String BUTTON_ACCEPT_PREFIX = "wl_accept:";
    private static final String BUTTON_DECLINE_PREFIX = "wl_decline:";

    /**
     * One request's state. The first four fields are fixed at submit time; the volatile ones are
     * written later from JDA callback or button threads and read from others.
     */
    private static final class WhitelistRequest {
        final String id;
        final String username;
        final String requesterName;
        final String requesterDiscordId;
        /**
         * Stays null until the post succeeds. If posting fails, these two fields remain null and
         * updateRequestMessage skips the edit.
         */
        volatile String messageId;
        volatile String channelId;
        /**
         * Both button handlers act only while this is PENDING, and then set it to ACCEPTED or
         * DECLINED.
         */
        volatile RequestStatus status = RequestStatus.PENDING;
        /**
         * Effective name of the staff member who clicked; it appears as an extra embed field only
         * when non-null.
         */
        volatile String handledBy;

        WhitelistRequest(String id, String username, String requesterName, String requesterDiscordId) {
            this.id = id;
            this.username = username;
            this.requesterName = requesterName;
            this.requesterDiscordId = requesterDiscordId;
        }
    }

    private enum RequestStatus { PENDING, ACCEPTED, DECLINED }

    /**
     * Keyed by the decimal request id string. It is a concurrent map because entries are added
     * from the server thread or Discord threads and read from the button listener thread. Nothing
     * in this class removes entries, so a handled request stays findable and answers "Already
     * Handled".
     */
    private final Map<String, WhitelistRequest> requests = new ConcurrentHashMap<>();
    /**
     * Starts at 0 and is pre-incremented, so the first request id is "1", then "2", and so on.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Null until onDiscordReady attaches it; onDisable checks for null before removing it.
     */
    private WhitelistListener listener;
    /**
     * This and the next four fields are set by loadConfiguration from the module's section, with
     * identical defaults when that section is absent.
     */
    private String whitelistChannelName;
    private String supportRoleName;
    /**
     * When false, accepting a request changes only the Discord side and runs nothing on the
     * server.
     */
    private boolean autoWhitelist;
    private boolean dmOnAccept;
    private boolean dmOnDecline;

    public WhitelistModule(XDiscordUltimate plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "Whitelist";
    }

    @Override
    public String getDescription() {
        return "Allow players to request whitelist access via Discord";
    }

    @Override
    protected void onEnable() {
        loadConfiguration();
        // The executor is set only if the plugin declares a command named "whitelist"; otherwise
        // the Minecraft entry point is absent.
        PluginCommand cmd = plugin.getCommand("whitelist");
        if (cmd != null) {
            cmd.setExecutor(this);
        }
        info("Whitelist module enabled");
    }

    @Override
    public void onDiscordReady() {
        // If Discord is not ready here, no listener is attached, so buttons on posted requests get
        // no handling from this module.
        if (plugin.getDiscordManager() == null || !plugin.getDiscordManager().isReady()) {
            return;
        }
        listener = new WhitelistListener();
        plugin.getDiscordManager().getJDA().addEventListener(listener);
        info("Whitelist module connected to Discord");
    }

    @Override
    public List<SlashCommandData> getSlashCommands() {
        // The option is marked required, which is why handleSlashCommand reads it without a null
        // check.
        return Collections.singletonList(
                Commands.slash("whitelist", "Request whitelist access")
                        .addOption(OptionType.STRING, "username", "Minecraft username to whitelist", true)
        );
    }

    @Override
    public boolean handleSlashCommand(SlashCommandInteractionEvent event) {
        // Returning false lets the caller try other handlers; returning true means this module
        // answered.
        if (!"whitelist".equals(event.getName())) return false;
        Member member = event.getMember();
        // getMember is null outside a guild, e.g. in a direct message.
        if (member == null) {
            event.replyEmbeds(EmbedUtils.errorEmbed("Guild Only", "This command can only be used in a guild.").build())
                    .setEphemeral(true)
                    .queue();
            return true;
        }
        // The value is trimmed before validation, so "  Steve  " is submitted as "Steve".
        String username = event.getOption("username").getAsString().trim();
        String error = validateUsername(username);
        if (error != null) {
            event.replyEmbeds(EmbedUtils.errorEmbed("Invalid Username", error).build())
                    .setEphemeral(true)
                    .queue();
            return true;
        }
        // The Discord member id becomes the requester id, so a DM can reach this member later.
        submitRequest(member.getId(), member.getEffectiveName(), username);
        event.replyEmbeds(EmbedUtils.successEmbed(
                "Request Submitted",
                "Your whitelist request for **" + username + "** has been sent to staff.").build())
                .setEphemeral(true)
                .queue();
        return true;
    }

    @Override
    public boolean handleTextCommand(MessageReceivedEvent event, String command, String args) {
        if (!"whitelist".equals(command)) return false;
        Member member = event.getMember();
        if (member == null) {
            event.getMessage().reply("This command can only be used in a guild.").queue();
            return true;
        }
        // Unlike the slash path, the whole remainder is used, so "!whitelist Steve extra" yields
        // "Steve extra", which fails the character check because of the space.
        String username = args.trim();
        // Empty input gets a usage hint here rather than the validator's "cannot be empty"
        // message.
        if (username.isEmpty()) {
            event.getMessage().reply("Usage: `!whitelist <username>`").queue();
            return true;
        }
        String error = validateUsername(username);
        if (error != null) {
            event.getMessage().replyEmbeds(EmbedUtils.errorEmbed("Invalid Username", error).build()).queue();
            return true;
        }
        submitRequest(member.getId(), member.getEffectiveName(), username);
        event.getMessage().replyEmbeds(EmbedUtils.successEmbed(
                "Request Submitted",
                "Your whitelist request for **" + username + "** has been sent to staff.").build()).queue();
        return true;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even without a username tells Bukkit the command was handled, so Bukkit
        // prints no usage of its own.
        if (args.length < 1) {
            if (sender != null) {
                sender.sendMessage(plugin.getMessageManager().colorize("&eUsage: &f/whitelist <username>"));
            }
            return true;
        }
        String username = args[0].trim();
        String error = validateUsername(username);
        if (error != null) {
            if (sender != null) {
                sender.sendMessage(plugin.getMessageManager().colorize("&c" + error));
            }
            return true;
        }

        // Validation runs before the player check, so a console sender with a bad name sees the
        // validation error first.
        Player player = sender instanceof Player ? (Player) sender : null;
        if (player == null) {
            if (sender != null) {
                sender.sendMessage(plugin.getMessageManager().colorize("&cOnly players can request whitelist access."));
            }
            return true;
        }

        String requesterName = player.getName();
        // The lookup is asynchronous and may complete on another thread, so both the submission
        // and the chat message are pushed back onto the server thread. If it yields no id, the
        // request is still posted and sendDm later skips the message.
        plugin.getDatabaseManager().getDiscordId(player.getUniqueId()).thenAccept(discordId -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                submitRequest(discordId, requesterName, username);
                player.sendMessage(plugin.getMessageManager().colorize(
                        "&aWhitelist request submitted for &f" + username + "&a. Check Discord for updates."));
            });
        }).exceptionally(t -> {
            // On failure the player gets a configured error message, and nothing is posted.
            Bukkit.getScheduler().runTask(plugin,
                    () -> plugin.getMessageManager().sendError(player, "errors.whitelist-submission-failed"));
            warning("Failed to resolve Discord id for " + requesterName + ": " + t.getMessage());
            return null;
        });
        return true;
    }

    /**
     * Returns null when the name is valid, or a user-facing reason otherwise. For example, "ab"
     * fails the 3 to 16 length check, "Dr.X" fails the character check and "Steve_01" passes.
     */
    private String validateUsername(String username) {
        if (username == null || username.isEmpty()) {
            return "Username cannot be empty.";
        }
        // Minecraft usernames: alphanumerics + underscore, 3-16 chars
        if (username.length() < 3 || username.length() > 16) {
            return "Username must be between 3 and 16 characters.";
        }
        // matches requires the whole string to match, so a single other character anywhere rejects
        // the name.
        if (!username.matches("[A-Za-z0-9_]+")) {
            return "Username may only contain letters, numbers, and underscores.";
        }
        return null;
    }

    private void submitRequest(String requesterDiscordId, String requesterName, String username) {
        // Each of these early returns logs a warning and posts nothing, and no id is taken from
        // the counter.
        if (plugin.getDiscordManager() == null || !plugin.getDiscordManager().isReady()) {
            warning("Discord not ready; cannot submit whitelist request");
            return;
        }
        Guild guild = plugin.getDiscordManager().getMainGuild();
        if (guild == null) {
            warning("Main guild not found; cannot submit whitelist request");
            return;
        }
        TextChannel channel = resolveChannel(guild);
        if (channel == null) {
            warning("Whitelist channel '" + whitelistChannelName + "' not found");
            return;
        }

        // The request is stored before the message is sent, so the entry already exists by the
        // time anyone can click its buttons.
        String requestId = String.valueOf(requestCounter.incrementAndGet());
        WhitelistRequest request = new WhitelistRequest(requestId, username, requesterName, requesterDiscordId);
        requests.put(requestId, request);

        EmbedBuilder embed = buildRequestEmbed(request);
        Button accept = Button.success(BUTTON_ACCEPT_PREFIX + requestId, "Accept");
        Button decline = Button.danger(BUTTON_DECLINE_PREFIX + requestId, "Decline");

        // queue is asynchronous, and the message and channel ids are filled in by the success
        // callback on a JDA thread.
        channel.sendMessageEmbeds(embed.build())
                .setActionRow(accept, decline)
                .queue(sent -> {
                    request.messageId = sent.getId();
                    request.channelId = sent.getChannel().getId();
                    info("Whitelist request #" + requestId + " for " + username + " posted by " + requesterName);
                }, error -> warning("Failed to post whitelist request: " + error.getMessage()));
    }

    private TextChannel resolveChannel(Guild guild) {
        // Read from the plugin-wide config rather than the module section. An all-digit id that
        // resolves to a channel wins; an empty, non-numeric or unresolvable value falls through to
        // the name lookup.
        String channelId = plugin.getConfig().getString("discord.channels.whitelist", "");
        if (channelId != null && !channelId.isEmpty() && channelId.matches("\\d+")) {
            TextChannel channel = plugin.getDiscordManager().getTextChannelById(channelId);
            if (channel != null) return channel;
        }
        // Matches whitelistChannelName ignoring case. If several channels share the name the first
        // one returned is used, and no match gives null.
        return guild.getTextChannelsByName(whitelistChannelName, true).stream().findFirst().orElse(null);
    }

    /**
     * Rebuilt from the request's current state on every call, so after a status change the same
     * method produces the updated embed.
     */
    private EmbedBuilder buildRequestEmbed(WhitelistRequest request) {
        Color color;
        String status;
        // The default branch gives anything unexpected the pending look.
        switch (request.status) {
            case ACCEPTED:
                color = EmbedUtils.SUCCESS;
                status = "Accepted";
                break;
            case DECLINED:
                color = EmbedUtils.ERROR;
                status = "Declined";
                break;
            case PENDING:
            default:
                color = EmbedUtils.BRAND_PRIMARY;
                status = "Pending";
                break;
        }
        // The timestamp is the build time, so an edited embed shows when the request was handled
        // rather than when it was submitted.
        EmbedBuilder embed = new EmbedBuilder()
                .setColor(color)
                .setTitle("Whitelist Request")
                .addField("Minecraft Username", request.username, true)
                .addField("Requested By", request.requesterName, true)
                .addField("Status", status, true)
                .setFooter("XDiscordUltimate \u2022 Request #" + request.id, null)
                .setTimestamp(Instant.now());
        // Pending requests have no handler yet, so this field appears only on edited embeds.
        if (request.handledBy != null) {
            embed.addField("Handled By", request.handledBy, true);
        }
        return embed;
    }

    private void loadConfiguration() {
        ConfigurationSection config = getConfig();
        if (config != null) {
            whitelistChannelName = config.getString("whitelist-channel", "whitelist");
            supportRoleName = config.getString("support-role", "Support");
            autoWhitelist = config.getBoolean("auto-whitelist", true);
            dmOnAccept = config.getBoolean("dm-on-accept", true);
            dmOnDecline = config.getBoolean("dm-on-decline", true);
        } else {
            whitelistChannelName = "whitelist";
            supportRoleName = "Support";
            autoWhitelist = true;
            dmOnAccept = true;
            dmOnDecline = true;
        }
    }

    /**
     * The Manage Channels permission alone is enough. Otherwise any role whose name equals
     * supportRoleName, ignoring case, qualifies, and a blank support role name leaves only the
     * permission route.
     */
    private boolean isAuthorized(Member member) {
        if (member == null) return false;
        if (member.hasPermission(Permission.MANAGE_CHANNEL)) return true;
        if (supportRoleName == null || supportRoleName.isEmpty()) return false;
        for (Role role : member.getRoles()) {
            if (supportRoleName.equalsIgnoreCase(role.getName())) return true;
        }
        return false;
    }

    private void handleAccept(ButtonInteractionEvent event, String requestId) {
        // An id not in the map, such as one from a button this module instance did not post, gets
        // the Not Found reply.
        WhitelistRequest request = requests.get(requestId);
        if (request == null) {
            event.replyEmbeds(EmbedUtils.errorEmbed("Not Found", "This whitelist request is no longer active.").build())
                    .setEphemeral(true)
                    .queue();
            return;
        }
        // Second clicks, or a click on the other button after handling, get an ephemeral notice
        // naming the current status in lower case.
        if (request.status != RequestStatus.PENDING) {
            event.replyEmbeds(EmbedUtils.warningEmbed("Already Handled",
                    "This request has already been " + request.status.name().toLowerCase() + ".").build())
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Status and handler are set before updateRequestMessage so the rebuilt embed shows
        // "Accepted" and the handler field. event.getMember() is non-null here because the
        // listener returns early when the member is null.
        request.status = RequestStatus.ACCEPTED;
        request.handledBy = event.getMember().getEffectiveName();

        // Dispatch the whitelist command on the main thread.
        if (autoWhitelist) {
            // Console commands must run on the server thread, while button events arrive on a JDA
            // thread, hence the scheduled task. The username has already passed validateUsername,
            // so only letters, digits and underscores reach the command line. The bare label
            // "whitelist" is this plug-in's own request command, so the server's is named in full.
            Bukkit.getScheduler().runTask(plugin, () ->
                    Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                            "minecraft:whitelist add " + request.username));
        }

        updateRequestMessage(request);

        // This reply is not ephemeral, so the confirmation is visible to everyone in the channel.
        event.replyEmbeds(EmbedUtils.successEmbed("Request Accepted",
                "Whitelist request for **" + request.username + "** has been accepted.").build())
                .queue();

        // A null or empty requester id is skipped inside sendDm, with only a debug log.
        if (dmOnAccept) {
            sendDm(request.requesterDiscordId, EmbedUtils.successEmbed("Whitelist Accepted",
                    "Your whitelist request has been accepted! Welcome!").build());
        }

        info("Whitelist request #" + requestId + " accepted by " + request.handledBy);
    }

    private void handleDecline(ButtonInteractionEvent event, String requestId) {
        WhitelistRequest request = requests.get(requestId);
        if (request == null) {
            event.replyEmbeds(EmbedUtils.errorEmbed("Not Found", "This whitelist request is no longer active.").build())
                    .setEphemeral(true)
                    .queue();
            return;
        }
        if (request.status != RequestStatus.PENDING) {
            event.replyEmbeds(EmbedUtils.warningEmbed("Already Handled",
                    "This request has already been " + request.status.name().toLowerCase() + ".").build())
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Same ordering as acceptance, but a decline runs no server command.
        request.status = RequestStatus.DECLINED;
        request.handledBy = event.getMember().getEffectiveName();

        updateRequestMessage(request);

        event.replyEmbeds(EmbedUtils.successEmbed("Request Declined",
                "Whitelist request for **" + request.username + "** has been declined.").build())
                .queue();

        if (dmOnDecline) {
            sendDm(request.requesterDiscordId, EmbedUtils.errorEmbed("Whitelist Declined",
                    "Your whitelist request has been declined.").build());
        }

        info("Whitelist request #" + requestId + " declined by " + request.handledBy);
    }

    private void updateRequestMessage(WhitelistRequest request) {
        // Both ids are null when the original post failed or has not completed yet; the message
        // cannot then be located, so nothing is edited.
        if (request.channelId == null || request.messageId == null) return;
        if (plugin.getDiscordManager() == null || !plugin.getDiscordManager().isReady()) return;
        Guild guild = plugin.getDiscordManager().getMainGuild();
        if (guild == null) return;
        // The channel is looked up through the main guild only, so a channel in another guild will
        // not be found.
        TextChannel channel = guild.getTextChannelById(request.channelId);
        if (channel == null) return;
        // setComponents with no arguments replaces the action row with nothing, removing both
        // buttons.
        channel.editMessageEmbedsById(request.messageId, buildRequestEmbed(request).build())
                .setComponents() // strip the buttons once handled
                .queue(
                        success -> debug("Updated whitelist request #" + request.id),
                        error -> warning("Failed to update whitelist request #" + request.id + ": " + error.getMessage())
                );
    }

    /**
     * Three chained asynchronous steps: resolve the user, open a private channel, send the embed.
     * Each failure is only logged, and an unresolved user is logged at debug level.
     */
    private void sendDm(String discordId, MessageEmbed embed) {
        if (discordId == null || discordId.isEmpty()) {
            debug("No linked Discord id; skipping whitelist DM");
            return;
        }
        if (plugin.getDiscordManager() == null || !plugin.getDiscordManager().isReady()) return;
        plugin.getDiscordManager().getJDA().retrieveUserById(discordId).queue(
                user -> user.openPrivateChannel().queue(channel ->
                        channel.sendMessageEmbeds(embed).queue(
                                msg -> debug("Sent whitelist DM to " + user.getName()),
                                fail -> warning("Failed to send whitelist DM: " + fail.getMessage())
                        ),
                        fail -> warning("Failed to open DM channel: " + fail.getMessage())
                ),
                fail -> debug("Could not resolve Discord user " + discordId + " for DM")
        );
    }

    @Override
    protected void onDisable() {
        // The listener is removed only while JDA is still reachable; a listener that was never
        // attached stays null and is skipped.
        if (listener != null && plugin.getDiscordManager() != null && plugin.getDiscordManager().isReady()) {
            plugin.getDiscordManager().getJDA().removeEventListener(listener);
        }
        info("Whitelist module disabled");
    }

    private class WhitelistListener extends ListenerAdapter {
        @Override
        public void onButtonInteraction(ButtonInteractionEvent event) {
            // Button events from any message reach this listener. Ids with neither prefix fall
            // through both branches untouched, leaving them to other handlers.
            String buttonId = event.getComponentId();
            Member member = event.getMember();
            // Buttons pressed outside a guild have no member and are ignored without a reply.
            if (member == null) return;

            if (buttonId.startsWith(BUTTON_ACCEPT_PREFIX)) {
                // Authorization is checked before the request lookup, so an unauthorized user
                // learns nothing about whether the request exists.
                if (!isAuthorized(member)) {
                    event.replyEmbeds(EmbedUtils.errorEmbed("Permission Denied",
                            "Only staff with the Support role or Manage Channels permission can use this.").build())
                            .setEphemeral(true)
                            .queue();
                    return;
                }
                // The substring after the prefix is the map key, e.g. "wl_accept:12" gives "12".
                handleAccept(event, buttonId.substring(BUTTON_ACCEPT_PREFIX.length()));
            } else if (buttonId.startsWith(BUTTON_DECLINE_PREFIX)) {
                if (!isAuthorized(member)) {
                    event.replyEmbeds(EmbedUtils.errorEmbed("Permission Denied",
                            "Only staff with the Support role or Manage Channels permission can use this.").build())
                            .setEphemeral(true)
                            .queue();
                    return;
                }
                handleDecline(event, buttonId.substring(BUTTON_DECLINE_PREFIX.length()));
            }
        }
    }
}
