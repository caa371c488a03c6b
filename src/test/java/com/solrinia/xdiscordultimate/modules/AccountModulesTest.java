/*
 * Integration tests for the modules that act on linked accounts, run against one server whose
 * setup configures activity-role tiers and booster perks. Whitelist requests can come from the
 * game, a slash command or a "!" text command; each posts an embed with buttons, and staff then
 * accept or decline it by pressing a button, which the tests simulate. link and request make up
 * the shared sequence: a player joins, gets a code from Discord and verifies with it, and request
 * waits until the bot has recorded the posted message before returning its number.
 */
package com.solrinia.xdiscordultimate.modules;

import static com.solrinia.xdiscordultimate.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solrinia.xdiscordultimate.modules.welcomedm.WelcomeDMModule;

import java.util.List;

import net.dv8tion.jda.api.entities.UserSnowflake;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The modules that act on linked accounts and on requests from both sides: whitelist, activity
 * roles, booster perks and welcome DM.
 */
class AccountModulesTest {

    @BeforeAll
    static void startServer() throws Exception {
        // Tiers start at newcomer, then regular from 1 hour and veteran from 5 hours of play. The
        // booster check runs with a sync interval of 1, and the reward and remove commands swap
        // %uuid% for the player's id.
        start(true,
                "features.activity-roles.tiers.newcomer.role-id", "810000000000000015",
                "features.activity-roles.tiers.regular.role-id", "810000000000000016",
                "features.activity-roles.tiers.regular.min-hours", 1,
                "features.activity-roles.tiers.veteran.role-id", "810000000000000017",
                "features.activity-roles.tiers.veteran.min-hours", 5,
                "features.activity-roles.tiers.veteran.display-name", "Veteran",
                "features.booster-perks.booster-role-id", "810000000000000014",
                "features.booster-perks.sync-interval", 1,
                "features.booster-perks.reward-commands", List.of("lp user %uuid% parent add vip"),
                "features.booster-perks.remove-commands", List.of("lp user %uuid% parent remove vip"));
    }

    @AfterAll
    static void stopServer() {
        stop();
    }

    /** Joins the player and links him to the Discord user through /verify. */
    private static void link(String player, String user) {
        run("@join " + player, player + " joined");
        // Cuts the six-character code out of the bot's reply line.
        String code = run("@discord slash " + user + " general verify", "/verify \\w{6}").replaceAll(".*/verify (\\w{6}).*", "$1");
        run("@run " + player + " verify " + code, "Account Linked");
    }

    /** Posts the request and returns its number, once the bot has recorded the posted message. */
    private static String request(String line, String username) {
        run(line, "\\* Minecraft Username: " + username);
        // Waits for the "posted" line as well, so a button pressed afterwards finds the request on
        // record.
        return expect("request #\\d+ for " + username + " posted").replaceAll(".*#(\\d+).*", "$1");
    }

    @Test
    void whitelistRequestsFromGameAndDiscordAreAcceptedByStaff() {
        run("@join Steve", "Steve joined");
        request("@run Steve whitelist NewGuy", "NewGuy");
        String other = request("@discord slash alice general whitelist username=Other1", "Other1");
        String third = request("@discord say alice general !whitelist Third_1", "Third_1");
        run("@discord button bob last wl_accept:" + other, "\\* Status: Accepted");
        expect("Added Other1 to the whitelist");
        expect("embed: .*Whitelist Accepted");
        // The vanilla whitelist list confirms that the accept really changed the server whitelist.
        run("minecraft:whitelist list", "whitelisted player\\(s\\): .*Other1");
        run("@discord button bob last wl_decline:" + third, "\\* Status: Declined");
        expect("embed: .*Whitelist Declined");
        assertFalse(Bukkit.getOfflinePlayer("Third_1").isWhitelisted());
    }

    @Test
    void whitelistRefusesBadNamesTheConsoleStrangersAndSecondClicks() {
        run("@join Sam", "Sam joined");
        // "ab" has 2 characters, below the minimum of 3.
        run("@run Sam whitelist ab", "Username must be between 3 and 16 characters");
        run("@run Sam whitelist bad-name", "may only contain letters");
        run("whitelist Someone", "Only players can request whitelist access");
        run("@discord slash alice general whitelist username=x", "Invalid Username");
        String id = request("@run Sam whitelist Fourth", "Fourth");
        // carol may not handle requests, so her click is refused and the request stays open.
        run("@discord button carol last wl_accept:" + id, "Permission Denied");
        // Two staff click at once: the second click reaches the bot before the buttons are gone.
        server.line("@discord button alice last wl_accept:" + id);
        // alice's click is sent without waiting, so bob's click arrives before the buttons are
        // removed and must get Already Handled. Only one add is expected for the request.
        run("@discord button bob last wl_accept:" + id, "Already Handled");
        expect("Added Fourth to the whitelist");
    }

    @Test
    void activityRolesFollowPlaytimeAndAnnounceTheChange() {
        link("Tim", "carol");
        // 80000 ticks / 20 = 4000 s, about 1.1 h. That is past the 1-hour regular tier, and the
        // roles are updated when Tim quits.
        server.line("@stat Tim PLAY_ONE_MINUTE 80000");
        run("@quit Tim", "roles of carol: \\+Regular");
        server.line("@stat Tim PLAY_ONE_MINUTE 400000");
        // 400000 ticks / 20 = 20000 s, about 5.6 h, which reaches veteran. On join the old tier
        // role is removed before the new one is added, and Tim is told about the promotion.
        run("@join Tim", "roles of carol: -Regular");
        expect("roles of carol: \\+Veteran");
        expect("\\[Tim\\] .*promoted to Veteran");
    }

    @Test
    void boostersGetTheGroupAndRewardsUntilTheBoostEnds() {
        link("Dan", "dave");
        // Linking a boosting user grants the booster group and runs the reward command.
        expect("Dan now inherits from booster");
        expect("Dan now inherits from vip");
        // Ending the boost removes the group, runs the remove command and tells the player.
        run("@discord boost dave off", "Dan no longer inherits from booster");
        expect("\\[Dan\\] Your Discord booster perks have expired");
        link("Ali", "alice");
        // Adding the booster role directly on Discord, with no in-game step, must still be picked
        // up by the periodic sync.
        plugin.getDiscordManager().getMainGuild()
                .addRoleToMember(UserSnowflake.fromId(ALICE), plugin.getDiscordManager().getMainGuild().getRoleById("810000000000000014")).queue();
        expect("Ali now inherits from booster");
    }

    @Test
    void welcomeDmFollowsTheLinkButNotARejoin() throws Exception {
        link("Fresh", "bob");
        expect("bot -> DM with bob");
        expect("\\[Fresh\\] .*A welcome message has been sent to your Discord DMs");
        run("@quit Fresh", "Fresh left");
        // The welcome DM is sent only once per player, so a rejoin logs a skip instead.
        run("@join Fresh", "Skipping welcome DM for Fresh - first-join-only");
        plugin.getConfig().set("features.welcome-dm.use-embed", false);
        plugin.saveConfig();
        run("xdiscord reload", "Registered \\d+ slash commands");
        run("@quit Fresh", "Fresh left");
        String rejoin = output("@join Fresh", 300);
        // Exactly one skip line after the reload means the module has only one join listener, not
        // one for each reload.
        assertEquals(1, rejoin.split("Skipping welcome DM for Fresh", -1).length - 1, "one join handler after a reload");
        WelcomeDMModule welcome = plugin.getModuleManager().getModule(WelcomeDMModule.class);
        // The manual send completes with true for a linked player and, with use-embed now off,
        // sends plain text.
        assertTrue(welcome.sendManualWelcomeDM(Bukkit.getPlayer("Fresh")).get());
        expect("\"Welcome, Fresh!\"");
        run("@join Nolink", "Nolink joined");
        // Nolink has no link, so the manual send completes with false.
        assertFalse(welcome.sendManualWelcomeDM(Bukkit.getPlayer("Nolink")).get());
    }
}
