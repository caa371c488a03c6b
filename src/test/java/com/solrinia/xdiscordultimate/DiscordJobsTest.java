/*
 * Integration tests for the bot, run against a server that logs in to the Discord side of the test
 * harness. Setup trusts alice's id as an admin and joins Steve and Alex, so the answers to the
 * status, player and online commands depend on those two players. The tests check the order in
 * which slash commands are registered, the replies of the core commands, stats lookup by name or
 * through the caller's link, the admin check on announce, and the dispatch of "!" text commands.
 */
package com.solrinia.xdiscordultimate;

import static com.solrinia.xdiscordultimate.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bot on the Discord stand-in: registration on ready, the core slash commands and the text
 * command dispatch.
 */
class DiscordJobsTest {

    @BeforeAll
    static void startServer() throws Exception {
        // Only alice is a trusted admin, which the announce test relies on.
        start(true, "discord.trusted-admins", List.of(ALICE));
        run("@join Steve", "Steve joined");
        run("@join Alex", "Alex joined");
    }

    @AfterAll
    static void stopServer() {
        stop();
    }

    @Test
    void registersCoreAndModuleCommandsOnceOnReady() {
        List<String> names = plugin.getSlashCommandManager().getRegisteredCommandNames();
        // The nine core commands must come first and in this order; module commands follow them.
        assertEquals(List.of("help", "status", "players", "ping", "tps", "stats", "announce", "online", "info"), names.subList(0, 9));
        assertTrue(names.containsAll(List.of("verify", "whitelist", "balance", "leaderboard", "voicechannels")));
        assertTrue(run("xdiscord status", "Discord:").contains("Connected as StandInBot"));
        run("xdiscord status", "Main guild: Stand-in Guild \\(5 members\\)");
    }

    @Test
    void coreCommandsAnswerFromTheServersState() {
        run("@discord slash alice general help", "`/help`, `/status`, `/players`");
        // 2/20 counts the two players joined in setup.
        run("@discord slash alice general status", "\\* Players: 2/20");
        run("@discord slash alice general players", "\\*\\*Alex\\*\\* - world");
        run("@discord slash alice general online", "\"2/20 online: Steve, Alex\"");
        run("@discord slash alice general ping", "Pong! Gateway ping: \\d+ ms");
        run("@discord slash alice general tps", "TPS: \\d+\\.\\d");
        run("@discord slash alice general info", "Enabled modules: Verification, Player Stats");
    }

    @Test
    void statsTakesANameOrTheCallersLink() {
        // The stat is set without waiting for output, so the stats command right after it sees the
        // new value.
        server.line("@stat Steve PLAYER_KILLS 8");
        run("@discord slash alice general stats player=Steve", "Kills: 8");
        run("@discord slash alice general stats player=Nobody", "Player Not Found");
        // bob has no link in this fresh server folder, so stats without a player name has no one
        // to look up.
        run("@discord slash bob general stats", "Not Linked");
    }

    @Test
    void announceIsForTrustedAdminsOnly() {
        run("@discord slash carol general announce message=hi", "Permission Denied");
        // A title is included in the in-game broadcast; without one only the message text reaches
        // the players.
        run("@discord slash alice general announce message=\"Restart soon\" title=Notice", "\\[Steve\\] .*Notice");
        run("@discord slash alice general announce message=\"Restart soon\"", "\\[Alex\\] Restart soon");
    }

    @Test
    void textCommandsReachTheModules() {
        // A "!" message in a channel reaches the module's text command, which replies in #general.
        run("@discord say alice general !voicechannels", "bot -> #general");
    }
}
