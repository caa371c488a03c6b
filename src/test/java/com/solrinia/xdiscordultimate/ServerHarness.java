package com.solrinia.xdiscordultimate;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;

import standin.server.Out;
import standin.server.StandInServer;

/**
 * Runs the stand-in server with this plug-in (target/classes) loaded as the server loads it, and
 * the Discord stand-in on a free port.
 */
public final class ServerHarness {

    public static final String GUILD = "810000000000000001";
    public static final String ALICE = "810000000000000101";

    public static StandInServer server;
    private static int lastMark;
    public static XDiscordUltimate plugin;
    private static File dir;

    private ServerHarness() {
    }

    /** Starts a server in a new folder; with discord, the bot then logs in to the Discord stand-in. */
    public static void start(boolean discord, Object... settings) throws Exception {
        dir = Files.createTempDirectory("xdiscord").toFile();
        boot("0");
        if (discord) {
            plugin.getConfig().set("discord.bot-token", "test-token");
            plugin.getConfig().set("discord.guild-id", GUILD);
            plugin.getConfig().set("discord.api-url", StandInServer.discord().getApiUrl());
        }
        // settings come as key and value pairs. A trailing key with no value is ignored.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            plugin.getConfig().set((String) settings[i], settings[i + 1]);
        }
        plugin.saveConfig();
        // The reload applies the settings. With Discord, the wait lasts until the bot has
        // registered its commands.
        run("xdiscord reload", discord ? "Registered \\d+ slash commands" : "reloaded");
    }

    /** Stops and starts the server again in the same folder. */
    public static void restart(String awaitRegex) {
        // The mark is taken before stopping, so the awaited line may come from the shutdown or
        // from the new start.
        int mark = Out.mark();
        String apiUrl = StandInServer.discord().getApiUrl();
        server.stop();
        // The Discord stand-in comes back on the same port, where config.yml points the bot.
        boot(apiUrl.replaceAll(".*:(\\d+)/.*", "$1"));
        Out.await(mark, awaitRegex, 20000);
    }

    private static void boot(String discordPort) {
        System.setProperty("discord.port", discordPort);
        server = StandInServer.start(dir, new File("target/classes"));
        plugin = (XDiscordUltimate) Bukkit.getPluginManager().getPlugin("XDiscordUltimate");
    }

    public static void stop() {
        server.stop();
    }

    /** Runs a host line and returns the first printed line after it that matches the regex. */
    public static String run(String line, String regex) {
        // The mark is kept, so expect can still find lines printed after this call returned.
        lastMark = Out.mark();
        server.line(line);
        return Out.await(lastMark, regex, 20000);
    }

    /** Waits for a line printed since the last run began. */
    public static String expect(String regex) {
        return Out.await(lastMark, regex, 20000);
    }

    /** Runs a host line and returns everything printed while it ran and for waitMs after. */
    public static String output(String line, long waitMs) throws InterruptedException {
        int mark = Out.mark();
        server.line(line);
        Thread.sleep(waitMs);
        return String.join("\n", Out.since(mark));
    }
}
