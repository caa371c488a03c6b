/*
 * Checks the plug-in's Discord commands, buttons and scheduled messages by sending host lines to
 * one shared server and matching the printed output against regexes. startServer boots that server
 * once, with the transfer limits, channel ids and intervals these tests rely on. It then seeds
 * statistics, joins Alice and Bob, and links Alice using the code read from her /verify reply, and
 * every test runs against that same state. Tests that read balances set them first, and players
 * joined in a test are never made to leave, so the status tests count online players when they
 * run. expect walks its regexes forward through the output, and saved polls config.yml for ids the
 * plug-in writes there.
 */
package com.solrinia.xdiscordultimate.modules;

import static com.solrinia.xdiscordultimate.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Out;

/**
 * The Discord-side jobs of the economy bridge, leaderboard, server status and voice channel modules,
 * acted as Discord users on the Discord stand-in. Alice (Discord alice, a trusted admin) is linked;
 * Bob is not.
 */
class DiscordModulesTest {

    @BeforeAll
    static void startServer() {
        try {
            // These key/value pairs set the config for this run. The pay tests' numbers depend on
            // transfers of 5 to 500 with a 5% tax, and the channel ids are the ones later tests
            // look for, such as the voice status channel 810000000000000032.
            start(true,
                    "discord.trusted-admins", List.of(ALICE),
                    "features.economy-bridge.min-transfer", 5.0,
                    "features.economy-bridge.max-transfer", 500.0,
                    "features.economy-bridge.transfer-tax", 0.05,
                    "features.leaderboard.channel-id", "810000000000000025",
                    "features.leaderboard.update-interval", 5,
                    "features.server-status.channel-id", "810000000000000024",
                    "features.server-status.update-interval", 2,
                    "features.voice-channels.category-id", "810000000000000030",
                    "features.voice-channels.hub-channel-id", "810000000000000031",
                    "features.voice-channels.status-channel-id", "810000000000000032",
                    "features.voice-channels.update-interval", 2);
        } catch (Exception e) {
            // A failed start is rethrown unchecked, so JUnit fails every test in the class instead
            // of running them against no server.
            throw new IllegalStateException(e);
        }
        // Statistics first, so the leaderboard's cache is built with them once the players have played.
        for (String stat : new String[] {"Alice PLAYER_KILLS 12", "Alice DEATHS 4", "Bob PLAYER_KILLS 5",
                "Bob PLAY_ONE_MINUTE 1800000", "Bob WALK_ONE_CM 250000", "Alice MINE_BLOCK:STONE 30", "Alice MINE_BLOCK:DIRT 12"}) {
            // Each string is "<player> <statistic> <value>", with per-block statistics written as
            // STATISTIC:MATERIAL. These supply the leaderboard tests' numbers; for example,
            // Alice's mined blocks are 30 + 12 = 42.
            server.line("@stat " + stat);
        }
        run("@join Alice", "Alice joined");
        run("@join Bob", "Bob joined");
        // The reply carries the code as "Type `/verify CODE`", and replaceAll keeps only the word
        // after /verify. Alice then types that code in game to link, while Bob is never linked.
        String code = run("@discord slash alice general verify", "Type `/verify \\w+`").replaceAll(".*/verify (\\w+).*", "$1");
        run("@run Alice verify " + code, "Account Linked");
    }

    @AfterAll
    static void stopServer() {
        stop();
    }

    @Test
    void economyBalanceBaltopTaxedPayAndAdminChanges() {
        run("@money Alice 1000", "Alice has 1000");
        run("@money Bob 50", "Bob has 50");
        // Alice needs no player option because her Discord user is linked, and her 1000 against
        // Bob's 50 ranks her #1.
        expect(slash("alice", "balance"), "reply to /balance by alice", "Player: Alice", "Balance: \\$1,000\\.00 coins", "Rank: #1");
        expect(slash("alice", "balance player=Bob"), "reply to /balance player=Bob", "Player: Bob", "Balance: \\$50\\.00 coins", "Rank: #2");
        // The total here is 1000 + 50 = 1050.
        expect(slash("alice", "baltop"), "reply to /baltop", "1\\.  Alice +\\$1,000\\.00", "2\\.  Bob +\\$50\\.00",
                "Total Economy: \\$1,050\\.00 coins");

        // The mark is taken before /pay, so Bob's in-game notice is still found if it prints after
        // the reply lines.
        int mark = Out.mark();
        // The sender pays the 5% tax on top of the amount, so Alice ends at 1000 − 100 − 5 = 895,
        // while Bob receives the full 100 and ends at 150.
        expect(slash("alice", "pay player=Bob amount=100"), "reply to /pay player=Bob amount=100", "Transfer Successful",
                "Amount: \\$100\\.00", "Tax \\(5\\.0%\\): \\$5\\.00", "Your New Balance: \\$895\\.00");
        Out.await(mark, "\\[Bob\\] .*You received \\$100\\.00 from Alice!", 20000);
        run("@money Bob", "Bob has 150\\.0");

        // The admin changes start from Bob's 150: give 100 makes 250, take 30 makes 220, and set
        // 75 replaces the balance outright.
        expect(slash("alice", "economy action=give player=Bob amount=100"), "Gave \\$100\\.00 to Bob", "New balance: \\$250\\.00");
        expect(slash("alice", "economy action=take player=Bob amount=30"), "Took \\$30\\.00 from Bob", "New balance: \\$220\\.00");
        expect(slash("alice", "economy action=set player=Bob amount=75"), "Set Bob's balance to \\$75\\.00");
        run("@money Bob", "Bob has 75\\.0");
    }

    @Test
    void payRefusesOutOfLimitsShortFundsSelfAndUnlinkedSenders() {
        run("@money Alice 200", "Alice has 200");
        run("@money Bob 10", "Bob has 10");
        // The limits come from startServer: 4 is under the minimum of 5, and 501 is over the
        // maximum of 500.
        expect(slash("alice", "pay player=Bob amount=4"), "\"Minimum transfer amount is \\$5\\.0\"");
        expect(slash("alice", "pay player=Bob amount=501"), "\"Maximum transfer amount is \\$500\\.0\"");
        // 200 with 5% tax costs 210, more than Alice has.
        expect(slash("alice", "pay player=Bob amount=200"), "\"Insufficient funds! You need \\$210\\.00 \\(including 5\\.0% tax\\)\"");
        // Sending to oneself is refused even by a linked user with enough money.
        expect(slash("alice", "pay player=Alice amount=10"), "\"You can't send money to yourself!\"");
        // Bob's Discord user was never linked, so he cannot pay.
        expect(slash("bob", "pay player=Alice amount=10"), "\"You need to link your account first! Use `/verify`\"");
        expect(slash("alice", "pay player=Nobody amount=10"), "\"Player \\*\\*Nobody\\*\\* not found!\"");
        // None of the refusals above changed either balance.
        run("@money Alice", "Alice has 200\\.0");
        run("@money Bob", "Bob has 10\\.0");
    }

    @Test
    void economyAdminIsRefusedToOthersAndRejectsUnknownActions() {
        run("@money Bob 10", "Bob has 10");
        // Bob lacks admin rights for /economy, and the refusal is an ephemeral reply that only he
        // sees.
        expect(slash("bob", "economy action=give player=Bob amount=100"),
                "\\(ephemeral\\) \\(reply to /economy", "\"You don't have permission to use this command!\"");
        // Alice is a trusted admin, so she passes the permission check and reaches the action
        // check, which accepts only give, take and set.
        expect(slash("alice", "economy action=wipe player=Bob amount=1"), "\"Invalid action! Use: give, take, or set\"");
        // An unlinked user asking /balance without a player option is refused.
        expect(slash("bob", "balance"), "\"You need to link your account first! Use `/verify` to link, or specify a player name\\.\"");
        run("@money Bob", "Bob has 10\\.0");
    }

    @Test
    void leaderboardTextSlashButtonsAndTheAutoUpdatedMessage() throws Exception {
        // The text command's reply is posted in #general with its message id in brackets. get(0)
        // is the line that matched the first regex, which is the line carrying that id.
        String posted = expect("@discord say alice general !leaderboard kills", "bot -> #general \\[\\d+\\]", "embed: ⚔️ Top Kills",
                "🥇 \\*\\*Alice\\*\\* — `12`", "🥈 \\*\\*Bob\\*\\* — `5`", "buttons: .*\\[🔄 Refresh -> lb_refresh\\]").get(0);
        // Cuts the bracketed id from the end of the line so the button presses below can target
        // that message.
        String id = posted.replaceAll(".*\\[(\\d+)\\]$", "$1");
        // Pressing lb_deaths edits the same message in place rather than posting a new one, now
        // ranking deaths with Alice first at 4.
        expect("@discord button alice " + id + " lb_deaths", "bot edited " + id + " in #general \\(update for button lb_deaths",
                "embed: 💀 Top Deaths", "🥇 \\*\\*Alice\\*\\* — `4`");
        // Refresh redraws the category currently shown, so the message stays on deaths instead of
        // returning to kills.
        expect("@discord button alice " + id + " lb_refresh", "bot edited " + id + " in #general \\(update for button lb_refresh",
                "embed: 💀 Top Deaths");
        // The slash command gives the same kills ranking as a reply, naming the leader and the
        // leader's count.
        expect(slash("alice", "leaderboard kills"), "reply to /leaderboard kills", "embed: ⚔️ Top Kills", "Leader: \\*\\*Alice\\*\\* with `12`");

        // The auto-updated leaderboard's message id must reach config.yml on disk.
        String saved = saved("features.leaderboard.message-id");
        // Out.since(0) searches all output from the start, because this message was posted during
        // startup, before any mark this test takes.
        assertTrue(String.join("\n", Out.since(0)).contains("bot -> #leaderboard [" + saved + "]"));
        // An edit of that saved message within 20 seconds shows the periodic update is running.
        Out.await(Out.mark(), "bot edited " + saved + " in #leaderboard", 20000);
    }

    @Test
    void leaderboardRanksByEachCategorysValueAndFallsBackToKills() {
        // No deaths: K/D is the kill count.
        expect(slash("alice", "leaderboard kd"), "reply to /leaderboard kd", "🥇 \\*\\*Bob\\*\\* — `5\\.00`", "🥈 \\*\\*Alice\\*\\* — `3\\.00`");
        // 1,800,000 ticks are 1,500 minutes.
        expect(slash("alice", "leaderboard playtime"), "reply to /leaderboard playtime", "🥇 \\*\\*Bob\\*\\* — `1d 1h`");
        // 250,000 cm walked is 2.5 km.
        expect(slash("alice", "leaderboard distance"), "reply to /leaderboard distance", "🥇 \\*\\*Bob\\*\\* — `2\\.5 km`");
        // Mined blocks are summed over materials: 30 stone + 12 dirt = 42.
        expect(slash("alice", "leaderboard blocks-mined"), "reply to /leaderboard blocks-mined", "🥇 \\*\\*Alice\\*\\* — `42`");
        // An unknown category falls back to the kills ranking.
        expect("@discord say alice general !leaderboard nonsense", "bot -> #general", "embed: ⚔️ Top Kills");
    }

    @Test
    void serverStatusIsPostedSavedAndEditedInPlace() throws Exception {
        // Waits for the status message id, which was posted during startup like the leaderboard's.
        String id = saved("features.server-status.message-id");
        assertTrue(String.join("\n", Out.since(0)).contains("bot -> #status [" + id + "]"));
        // Carl is not online yet, so the count expected after his join is the current count plus
        // one.
        int online = Bukkit.getOnlinePlayers().size() + 1;
        // Carl's join edits the saved status message in place and lists him among the online
        // players.
        expect("@join Carl", "bot edited " + id + " in #status", "\\* Players: " + online + "/20", "\\* Version: 1\\.20\\.4",
                "\\* Online Players: .*Carl");
    }

    @Test
    void voiceChannelsCommandsStatusNameAndRooms() {
        // No dynamic rooms exist at this point, so the active count is 0.
        expect(slash("alice", "voicechannels status"), "reply to /voicechannels status", "Server Players: \\d+/20", "Active Rooms: 0");
        // list, setup and help all answer with ephemeral replies.
        expect(slash("alice", "voicechannels list"), "\\(ephemeral\\) \\(reply to /voicechannels list", "No dynamic voice channels");
        expect(slash("alice", "voicechannels setup"), "\\(ephemeral\\) \\(reply to /voicechannels setup", "Setup Guide");
        expect(slash("alice", "voicechannels help"), "\\(ephemeral\\) \\(reply to /voicechannels help", "Voice Channels — Help");
        expect("@discord say alice general !voicechannels", "bot -> #general", "embed: Voice Channel Status");

        // Counted before Dana joins. Her join renames the status channel set in startServer to
        // show the new count.
        int online = Bukkit.getOnlinePlayers().size() + 1;
        expect("@join Dana", "bot renamed .* to \"📊 Players: " + online + "/20\" \\(810000000000000032\\)");

        // From a stage channel, which is no voice channel, to the hub.
        expect("@discord voice alice 810000000000000033", "alice joined");
        // Entering the hub creates room #1 in the category, moves alice into it, and opens an
        // additional empty room #2.
        expect("@discord voice alice Hub", "bot created voice channel \"🎮 Gaming Room #1\" \\(\\d+\\) in Voice",
                "bot moved alice to \"🎮 Gaming Room #1\"", "Created additional dynamic channel: 🎮 Gaming Room #2");
        // Once alice leaves, room #1 is empty and is deleted, while #2 remains.
        expect("@discord voice alice leave", "bot deleted voice channel \"🎮 Gaming Room #1\"");
        // The remaining room is listed with 0 members and no member cap, shown as ∞.
        expect(slash("alice", "voicechannels list"), "reply to /voicechannels list", "• 🎮 Gaming Room #2 \\(0/∞\\)");
    }

    /**
     * Builds a slash command sent by the given Discord user in #general, with options written as
     * name=value.
     */
    private static String slash(String user, String command) {
        return "@discord slash " + user + " general " + command;
    }

    /** Runs a host line, then waits for printed lines matching each regex in turn; returns those lines. */
    private static List<String> expect(String line, String... regexes) {
        // Matching starts at a mark taken before the line is sent, so output printed earlier
        // cannot satisfy any regex.
        int at = Out.mark();
        server.line(line);
        List<String> found = new ArrayList<>();
        for (String regex : regexes) {
            // Blocks for up to 20 seconds until a line at or after at matches.
            found.add(Out.await(at, regex, 20000));
            // Finds the index of that first match among the lines since at and moves at just past
            // it, so each regex must match a later line than the previous one. For example, a
            // match at index 2 moves at forward by 3.
            List<String> seen = Out.since(at);
            Pattern p = Pattern.compile(regex);
            int i = 0;
            while (!p.matcher(seen.get(i)).find()) i++;
            at += i + 1;
        }
        return found;
    }

    /** A message id the plug-in saves under the key, once it is in config.yml on disk. */
    private static String saved(String key) throws InterruptedException {
        // Reads config.yml from the data folder on disk, not the plug-in's in-memory config, so
        // only an id that has been written out counts.
        File file = new File(plugin.getDataFolder(), "config.yml");
        String id = "";
        // Polls up to 200 times at 50 ms each, about 10 seconds, until the value is all digits. A
        // missing key reads as the empty default and keeps the loop going.
        for (int i = 0; i < 200 && !id.matches("\\d+"); i++) {
            Thread.sleep(50);
            id = YamlConfiguration.loadConfiguration(file).getString(key, "");
        }
        assertTrue(id.matches("\\d+"), key + " is not saved: " + id);
        return id;
    }
}
