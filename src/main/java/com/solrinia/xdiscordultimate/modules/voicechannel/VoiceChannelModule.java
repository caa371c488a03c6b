/*
 * Links a Minecraft server to Discord voice channels through the Bukkit scheduler and JDA. One
 * voice channel's name is kept in step with the online/max player counts and TPS, and members who
 * join a hub channel get numbered voice rooms that are created and pruned on demand. onEnable only
 * reads configuration. Discord work (the voice listener, the repeating async rename timer and a
 * first rename 60 ticks later) starts in onDiscordReady, so it uses values already loaded. Created
 * room IDs live in one concurrent set that is shared by the JDA listener callbacks, the slash and
 * text command embeds and disable cleanup. onDisable cancels the timer, detaches the listener,
 * deletes empty tracked rooms and forgets the rest.
 */
package com.solrinia.xdiscordultimate.modules.voicechannel;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.Module;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.channel.concrete.Category;
import net.dv8tion.jda.api.entities.channel.concrete.VoiceChannel;
import net.dv8tion.jda.api.events.guild.voice.GuildVoiceUpdateEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;
import net.dv8tion.jda.api.requests.restaction.ChannelAction;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Voice Channel Module for XDiscordUltimate
 *
 * Features:
 * - Dynamic voice channels that create/delete based on usage
 * - Player count status channel that updates automatically
 * - Category-based organization
 * - User limits
 * - Auto-cleanup of empty channels
 */
public class VoiceChannelModule extends Module {

    /**
     * An empty category ID means created rooms get no parent and are placed at the guild's top
     * level.
     */
    private String categoryId;
    /**
     * An empty status channel ID turns status renaming off, because updateStatusChannel returns
     * before doing anything.
     */
    private String statusChannelId;
    /**
     * The name template supports the placeholders %online%, %max% and %tps%.
     */
    private String statusChannelFormat;
    /**
     * Compared with the joined channel's ID on every voice update, so only an exact ID match
     * triggers room creation.
     */
    private String hubChannelId;
    /**
     * Rooms are named "prefix #N", where N is the tracked room count plus one at creation time.
     */
    private String dynamicChannelPrefix;
    /**
     * Caps the size of the tracked set; at the cap, hub joiners are moved into an existing room
     * instead and no spare room is made.
     */
    private int maxDynamicChannels;
    /**
     * A value of zero or below means no user limit, which is shown as ∞ in listings.
     */
    private int userLimitPerChannel;
    /**
     * In seconds; startUpdateTask multiplies it by 20 to get server ticks.
     */
    private int updateInterval;

    private boolean enableDynamicChannels;
    private boolean enableStatusChannel;

    private BukkitTask updateTask;
    /**
     * Kept so onDisable can remove the same listener instance it registered.
     */
    private VoiceListener voiceListener;
    
    /**
     * Holds the IDs of rooms this module created. It is written from JDA success callbacks and
     * read by command handlers and cleanup. IDs leave the set only through
     * checkAndDeleteEmptyChannel or the clear on disable, so rooms removed by other means stay
     * listed but fail lookup and are skipped.
     */
    private final Set<String> dynamicChannelIds = ConcurrentHashMap.newKeySet();

    public VoiceChannelModule(XDiscordUltimate plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "Voice Channels";
    }

    @Override
    public String getDescription() {
        return "Dynamic voice channels and player count status channel";
    }

    @Override
    protected void onEnable() {
        loadConfiguration();
        info("Voice channel module enabled");
    }

    @Override
    protected void onDisable() {
        if (updateTask != null) {
            updateTask.cancel();
        }
        // The listener is detached only while JDA is ready; otherwise it stays registered.
        if (voiceListener != null && plugin.getDiscordManager() != null && plugin.getDiscordManager().isReady()) {
            plugin.getDiscordManager().getJDA().removeEventListener(voiceListener);
        }
        
        // Clean up dynamic channels
        cleanupDynamicChannels();
    }

    @Override
    public void onDiscordReady() {
        // Without a ready Discord connection nothing is registered or scheduled, so neither
        // feature runs.
        if (plugin.getDiscordManager() == null || !plugin.getDiscordManager().isReady()) {
            return;
        }

        voiceListener = new VoiceListener();
        plugin.getDiscordManager().getJDA().addEventListener(voiceListener);

        // Start update task
        startUpdateTask();

        // Initial status update
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this::updateStatusChannel, 60L);

        info("Voice channel module connected to Discord");
    }

    @Override
    public List<SlashCommandData> getSlashCommands() {
        return Collections.singletonList(
            Commands.slash("voicechannels", "Voice channel information")
                .addSubcommands(
                    new SubcommandData("status", "Show player count and status channel info"),
                    new SubcommandData("list", "List active dynamic voice channels"),
                    new SubcommandData("setup", "Show setup instructions for voice channels"),
                    new SubcommandData("help", "Show detailed help for voice channels")
                )
        );
    }

    @Override
    public boolean handleSlashCommand(SlashCommandInteractionEvent event) {
        // Returning false lets other handlers see commands that are not this module's.
        if (!"voicechannels".equals(event.getName())) {
            return false;
        }

        // Null when no subcommand was given, which falls through to the status reply below.
        String subcommand = event.getSubcommandName();

        if ("list".equals(subcommand)) {
            listDynamicChannels(event);
            return true;
        }

        if ("setup".equals(subcommand)) {
            event.replyEmbeds(buildSetupEmbed().build())
                .setEphemeral(true)
                .queue();
            return true;
        }

        if ("help".equals(subcommand)) {
            event.replyEmbeds(buildHelpEmbed().build())
                .setEphemeral(true)
                .queue();
            return true;
        }

        // Covers "status", a null subcommand and anything unrecognised. Unlike the other replies,
        // this one is visible to everyone.
        sendStatusResponse(event);
        return true;
    }

    private EmbedBuilder buildSetupEmbed() {
        return new EmbedBuilder()
            .setTitle("🎧 Voice Channels — Setup Guide")
            .setColor(Color.CYAN)
            .setDescription("Follow these steps to configure the Voice Channels module.")
            .addField("1. Enable Developer Mode", "Discord → User Settings → Advanced → toggle **Developer Mode** on.", false)
            .addField("2. Get the Category ID", "Right-click your voice category → **Copy ID**.\nSet `category-id` in config.yml.", false)
            .addField("3. Create a Status Channel", "Create a voice channel named e.g. `📊 Players: 0/0`.\nRight-click → **Copy ID** → set `status-channel-id`.", false)
            .addField("4. Create a Hub Channel", "Create a voice channel users join to spawn a private room.\nCopy its ID → set `hub-channel-id`.", false)
            .addField("5. Bot Permissions", "The bot role needs **Manage Channels**, **Move Members**, and **View Channel** in the category.", false)
            .addField("6. Reload", "Run `/xdiscord reload` (or restart the server) after editing config.yml.", false)
            .setFooter("XDiscordUltimate Voice Channels", null);
    }

    private EmbedBuilder buildHelpEmbed() {
        return new EmbedBuilder()
            .setTitle("🎧 Voice Channels — Help")
            .setColor(Color.CYAN)
            .addField("Status Channel", "A voice channel whose **name** updates with the current online player count, e.g. `📊 Players: 7/50`. Controlled by `status-channel-format`.", false)
            .addField("Hub Channel", "A voice channel users **join** to trigger creation of a new dynamic room. They are auto-moved into the new channel.", false)
            .addField("Dynamic Channels", "Auto-created voice channels (named `dynamic-channel-prefix #N`). Empty rooms are auto-deleted to keep the channel list clean.", false)
            .addField("Commands", "`/voicechannels status` — current counts\n`/voicechannels list` — active dynamic rooms\n`/voicechannels setup` — this guide\n`/voicechannels help` — this help", false)
            .setFooter("XDiscordUltimate Voice Channels", null);
    }

    @Override
    public boolean handleTextCommand(MessageReceivedEvent event, String command, String args) {
        if (!"voicechannels".equals(command)) {
            return false;
        }

        // Empty arguments mean "status". Any argument other than "list", case-insensitively, also
        // gives the status embed.
        String subcommand = args.trim().isEmpty() ? "status" : args.trim().toLowerCase();

        if ("list".equals(subcommand)) {
            // Posted openly in the channel, unlike the ephemeral slash-command listing.
            event.getChannel().sendMessageEmbeds(buildDynamicChannelsEmbed().build()).queue();
        } else {
            // Default to status response
            event.getChannel().sendMessageEmbeds(buildStatusResponseEmbed().build()).queue();
        }

        return true;
    }

    private EmbedBuilder buildStatusResponseEmbed() {
        int online = Bukkit.getOnlinePlayers().size();
        int max = Bukkit.getMaxPlayers();

        return new EmbedBuilder()
            .setTitle("Voice Channel Status")
            .setColor(Color.CYAN)
            .addField("Server Players", online + "/" + max, true)
            .addField("Status Channel", enableStatusChannel ? "Enabled" : "Disabled", true)
            .addField("Dynamic Channels", enableDynamicChannels ? "Enabled" : "Disabled", true)
            .addField("Active Rooms", String.valueOf(dynamicChannelIds.size()), true)
            .setFooter("Join a hub channel to create a dynamic room", null);
    }

    private EmbedBuilder buildDynamicChannelsEmbed() {
        Guild guild = plugin.getDiscordManager().getMainGuild();
        StringBuilder description = new StringBuilder();
        // With no main guild the description stays empty and the "none active" embed is returned.
        if (guild != null) {
            for (String channelId : dynamicChannelIds) {
                VoiceChannel channel = guild.getVoiceChannelById(channelId);
                if (channel == null) {
                    continue;
                }
                description.append("• ")
                    .append(channel.getName())
                    .append(" (")
                    .append(channel.getMembers().size())
                    .append("/")
                    .append(userLimitPerChannel > 0 ? userLimitPerChannel : "∞")
                    .append(")\n");
            }
        }

        // Empty when no tracked ID resolves to a voice channel in the main guild.
        if (description.length() == 0) {
            return new EmbedBuilder()
                .setTitle("Dynamic Voice Channels")
                .setColor(Color.CYAN)
                .setDescription("No dynamic voice channels are currently active.")
                .setFooter("Dynamic channels are created when users join the hub", null);
        }

        return new EmbedBuilder()
            .setTitle("Dynamic Voice Channels")
            .setColor(Color.CYAN)
            .setDescription(description.toString())
            .setFooter("Dynamic channels are created when users join the hub", null);
    }

    private void sendStatusResponse(SlashCommandInteractionEvent event) {
        event.replyEmbeds(buildStatusResponseEmbed().build()).queue();
    }

    private void listDynamicChannels(SlashCommandInteractionEvent event) {
        event.replyEmbeds(buildDynamicChannelsEmbed().build()).setEphemeral(true).queue();
    }

    private void loadConfiguration() {
        // Empty-string defaults for the IDs leave the category, status and hub features inert
        // until they are set.
        categoryId = getConfig().getString("category-id", "");
        statusChannelId = getConfig().getString("status-channel-id", "");
        statusChannelFormat = getConfig().getString("status-channel-format", "📊 Players: %online%/%max%");
        hubChannelId = getConfig().getString("hub-channel-id", "");
        dynamicChannelPrefix = getConfig().getString("dynamic-channel-prefix", "🎮 Gaming Room");
        maxDynamicChannels = getConfig().getInt("max-dynamic-channels", 10);
        userLimitPerChannel = getConfig().getInt("user-limit", 0);
        updateInterval = getConfig().getInt("update-interval", 60);

        enableDynamicChannels = getConfig().getBoolean("enable-dynamic-channels", true);
        enableStatusChannel = getConfig().getBoolean("enable-status-channel", true);
    }

    private void startUpdateTask() {
        if (updateTask != null) {
            updateTask.cancel();
        }

        // Both the delay and the period are in ticks: the default of 60 seconds gives 1200 ticks.
        // The task runs off the main thread.
        updateTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
            plugin,
            this::updateStatusChannel,
            updateInterval * 20L,
            updateInterval * 20L
        );

        info("Voice channel update task started (interval: " + updateInterval + "s)");
    }

    private void updateStatusChannel() {
        // Skips the whole update, Discord lookups included, when the feature is off or no channel
        // is configured.
        if (!enableStatusChannel || statusChannelId == null || statusChannelId.isEmpty()) {
            return;
        }

        Guild guild = plugin.getDiscordManager().getMainGuild();
        if (guild == null) {
            return;
        }

        // A wrong ID, or an ID for a non-voice channel, just logs at debug level each tick and
        // changes nothing.
        VoiceChannel channel = guild.getVoiceChannelById(statusChannelId);
        if (channel == null) {
            debug("Status voice channel not found: " + statusChannelId);
            return;
        }

        int online = Bukkit.getOnlinePlayers().size();
        int max = Bukkit.getMaxPlayers();
        double tps = getTPS();

        String tpsStr = String.format("%.1f", tps);

        // With the default format, 7 online and 50 max give "📊 Players: 7/50"; %tps% becomes one
        // decimal place, such as "19.8".
        String newName = statusChannelFormat
            .replace("%online%", String.valueOf(online))
            .replace("%max%", String.valueOf(max))
            .replace("%tps%", tpsStr);

        // Sends a rename request only when the computed name differs, so unchanged counts cost no
        // request.
        if (!channel.getName().equals(newName)) {
            channel.getManager().setName(newName).queue(
                success -> debug("Updated status channel: " + newName),
                error -> {
                    // Errors whose message mentions "rate limit" in any letter case are logged at
                    // debug level; all other failures are logged as warnings.
                    if (error.getMessage() != null && error.getMessage().toLowerCase().contains("rate limit")) {
                        debug("Status channel update rate-limited: " + error.getMessage());
                    } else {
                        warning("Failed to update status channel: " + error.getMessage());
                    }
                }
            );
        }
    }

    private double getTPS() {
        try {
            // Reflectively calls getServer() on the Bukkit server implementation and reads its
            // public recentTps array, then takes entry 0.
            Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            double[] tps = (double[]) server.getClass().getField("recentTps").get(server);
            // Readings above 20 are capped, so 20.03 becomes 20.0.
            return Math.min(20.0, tps[0]);
        } catch (Exception e) {
            // Any reflection failure, such as a missing method or field, reports a steady 20.0 so
            // the name still renders.
            return 20.0; // Default to 20 TPS if can't get actual value
        }
    }

    /**
     * Voice listener for dynamic channel management
     */
    private class VoiceListener extends ListenerAdapter {
        @Override
        public void onGuildVoiceUpdate(GuildVoiceUpdateEvent event) {
            // Only dynamic rooms depend on this flag; status renaming runs regardless.
            if (!enableDynamicChannels) {
                return;
            }

            // Only voice channels take part; another audio channel type such as a stage channel
            // counts as no channel.
            VoiceChannel joinedChannel = event.getChannelJoined() instanceof VoiceChannel joined ? joined : null;
            // A single event can carry both channels when a member moves, so all three checks
            // below can run for one event.
            VoiceChannel leftChannel = event.getChannelLeft() instanceof VoiceChannel left ? left : null;

            // User joined hub channel - create their own channel
            if (joinedChannel != null && joinedChannel.getId().equals(hubChannelId)) {
                // After the member is moved into a new room, JDA fires another update with the hub
                // as the left channel and the room as the joined one, which triggers the
                // spare-room check.
                createDynamicChannel(event.getGuild(), event.getMember());
            }

            // Check if left channel is empty and should be deleted
            if (leftChannel != null && dynamicChannelIds.contains(leftChannel.getId())) {
                // Handles members leaving a tracked room, including moves into another channel.
                checkAndDeleteEmptyChannel(leftChannel);
            }

            // User joined a dynamic channel - ensure there's always one empty channel available
            if (joinedChannel != null && dynamicChannelIds.contains(joinedChannel.getId())) {
                // Joining a tracked room may leave no empty room, so a spare is created if needed.
                ensureEmptyChannelAvailable(event.getGuild());
            }
        }
    }

    /**
     * Create a new dynamic voice channel
     */
    private void createDynamicChannel(Guild guild, Member member) {
        // At the cap the member is moved to the first tracked room with space, in the set's
        // iteration order. If none has space, the member stays in the hub.
        if (dynamicChannelIds.size() >= maxDynamicChannels) {
            debug("Max dynamic channels reached");
            // Move to an existing channel that still has room instead
            VoiceChannel available = findAvailableDynamicChannel(guild);
            if (available != null) {
                guild.moveVoiceMember(member, available).queue();
            }
            return;
        }

        Category category = null;
        if (categoryId != null && !categoryId.isEmpty()) {
            category = guild.getCategoryById(categoryId);
        }

        // Numbers follow the current count rather than a running counter, so with rooms #1, #2 and
        // #3 tracked and #2 deleted, the next room is named #3 again.
        int roomNumber = dynamicChannelIds.size() + 1;
        String channelName = dynamicChannelPrefix + " #" + roomNumber;

        ChannelAction<VoiceChannel> action = guild.createVoiceChannel(channelName);
        // An unknown or unset category ID leaves category null, so the room is created without a
        // parent.
        if (category != null) {
            action = action.setParent(category);
        }
        if (userLimitPerChannel > 0) {
            action = action.setUserlimit(userLimitPerChannel);
        }

        // The ID is tracked only once Discord confirms the creation. A later failed move still
        // leaves the room tracked and empty.
        action.queue(channel -> {
            dynamicChannelIds.add(channel.getId());

            // Move the user to their new channel
            guild.moveVoiceMember(member, channel).queue(
                success -> debug("Created dynamic channel and moved " + member.getEffectiveName()),
                error -> debug("Created channel but couldn't move member: " + error.getMessage())
            );

            info("Created dynamic voice channel: " + channelName);
        }, error -> warning("Failed to create dynamic channel: " + error.getMessage()));
    }

    /**
     * Find an available dynamic channel (not full)
     */
    private VoiceChannel findAvailableDynamicChannel(Guild guild) {
        for (String channelId : dynamicChannelIds) {
            VoiceChannel channel = guild.getVoiceChannelById(channelId);
            if (channel != null) {
                // With no limit, the first tracked room that resolves qualifies, whatever its
                // size.
                if (userLimitPerChannel <= 0 || channel.getMembers().size() < userLimitPerChannel) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Check if a channel is empty and delete it if needed
     */
    private void checkAndDeleteEmptyChannel(VoiceChannel channel) {
        // The empty count includes this channel. If it and one other room are empty the count is 2
        // and it is deleted; if it is the only empty room it stays as the spare.
        if (channel.getMembers().isEmpty()) {
            // Keep at least one empty channel, delete extras
            long emptyChannels = dynamicChannelIds.stream()
                .map(id -> channel.getGuild().getVoiceChannelById(id))
                .filter(c -> c != null && c.getMembers().isEmpty())
                .count();

            if (emptyChannels > 1) {
                // Removed from tracking before the delete request completes, so a failed delete
                // leaves the channel untracked.
                dynamicChannelIds.remove(channel.getId());
                channel.delete().queue(
                    success -> info("Deleted empty dynamic channel: " + channel.getName()),
                    error -> warning("Failed to delete channel: " + error.getMessage())
                );
            }
        }
    }

    /**
     * Ensure there's always one empty channel available
     */
    private void ensureEmptyChannelAvailable(Guild guild) {
        // At the cap no spare is made, even if every room is occupied.
        if (dynamicChannelIds.size() >= maxDynamicChannels) {
            return;
        }

        // Rooms that no longer resolve are ignored when checking for an empty one.
        boolean hasEmpty = dynamicChannelIds.stream()
            .map(id -> guild.getVoiceChannelById(id))
            .anyMatch(c -> c != null && c.getMembers().isEmpty());

        if (!hasEmpty) {
            Category category = null;
            if (categoryId != null && !categoryId.isEmpty()) {
                category = guild.getCategoryById(categoryId);
            }

            // Uses the same count-based numbering as createDynamicChannel.
            int roomNumber = dynamicChannelIds.size() + 1;
            String channelName = dynamicChannelPrefix + " #" + roomNumber;

            ChannelAction<VoiceChannel> action = guild.createVoiceChannel(channelName);
            if (category != null) {
                action = action.setParent(category);
            }
            if (userLimitPerChannel > 0) {
                action = action.setUserlimit(userLimitPerChannel);
            }

            action.queue(
                channel -> {
                    // The spare is tracked only after a successful creation. Nobody is moved into
                    // it.
                    dynamicChannelIds.add(channel.getId());
                    info("Created additional dynamic channel: " + channelName);
                },
                error -> warning("Failed to create additional channel: " + error.getMessage())
            );
        }
    }

    /**
     * Delete empty dynamic channels and forget all tracked ones on disable
     */
    private void cleanupDynamicChannels() {
        // With no Discord manager or guild, the method returns before the clear, so the IDs stay
        // tracked.
        Guild guild = plugin.getDiscordManager() == null ? null : plugin.getDiscordManager().getMainGuild();
        if (guild == null) return;

        // Delete requests are only queued here; the clear below runs without waiting for them.
        for (String channelId : dynamicChannelIds) {
            VoiceChannel channel = guild.getVoiceChannelById(channelId);
            if (channel != null && channel.getMembers().isEmpty()) {
                channel.delete().queue(
                    success -> debug("Cleaned up dynamic channel: " + channel.getName()),
                    error -> debug("Failed to clean up channel: " + error.getMessage())
                );
            }
        }

        dynamicChannelIds.clear();
    }

    public Set<String> getDynamicChannelIds() {
        // A read-only view that reflects later additions and removals, not a snapshot.
        return Collections.unmodifiableSet(dynamicChannelIds);
    }
}
