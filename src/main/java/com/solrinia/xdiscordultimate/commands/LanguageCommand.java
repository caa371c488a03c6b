/*
 * Lets players pick their own message locale and lets the console change the server default, both
 * checked against the locale map of the MessageManager cached in the constructor. onCommand sends
 * non-player senders to handleConsole. For players it checks permission, then shows the menu when
 * there are no arguments, or stores the chosen locale under the player's UUID. Tab completion
 * suggests locale keys by case-insensitive prefix, and any exception in onCommand is logged and
 * reported to the sender instead of propagating.
 */
package com.solrinia.xdiscordultimate.commands;

import com.solrinia.xdiscordultimate.XDiscordUltimate;
import com.solrinia.xdiscordultimate.utils.MessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Language selection command
 */
public class LanguageCommand implements CommandExecutor, TabCompleter {

    private final XDiscordUltimate plugin;
    /**
     * The manager is read once here, so the plugin's MessageManager must already exist when this
     * command is built, and a later replacement of it on the plugin is not seen by this command.
     */
    private final MessageManager messageManager;

    public LanguageCommand(XDiscordUltimate plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        plugin.getLogger().info("LanguageCommand called by " + sender.getName() + " with args: " + java.util.Arrays.toString(args));
        // The try covers the whole command, so a failure in any lookup or message is logged with
        // its stack trace and the sender still gets a reply. Every path returns true, so Bukkit
        // never prints the command's usage text.
        try {
        // Allow console to manage server default language
        if (!(sender instanceof Player)) {
            // Any non-Player sender, such as the console or a command block, skips the permission
            // check and works on the server default rather than a per-player setting.
            return handleConsole(sender, args);
        }
        
        Player player = (Player) sender;
        
        // Check permission
        if (!player.hasPermission("xdiscord.language")) {
            plugin.getLogger().info(player.getName() + " denied access (no permission)");
            messageManager.sendMessage(player, "errors.no-permission");
            // Also send a raw message
            player.sendMessage("§cYou don't have permission to use this command.");
            return true;
        }

        // No arguments - show menu
        if (args.length == 0) {
            plugin.getLogger().info(player.getName() + " requested language menu");
            showLanguageMenu(player);
            return true;
        }

        // Change language
        String locale = args[0];
        // The match is exact and case-sensitive, unlike tab completion. With a key "en_us", typing
        // "EN" still completes to "en_us", but "/language EN_US" is rejected here and the
        // available list is shown.
        if (!messageManager.getAvailableLocales().containsKey(locale)) {
            plugin.getLogger().info(player.getName() + " provided invalid locale: " + locale);
            messageManager.sendMessage(player, "errors.invalid-usage", "%usage%", "/language [locale]");
            
            // List the available locales
            player.sendMessage(" "); 
            player.sendMessage(messageManager.colorize("&7Available languages:"));
            for (Map.Entry<String, String> entry : messageManager.getAvailableLocales().entrySet()) {
                 player.sendMessage(messageManager.colorize("  &e" + entry.getKey() + " &7- " + entry.getValue()));
            }
            return true;
        }

        // Only keys present in the map reach this point; the confirmation reads the display name
        // from that same map.
        messageManager.setPlayerLocale(player.getUniqueId(), locale);
        plugin.getLogger().info(player.getName() + " changed language to " + locale);
        player.sendMessage(messageManager.colorize("<gradient:#55FF55:#55FFFF>Language Changed!</gradient> &7Now using &e" + locale + " &7(" + messageManager.getAvailableLocales().get(locale) + ")"));
        
        return true;
        } catch (Exception e) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "LanguageCommand error", e);
            sender.sendMessage("§cAn error occurred while changing language. Check console.");
            return true;
        }
    }

    /**
     * Handle console commands for server default language
     */
    private boolean handleConsole(CommandSender sender, String[] args) {
        // With no argument the console gets a status listing, with a check mark beside the entry
        // equal to the current default.
        if (args.length == 0) {
            sender.sendMessage(messageManager.colorize("<gradient:#55FFFF:#5555FF>━━━━ Language Settings (Console) ━━━━</gradient>"));
            sender.sendMessage(messageManager.colorize("  &7Server Default: &e" + messageManager.getDefaultLocale()));
            sender.sendMessage(" ");
            sender.sendMessage(messageManager.colorize("  &7Available:"));
            for (Map.Entry<String, String> entry : messageManager.getAvailableLocales().entrySet()) {
                String marker = entry.getKey().equals(messageManager.getDefaultLocale()) ? "&a✓" : "  ";
                sender.sendMessage(messageManager.colorize("  " + marker + " &e" + entry.getKey() + " &7- " + entry.getValue()));
            }
            sender.sendMessage(" ");
            sender.sendMessage(messageManager.colorize("  &7Use &e/language <locale> &7to change server default"));
            return true;
        }
        
        String locale = args[0];
        if (!messageManager.getAvailableLocales().containsKey(locale)) {
            sender.sendMessage(messageManager.colorize("&cUnknown locale: &e" + locale));
            return true;
        }
        
        // The earlier containsKey check means the default can only be set here to a locale listed
        // by getAvailableLocales.
        messageManager.setDefaultLocale(locale);
        sender.sendMessage(messageManager.colorize("<gradient:#55FF55:#55FFFF>Server Language Changed!</gradient> &7Now: &e" + locale));
        return true;
    }

    /**
     * Show language selection menu
     */
    private void showLanguageMenu(Player player) {
        String currentLocale = messageManager.getPlayerLocale(player.getUniqueId());
        // If the player's stored locale is not a key of the map, get returns null and the menu
        // line shows "(null)".
        String currentName = messageManager.getAvailableLocales().get(currentLocale);

        player.sendMessage(messageManager.colorize("<gradient:#55FFFF:#5555FF>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</gradient>"));
        player.sendMessage(messageManager.colorize("       <gradient:#55FFFF:#5555FF>&lLanguage Settings</gradient>"));
        player.sendMessage(messageManager.colorize("<gradient:#55FFFF:#5555FF>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</gradient>"));
        player.sendMessage(" ");
        player.sendMessage(messageManager.colorize("  &7Current Language: &e" + currentLocale + " &7(" + currentName + ")"));
        player.sendMessage(" ");
        player.sendMessage(messageManager.colorize("  &7Available Languages:"));

        for (Map.Entry<String, String> entry : messageManager.getAvailableLocales().entrySet()) {
            // Only the entry equal to the current locale gets a green check; the others get two
            // spaces so the keys stay in one column.
            String indicator = entry.getKey().equals(currentLocale) ? "&a✓" : "  ";
            player.sendMessage(messageManager.colorize("  " + indicator + " &e" + entry.getKey() + " &7- " + entry.getValue()));
        }

        player.sendMessage(" ");
        player.sendMessage(messageManager.colorize("  &7Use &e/language <locale> &7to change"));
        player.sendMessage(messageManager.colorize("<gradient:#55FFFF:#5555FF>━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━</gradient>"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are given only for the first argument. Later positions get an empty list,
        // which means no suggestions rather than Bukkit's default player-name completion.
        if (args.length == 1) {
            // Both sides are lowercased, so typing "E" or "e" matches a key such as "en_us".
            return messageManager.getAvailableLocales().keySet().stream()
                    .filter(locale -> locale.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
