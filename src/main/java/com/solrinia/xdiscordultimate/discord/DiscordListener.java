package com.solrinia.xdiscordultimate.discord;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.Module;
import com.solrinia.xdiscordultimate.modules.serverstatus.ServerStatusModule;
import com.solrinia.xdiscordultimate.modules.stats.PlayerStatsModule;
import com.solrinia.xdiscordultimate.utils.ColorUtils;
import com.solrinia.xdiscordultimate.utils.EmbedUtils;

import java.util.UUID;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The bot's own listener: registers the slash commands once the bot is ready, hands slash
 * commands and "!command args" messages to the modules, and answers the core commands that no
 * module claims.
 */
public class DiscordListener extends ListenerAdapter {

    private final XDiscordUltimate plugin;
    private final DiscordManager discordManager;

    public DiscordListener(XDiscordUltimate plugin, DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }

    @Override
    public void onReady(ReadyEvent event) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            discordManager.setReady(true);
            plugin.getLogger().info("Connected to Discord as " + event.getJDA().getSelfUser().getName());
            plugin.getSlashCommandManager().registerCommands(discordManager.getMainGuild());
            plugin.getModuleManager().onDiscordReady();
        });
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        String content = event.getMessage().getContentRaw();
        if (event.getAuthor().isBot() || content.length() < 2 || !content.startsWith("!")) return;
        String[] parts = content.substring(1).split("\\s+", 2);
        plugin.getSlashCommandManager().dispatchText(event, parts[0].toLowerCase(), parts.length > 1 ? parts[1] : "");
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        if (plugin.getSlashCommandManager().dispatch(event) || event.isAcknowledged()) return;
        switch (event.getName()) {
            case "help" -> event.replyEmbeds(new EmbedBuilder()
                    .setTitle("Bot Commands")
                    .setColor(EmbedUtils.BRAND_PRIMARY)
                    .setDescription(plugin.getSlashCommandManager().getRegisteredCommandNames().stream()
                            .map(name -> "`/" + name + "`").collect(Collectors.joining(", ")))
                    .build()).queue();
            case "status" -> event.replyEmbeds(plugin.getModuleManager().getModule(ServerStatusModule.class).buildStatusEmbed().build()).queue();
            case "players" -> event.replyEmbeds(new EmbedBuilder()
                    .setTitle("Online Players (" + Bukkit.getOnlinePlayers().size() + "/" + Bukkit.getMaxPlayers() + ")")
                    .setColor(EmbedUtils.BRAND_PRIMARY)
                    .setDescription(Bukkit.getOnlinePlayers().isEmpty() ? "*No players online*" : Bukkit.getOnlinePlayers().stream()
                            .map(player -> "**" + player.getName() + "** - " + player.getWorld().getName())
                            .collect(Collectors.joining("\n")))
                    .build()).queue();
            case "ping" -> event.reply("Pong! Gateway ping: " + event.getJDA().getGatewayPing() + " ms").queue();
            case "tps" -> event.reply(String.format("TPS: %.1f", plugin.getModuleManager().getModule(ServerStatusModule.class).getTPS())).queue();
            case "stats" -> handleStats(event);
            case "announce" -> handleAnnounce(event);
            case "online" -> event.reply(Bukkit.getOnlinePlayers().size() + "/" + Bukkit.getMaxPlayers() + " online"
                    + (Bukkit.getOnlinePlayers().isEmpty() ? "" : ": " + Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName).collect(Collectors.joining(", ")))).queue();
            case "info" -> event.replyEmbeds(new EmbedBuilder()
                    .setTitle(plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion())
                    .setColor(EmbedUtils.BRAND_PRIMARY)
                    .addField("Enabled modules", plugin.getModuleManager().getModules().values().stream()
                            .filter(Module::isEnabled).map(Module::getName).collect(Collectors.joining(", ")), false)
                    .build()).queue();
            default -> event.replyEmbeds(EmbedUtils.errorEmbed("Unknown Command", "This command is not available.").build())
                    .setEphemeral(true).queue();
        }
    }

    private void handleStats(SlashCommandInteractionEvent event) {
        PlayerStatsModule statsModule = plugin.getModuleManager().getModule(PlayerStatsModule.class);
        if (statsModule == null || !statsModule.isEnabled()) {
            event.replyEmbeds(EmbedUtils.errorEmbed("Unavailable", "The stats module is not enabled.").build()).setEphemeral(true).queue();
            return;
        }
        OptionMapping option = event.getOption("player");
        if (option != null) {
            event.replyEmbeds(statsModule.buildStatsEmbed(statsModule.getStats(option.getAsString())).build()).queue();
            return;
        }
        UUID uuid = plugin.getDatabaseManager().getMinecraftUuidSync(event.getUser().getId());
        if (uuid == null) {
            event.replyEmbeds(EmbedUtils.errorEmbed("Not Linked",
                    "Give a player name, or link your account with `/verify` first.").build()).setEphemeral(true).queue();
            return;
        }
        event.replyEmbeds(statsModule.buildStatsEmbed(statsModule.getStats(uuid)).build()).queue();
    }

    private void handleAnnounce(SlashCommandInteractionEvent event) {
        if (!plugin.getAdminUtils().isTrustedAdmin(event.getUser().getId())) {
            event.replyEmbeds(EmbedUtils.errorEmbed("Permission Denied", "Only trusted admins can make announcements.").build())
                    .setEphemeral(true).queue();
            return;
        }
        String message = event.getOption("message").getAsString();
        OptionMapping title = event.getOption("title");
        String heading = title != null ? title.getAsString() : "Announcement";
        Bukkit.getScheduler().runTask(plugin, () -> {
            Bukkit.broadcastMessage(ColorUtils.parse("<gradient:#FFAA00:#FF5555>\u2501\u2501\u2501 " + heading + " \u2501\u2501\u2501</gradient>"));
            Bukkit.broadcastMessage(ColorUtils.parse("&f" + message));
        });
        event.replyEmbeds(EmbedUtils.successEmbed("Announcement Sent", message).build()).queue();
    }
}
