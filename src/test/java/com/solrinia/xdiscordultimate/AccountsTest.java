/*
 * Integration tests for account linking, run against one shared server that is started once for
 * the whole class. Discord's /verify returns a six-character code, the player enters it in game
 * with /verify, and the tests check the event the plug-in fires, the stored Discord id and the
 * PlaceholderAPI output. They also check refusals for wrong, missing, expired and second codes,
 * /unlink, and that both links and a player's language survive a server restart. Each run call
 * blocks until the expected regex shows up in the server output, which keeps the steps in order.
 */
package com.solrinia.xdiscordultimate;

import static com.solrinia.xdiscordultimate.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Account linking through /verify on Discord and in game, /unlink, the database behind them, and
 * the PlaceholderAPI placeholders that read the links.
 */
class AccountsTest {

    @BeforeAll
    static void startServer() throws Exception {
        start(true);
    }

    @AfterAll
    static void stopServer() {
        stop();
    }

    /** Runs Discord's /verify as the user and returns the code from the reply. */
    private static String code(String user) {
        // The regex takes the first six word characters after "/verify " in the bot's reply;
        // find() must succeed, otherwise the test fails here.
        Matcher matcher = Pattern.compile("/verify (\\w{6})").matcher(run("@discord slash " + user + " general verify", "/verify \\w{6}"));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    void verifyLinksThePlayerAndTheLinkSurvivesARestart() {
        run("@join Steve", "Steve joined");
        String code = code("dave");
        // Lower-casing the code expects the in-game check to ignore case.
        run("@run Steve verify " + code.toLowerCase(), "Linked: PlayerVerifiedEvent\\{player=Steve, discord=dave");
        assertEquals("810000000000000104", plugin.getDatabaseManager().getDiscordIdSync(Bukkit.getOfflinePlayer("Steve").getUniqueId()));
        // After the restart the link has to come from the database, since the plug-in instance is
        // new.
        restart("Registered \\d+ slash commands");
        run("@papi Steve %xdiscord_linked% %xdiscord_discord_id%", "\\[papi\\] Yes 810000000000000104");
        run("@discord slash dave general verify", "Already Linked");
    }

    @Test
    void verifyRefusesWrongExpiredAndDoubleLinks() throws Exception {
        run("@join Alex", "Alex joined");
        run("@run Alex verify ABCDEF", "Invalid code");
        run("@run Alex verify", "Usage: /verify <code>");
        // Without the @run prefix the line runs as the console, which cannot link.
        run("verify ABCDEF", "Only players can link accounts");
        String code = code("bob");
        run("@run Alex verify " + code, "You are now linked to bob");
        String second = code("carol");
        run("@run Alex verify " + second, "already linked. Use /unlink");
        // With an expiry of 0, any code is already expired by the time it is used; the 5 ms sleep
        // makes sure the clock has moved past its creation time.
        plugin.getConfig().set("features.verification.code-expiry", 0);
        plugin.saveConfig();
        run("xdiscord reload", "Registered \\d+ slash commands");
        String expired = code("carol");
        Thread.sleep(5);
        run("@join Max", "Max joined");
        run("@run Max verify " + expired, "That code has expired");
        // Restores the expiry and reloads, so the other tests on this shared server get working
        // codes again.
        plugin.getConfig().set("features.verification.code-expiry", 300);
        plugin.saveConfig();
        run("xdiscord reload", "Registered \\d+ slash commands");
    }

    @Test
    void unlinkRemovesTheLink() {
        run("@join Ola", "Ola joined");
        run("@run Ola verify " + code("alice"), "Account Linked");
        run("@run Ola unlink", "Unlinked: PlayerUnlinkedEvent\\{playerUuid=.*, discordId=810000000000000101");
        assertNull(plugin.getDatabaseManager().getDiscordIdSync(Bukkit.getOfflinePlayer("Ola").getUniqueId()));
        run("@run Ola unlink", "Your account is not linked");
        run("@papi Ola %xdiscord_verified% %xdiscord_discord_name%", "\\[papi\\] false Not Linked");
    }

    @Test
    void placeholdersReadTheLinkAndTheGuild() {
        run("@join Kim", "Kim joined");
        run("@run Kim verify " + code("carol"), "Account Linked");
        run("@papi Kim %xdiscord_verified%|%xdiscord_discord_name%|%xdiscord_discord_tag%|%xdiscord_has_nitro%|%xdiscord_is_booster%",
                "\\[papi\\] true\\|carol\\|carol\\|false\\|false");
        // Either a custom avatar URL containing the user's id or one of Discord's default avatar
        // URLs is accepted.
        run("@papi Kim %xdiscord_discord_avatar%", "\\[papi\\] https://cdn.discordapp.com/.*810000000000000103|\\[papi\\] https://cdn.discordapp.com/embed/avatars/\\d.png");
        run("@papi Steve %xdiscord_has_nitro% %xdiscord_is_booster%", "\\[papi\\] true true");
        // An unlinked player gets N/A, and an unknown placeholder is left as written.
        run("@papi Nobody %xdiscord_discord_id% %xdiscord_unknown%", "\\[papi\\] N/A %xdiscord_unknown%");
        run("@papi Kim %xdiscord_bot_status%|%xdiscord_guild_name%|%xdiscord_guild_members%|%xdiscord_guild_online%",
                "\\[papi\\] Online\\|Stand-in Guild\\|5\\|4");
    }

    @Test
    void languageChoiceSurvivesARestart() {
        run("@join Lea", "Lea joined");
        run("@run Lea language de", "Now using de");
        restart("Registered \\d+ slash commands");
        // Lea has to join again because the restart dropped every online player, and her locale
        // must now come from the database.
        run("@join Lea", "Lea joined");
        run("@run Lea language", "Current Language: de \\(Deutsch\\)");
    }
}
