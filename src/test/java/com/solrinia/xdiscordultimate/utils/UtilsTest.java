/*
 * Tests the plug-in's webhook sender, colour parser, rate limiter and version helpers against a
 * started server. start boots the server through the harness and opens a local HTTP server on a
 * free loopback port. That server records each request body with its arrival time and answers 500
 * for paths ending in /fail and 204 for all others. hooks is the base URL that webhook tests
 * extend with an id and a path. The webhook tests read the records under a lock on bodies, because
 * the handler runs on the HTTP server's own thread, while the other tests call static helpers or a
 * fresh limiter directly.
 */
package com.solrinia.xdiscordultimate.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Sound;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.solrinia.xdiscordultimate.ServerHarness;
import com.sun.net.httpserver.HttpServer;

/** WebhookManager, ColorUtils, DiscordRateLimiter and VersionUtils, with the plug-in started. */
class UtilsTest {

    private static HttpServer http;
    private static String hooks;
    /**
     * Request bodies and their System.nanoTime arrival stamps, kept in the same order. Both lists
     * are touched only inside synchronized (bodies).
     */
    private static final List<String> bodies = new ArrayList<>();
    private static final List<Long> arrivals = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.start(false);
        // Port 0 lets the system pick a free port, and the backlog of 0 keeps the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            // Stamped as soon as the handler runs, before the body is read.
            long at = System.nanoTime();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (bodies) {
                bodies.add(body);
                arrivals.add(at);
            }
            // A length of -1 means no response body, and any path ending in /fail gets 500 to
            // exercise the sender's failure path.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("/fail") ? 500 : 204, -1);
            ex.close();
        });
        http.start();
        hooks = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/webhooks/";
    }

    @AfterAll
    static void stop() {
        http.stop(0);
        ServerHarness.stop();
    }

    private static boolean await(java.util.concurrent.CompletableFuture<Boolean> f) throws Exception {
        // Waits at most 10 seconds, so a future that never completes fails the test with a
        // TimeoutException instead of hanging it.
        return f.get(10, TimeUnit.SECONDS);
    }

    private static String last() {
        synchronized (bodies) {
            // Returns the newest body, and throws if nothing has arrived yet.
            return bodies.get(bodies.size() - 1);
        }
    }

    @Test
    void webhookPostsMessageAndEmbedJson() throws Exception {
        WebhookManager wm = ServerHarness.plugin.getWebhookManager();
        // The @ signs are dropped from the username, so "@everyone @here" becomes "everyone here".
        // Bodies are compared as parsed JSON trees, so key order does not matter.
        assertTrue(await(wm.sendMessage(hooks + "1/msg", "@everyone @here", "https://a.example/b.png", "hi")));
        assertEquals(JsonParser.parseString(
                "{\"username\":\"everyone here\",\"avatar_url\":\"https://a.example/b.png\",\"content\":\"hi\"}"),
                JsonParser.parseString(last()));
        // A one-character name comes back padded to "x_", a null avatar omits avatar_url, and
        // 0xFF0000 is sent as the decimal colour 16711680.
        assertTrue(await(wm.sendEmbed(hooks + "1/embed", "x", null, "T", "D", 0xFF0000)));
        assertEquals(JsonParser.parseString(
                "{\"username\":\"x_\",\"embeds\":[{\"title\":\"T\",\"description\":\"D\",\"color\":16711680}]}"),
                JsonParser.parseString(last()));
        // A 90-character name is cut to 80, and an empty avatar string omits avatar_url just as
        // null does.
        assertTrue(await(wm.sendMessage(hooks + "1/msg", "y".repeat(90), "", "c")));
        assertEquals(80, JsonParser.parseString(last()).getAsJsonObject().get("username").getAsString().length());
        assertFalse(JsonParser.parseString(last()).getAsJsonObject().has("avatar_url"));
    }

    @Test
    void sendsToOneUrlAreSpacedAndFailuresCompleteFalse() throws Exception {
        WebhookManager wm = ServerHarness.plugin.getWebhookManager();
        // A 500 reply, a refused connection on port 1 and an empty URL each complete the future
        // with false instead of failing it with an exception.
        assertFalse(await(wm.sendMessage(hooks + "2/fail", "u", null, "no")));
        assertFalse(await(wm.sendMessage("http://127.0.0.1:1/api/webhooks/2/t", "u", null, "refused")));
        assertFalse(await(wm.sendMessage("", "u", null, "no url")));
        // Counts the arrivals before the burst, so only its three requests are measured.
        int from;
        synchronized (bodies) {
            from = arrivals.size();
        }
        // All three sends to one URL start without waiting for each other, so any spacing between
        // them comes from the manager.
        var a = wm.sendMessage(hooks + "2/burst", "u", null, "1");
        var b = wm.sendMessage(hooks + "2/burst", "u", null, "2");
        var c = wm.sendMessage(hooks + "2/burst", "u", null, "3");
        assertTrue(await(a) && await(b) && await(c));
        synchronized (bodies) {
            // Checks the two gaps between the three arrivals, from+1 against from and then from+2
            // against from+1, and requires each to be at least 245 ms.
            for (int i = from + 1; i < from + 3; i++) {
                long gapMs = (arrivals.get(i) - arrivals.get(i - 1)) / 1_000_000;
                assertTrue(gapMs >= 245, "gap " + gapMs + " ms"); // a few ms of ms-clock and loopback jitter
            }
        }
    }

    @Test
    void webhookUrlChecksAndAvatarUrls() {
        WebhookManager wm = ServerHarness.plugin.getWebhookManager();
        // https URLs on discord.com and discordapp.com pass. Plain http, a query string, a
        // non-numeric id and null are all refused, and null gives false without throwing.
        assertTrue(wm.isValidWebhookUrl("https://discord.com/api/webhooks/123/aB-c_9"));
        assertTrue(wm.isValidWebhookUrl("https://discordapp.com/api/webhooks/123/tok"));
        assertFalse(wm.isValidWebhookUrl("http://discord.com/api/webhooks/123/tok"));
        assertFalse(wm.isValidWebhookUrl("https://discord.com/api/webhooks/123/tok?wait=true"));
        assertFalse(wm.isValidWebhookUrl("https://discord.com/api/webhooks/abc/tok"));
        assertFalse(wm.isValidWebhookUrl(null));
        // Yields the numeric id after /api/webhooks/, and null for a non-numeric id, another path
        // or an empty string.
        assertEquals("123", WebhookManager.extractWebhookId("https://discord.com/api/webhooks/123/tok"));
        assertNull(WebhookManager.extractWebhookId("https://discord.com/api/webhooks/abc/tok"));
        assertNull(WebhookManager.extractWebhookId("https://discord.com/api/channels/123/tok"));
        assertNull(WebhookManager.extractWebhookId(""));

        // plain is the UUID without dashes, which four of the five providers use; crafatar takes
        // the dashed form.
        UUID id = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");
        String plain = "069a79f444e94726a5befca90e38aaf5";
        // Provider names match regardless of case, and an unknown or null provider falls back to
        // crafthead.
        assertEquals("https://minotar.net/helm/" + plain + "/128", WebhookManager.getPlayerAvatarUrl(id, "MINOTAR"));
        assertEquals("https://crafatar.com/avatars/" + id + "?overlay&size=128", WebhookManager.getPlayerAvatarUrl(id, "crafatar"));
        assertEquals("https://visage.surgeplay.com/face/128/" + plain, WebhookManager.getPlayerAvatarUrl(id, "visage"));
        assertEquals("https://mc-heads.net/avatar/" + plain + "/128", WebhookManager.getPlayerAvatarUrl(id, "mc-heads"));
        assertEquals("https://crafthead.net/avatar/" + plain + "/128", WebhookManager.getPlayerAvatarUrl(id, "other"));
        assertEquals("https://crafthead.net/avatar/" + plain + "/128", WebhookManager.getPlayerAvatarUrl(id, null));
        // With no UUID, the URL uses the name Steve on crafthead, even though minotar was asked
        // for.
        assertEquals("https://crafthead.net/avatar/Steve/128", WebhookManager.getPlayerAvatarUrl(null, "minotar"));
        // A non-empty name takes precedence over the UUID and goes to crafthead whatever provider
        // was asked for. An empty name falls back to the UUID and the requested provider.
        assertEquals("https://crafthead.net/avatar/Notch/128", WebhookManager.getPlayerAvatarUrl(id, "Notch", "minotar"));
        assertEquals("https://minotar.net/helm/" + plain + "/128", WebhookManager.getPlayerAvatarUrl(id, "", "minotar"));
        // With a name only, minotar gives a URL, while crafthead or a null name gives null.
        assertEquals("https://minotar.net/helm/Notch/128", WebhookManager.getPlayerAvatarUrlByName("Notch", "Minotar"));
        assertNull(WebhookManager.getPlayerAvatarUrlByName("Notch", "crafthead"));
        assertNull(WebhookManager.getPlayerAvatarUrlByName(null, "minotar"));
    }

    @Test
    void colorParseWritesSectionCodesAndStripAllLeavesPlainText() {
        // One string covers gradient, rainbow, & codes, &#hex and <#hex> colours, and both short
        // and long style tags.
        String all = "<gradient:#ff0000:#0000ff>a&lbc</gradient> <rainbow>&ad$</rainbow> &#00ff88x<#123abc>y"
                + " <b>B</b><i>I</i><u>U</u><st>S</st><red>R</red>&2z";
        String parsed = ColorUtils.parse(all);
        // Each hex colour becomes §x with a § before each of its six digits. The gradient a..c
        // runs from ff0000 to 0000ff, so b gets the midpoint 7f007f, and the &l inside it stays as
        // §l. Rainbow over d$ gives ff0000 then 00ff00, and the &a inside it does not appear. Each
        // closing tag emits §r.
        assertEquals("§x§f§f§0§0§0§0a§l§x§7§f§0§0§7§fb§x§0§0§0§0§f§fc"
                + " §x§f§f§0§0§0§0d§x§0§0§f§f§0§0$"
                + " §x§0§0§f§f§8§8x§x§1§2§3§a§b§cy"
                + " §lB§r§oI§r§nU§r§mS§r§cR§r§2z", parsed);
        // stripAll removes every § code, including the six-pair hex form, leaving only the visible
        // characters.
        assertEquals("abc d$ xy BIUSRz", ColorUtils.stripAll(parsed));
        // A $ and a backslash in the text come through unchanged, and <bold> acts like <b>.
        assertEquals("§lOnly $10§r §oa\\b§r", ColorUtils.parse("<bold>Only $10</bold> <i>a\\b</i>"));
        // stripAll also removes a raw &#rrggbb code that was never parsed.
        assertEquals("hi", ColorUtils.stripAll("&#abcdefhi"));
        // A lone & followed by a space is kept as text.
        assertEquals("Tom & Jerry", ColorUtils.stripAll(ColorUtils.parse("<rainbow>Tom & Jerry</rainbow>")));
        assertNull(ColorUtils.parse(null));
    }

    @Test
    void rateLimiterRefusesPastEachLimitAndRefillsAfterTheWindow() throws Exception {
        // The 4 is the per-minute limit named in the refusal below; 3 is how many key a can take
        // before the one-second wait. Key b has its own bucket.
        DiscordRateLimiter limiter = new DiscordRateLimiter(4, 3);
        assertTrue(limiter.tryAcquire("a", 3));
        assertFalse(limiter.tryAcquire("a"));
        assertTrue(limiter.tryAcquire("b"));
        Thread.sleep(1050);
        // After just over a second, a can take one more, making 4 in the minute, so the next
        // request is refused even though the per-second refill happened.
        assertTrue(limiter.tryAcquire("a"));
        assertFalse(limiter.tryAcquire("a"), "per-minute limit of 4");
        assertEquals(0, limiter.getRemainingTokens("a"));
        // Reaches the private bucket for a and moves its lastMinuteRefill back by 60,000 ms, as if
        // a minute had passed, so the minute count refills without a real wait.
        Object bucket = ((Map<?, ?>) field(limiter, "buckets")).get("a");
        Field minute = bucket.getClass().getDeclaredField("lastMinuteRefill");
        minute.setAccessible(true);
        minute.setLong(bucket, minute.getLong(bucket) - 60_000);
        // Once the minute has refilled, two more acquisitions succeed.
        assertTrue(limiter.tryAcquire("a", 2));
        // reset gives b back its full 3 even though it used one.
        limiter.reset("b");
        assertEquals(3, limiter.getRemainingTokens("b"));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void versionParsedFromTheServerAndSupportedRange() {
        // The numbers below are parsed from the server's version string: major 1, minor 20.
        assertEquals("1.20.4-R0.1-SNAPSHOT", VersionUtils.getVersionString());
        assertEquals(1, VersionUtils.getMajorVersion());
        assertEquals(20, VersionUtils.getMinorVersion());
        // isVersion(a, b) holds when the server is at or above a.b, so 1.20, 1.4 and 0.99 hold,
        // while 1.21 and 2.0 do not.
        assertTrue(VersionUtils.isVersion(1, 20) && VersionUtils.isVersion(1, 4) && VersionUtils.isVersion(0, 99));
        assertFalse(VersionUtils.isVersion(1, 21) || VersionUtils.isVersion(2, 0));
        assertTrue(VersionUtils.is1_20OrNewer() && !VersionUtils.is1_21OrNewer());
        assertTrue(VersionUtils.isSupported() && VersionUtils.supportsRGBColors());
        assertEquals("1.16.5 - 1.21.x", VersionUtils.getSupportedVersions());
        assertEquals(Sound.ENTITY_EXPERIENCE_ORB_PICKUP, VersionUtils.getNotificationSound());
        // An unknown sound name gives null rather than throwing.
        assertNull(VersionUtils.getSound("NO_SUCH_SOUND"));
    }
}
