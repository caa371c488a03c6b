// Stand-in for Discord's REST API and gateway, on loopback, for JDA to log in to.
package standin.discord;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.regex.*;
import org.java_websocket.WebSocket;

/** One guild kept in memory, served over REST (this class) and the gateway ({@link Gateway}). */
public class DiscordStandIn {
    static final long ADMINISTRATOR = 8, ALL_PERMISSIONS = (1L << 51) - 1;
    static final int EPHEMERAL = 64, LOADING = 128;
    static final ThreadFactory DAEMON = r -> { Thread t = new Thread(r, "discord-stand-in"); t.setDaemon(true); return t; };

    static class Interaction {
        String id, token, user, channel, label, message, original; // message: the clicked one; original: the reply
        boolean acked, slash;
        final long created = System.currentTimeMillis();
    }

    /** A Discord error answer: HTTP status, Discord's JSON error code and message. */
    static class Err extends RuntimeException {
        final int status, code;
        Err(int status, int code, String message) { super(message); this.status = status; this.code = code; }
    }

    final Consumer<String> out;
    final JsonObject guild;
    final String gid, botId; // the application id is the bot's user id, as for any recent bot
    final Map<String, JsonObject> roles = new LinkedHashMap<>(), channels = new LinkedHashMap<>(), members = new LinkedHashMap<>(),
            dms = new LinkedHashMap<>() /* by user id */, messages = new LinkedHashMap<>();
    final Map<String, String> status = new HashMap<>(), voice = new LinkedHashMap<>(); // user id -> status / voice channel id
    final Map<String, Interaction> interactions = new HashMap<>(); // by token
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(DAEMON);
    JsonArray guildCommands = new JsonArray(), globalCommands = new JsonArray();
    long lastId;
    HttpServer http;
    Gateway gateway;

    DiscordStandIn(JsonObject seed, Consumer<String> out) {
        this.out = out;
        guild = seed.getAsJsonObject("guild");
        gid = s(guild, "id");
        for (JsonElement e : seed.getAsJsonArray("roles")) {
            JsonObject r = e.getAsJsonObject();
            defaults(r, "color", 0, "hoist", false, "managed", false, "mentionable", false, "icon", null, "unicode_emoji", null, "flags", 0);
            roles.put(s(r, "id"), r);
        }
        for (JsonElement e : seed.getAsJsonArray("channels")) channels.put(s(e, "id"), fillChannel(e.getAsJsonObject()));
        String bot = null;
        for (JsonElement e : seed.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject(), u = m.getAsJsonObject("user");
            defaults(u, "discriminator", "0", "global_name", null, "avatar", null, "bot", false, "public_flags", 0);
            status.put(s(u, "id"), m.has("status") ? m.remove("status").getAsString() : "offline");
            defaults(m, "nick", null, "avatar", null, "joined_at", "2021-02-01T00:00:00+00:00", "premium_since", null, "deaf", false,
                    "mute", false, "flags", 0, "pending", false, "communication_disabled_until", null);
            members.put(s(u, "id"), m);
            if (u.get("bot").getAsBoolean()) bot = s(u, "id");
        }
        botId = bot;
    }

    // ---- the API the server host calls ----

    public static DiscordStandIn start(int port, Consumer<String> out) {
        String file = System.getProperty("discord.seed");
        try (Reader r = file != null ? Files.newBufferedReader(Path.of(file))
                : new InputStreamReader(DiscordStandIn.class.getResourceAsStream("/discord-guild.json"), StandardCharsets.UTF_8)) {
            DiscordStandIn d = new DiscordStandIn(JsonParser.parseReader(r).getAsJsonObject(), out);
            d.gateway = new Gateway(d);
            d.gateway.begin();
            d.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            d.http.createContext("/", d::serve);
            d.http.setExecutor(Executors.newCachedThreadPool(DAEMON));
            d.http.start();
            d.print("Discord stand-in: REST " + d.getApiUrl() + ", gateway " + d.gateway.url + ", guild \"" + s(d.guild, "name") + "\" " + d.gid);
            return d;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Discord stand-in failed to start", e);
        }
    }

    public String getApiUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v10/"; }

    public void stop() {
        timer.shutdownNow();
        http.stop(0);
        try { gateway.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** A console line "@discord REST": acts as a Discord user, or shows the guild. */
    public void handleLine(String line) {
        List<String> a = new ArrayList<>();
        Matcher t = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+").matcher(line);
        while (t.find()) a.add(t.group().replace("\"", ""));
        try {
            synchronized (this) {
                switch (a.isEmpty() ? "" : a.get(0)) {
                    case "slash" -> slash(a);
                    case "button" -> button(member(a.get(1)), a.get(2), a.get(3));
                    case "say" -> {
                        String[] w = line.strip().split("\\s+", 4);
                        JsonObject m = member(w[1]);
                        send(w[2].equals("dm") ? dm(id(m)) : channel(w[2], 0), id(m), obj("content", w[3]), 0, null, "");
                    }
                    case "voice" -> voiceLine(member(a.get(1)), a.get(2));
                    case "boost" -> {
                        if (!a.get(2).matches("on|off")) throw new IllegalArgumentException("boost takes on or off");
                        boost(member(a.get(1)), a.get(2).equals("on"));
                    }
                    case "show" -> show();
                    default -> print("usage: slash USER CHANNEL COMMAND [SUB] [name=value ...] | button USER MESSAGE_ID|last CUSTOM_ID"
                            + " | say USER CHANNEL|dm TEXT | voice USER CHANNEL|leave | boost USER on|off | show");
                }
            }
        } catch (Err | IndexOutOfBoundsException | IllegalArgumentException e) {
            print("cannot do \"" + line + "\": " + (e instanceof IndexOutOfBoundsException ? "missing arguments" : e.getMessage()));
        }
    }

    // ---- REST ----

    void serve(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath().replaceFirst("^/api/v\\d+/", ""), res;
        int code = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), auth = ex.getRequestHeaders().getFirst("Authorization");
            if (type.startsWith("multipart/form-data")) { // JDA sends files this way; only the payload_json part matters here
                // Only the JSON part is kept, so uploaded files never show up and stored messages
                // always have empty attachments. Discord stores each uploaded file as an
                // attachment of the message.
                int i = body.indexOf("\r\n\r\n", body.indexOf("name=\"payload_json\"")) + 4;
                body = body.substring(i, body.indexOf("--" + type.replaceFirst(".*boundary=", ""), i));
            }
            Object r;
            synchronized (this) { r = rest(m, p, body.isBlank() ? new JsonObject() : JsonParser.parseString(body), auth != null && !auth.isBlank()); }
            res = r == null ? "" : r.toString();
            if (r == null) code = 204;
        } catch (Err e) {
            code = e.status;
            res = obj("message", e.getMessage(), "code", e.code).toString();
            print(code == 404 && e.code == 0 ? "unhandled " + m + " " + p : m + " " + p + " -> " + code + " " + e.getMessage() + " (" + e.code + ")");
        } catch (RuntimeException e) {
            code = 500;
            res = obj("message", e.toString(), "code", 0).toString();
            print(m + " " + p + " -> 500 " + e);
        }
        byte[] b = res.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, code == 204 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    Object rest(String method, String path, JsonElement body, boolean auth) {
        String[] s = path.split("/");
        StringBuilder key = new StringBuilder(method); // e.g. "PATCH channels # messages #"; T is an interaction token
        for (int i = 0; i < s.length; i++)
            key.append(' ').append(s[i].matches("\\d+|@original") ? "#" : i == 2 && s[0].matches("interactions|webhooks") ? "T" : s[i]);
        // Any non-blank Authorization header passes and the token itself is never checked, whereas
        // Discord answers 401 to a bot token it does not accept. No rate-limit headers or 429
        // answers are ever sent, while Discord sends both.
        if (!auth && !s[0].matches("gateway|interactions|webhooks")) throw new Err(401, 0, "401: Unauthorized");
        JsonObject b = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        switch (key.toString()) {
            case "GET gateway", "GET gateway bot":
                // These start limits are fixed and never count down, while Discord reports how
                // many identifies the bot has left and when they reset.
                return obj("url", gateway.url, "shards", 1,
                        "session_start_limit", obj("total", 1000, "remaining", 1000, "reset_after", 0, "max_concurrency", 1));
            case "GET users @me": return user(botId);
            // Only guild members can be found here, while Discord returns any user by id.
            case "GET users #": return user(s[1]);
            case "POST users @me channels": return dm(s(b, "recipient_id"));
            case "GET channels #": return channel(s[1], -1);
            case "PATCH channels #": return editChannel(channel(s[1], -1), b);
            case "DELETE channels #": return deleteChannel(channel(s[1], -1));
            case "POST guilds # channels": checkGuild(s[1]); return createChannel(b);
            case "POST channels # messages": return send(channel(s[1], -1), botId, b, 0, null, "");
            case "GET channels # messages #": return message(s[1], s[3]);
            case "PATCH channels # messages #": return edit(message(s[1], s[3]), b, "");
            // There is no author or permission check, so the bot may delete anyone's message.
            // Discord requires the Manage Messages permission to delete messages of others.
            case "DELETE channels # messages #": deleteMessage(message(s[1], s[3])); return null;
            case "GET guilds # members #": checkGuild(s[1]); return member(s[3]);
            case "PATCH guilds # members #": checkGuild(s[1]); return modifyMember(member(s[3]), b);
            case "PUT guilds # members # roles #", "DELETE guilds # members # roles #":
                checkGuild(s[1]);
                Set<JsonObject> r = Set.of(role(s[5]));
                changeRoles(member(s[3]), method.equals("PUT") ? r : Set.of(), method.equals("PUT") ? Set.of() : r);
                return null;
            case "GET applications # commands": return globalCommands;
            case "PUT applications # commands": return globalCommands = commands(body.getAsJsonArray(), globalCommands, false);
            case "GET applications # guilds # commands": checkGuild(s[3]); return guildCommands;
            case "PUT applications # guilds # commands": checkGuild(s[3]); return guildCommands = commands(body.getAsJsonArray(), guildCommands, true);
            case "POST interactions # T callback": callback(s[1], s[2], b); return null;
            case "POST webhooks # T": return followUp(interaction(s[2]), b);
            case "GET webhooks # T messages #": return hookMessage(interaction(s[2]), s[4]);
            case "PATCH webhooks # T messages #":
                Interaction in = interaction(s[2]);
                return edit(hookMessage(in, s[4]), b, " (reply to " + in.label + ")");
            case "DELETE webhooks # T messages #": deleteMessage(hookMessage(interaction(s[2]), s[4])); return null;
            default: throw new Err(404, 0, "404: Not Found");
        }
    }

    // ---- the gateway's side ----

    synchronized void identify(WebSocket ws, Gateway.Session session, JsonObject d) {
        // Any non-blank token logs in. Discord closes with 4004 when it does not accept the token,
        // so a wrong token still works here.
        if (s(d, "token") == null || s(d, "token").isBlank()) { ws.close(4004, "Authentication failed."); return; }
        // Every intent is accepted, privileged ones included. Discord closes the connection with
        // 4014 when the application is not allowed a privileged intent it asks for.
        session.intents = n(d, "intents");
        session.ready = true;
        JsonObject self = user(botId).deepCopy();
        self.add("verified", j(true));
        self.add("mfa_enabled", j(false));
        gateway.send(ws, obj("op", 0, "t", "READY", "d", obj("v", 10, "user", self, "guilds", arr(List.of(obj("id", gid, "unavailable", true))),
                "session_id", UUID.randomUUID().toString().replace("-", ""), "resume_gateway_url", gateway.url, "session_type", "normal",
                "application", obj("id", botId, "flags", 0), "private_channels", new JsonArray(), "presences", new JsonArray(),
                "relationships", new JsonArray(), "guild_join_requests", new JsonArray(), "_trace", arr(List.of("stand-in")))));
        // As Discord: the full member list and presences only with GUILD_PRESENCES, else JDA asks with REQUEST_GUILD_MEMBERS.
        boolean all = (session.intents & 1 << 8) != 0;
        JsonObject g = guild.deepCopy();
        JsonArray ms = new JsonArray(), ps = new JsonArray(), vs = new JsonArray();
        for (String u : members.keySet()) {
            if (all || u.equals(botId) || voice.containsKey(u)) ms.add(members.get(u));
            if (all && !status.get(u).equals("offline")) ps.add(presence(u));
        }
        voice.keySet().forEach(u -> vs.add(voiceState(u)));
        g.add("roles", arr(roles.values()));
        g.add("channels", arr(channels.values()));
        g.add("members", ms);
        g.add("presences", ps);
        g.add("voice_states", vs);
        for (String k : new String[] {"threads", "emojis", "stickers", "guild_scheduled_events", "stage_instances", "features"})
            g.add(k, new JsonArray());
        // premium_tier stays 0 unless the seed sets it, whatever premium_subscription_count says.
        // Discord raises the tier as boosts add up.
        defaults(g, "member_count", members.size(), "afk_timeout", 300, "large", false, "unavailable", false, "joined_at", "2021-02-01T00:00:00+00:00",
                "premium_tier", 0, "premium_subscription_count", members.values().stream().filter(m -> !m.get("premium_since").isJsonNull()).count());
        gateway.send(ws, obj("op", 0, "t", "GUILD_CREATE", "d", g));
        print("gateway: " + s(self, "username") + " logged in (intents " + session.intents + (session.zlib != null ? ", zlib-stream" : "") + ")");
    }

    /** REQUEST_GUILD_MEMBERS (op 8): by user_ids or by username prefix, with presences if asked. */
    synchronized JsonObject chunk(JsonObject d) {
        Set<String> ids = null;
        if (d.has("user_ids")) {
            ids = new HashSet<>();
            JsonElement u = d.get("user_ids");
            for (JsonElement e : u.isJsonArray() ? u.getAsJsonArray() : arr(List.of(u))) ids.add(e.getAsString());
        }
        String q = s(d, "query") == null ? "" : s(d, "query").toLowerCase();
        boolean presences = d.has("presences") && d.get("presences").getAsBoolean();
        JsonArray ms = new JsonArray(), ps = new JsonArray();
        for (JsonObject m : members.values())
            if ((ids != null ? ids.contains(id(m)) : name(m).toLowerCase().startsWith(q)) && (n(d, "limit") == 0 || ms.size() < n(d, "limit"))) {
                ms.add(m);
                if (presences && !status.get(id(m)).equals("offline")) ps.add(presence(id(m)));
            }
        // All matches come in one chunk, whatever their count, while Discord splits the answer
        // into chunks of at most 1000 members.
        JsonObject r = obj("guild_id", gid, "members", ms, "chunk_index", 0, "chunk_count", 1);
        if (presences) r.add("presences", ps);
        if (d.has("nonce")) r.add("nonce", d.get("nonce"));
        return r;
    }

    // ---- entities ----

    void checkGuild(String id) { if (!gid.equals(id)) throw new Err(404, 10004, "Unknown Guild"); }

    JsonObject user(String id) {
        if (!members.containsKey(id)) throw new Err(404, 10013, "Unknown User");
        return members.get(id).getAsJsonObject("user");
    }

    /** A member by id or username ("bot" is the bot). */
    JsonObject member(String key) {
        if (key.equals("bot")) key = botId;
        for (JsonObject m : members.values()) if (id(m).equals(key) || name(m).equalsIgnoreCase(key)) return m;
        throw new Err(404, 10007, "Unknown Member " + key);
    }

    JsonObject role(String id) {
        if (!roles.containsKey(id)) throw new Err(404, 10011, "Unknown Role");
        return roles.get(id);
    }

    /** A channel by id (guild or DM), or a guild channel of the given type by name. */
    JsonObject channel(String key, int type) {
        if (channels.containsKey(key)) return channels.get(key);
        for (JsonObject d : dms.values()) if (s(d, "id").equals(key)) return d;
        for (JsonObject c : channels.values()) if (n(c, "type") == type && s(c, "name").equalsIgnoreCase(key.replaceFirst("^#", ""))) return c;
        throw new Err(404, 10003, "Unknown Channel " + key);
    }

    JsonObject message(String channel, String id) {
        channel(channel, -1);
        JsonObject m = messages.get(id);
        if (m == null || !s(m, "channel_id").equals(channel) || (n(m, "flags") & EPHEMERAL) != 0)
            throw new Err(404, 10008, "Unknown Message");
        return m;
    }

    JsonObject dm(String user) {
        JsonObject u = user(user), d = dms.get(user);
        if (d == null) {
            dms.put(user, d = obj("id", nextId(), "type", 1, "last_message_id", null, "flags", 0, "recipients", arr(List.of(u))));
            print("bot opened a DM with " + s(u, "username") + " (channel " + s(d, "id") + ")");
        }
        return d;
    }

    JsonObject fillChannel(JsonObject c) {
        defaults(c, "guild_id", gid, "position", channels.size(), "permission_overwrites", new JsonArray(), "parent_id", null, "nsfw", false, "flags", 0,
                "last_message_id", null, "rate_limit_per_user", 0);
        if (n(c, "type") == 2 || n(c, "type") == 13) defaults(c, "bitrate", 64000, "user_limit", 0, "rtc_region", null);
        else if (n(c, "type") != 4) defaults(c, "topic", null);
        return c;
    }

    Object createChannel(JsonObject b) {
        // Only the name and the parent's type are checked. Discord also requires the bot's Manage
        // Channels permission and turns text channel names into lowercase with dashes.
        if (s(b, "name") == null || s(b, "name").isBlank()) throw new Err(400, 50035, "Invalid Form Body");
        if (s(b, "parent_id") != null && n(channel(s(b, "parent_id"), -1), "type") != 4) throw new Err(400, 50035, "Invalid Form Body");
        JsonObject c = b.deepCopy();
        c.addProperty("id", nextId());
        channels.put(s(c, "id"), fillChannel(c));
        gateway.dispatch("CHANNEL_CREATE", c);
        print("bot created " + kind(c) + " channel " + where(c) + " (" + s(c, "id") + ")"
                + (s(c, "parent_id") != null ? " in " + s(channels.get(s(c, "parent_id")), "name") : "")
                + (n(c, "user_limit") > 0 ? ", user limit " + n(c, "user_limit") : ""));
        return c;
    }

    Object editChannel(JsonObject c, JsonObject b) {
        if (n(c, "type") == 1) throw new Err(403, 50003, "Cannot execute action on a DM channel");
        String old = where(c);
        // Every field of the body is copied as given, with no check of names, types or values.
        // Discord validates the body and answers 50035 on bad fields.
        b.entrySet().forEach(e -> c.add(e.getKey(), e.getValue()));
        gateway.dispatch("CHANNEL_UPDATE", c);
        print("bot " + (b.has("name") ? "renamed " + old + " to " + where(c) : "changed " + where(c) + ": " + b) + " (" + s(c, "id") + ")");
        return c;
    }

    Object deleteChannel(JsonObject c) {
        if (n(c, "type") == 1) throw new Err(403, 50003, "Cannot execute action on a DM channel");
        channels.remove(s(c, "id"));
        messages.values().removeIf(m -> s(m, "channel_id").equals(s(c, "id")));
        for (String u : new ArrayList<>(voice.keySet())) if (voice.get(u).equals(s(c, "id"))) setVoice(u, null, null);
        for (JsonObject child : channels.values()) if (s(c, "id").equals(s(child, "parent_id"))) {
            child.add("parent_id", JsonNull.INSTANCE);
            gateway.dispatch("CHANNEL_UPDATE", child);
        }
        gateway.dispatch("CHANNEL_DELETE", c);
        print("bot deleted " + kind(c) + " channel " + where(c) + " (" + s(c, "id") + ")");
        return c;
    }

    Object modifyMember(JsonObject m, JsonObject b) {
        if (b.has("roles")) {
            Set<JsonObject> want = new HashSet<>(), add = new HashSet<>(), remove = new HashSet<>();
            for (JsonElement e : b.getAsJsonArray("roles")) want.add(role(e.getAsString()));
            for (JsonElement e : arr(m, "roles")) if (!want.contains(role(e.getAsString()))) remove.add(role(e.getAsString()));
            for (JsonObject r : want) if (!arr(m, "roles").contains(r.get("id"))) add.add(r);
            changeRoles(m, add, remove);
        }
        if (b.has("nick")) {
            m.add("nick", s(b, "nick") == null || s(b, "nick").isEmpty() ? JsonNull.INSTANCE : b.get("nick"));
            memberUpdate(m, "bot set the nickname of " + name(m) + " to " + m.get("nick"));
        }
        if (b.has("channel_id")) {
            // Discord requires the Move Members permission to move or disconnect a member, and
            // that is not checked here.
            if (!voice.containsKey(id(m))) throw new Err(400, 40032, "Target user is not connected to voice.");
            String to = s(b, "channel_id");
            if (to != null && n(channel(to, -1), "type") != 2) throw new Err(400, 50035, "Invalid Form Body");
            setVoice(id(m), to, "bot " + (to == null ? "disconnected " + name(m) + " from voice" : "moved " + name(m) + " to " + where(channel(to, -1))));
        }
        return m;
    }

    void changeRoles(JsonObject m, Set<JsonObject> add, Set<JsonObject> remove) {
        JsonArray rs = arr(m, "roles");
        List<String> said = new ArrayList<>();
        // Only managed roles are refused. Discord also requires Manage Roles and refuses any role
        // at or above the bot's highest role, and neither check is made here.
        for (JsonObject r : add) if (!rs.contains(r.get("id"))) { checkManaged(r); rs.add(r.get("id")); said.add("+" + s(r, "name")); }
        for (JsonObject r : remove) if (rs.contains(r.get("id"))) { checkManaged(r); rs.remove(r.get("id")); said.add("-" + s(r, "name")); }
        if (!said.isEmpty()) memberUpdate(m, "bot changed roles of " + name(m) + ": " + String.join(" ", said) + " (now: " + roleNames(m) + ")");
    }

    void checkManaged(JsonObject r) { if (r.get("managed").getAsBoolean()) throw new Err(403, 50013, "Missing Permissions"); }

    void memberUpdate(JsonObject m, String say) {
        JsonObject ev = m.deepCopy();
        ev.addProperty("guild_id", gid);
        gateway.dispatch("GUILD_MEMBER_UPDATE", ev);
        print(say);
    }

    void setVoice(String user, String channel, String say) {
        if (channel == null) voice.remove(user); else voice.put(user, channel);
        gateway.dispatch("VOICE_STATE_UPDATE", voiceState(user));
        if (say != null) print(say);
    }

    JsonObject voiceState(String u) {
        return obj("guild_id", gid, "channel_id", voice.get(u), "user_id", u, "member", members.get(u), "session_id", "voice-" + u,
                "deaf", false, "mute", false,
                "self_deaf", false, "self_mute", false, "self_stream", false, "self_video", false, "suppress", false, "request_to_speak_timestamp", null);
    }

    JsonObject presence(String u) {
        String st = status.get(u);
        // Activities are always empty and the status is always reported for desktop, while Discord
        // lists the user's real activities and client platforms.
        return obj("user", obj("id", u), "guild_id", gid, "status", st, "activities", new JsonArray(), "client_status", obj("desktop", st));
    }

    /**
     * Only the everyone role, whose id is the guild id, and the member's own roles count here.
     * Discord also grants every permission to the guild owner and applies channel overwrites, and
     * this method does neither.
     */
    long permissions(JsonObject m) {
        long p = Long.parseLong(s(roles.get(gid), "permissions"));
        for (JsonElement r : arr(m, "roles")) p |= Long.parseLong(s(role(r.getAsString()), "permissions"));
        return (p & ADMINISTRATOR) != 0 ? ALL_PERMISSIONS : p;
    }

    // ---- messages ----

    /** Posts a message as the given author, tells the gateway (unless ephemeral) and prints it. */
    JsonObject send(JsonObject c, String author, JsonObject b, int type, Interaction in, String note) {
        // Send permission and channel overwrites are never checked, and content over Discord's
        // 2000-character limit is accepted. The mentions array stays empty whatever the content
        // holds, whereas Discord fills it from the users named in the content.
        if (n(c, "type") == 4) throw new Err(400, 50008, "Cannot send messages in a non-text channel");
        JsonObject m = obj("id", nextId(), "channel_id", s(c, "id"), "author", user(author), "content", s(b, "content") == null ? "" : s(b, "content"),
                "type", type, "tts", false, "mention_everyone", false, "mentions", new JsonArray(), "mention_roles", new JsonArray(),
                "attachments", new JsonArray(), "embeds", embeds(b), "components", arr(b, "components"), "pinned", false,
                "timestamp", now(), "edited_timestamp", null, "flags", n(b, "flags"));
        if (n(c, "type") != 1) m.addProperty("guild_id", gid);
        JsonObject ref = b.has("message_reference") ? b.getAsJsonObject("message_reference") : null;
        if (ref != null && s(ref, "message_id") != null) {
            JsonObject to = messages.get(s(ref, "message_id"));
            if (to == null && !(ref.has("fail_if_not_exists") && !ref.get("fail_if_not_exists").getAsBoolean()))
                throw new Err(400, 50035, "Invalid Form Body");
            if (to != null) {
                m.add("message_reference", obj("type", 0, "message_id", s(to, "id"), "channel_id", s(to, "channel_id"), "guild_id", s(to, "guild_id")));
                JsonObject copy = to.deepCopy();
                copy.remove("referenced_message");
                m.add("referenced_message", copy);
                m.addProperty("type", 19);
                note += " (reply to " + s(to, "id") + ")";
            }
        }
        if (in != null) {
            m.addProperty("webhook_id", botId);
            m.addProperty("application_id", botId);
            if (in.slash) m.add("interaction", obj("id", in.id, "type", 2, "name", in.label.replaceFirst("^/(\\S+).*", "$1"), "user", user(in.user)));
        }
        messages.put(s(m, "id"), m);
        c.addProperty("last_message_id", s(m, "id"));
        if ((n(m, "flags") & EPHEMERAL) == 0) gateway.dispatch("MESSAGE_CREATE", withMember(m));
        print((author.equals(botId) ? "bot -> " + where(c) : name(members.get(author)) + " -> " + (n(c, "type") == 1 ? "bot (DM)" : where(c)))
                + ((n(m, "flags") & EPHEMERAL) != 0 ? " (ephemeral)" : "")
                + note + " [" + s(m, "id") + "]" + describe(m));
        return m;
    }

    JsonObject edit(JsonObject m, JsonObject b, String note) {
        if (!s(m.get("author"), "id").equals(botId)) throw new Err(403, 50005, "Cannot edit a message authored by another user");
        if (b.has("content")) m.add("content", b.get("content"));
        if (b.has("embeds")) m.add("embeds", embeds(b));
        if (b.has("components")) m.add("components", b.get("components"));
        m.addProperty("flags", n(m, "flags") & EPHEMERAL | n(b, "flags") & ~(EPHEMERAL | LOADING));
        m.addProperty("edited_timestamp", now());
        if ((n(m, "flags") & EPHEMERAL) == 0) gateway.dispatch("MESSAGE_UPDATE", withMember(m));
        print("bot edited " + s(m, "id") + " in " + where(channel(s(m, "channel_id"), -1)) + note + describe(m));
        return m;
    }

    void deleteMessage(JsonObject m) {
        messages.remove(s(m, "id"));
        if ((n(m, "flags") & EPHEMERAL) == 0)
            gateway.dispatch("MESSAGE_DELETE", obj("id", s(m, "id"), "channel_id", s(m, "channel_id"), "guild_id", s(m, "guild_id")));
        print("bot deleted message " + s(m, "id") + " in " + where(channel(s(m, "channel_id"), -1)));
    }

    /** The message as the gateway carries it: guild messages also hold the author's member. */
    JsonObject withMember(JsonObject m) {
        JsonObject ev = m.deepCopy();
        if (m.has("guild_id")) {
            JsonObject mem = members.get(s(m.get("author"), "id")).deepCopy();
            mem.remove("user");
            ev.add("member", mem);
        }
        return ev;
    }

    static JsonArray embeds(JsonObject b) {
        JsonArray r = new JsonArray();
        for (JsonElement e : arr(b, "embeds")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            defaults(o, "type", "rich");
            r.add(o);
        }
        return r;
    }

    /** Readable lines: content, embeds with their fields and footer, buttons with custom ids. */
    static String describe(JsonObject m) {
        StringBuilder b = new StringBuilder();
        if ((n(m, "flags") & LOADING) != 0) b.append("\n  (thinking...)");
        if (!s(m, "content").isEmpty()) b.append("\n  \"").append(s(m, "content").replace("\n", "\n   ")).append('"');
        for (JsonElement e : arr(m, "embeds")) {
            b.append("\n  embed").append(e.getAsJsonObject().has("title") ? ": " + s(e, "title") : "");
            if (s(e, "description") != null) b.append("\n    ").append(s(e, "description").replace("\n", "\n    "));
            for (JsonElement f : arr(e.getAsJsonObject(), "fields"))
                b.append("\n    * ").append(s(f, "name")).append(": ").append(s(f, "value").replace("\n", " / "));
            if (e.getAsJsonObject().has("footer")) b.append("\n    footer: ").append(s(e.getAsJsonObject().get("footer"), "text"));
        }
        for (JsonElement row : arr(m, "components")) {
            b.append("\n  buttons:");
            for (JsonElement c : arr(row.getAsJsonObject(), "components"))
                b.append(" [").append(c.getAsJsonObject().has("emoji") ? s(c.getAsJsonObject().get("emoji"), "name") + " " : "").append(s(c, "label"))
                        .append(" -> ").append(s(c, "custom_id") != null ? s(c, "custom_id") : s(c, "url"))
                        .append(c.getAsJsonObject().has("disabled") && c.getAsJsonObject().get("disabled").getAsBoolean() ? ", disabled]" : "]");
        }
        return b.toString();
    }

    // ---- application commands and interactions ----

    JsonArray commands(JsonArray body, JsonArray old, boolean inGuild) {
        JsonArray r = new JsonArray();
        List<String> names = new ArrayList<>();
        for (JsonElement e : body) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            for (JsonElement o : old) if (s(o, "name").equals(s(c, "name"))) c.add("id", o.getAsJsonObject().get("id"));
            // Names, descriptions and options go unchecked here. Discord rejects a command whose
            // name is not lowercase or is longer than 32 characters.
            defaults(c, "id", nextId(), "type", 1, "description", "", "default_member_permissions", null, "nsfw", false);
            c.addProperty("application_id", botId);
            c.addProperty("version", nextId());
            if (inGuild) c.addProperty("guild_id", gid);
            r.add(c);
            names.add(s(c, "name"));
        }
        print("registered " + r.size() + (inGuild ? " guild" : " global") + " commands: " + String.join(", ", names));
        return r;
    }

    /** slash USER CHANNEL COMMAND [SUB] [name=value ...], typed by the registered command's options. */
    void slash(List<String> a) {
        JsonObject m = member(a.get(1)), c = channel(a.get(2), 0), cmd = null;
        for (JsonElement e : guildCommands) if (s(e, "name").equals(a.get(3))) cmd = e.getAsJsonObject();
        for (JsonElement e : globalCommands) if (cmd == null && s(e, "name").equals(a.get(3))) cmd = e.getAsJsonObject();
        if (cmd == null) throw new IllegalArgumentException("no command /" + a.get(3) + " is registered (" + commandNames() + ")");
        JsonArray defs = arr(cmd, "options"), options = new JsonArray(), target = options;
        String label = "/" + a.get(3);
        int i = 4;
        if (defs.size() > 0 && n(defs.get(0).getAsJsonObject(), "type") == 1) {
            JsonObject sub = option(defs, i < a.size() ? a.get(i) : "", "subcommand");
            options.add(obj("name", s(sub, "name"), "type", 1, "options", target = new JsonArray()));
            defs = arr(sub, "options");
            label += " " + a.get(i++);
        }
        JsonObject resolved = new JsonObject();
        Set<String> given = new HashSet<>();
        for (; i < a.size(); i++) {
            String[] kv = a.get(i).split("=", 2);
            if (kv.length < 2) throw new IllegalArgumentException("expected name=value, got " + a.get(i));
            JsonObject def = option(defs, kv[0], "option");
            int type = n(def, "type");
            Object v = switch (type) {
                case 4 -> Long.parseLong(kv[1]);
                case 5 -> Boolean.parseBoolean(kv[1]);
                case 10 -> Double.parseDouble(kv[1]);
                case 6 -> resolve(resolved, "users", user(id(member(kv[1])))).get("id");
                case 7 -> resolve(resolved, "channels", channel(kv[1], 0)).get("id");
                case 8 -> resolve(resolved, "roles", roles.values().stream().filter(r -> s(r, "name").equalsIgnoreCase(kv[1]) || s(r, "id").equals(kv[1]))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("no role " + kv[1]))).get("id");
                default -> kv[1];
            };
            if (type == 6) resolve(resolved, "members", permissionsOf(member(kv[1]))).remove("user");
            target.add(obj("name", kv[0], "type", type, "value", v));
            given.add(kv[0]);
            label += " " + a.get(i);
        }
        for (JsonElement d : defs)
            if (d.getAsJsonObject().has("required") && d.getAsJsonObject().get("required").getAsBoolean() && !given.contains(s(d, "name")))
                throw new IllegalArgumentException("option " + s(d, "name") + " is required");
        JsonObject data = obj("id", s(cmd, "id"), "name", a.get(3), "type", 1, "options", options, "guild_id", s(cmd, "guild_id"));
        if (resolved.size() > 0) data.add("resolved", resolved);
        interact(m, c, 2, data, null, label + " by " + name(m));
    }

    JsonObject option(JsonArray defs, String name, String what) {
        List<String> names = new ArrayList<>();
        for (JsonElement d : defs) { if (s(d, "name").equals(name)) return d.getAsJsonObject(); names.add(s(d, "name")); }
        throw new IllegalArgumentException("no " + what + " \"" + name + "\" (there are: " + String.join(", ", names) + ")");
    }

    static JsonObject resolve(JsonObject resolved, String kind, JsonObject o) {
        if (!resolved.has(kind)) resolved.add(kind, new JsonObject());
        JsonObject copy = o.deepCopy();
        resolved.getAsJsonObject(kind).add(s(o, "id") != null ? s(o, "id") : s(o.get("user"), "id"), copy);
        return copy;
    }

    JsonObject permissionsOf(JsonObject m) {
        JsonObject r = m.deepCopy();
        r.addProperty("permissions", Long.toString(permissions(m)));
        return r;
    }

    /** button USER MESSAGE_ID|last CUSTOM_ID: "last" is the newest message carrying that button. */
    void button(JsonObject m, String messageId, String customId) {
        JsonObject msg = messageId.equals("last") ? null : messages.get(messageId), button = null;
        List<JsonObject> all = new ArrayList<>(messages.values());
        for (int i = all.size() - 1; msg == null && messageId.equals("last") && i >= 0; i--)
            if (button(all.get(i), customId) != null) msg = all.get(i);
        if (msg == null || (button = button(msg, customId)) == null)
            throw new IllegalArgumentException("no message " + messageId + " with a button " + customId);
        if (button.has("disabled") && button.get("disabled").getAsBoolean()) throw new IllegalArgumentException("button " + customId + " is disabled");
        interact(m, channel(s(msg, "channel_id"), -1), 3, obj("custom_id", customId, "component_type", 2), msg, "button " + customId + " by " + name(m));
    }

    static JsonObject button(JsonObject msg, String customId) {
        for (JsonElement row : arr(msg, "components"))
            for (JsonElement c : arr(row.getAsJsonObject(), "components")) if (customId.equals(s(c, "custom_id"))) return c.getAsJsonObject();
        return null;
    }

    void interact(JsonObject m, JsonObject c, int type, JsonObject data, JsonObject msg, String label) {
        Interaction in = new Interaction();
        in.id = nextId();
        in.token = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("interaction:" + in.id + ":" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
        in.user = id(m);
        in.channel = s(c, "id");
        in.label = label;
        in.slash = type == 2;
        in.message = msg == null ? null : s(msg, "id");
        // The locale is always en-US, whereas Discord sends the language of the user's client.
        JsonObject ev = obj("id", in.id, "application_id", botId, "type", type, "token", in.token, "version", 1, "channel_id", in.channel, "channel", c,
                "data", data, "locale", "en-US", "app_permissions", Long.toString(permissions(members.get(botId))), "entitlements", new JsonArray(),
                "authorizing_integration_owners", obj("0", gid), "context", n(c, "type") == 1 ? 1 : 0);
        if (n(c, "type") == 1) ev.add("user", user(in.user));
        else { ev.addProperty("guild_id", gid); ev.addProperty("guild_locale", "en-US"); ev.add("member", permissionsOf(m)); }
        if (msg != null) ev.add("message", msg);
        interactions.put(in.token, in);
        print(label + " in " + where(c));
        gateway.dispatch("INTERACTION_CREATE", ev);
        timer.schedule(() -> {
            synchronized (this) { if (!in.acked) print("no answer to " + label + " within 3 s: Discord shows \"The application did not respond\""); }
        }, 3, TimeUnit.SECONDS);
    }

    void callback(String id, String token, JsonObject b) {
        Interaction in = interactions.get(token);
        if (in == null || !in.id.equals(id) || !in.acked && System.currentTimeMillis() - in.created > 3000)
            throw new Err(404, 10062, "Unknown interaction");
        if (in.acked) throw new Err(400, 40060, "Interaction has already been acknowledged.");
        JsonObject d = b.has("data") ? b.getAsJsonObject("data") : new JsonObject(), c = channel(in.channel, -1);
        if (n(b, "type") >= 6 && in.message == null) throw new Err(400, 50035, "Invalid Form Body: a slash command has no message to update");
        switch (n(b, "type")) {
            case 4 -> in.original = s(send(c, botId, d, in.slash ? 20 : 0, in, " (reply to " + in.label + ")"), "id");
            case 5 -> {
                d.addProperty("flags", n(d, "flags") | LOADING);
                in.original = s(send(c, botId, d, in.slash ? 20 : 0, in, " (deferred reply to " + in.label + ")"), "id");
            }
            case 6 -> { in.original = in.message; print("bot acknowledged " + in.label + " (deferred update)"); }
            case 7 -> { in.original = in.message; edit(messages.get(in.message), d, " (update for " + in.label + ")"); }
            default -> throw new Err(400, 50035, "Invalid Form Body: callback type " + n(b, "type") + " is not served by the stand-in");
        }
        in.acked = true;
    }

    /**
     * Tokens never expire here, while Discord accepts follow-ups and edits on an interaction token
     * for 15 minutes only.
     */
    Interaction interaction(String token) {
        Interaction in = interactions.get(token);
        if (in == null || !in.acked) throw new Err(404, 10015, "Unknown Webhook");
        return in;
    }

    JsonObject hookMessage(Interaction in, String id) {
        // Any stored message id is accepted, not only the messages sent for this interaction.
        // Discord finds only messages that its webhook created.
        JsonObject m = messages.get(id.equals("@original") ? String.valueOf(in.original) : id);
        if (m == null) throw new Err(404, 10008, "Unknown Message");
        return m;
    }

    /** A follow-up; the first one after a deferred reply replaces the "thinking" message, as on Discord. */
    JsonObject followUp(Interaction in, JsonObject b) {
        JsonObject original = messages.get(String.valueOf(in.original));
        if (original != null && (n(original, "flags") & LOADING) != 0) return edit(original, b, " (follow-up to " + in.label + ")");
        return send(channel(in.channel, -1), botId, b, 0, in, " (follow-up to " + in.label + ")");
    }

    // ---- console actions ----

    void voiceLine(JsonObject m, String to) {
        if (to.equals("leave")) {
            if (!voice.containsKey(id(m))) throw new IllegalArgumentException(name(m) + " is not in a voice channel");
            setVoice(id(m), null, name(m) + " left " + where(channels.get(voice.get(id(m)))));
            return;
        }
        JsonObject c = channel(to, 2);
        if (n(c, "user_limit") > 0 && voice.values().stream().filter(s(c, "id")::equals).count() >= n(c, "user_limit"))
            throw new IllegalArgumentException(where(c) + " is full");
        setVoice(id(m), s(c, "id"), name(m) + " joined " + where(c));
    }

    void boost(JsonObject m, boolean on) {
        m.add("premium_since", on ? j(now()) : JsonNull.INSTANCE);
        JsonObject r = roles.values().stream().filter(x -> x.has("tags") && x.getAsJsonObject("tags").has("premium_subscriber")).findFirst().orElseThrow();
        JsonArray rs = arr(m, "roles");
        if (on && !rs.contains(r.get("id"))) rs.add(r.get("id"));
        if (!on) rs.remove(r.get("id"));
        memberUpdate(m, name(m) + (on ? " boosts the server now" : " no longer boosts the server") + " (roles: " + roleNames(m) + ")");
    }

    void show() {
        StringBuilder b = new StringBuilder("guild \"" + s(guild, "name") + "\" " + gid + "\nchannels:");
        for (JsonObject c : channels.values()) {
            if (s(c, "parent_id") != null) continue;
            b.append(line(c, "  "));
            for (JsonObject child : channels.values()) if (s(c, "id").equals(s(child, "parent_id"))) b.append(line(child, "    "));
        }
        b.append("\nmembers:");
        for (JsonObject m : members.values())
            b.append("\n  ").append(name(m)).append(" ").append(id(m)).append(" ").append(status.get(id(m))).append(", roles: ").append(roleNames(m))
                    .append(voice.containsKey(id(m)) ? ", in voice " + s(channels.get(voice.get(id(m))), "name") : "")
                    .append(m.get("premium_since").isJsonNull() ? "" : ", boosting since " + s(m, "premium_since"));
        dms.forEach((u, d) -> b.append("\nDM with ").append(name(members.get(u))).append(": channel ").append(s(d, "id")));
        List<JsonObject> all = new ArrayList<>(channels.values());
        all.addAll(dms.values());
        for (JsonObject c : all) {
            List<JsonObject> ms = messages.values().stream().filter(m -> s(m, "channel_id").equals(s(c, "id"))).toList();
            if (!ms.isEmpty()) b.append("\nlast messages in ").append(where(c)).append(":");
            for (JsonObject m : ms.subList(Math.max(0, ms.size() - 5), ms.size()))
                b.append("\n  [").append(s(m, "id")).append("] ").append(s(m.get("author"), "username"))
                        .append((n(m, "flags") & EPHEMERAL) != 0 ? " (ephemeral)" : "").append(describe(m).replace("\n", "\n  "));
        }
        b.append("\ncommands: ").append(commandNames());
        print(b.toString());
    }

    String line(JsonObject c, String indent) {
        List<String> in = new ArrayList<>();
        voice.forEach((u, ch) -> { if (ch.equals(s(c, "id"))) in.add(name(members.get(u))); });
        return "\n" + indent + where(c) + " " + s(c, "id") + " " + kind(c) + (n(c, "user_limit") > 0 ? " limit " + n(c, "user_limit") : "")
                + (in.isEmpty() ? "" : ": " + String.join(", ", in));
    }

    String commandNames() {
        List<String> g = new ArrayList<>(), gl = new ArrayList<>();
        guildCommands.forEach(c -> g.add(s(c, "name")));
        globalCommands.forEach(c -> gl.add(s(c, "name")));
        return "guild [" + String.join(", ", g) + "], global [" + String.join(", ", gl) + "]";
    }

    // ---- small helpers ----

    void print(String text) { for (String l : text.split("\n")) out.accept("[discord] " + l); }

    /**
     * Ids are time-based like Discord snowflakes, but the 22 low bits only count up to keep ids
     * unique. In Discord snowflakes those bits hold worker, process and increment parts.
     */
    synchronized String nextId() { return Long.toString(lastId = Math.max(lastId + 1, System.currentTimeMillis() - 1420070400000L << 22)); }

    static String now() { return OffsetDateTime.now(ZoneOffset.UTC).toString(); }

    String where(JsonObject c) {
        return switch (n(c, "type")) {
            case 1 -> "DM with " + s(arr(c, "recipients").get(0), "username");
            case 0, 5 -> "#" + s(c, "name");
            default -> "\"" + s(c, "name") + "\"";
        };
    }

    static String kind(JsonObject c) {
        return switch (n(c, "type")) { case 0 -> "text"; case 2 -> "voice"; case 4 -> "category"; case 13 -> "stage"; default -> "type " + n(c, "type"); };
    }

    String roleNames(JsonObject m) {
        List<String> r = new ArrayList<>();
        arr(m, "roles").forEach(e -> r.add(s(role(e.getAsString()), "name")));
        return r.isEmpty() ? "none" : String.join(", ", r);
    }

    static String id(JsonObject member) { return s(member.get("user"), "id"); }

    static String name(JsonObject member) { return s(member.get("user"), "username"); }

    static String s(JsonElement o, String k) {
        JsonElement e = o.getAsJsonObject().get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int n(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        items.forEach(x -> a.add(j(x)));
        return a;
    }

    static JsonElement j(Object v) {
        return v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e : v instanceof Number x ? new JsonPrimitive(x)
                : v instanceof Boolean x ? new JsonPrimitive(x) : new JsonPrimitive(v.toString());
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], j(kv[i + 1]));
        return o;
    }

    static void defaults(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) if (!o.has((String) kv[i])) o.add((String) kv[i], j(kv[i + 1]));
    }
}
