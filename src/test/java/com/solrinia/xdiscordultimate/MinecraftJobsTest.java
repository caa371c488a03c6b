/*
 * Integration tests for the in-game side with no bot token set, so Discord never connects. They
 * cover the module lifecycle at start, disable and reload, /discord, /stats, /language for players
 * and for the console, and /xdiscord setup both as a console prompt sequence and as a player
 * conversation, along with its permission checks. All tests share one server, so tests that change
 * the config restore it before they end.
 */
package com.solrinia.xdiscordultimate;

import static com.solrinia.xdiscordultimate.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Minecraft-side jobs: start and stop, /discord, /stats, /language, /xdiscord setup, status
 * and reload, with no bot token set.
 */
class MinecraftJobsTest {

    @BeforeAll
    static void startServer() throws Exception {
        start(false);
    }

    @AfterAll
    static void stopServer() {
        stop();
    }

    @Test
    void startsEveryEnabledModuleAndStopsThemAtDisable() {
        assertTrue(plugin.getModuleManager().getModule("welcome-dm").isEnabled());
        // With no token the status reports the bot as not connected, and the other modules still
        // start.
        assertTrue(output("xdiscord status").contains("Not connected"));
        // Waiting for the Verification module's disable line shows that modules are stopped when
        // the plug-in is disabled.
        restart("\\[Verification\\] Verification module disabled");
        assertTrue(plugin.isEnabled());
        assertTrue(plugin.getModuleManager().getModule(com.solrinia.xdiscordultimate.modules.stats.PlayerStatsModule.class).isEnabled());
    }

    @Test
    void discordShowsTheInviteOrTheHint() {
        run("discord", "Discord invite not configured");
        plugin.getConfig().set("discord.invite-url", "https://discord.gg/abc");
        run("discord", "\\[console\\] https://discord.gg/abc");
        // Cleared again so the hint case still holds for later tests.
        plugin.getConfig().set("discord.invite-url", "");
    }

    @Test
    void statsForAPlayerAnUnknownNameAndTheConsole() {
        run("@join Steve", "Steve joined");
        server.line("@stat Steve PLAYER_KILLS 6");
        server.line("@stat Steve DEATHS 4");
        server.line("@stat Steve PLAY_ONE_MINUTE 90000");
        // 6 kills over 4 deaths gives 1.50.
        run("stats Steve", "K/D Ratio: 1.50");
        // PLAY_ONE_MINUTE counts ticks: 90000 / 20 = 4500 s = 75 min, shown as 1h 15m.
        run("stats Steve", "Playtime: 1h 15m");
        run("stats Nobody", "Player not found");
        run("stats", "Usage: /stats <player>");
    }

    @Test
    void languageMenuChangeInvalidConsoleAndTabCompletion() {
        run("@join Anna", "Anna joined");
        run("@run Anna language", "Current Language: en \\(English\\)");
        run("@run Anna language de", "Now using de \\(Deutsch\\)");
        // Anna switched to de, so the usage error for a bad locale comes from the de file.
        run("@run Anna language xx", "\\[Anna\\] Falsche Eingabe! Nutze: /language \\[locale\\]");
        // The prefix "D" still completes to "de", so completion ignores case.
        run("@tab Anna language D", "\\[tab\\] \\[de\\]");
        // The console has no personal locale and sees the server default.
        run("language", "Server Default: en");
        run("language fr", "Unknown locale: fr");
        // From the console, /language changes the server default and saves it to config.yml.
        run("language de", "Server Language Changed! Now: de");
        assertEquals("de", plugin.getConfig().getString("language"));
        run("language en", "Now: en");
    }

    @Test
    void consoleSetupValidatesCancelsAndSaves() {
        run("xdiscord setup", "Step 1/3");
        run("token-1234567890", "Step 2/3");
        // A five-digit value is refused while the 18-digit id below is accepted; cancel then drops
        // the setup and leaves nothing saved.
        run("12345", "Invalid Guild ID! Must be a numeric ID");
        run("cancel", "Setup cancelled");
        run("xdiscord setup", "Step 1/3");
        run("token-1234567890", "Step 2/3");
        run("810000000000000001", "Step 3/3");
        // The summary masks the token and shows only its last six characters: "token-1234567890"
        // ends in "567890".
        run("810000000000000022", "Bot Token: \\*\\*\\*567890");
        assertEquals("810000000000000001", plugin.getConfig().getString("discord.guild-id"));
        assertEquals("810000000000000022", plugin.getConfig().getString("features.chat-bridge.chat-channel-id"));
        // Clearing the token keeps later reloads from trying to log in.
        plugin.getConfig().set("discord.bot-token", "");
    }

    @Test
    void playerSetupRunsAsAConversationForOpsOnly() {
        run("@join Bob", "Bob joined");
        // Bob is refused until he is made an op on the next line.
        run("@run Bob xdiscord setup", "\\[Bob\\] You don't have permission");
        server.line("@op Bob");
        run("@run Bob xdiscord setup", "Enter your Discord Bot Token");
        run("@chat Bob token-abcdefghijkl", "Enter your Guild ID");
        run("@chat Bob nope", "Invalid Guild ID");
        run("@chat Bob 810000000000000009", "Enter your Chat Channel ID");
        run("@chat Bob 810000000000000023", "\\[Bob\\] .*Configuration saved successfully");
        assertEquals("810000000000000009", plugin.getConfig().getString("discord.guild-id"));
        run("@run Bob xdiscord setup", "Enter your Discord Bot Token");
        // Typing cancel in the conversation ends it without saving.
        run("@chat Bob cancel", "Setup cancelled or timed out");
        plugin.getConfig().set("discord.bot-token", "");
    }

    @Test
    void statusAndReloadNeedTheAdminPermission() {
        run("@join Eve", "Eve joined");
        run("@run Eve xdiscord status", "\\[Eve\\] You don't have permission");
        run("xdiscord status", "Modules: Verification, Player Stats");
        plugin.getConfig().set("features.verification.enabled", false);
        plugin.saveConfig();
        // Turning off verification makes Welcome DM fail its dependency check on reload, so both
        // modules end up disabled.
        run("xdiscord reload", "Module Welcome DM needs module 'verification'");
        assertFalse(plugin.getModuleManager().getModule("verification").isEnabled());
        assertFalse(plugin.getModuleManager().getModule("welcome-dm").isEnabled());
        // With verification disabled, /verify only shows its usage and links nothing.
        run("@run Eve verify ABC", "\\[Eve\\] /verify <code>");
        plugin.getConfig().set("features.verification.enabled", true);
        plugin.saveConfig();
        // Turning verification back on and reloading lets Welcome DM start again.
        run("xdiscord reload", "reloaded");
        assertTrue(plugin.getModuleManager().getModule("welcome-dm").isEnabled());
    }

    /**
     * Collects 200 ms of output and turns the checked InterruptedException into an unchecked one,
     * so it can be used inside assertions.
     */
    private static String output(String line) {
        try {
            return ServerHarness.output(line, 200);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
