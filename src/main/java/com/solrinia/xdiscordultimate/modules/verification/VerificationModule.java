package com.solrinia.xdiscordultimate.modules.verification;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.events.PlayerUnlinkedEvent;
import com.solrinia.xdiscordultimate.events.PlayerVerifiedEvent;
import com.solrinia.xdiscordultimate.modules.Module;
import com.solrinia.xdiscordultimate.modules.boosters.BoosterPerksModule;
import com.solrinia.xdiscordultimate.modules.welcomedm.WelcomeDMModule;
import com.solrinia.xdiscordultimate.utils.ColorUtils;
import com.solrinia.xdiscordultimate.utils.EmbedUtils;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Account linking: Discord's /verify gives a short-lived code, and the player types /verify
 * &lt;code&gt; in game to link the two accounts. /unlink removes the link.
 */
public class VerificationModule extends Module implements CommandExecutor {

    private static final String CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final SecureRandom random = new SecureRandom();
    /** Open codes by code; each is removed when used or found expired. */
    private final Map<String, PendingCode> codes = new ConcurrentHashMap<>();
    private long codeExpiryMillis;

    public VerificationModule(XDiscordUltimate plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "Verification";
    }

    @Override
    public String getDescription() {
        return "Link Minecraft and Discord accounts";
    }

    @Override
    protected void onEnable() {
        codeExpiryMillis = getConfig().getLong("code-expiry", 300) * 1000L;
        plugin.getCommand("verify").setExecutor(this);
        plugin.getCommand("unlink").setExecutor(this);
        info("Verification module enabled");
    }

    @Override
    protected void onDisable() {
        codes.clear();
        plugin.getCommand("verify").setExecutor(null);
        plugin.getCommand("unlink").setExecutor(null);
        info("Verification module disabled");
    }

    @Override
    public List<SlashCommandData> getSlashCommands() {
        return Collections.singletonList(Commands.slash("verify", "Get a code to link your Minecraft account"));
    }

    @Override
    public boolean handleSlashCommand(SlashCommandInteractionEvent event) {
        if (!event.getName().equals("verify")) return false;
        String discordId = event.getUser().getId();
        if (plugin.getDatabaseManager().getMinecraftUuidSync(discordId) != null) {
            event.replyEmbeds(EmbedUtils.warningEmbed("Already Linked",
                    "Your Discord account is already linked. Use `/unlink` in game first.").build()).setEphemeral(true).queue();
            return true;
        }
        codes.values().removeIf(pending -> pending.discordId.equals(discordId));
        String code;
        do {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                builder.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
            }
            code = builder.toString();
        } while (codes.containsKey(code));
        codes.put(code, new PendingCode(discordId, event.getUser().getName(), System.currentTimeMillis() + codeExpiryMillis));
        event.replyEmbeds(EmbedUtils.successEmbed("Verification Code",
                "Type `/verify " + code + "` in game within " + (codeExpiryMillis / 60000) + " minutes to link your account.").build())
                .setEphemeral(true).queue();
        debug("Issued verification code for " + event.getUser().getName());
        return true;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtils.parse("&cOnly players can link accounts."));
            return true;
        }
        Player player = (Player) sender;
        if (command.getName().equalsIgnoreCase("unlink")) {
            unlink(player);
            return true;
        }
        if (args.length != 1) {
            player.sendMessage(ColorUtils.parse("&eUsage: &f/verify <code> &7(get a code with /verify on Discord)"));
            return true;
        }
        if (plugin.getDatabaseManager().getDiscordIdSync(player.getUniqueId()) != null) {
            player.sendMessage(ColorUtils.parse("&cYour account is already linked. Use &e/unlink &cfirst."));
            return true;
        }
        PendingCode pending = codes.remove(args[0].toUpperCase());
        if (pending == null) {
            player.sendMessage(ColorUtils.parse("&cInvalid code. Run &e/verify &con Discord to get one."));
            return true;
        }
        if (pending.expiresAt < System.currentTimeMillis()) {
            player.sendMessage(ColorUtils.parse("&cThat code has expired. Run &e/verify &con Discord for a new one."));
            return true;
        }
        if (plugin.getDatabaseManager().getMinecraftUuidSync(pending.discordId) != null
                || !plugin.getDatabaseManager().linkAccount(player.getUniqueId(), pending.discordId)) {
            player.sendMessage(ColorUtils.parse("&cThat Discord account is already linked to another player."));
            return true;
        }
        PlayerVerifiedEvent event = new PlayerVerifiedEvent(player.getUniqueId(), player.getName(), pending.discordId, pending.discordName);
        info("Linked: " + event);
        player.sendMessage(ColorUtils.parse("<gradient:#55FF55:#55FFFF>Account Linked!</gradient> &7You are now linked to &e" + pending.discordName));
        BoosterPerksModule boosters = plugin.getModuleManager().getModule(BoosterPerksModule.class);
        if (boosters != null && boosters.isEnabled()) {
            boosters.checkAndSyncPlayer(player);
        }
        WelcomeDMModule welcome = plugin.getModuleManager().getModule(WelcomeDMModule.class);
        if (welcome != null && welcome.isEnabled()) {
            welcome.sendManualWelcomeDM(player);
        }
        return true;
    }

    private void unlink(Player player) {
        String discordId = plugin.getDatabaseManager().getDiscordIdSync(player.getUniqueId());
        if (discordId == null) {
            player.sendMessage(ColorUtils.parse("&cYour account is not linked."));
            return;
        }
        plugin.getDatabaseManager().unlinkAccount(player.getUniqueId());
        info("Unlinked: " + new PlayerUnlinkedEvent(player.getUniqueId(), discordId));
        player.sendMessage(ColorUtils.parse("&aYour Discord account has been unlinked."));
    }

    private static class PendingCode {
        final String discordId;
        final String discordName;
        final long expiresAt;

        PendingCode(String discordId, String discordName, long expiresAt) {
            this.discordId = discordId;
            this.discordName = discordName;
            this.expiresAt = expiresAt;
        }
    }
}
