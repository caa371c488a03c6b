/*
 * Connects Discord slash commands for balance, pay, leaderboard and admin edits to a Vault
 * economy, which is found at runtime through reflection. onEnable resolves the provider and its
 * Method handles through setupEconomy and then reads the settings. onDiscordReady registers a
 * listener that passes interactions to handleSlashCommand, which picks a handler by command name.
 * Handlers defer the reply, read balances through the reflective accessors, and run balance
 * changes on the server main thread via the scheduler. The provider and handles are shared state
 * guarded by one lock; each accessor copies them into locals before invoking.
 */
package com.solrinia.xdiscordultimate.modules.economy;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.modules.Module;
import com.solrinia.xdiscordultimate.utils.ColorUtils;

import java.awt.Color;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Economy Bridge Module
 * Provides Discord commands for Vault economy
 * 
 * Commands:
 * - /balance - Check your or another player's balance
 * - /pay - Send money to another player
 * - /baltop - Show top balance leaderboard
 * - /economy - Admin economy commands
 */
public class EconomyBridgeModule extends Module {

    /**
     * Loaded by name with Class.forName in setupEconomy, so no Vault type has to be resolvable for
     * this class to load.
     */
    private static final String ECONOMY_CLASS = "net.milkbowl.vault.economy.Economy";

    // Economy access is resolved reflectively, so the Vault classes are
    // never referenced directly.
    private final Object lock = new Object();
    /**
     * The provider and the four handles are written under lock in setupEconomy and read under lock
     * by the accessors. A null provider means no economy; each accessor then returns a neutral
     * value such as 0.0, false or "unknown".
     */
    private volatile Object economyProvider;
    private volatile Method methodGetBalance;
    private volatile Method methodWithdraw;
    private volatile Method methodDeposit;
    private volatile Method methodGetName;

    /**
     * Set in onDiscordReady and removed in onDisable; it stays null when no economy was available
     * at ready time.
     */
    private EconomyListener listener;
    /**
     * Filled by loadConfiguration only after setupEconomy succeeds. transferTax is a fraction
     * added on top of a payment, so 0.05 means five percent.
     */
    private String currencySymbol;
    private String currencyName;
    private int topPlayersCount;
    private boolean allowTransfers;
    private double minTransfer;
    private double maxTransfer;
    private double transferTax;

    public EconomyBridgeModule(XDiscordUltimate plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "Economy Bridge";
    }

    @Override
    public String getDescription() {
        return "Discord commands for Vault economy - balance, pay, baltop";
    }

    @Override
    protected void onEnable() {
        // Check for Vault
        if (!setupEconomy()) {
            warning("Vault economy not found - Economy Bridge will remain dormant until an economy plugin is available.");
            return;
        }

        // Load configuration
        loadConfiguration();

        // providerName calls the provider's getName reflectively and falls back to "unknown".
        info("Economy Bridge enabled - Connected to: " + providerName());
    }

    @Override
    protected void onDisable() {
        // The listener is removed only when it was created and Discord is still ready to hand out
        // the JDA instance.
        if (listener != null && plugin.getDiscordManager() != null && plugin.getDiscordManager().isReady()) {
            plugin.getDiscordManager().getJDA().removeEventListener(listener);
        }
    }

    @Override
    public void onDiscordReady() {
        // Without an economy no listener is registered, so this module answers no interactions.
        if (!isEconomyAvailable()) {
            return;
        }

        if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isReady()) {
            listener = new EconomyListener();
            plugin.getDiscordManager().getJDA().addEventListener(listener);
            info("Economy Bridge connected to Discord");
        }
    }

    /**
     * Resolve the Vault economy provider and its methods reflectively.
     */
    private boolean setupEconomy() {
        // The plugin presence check comes first, so the class lookup is skipped outright on
        // servers without Vault.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        try {
            Class<?> economyClass = Class.forName(ECONOMY_CLASS);
            // The lookup uses the reflected Class object; a null registration or provider means no
            // economy plugin has registered yet.
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager()
                    .getRegistration(economyClass);
            if (rsp == null) {
                return false;
            }
            Object provider = rsp.getProvider();
            if (provider == null) {
                return false;
            }

            // Handles are taken from the Economy interface type, not the provider's own class, so
            // invoke works on any registered implementation. The parameter types must match
            // exactly (OfflinePlayer, primitive double); otherwise getMethod throws
            // NoSuchMethodException, which is handled below.
            synchronized (lock) {
                economyProvider = provider;
                methodGetBalance = economyClass.getMethod("getBalance", OfflinePlayer.class);
                methodWithdraw = economyClass.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
                methodDeposit = economyClass.getMethod("depositPlayer", OfflinePlayer.class, double.class);
                methodGetName = economyClass.getMethod("getName");
            }
            return true;
        } catch (ClassNotFoundException e) {
            warning("Vault Economy class not present on classpath - cannot enable Economy Bridge.");
            return false;
        } catch (NoSuchMethodException e) {
            warning("Vault Economy API signature mismatch - cannot enable Economy Bridge: " + e.getMessage());
            return false;
        }
    }

    private void loadConfiguration() {
        // Each key falls back to its default when absent; for example, a missing max-transfer
        // allows up to 1000000 per payment.
        currencySymbol = getConfig().getString("currency-symbol", "$");
        currencyName = getConfig().getString("currency-name", "coins");
        topPlayersCount = getConfig().getInt("top-players", 10);
        allowTransfers = getConfig().getBoolean("allow-transfers", true);
        minTransfer = getConfig().getDouble("min-transfer", 1.0);
        maxTransfer = getConfig().getDouble("max-transfer", 1000000);
        transferTax = getConfig().getDouble("transfer-tax", 0.0);
    }

    @Override
    public List<SlashCommandData> getSlashCommands() {
        // An empty list means no commands are offered when no economy was resolved.
        if (!isEconomyAvailable())
            return Collections.emptyList();

        List<SlashCommandData> commands = new ArrayList<>();

        // /balance
        commands.add(Commands.slash("balance", "Check your or another player's balance")
                .addOption(OptionType.STRING, "player", "Player name (optional)", false));

        // /baltop
        commands.add(Commands.slash("baltop", "Show the richest players"));

        // /pay
        if (allowTransfers) {
            // /pay is registered only when transfers are allowed; handlePayCommand checks the flag
            // again and replies privately if it is off.
            commands.add(Commands.slash("pay", "Send money to another player")
                    .addOption(OptionType.STRING, "player", "Player to send money to", true)
                    .addOption(OptionType.NUMBER, "amount", "Amount to send", true));
        }

        // /economy (admin)
        commands.add(Commands.slash("economy", "Economy admin commands")
                .addOption(OptionType.STRING, "action", "give/take/set", true)
                .addOption(OptionType.STRING, "player", "Player name", true)
                .addOption(OptionType.NUMBER, "amount", "Amount", true));

        return commands;
    }

    @Override
    public boolean handleSlashCommand(SlashCommandInteractionEvent event) {
        if (!isEconomyAvailable())
            return false;

        // Returns true once a handler has taken the event and false for names this module does not
        // own.
        switch (event.getName()) {
            case "balance":
                handleBalanceCommand(event);
                return true;
            case "baltop":
                handleBaltopCommand(event);
                return true;
            case "pay":
                handlePayCommand(event);
                return true;
            case "economy":
                handleEconomyAdminCommand(event);
                return true;
            default:
                return false;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // EVENT LISTENER
    // ═══════════════════════════════════════════════════════════════

    private class EconomyListener extends ListenerAdapter {
        @Override
        public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
            // Skipping interactions that are already acknowledged stops this listener from
            // answering one a second time, since a second acknowledgment would fail.
            if (event.isAcknowledged())
                return;
            handleSlashCommand(event);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // COMMAND HANDLERS
    // ═══════════════════════════════════════════════════════════════

    private void handleBalanceCommand(SlashCommandInteractionEvent event) {
        // Deferring acknowledges the interaction inside Discord's response window; every later
        // answer edits the original through getHook().
        event.deferReply().queue();

        // The option is optional; when it is absent, null selects the own-balance path through the
        // linked account.
        String playerName = event.getOption("player") != null ? event.getOption("player").getAsString() : null;

        if (playerName == null) {
            // Check own balance
            String discordId = event.getUser().getId();
            // The lookup completes asynchronously, and a null UUID means the Discord user has no
            // linked account. The embed is then sent from that callback.
            plugin.getDatabaseManager().getMinecraftUUID(discordId).thenAccept(uuid -> {
                if (uuid == null) {
                    event.getHook().editOriginal("You need to link your account first! Use `/verify` to link, or specify a player name.")
                            .queue();
                    return;
                }

                sendBalanceEmbed(event, Bukkit.getOfflinePlayer(uuid));
            });

        } else {
            // Check another player's balance
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);

            // getOfflinePlayer by name returns an object even for unknown names, so
            // hasPlayedBefore is what rejects them.
            if (!player.hasPlayedBefore()) {
                event.getHook().editOriginal("Player **" + playerName + "** not found!").queue();
                return;
            }

            sendBalanceEmbed(event, player);
        }
    }

    private void sendBalanceEmbed(SlashCommandInteractionEvent event, OfflinePlayer player) {
        double balance = getBalance(player);
        // The pattern groups thousands and keeps two decimals, so 1234567.5 becomes
        // "1,234,567.50".
        DecimalFormat df = new DecimalFormat("#,##0.00");

        // Dashes are stripped from the UUID to build the avatar image path, requested at 128
        // pixels.
        String avatarUrl = "https://crafthead.net/avatar/" + player.getUniqueId().toString().replace("-", "") + "/128";

        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("Balance")
                .setColor(new Color(255, 215, 0)) // Gold color
                .setThumbnail(avatarUrl)
                .addField("Player", player.getName(), true)
                .addField("Balance", currencySymbol + df.format(balance) + " " + currencyName, true)
                .setTimestamp(Instant.now());

        // Get rank if possible
        int rank = getPlayerRank(player);
        // getPlayerRank returns -1 when the player is not among the ranked players, and the field
        // is then left out.
        if (rank > 0) {
            embed.addField("Rank", "#" + rank, true);
        }

        event.getHook().editOriginalEmbeds(embed.build()).queue();
    }

    /**
     * Sorts every player who has played before by balance, highest first, and returns the 1-based
     * position. With balances 500, 300 and 100, the holder of 300 gets rank 2. Ties keep stream
     * order because sorting an ordered stream is stable. Each comparison queries two balances
     * reflectively.
     */
    private int getPlayerRank(OfflinePlayer targetPlayer) {
        List<OfflinePlayer> sorted = Arrays.stream(Bukkit.getOfflinePlayers())
                .filter(OfflinePlayer::hasPlayedBefore)
                .sorted((a, b) -> Double.compare(getBalance(b), getBalance(a)))
                .collect(Collectors.toList());

        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).getUniqueId().equals(targetPlayer.getUniqueId())) {
                return i + 1;
            }
        }
        return -1;
    }

    private void handleBaltopCommand(SlashCommandInteractionEvent event) {
        event.deferReply().queue();

        // Same ordering as getPlayerRank, but players without a name are dropped and only the
        // first topPlayersCount are kept. With the default of 10, a server with 25 known players
        // shows 10 lines.
        List<OfflinePlayer> topPlayers = Arrays.stream(Bukkit.getOfflinePlayers())
                .filter(OfflinePlayer::hasPlayedBefore)
                .filter(p -> p.getName() != null)
                .sorted((a, b) -> Double.compare(getBalance(b), getBalance(a)))
                .limit(topPlayersCount)
                .collect(Collectors.toList());

        // The list is empty when no player qualifies or when top-players is 0, because limit(0)
        // keeps nothing.
        if (topPlayers.isEmpty()) {
            event.getHook().editOriginal("No player data available yet!").queue();
            return;
        }

        DecimalFormat df = new DecimalFormat("#,##0.00");
        StringBuilder description = new StringBuilder();
        // The code block makes Discord render monospace text, so the padded columns line up.
        description.append("```\n");

        String[] medals = { "1.", "2.", "3." };

        for (int i = 0; i < topPlayers.size(); i++) {
            OfflinePlayer player = topPlayers.get(i);
            // The first three ranks use fixed labels; later ranks are padded to width two, so
            // index 3 gives " 4." and index 9 gives "10.", both three characters wide.
            String rank = i < 3 ? medals[i] : String.format("%2d.", i + 1);
            // Names longer than 16 characters are cut to 15 plus an ellipsis; a null name shows as
            // "Unknown".
            String name = truncate(player.getName(), 16);
            double balance = getBalance(player);

            // The rank is left-aligned in three columns and the name in sixteen, followed by the
            // symbol and the formatted balance, with no currency name on each line.
            description.append(String.format("%-3s %-16s %s%s%n",
                    rank, name, currencySymbol, df.format(balance)));
        }

        description.append("```");

        // Calculate total server economy
        double totalEconomy = Arrays.stream(Bukkit.getOfflinePlayers())
                .filter(OfflinePlayer::hasPlayedBefore)
                .mapToDouble(this::getBalance)
                .sum();

        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("Richest Players")
                .setDescription(description.toString())
                .setColor(new Color(255, 215, 0))
                .addField("Total Economy", currencySymbol + df.format(totalEconomy) + " " + currencyName, false)
                .setTimestamp(Instant.now());

        event.getHook().editOriginalEmbeds(embed.build()).queue();
    }

    private void handlePayCommand(SlashCommandInteractionEvent event) {
        // This uses a direct reply because it comes before deferring, and only an unacknowledged
        // interaction can take event.reply. Ephemeral means only the caller sees it.
        if (!allowTransfers) {
            event.reply("Money transfers are disabled on this server.").setEphemeral(true).queue();
            return;
        }

        event.deferReply().queue();

        // Both options are registered as required, so getOption returns a value here.
        String targetName = event.getOption("player").getAsString();
        double amount = event.getOption("amount").getAsDouble();

        // Limits are checked before the account lookup. With the defaults, 0.5 is refused as below
        // 1.0 and 2000000 as above 1000000. The limit prints as a raw double, such as "$1.0".
        if (amount < minTransfer) {
            event.getHook().editOriginal("Minimum transfer amount is " + currencySymbol + minTransfer).queue();
            return;
        }

        if (amount > maxTransfer) {
            event.getHook().editOriginal("Maximum transfer amount is " + currencySymbol + maxTransfer).queue();
            return;
        }

        // Get sender UUID
        String discordId = event.getUser().getId();
        plugin.getDatabaseManager().getMinecraftUUID(discordId).thenAccept(senderUuid -> {
            if (senderUuid == null) {
                event.getHook().editOriginal("You need to link your account first! Use `/verify`").queue();
                return;
            }

            OfflinePlayer sender = Bukkit.getOfflinePlayer(senderUuid);
            // The sender comes from the linked UUID and the target from the typed name, which is
            // why only the target needs the hasPlayedBefore check.
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

            if (!target.hasPlayedBefore()) {
                event.getHook().editOriginal("Player **" + targetName + "** not found!").queue();
                return;
            }

            // Comparing UUIDs stops a player from paying themselves; with a tax set, that would
            // only remove the tax from their balance.
            if (sender.getUniqueId().equals(target.getUniqueId())) {
                event.getHook().editOriginal("You can't send money to yourself!").queue();
                return;
            }

            double senderBalance = getBalance(sender);
            // The sender pays the amount plus tax, while the target gets only the amount. For
            // example, 200 at a transfer-tax of 0.05 costs 210, and the message shows "5.0% tax".
            double totalCost = amount + (amount * transferTax);

            // This early check runs in the lookup callback to answer quickly; the balance can
            // still change before the scheduled task runs.
            if (senderBalance < totalCost) {
                event.getHook()
                        .editOriginal("Insufficient funds! You need " + currencySymbol + String.format("%.2f", totalCost) +
                                " (including " + (transferTax * 100) + "% tax)")
                        .queue();
                return;
            }

            // Perform transfer
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The balance is checked again on the main thread, and tryWithdraw also fails when
                // the provider reports failure. Because the withdrawal comes before the deposit, a
                // failed withdrawal never credits the target.
                if (getBalance(sender) < totalCost || !tryWithdraw(sender, totalCost)) {
                    event.getHook()
                            .editOriginal("Insufficient funds! You need " + currencySymbol + String.format("%.2f", totalCost) +
                                    " (including " + (transferTax * 100) + "% tax)")
                            .queue();
                    return;
                }
                // Only the untaxed amount is credited; the tax part is withdrawn from the sender
                // and credited to no one here.
                deposit(target, amount);

                DecimalFormat df = new DecimalFormat("#,##0.00");

                EmbedBuilder embed = new EmbedBuilder()
                        .setTitle("Transfer Successful")
                        .setColor(Color.GREEN)
                        .addField("From", sender.getName(), true)
                        .addField("To", target.getName(), true)
                        .addField("Amount", currencySymbol + df.format(amount), true);

                // The tax row appears only for a positive rate, shown as a percentage, so 0.05
                // becomes "5.0%".
                if (transferTax > 0) {
                    embed.addField("Tax (" + (transferTax * 100) + "%)",
                            currencySymbol + df.format(amount * transferTax), true);
                }

                // The sender's balance is read again after both changes, so it reflects the
                // withdrawal.
                embed.addField("Your New Balance", currencySymbol + df.format(getBalance(sender)), false)
                        .setTimestamp(Instant.now());

                event.getHook().editOriginalEmbeds(embed.build()).queue();

                // Notify target if online
                if (target.isOnline()) {
                    Player targetPlayer = target.getPlayer();
                    // getPlayer can still return null if the target left between the isOnline
                    // check and this call.
                    if (targetPlayer != null) {
                        targetPlayer
                                .sendMessage(ColorUtils.parse("<gradient:#55FF55:#00AA00> You received " +
                                        currencySymbol + df.format(amount) + " from " + sender.getName() + "!</gradient>"));
                    }
                }

                // The log records the untaxed amount as a raw double.
                info(sender.getName() + " sent " + amount + " to " + target.getName());
            });
        });
    }

    private void handleEconomyAdminCommand(SlashCommandInteractionEvent event) {
        String userId = event.getUser().getId();
        // The permission check comes before deferring, so a denial can still be an ephemeral
        // direct reply.
        if (!plugin.getAdminUtils().isTrustedAdmin(userId)) {
            event.reply("You don't have permission to use this command!").setEphemeral(true).queue();
            return;
        }

        event.deferReply().queue();

        // The action is lowercased so "Give" matches; any other word reaches the default branch
        // only after the player lookup.
        String action = event.getOption("action").getAsString().toLowerCase();
        String playerName = event.getOption("player").getAsString();
        double amount = event.getOption("amount").getAsDouble();

        OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);

        // Unknown names are rejected before any task is scheduled, so no balance changes for them.
        if (!player.hasPlayedBefore()) {
            event.getHook().editOriginal("Player **" + playerName + "** not found!").queue();
            return;
        }

        DecimalFormat df = new DecimalFormat("#,##0.00");

        // Every branch runs on the main thread and ends with exactly one edit of the deferred
        // reply.
        Bukkit.getScheduler().runTask(plugin, () -> {
            switch (action) {
                case "give":
                    deposit(player, amount);
                    sendAdminResult(event, "Gave " + currencySymbol + df.format(amount) + " to " + player.getName() +
                            "\nNew balance: " + currencySymbol + df.format(getBalance(player)));
                    break;
                case "take":
                    // A take succeeds only when the provider confirms the withdrawal; otherwise
                    // the balance is left alone and an error is shown.
                    if (!tryWithdraw(player, amount)) {
                        event.getHook().editOriginal("Could not take " + currencySymbol + df.format(amount) + " from " + player.getName() + "!").queue();
                        break;
                    }
                    sendAdminResult(event, "Took " + currencySymbol + df.format(amount) + " from " + player.getName() +
                            "\nNew balance: " + currencySymbol + df.format(getBalance(player)));
                    break;
                case "set":
                    // First, get current balance
                    double current = getBalance(player);
                    // Move the balance by the difference: a deposit up to the new amount (also
                    // from a negative balance), or a withdrawal down to it
                    if (amount >= current) {
                        deposit(player, amount - current);
                    } else if (!tryWithdraw(player, current - amount)) {
                        event.getHook().editOriginal("Could not set " + player.getName() + "'s balance!").queue();
                        break;
                    }
                    // The message echoes the requested amount rather than a balance read again
                    // from the provider.
                    sendAdminResult(event, "Set " + player.getName() + "'s balance to " + currencySymbol + df.format(amount));
                    break;
                default:
                    event.getHook().editOriginal("Invalid action! Use: give, take, or set").queue();
            }
        });
    }

    /**
     * Replaces the deferred placeholder with a green embed; it is called only for successful admin
     * actions.
     */
    private void sendAdminResult(SlashCommandInteractionEvent event, String message) {
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("Economy Admin")
                .setDescription(message)
                .setColor(Color.GREEN)
                .setTimestamp(Instant.now());
        event.getHook().editOriginalEmbeds(embed.build()).queue();
    }

    /**
     * Null becomes "Unknown". Longer text keeps maxLen - 1 characters plus one ellipsis, so the
     * result is exactly maxLen long: a 20-character name with a limit of 16 becomes 15 characters
     * and "…". maxLen must be at least 1 for substring to work.
     */
    private String truncate(String text, int maxLen) {
        if (text == null)
            return "Unknown";
        if (text.length() <= maxLen)
            return text;
        return text.substring(0, maxLen - 1) + "\u2026";
    }

    // ═══════════════════════════════════════════════════════════════
    // REFLECTIVE VAULT ACCESS
    // ═══════════════════════════════════════════════════════════════

    private double getBalance(OfflinePlayer player) {
        // The handles are copied under the lock, and the invocation happens outside it, so a slow
        // provider call does not hold the lock.
        Method balanceMethod;
        Object provider;
        synchronized (lock) {
            if (methodGetBalance == null || economyProvider == null) {
                return 0.0;
            }
            balanceMethod = methodGetBalance;
            provider = economyProvider;
        }
        try {
            Object result = balanceMethod.invoke(provider, player);
            // Any non-Number result counts as 0.0. Exceptions are logged and also give 0.0, so a
            // failing provider makes balances read as empty.
            return result instanceof Number ? ((Number) result).doubleValue() : 0.0;
        } catch (Exception e) {
            warning("Failed to query balance for " + player.getName() + ": " + e.getMessage());
            return 0.0;
        }
    }

    private void deposit(OfflinePlayer player, double amount) {
        // Passes the volatile deposit handle; invoke itself checks it and the provider for null.
        invoke(methodDeposit, player, amount);
    }

    private boolean tryWithdraw(OfflinePlayer player, double amount) {
        Method selected;
        Object provider;
        synchronized (lock) {
            if (methodWithdraw == null || economyProvider == null) {
                return false;
            }
            selected = methodWithdraw;
            provider = economyProvider;
        }
        try {
            // withdrawPlayer returns a response object whose transactionSuccess method is looked
            // up on its runtime class, keeping Vault types out of the code.
            Object response = selected.invoke(provider, player, amount);
            if (response == null) {
                return false;
            }
            Object success = response.getClass().getMethod("transactionSuccess").invoke(response);
            // Boolean.TRUE.equals treats a null or non-boolean result as failure.
            return Boolean.TRUE.equals(success);
        } catch (Exception e) {
            warning("Vault economy operation failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fire-and-forget call: the provider's response is ignored, so callers cannot tell whether the
     * deposit took effect. Failures are only logged.
     */
    private void invoke(Method method, OfflinePlayer player, double amount) {
        Object provider;
        // Only the provider is copied under the lock; the handle arrives as an argument that the
        // caller already read.
        synchronized (lock) {
            if (method == null || economyProvider == null) {
                return;
            }
            provider = economyProvider;
        }
        try {
            method.invoke(provider, player, amount);
        } catch (Exception e) {
            warning("Vault economy operation failed: " + e.getMessage());
        }
    }

    /**
     * Used only for the enable log line; every failure path gives "unknown" instead of throwing.
     */
    private String providerName() {
        Method nameMethod;
        Object provider;
        synchronized (lock) {
            if (methodGetName == null || economyProvider == null) {
                return "unknown";
            }
            nameMethod = methodGetName;
            provider = economyProvider;
        }
        try {
            Object result = nameMethod.invoke(provider);
            return result == null ? "unknown" : result.toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Only the provider and the balance handle decide availability; withdraw, deposit and name
     * handles are checked separately by their own accessors.
     */
    public boolean isEconomyAvailable() {
        synchronized (lock) {
            return economyProvider != null && methodGetBalance != null;
        }
    }
}
