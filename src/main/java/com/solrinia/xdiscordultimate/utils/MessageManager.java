/*
 * Loads the message files bundled under lang/ once at construction, then resolves each message key
 * against the caller's locale. A player's locale is read from an in-memory cache first and then
 * from the database, and everyone else gets the config "language" value. A lookup that fails falls
 * back to the "en" file and then to the key itself, so sendMessage always has some text to send.
 * setPlayerLocale writes to the cache and to the database together, so a cached value and the
 * stored one agree.
 */
package com.solrinia.xdiscordultimate.utils;

import com.solrinia.xdiscordultimate.XDiscordUltimate;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Localised messages from the lang/&lt;locale&gt;.yml files in the plug-in jar. Players get their
 * chosen locale (kept in the database), everyone else the server default (config.yml "language").
 */
public class MessageManager {

    /**
     * Only these codes are loaded; a lang file for any other code is never read, even if it is in
     * the jar.
     */
    private static final String[] LOCALES = {"en", "de"};

    private final XDiscordUltimate plugin;
    private final Map<String, YamlConfiguration> messages = new LinkedHashMap<>();
    /**
     * Display names come from each file's "name" entry, or the code itself when that entry is
     * missing.
     */
    private final Map<String, String> availableLocales = new LinkedHashMap<>();
    /**
     * Concurrent because locales can be looked up and set from different threads; entries are
     * never removed here.
     */
    private final Map<UUID, String> playerLocales = new ConcurrentHashMap<>();

    public MessageManager(XDiscordUltimate plugin) {
        this.plugin = plugin;
        for (String locale : LOCALES) {
            InputStream in = plugin.getResource("lang/" + locale + ".yml");
            // A locale whose file is missing from the jar is skipped and does not appear in
            // availableLocales.
            if (in == null) continue;
            YamlConfiguration file = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            messages.put(locale, file);
            availableLocales.put(locale, file.getString("name", locale));
        }
    }

    /**
     * Sends the message under key in the sender's locale; replacements come in pairs of
     * placeholder and value, e.g. "%usage%", "/language [locale]".
     */
    public void sendMessage(CommandSender sender, String key, String... replacements) {
        String locale = sender instanceof Player ? getPlayerLocale(((Player) sender).getUniqueId()) : getDefaultLocale();
        String message = getMessage(locale, key);
        // The i + 1 bound ignores a trailing unpaired element. For ("%usage%", "/language
        // [locale]") one pass swaps every %usage% in the message for the usage text.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        sender.sendMessage(colorize(message));
    }

    public void sendError(Player player, String key) {
        sendMessage(player, key);
    }

    private String getMessage(String locale, String key) {
        YamlConfiguration file = messages.get(locale);
        String message = file != null ? file.getString(key) : null;
        // Also covers a locale with no loaded file, such as a stored "fr", because file is then
        // null.
        if (message == null && messages.containsKey("en")) {
            message = messages.get("en").getString(key);
        }
        return message != null ? message : key;
    }

    public String colorize(String message) {
        return ColorUtils.parse(message);
    }

    /** Locale code to its display name, e.g. "en" to "English". */
    public Map<String, String> getAvailableLocales() {
        return availableLocales;
    }

    public String getPlayerLocale(UUID uuid) {
        String locale = playerLocales.get(uuid);
        if (locale == null) {
            locale = plugin.getDatabaseManager().getPlayerLocale(uuid);
            // The default is not cached, so a later change to the server default still reaches
            // players who never chose a locale.
            if (locale == null) return getDefaultLocale();
            playerLocales.put(uuid, locale);
        }
        return locale;
    }

    public void setPlayerLocale(UUID uuid, String locale) {
        playerLocales.put(uuid, locale);
        plugin.getDatabaseManager().setPlayerLocale(uuid, locale);
    }

    public String getDefaultLocale() {
        return plugin.getConfig().getString("language", "en");
    }

    public void setDefaultLocale(String locale) {
        // No check here that the locale is loaded; callers validate it first, and unknown codes
        // simply fall back to "en" in getMessage.
        plugin.getConfig().set("language", locale);
        plugin.saveConfig();
    }
}
