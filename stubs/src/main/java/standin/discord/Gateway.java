// Stand-in for Discord's gateway (the bot's websocket), on loopback, for JDA to log in to.
package standin.discord;

import static standin.discord.DiscordStandIn.n;
import static standin.discord.DiscordStandIn.obj;
import static standin.discord.DiscordStandIn.s;

import com.google.gson.*;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Deflater;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Serves JDA on a random loopback port: onOpen attaches a Session and sends hello, onMessage
 * answers heartbeats, identify, resume and member requests, send numbers dispatches and deflates
 * them when zlib-stream was asked for, and dispatch fans events out to ready sessions by intent.
 */
class Gateway extends WebSocketServer {
    /** Per connection: zlib-stream compressor (or null), sequence number, intents once identified. */
    static class Session { Deflater zlib; int seq, intents; boolean ready; }

    final DiscordStandIn discord;
    final CountDownLatch started = new CountDownLatch(1);
    String url;

    Gateway(DiscordStandIn discord) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.discord = discord;
        setReuseAddr(true);
        setDaemon(true);
    }

    void begin() throws InterruptedException {
        start();
        started.await();
        url = "ws://127.0.0.1:" + getPort();
    }

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket ws, ClientHandshake hs) {
        Session s = new Session();
        if (hs.getResourceDescriptor().contains("compress=zlib-stream")) s.zlib = new Deflater();
        ws.setAttachment(s);
        send(ws, obj("op", 10, "d", obj("heartbeat_interval", 41250)));
    }

    @Override public void onMessage(WebSocket ws, String text) {
        JsonObject o = JsonParser.parseString(text).getAsJsonObject();
        JsonObject d = o.get("d") != null && o.get("d").isJsonObject() ? o.getAsJsonObject("d") : new JsonObject();
        switch (n(o, "op")) {
            // Heartbeats are only acknowledged, and their timing is never checked, unlike Discord,
            // which closes a connection whose heartbeats stop.
            case 1 -> send(ws, obj("op", 11));
            case 2 -> discord.identify(ws, ws.getAttachment(), d);
            case 6 -> send(ws, obj("op", 9, "d", false)); // no resuming: JDA identifies again
            case 8 -> send(ws, obj("op", 0, "t", "GUILD_MEMBERS_CHUNK", "d", discord.chunk(d)));
            default -> { } // presence (3) and voice (4) updates of the bot itself are not modelled
        }
    }

    @Override public void onMessage(WebSocket ws, java.nio.ByteBuffer b) {
        discord.print("gateway: ignored a binary frame (only encoding=json is served)");
    }

    @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        discord.print("gateway: connection closed (" + code + (reason == null || reason.isEmpty() ? "" : " " + reason) + ")");
    }

    @Override public void onError(WebSocket ws, Exception e) { discord.print("gateway error: " + e); }

    /** Sends one payload; dispatches (op 0) get the connection's next sequence number. */
    void send(WebSocket ws, JsonObject o) {
        Session s = ws.getAttachment();
        synchronized (s) {
            if (n(o, "op") == 0) o.addProperty("s", ++s.seq);
            if (s.zlib == null) { ws.send(o.toString()); return; }
            s.zlib.setInput(o.toString().getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            do { len = s.zlib.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH); out.write(buf, 0, len); } while (len == buf.length);
            ws.send(out.toByteArray());
        }
    }

    /** Sends an event to every identified connection whose intents cover it, as Discord does. */
    void dispatch(String type, JsonObject d) {
        int need = switch (type) {
            case "GUILD_MEMBER_UPDATE" -> 1 << 1;
            case "VOICE_STATE_UPDATE" -> 1 << 7;
            case "PRESENCE_UPDATE" -> 1 << 8;
            case "MESSAGE_CREATE", "MESSAGE_UPDATE", "MESSAGE_DELETE" -> d.has("guild_id") ? 1 << 9 : 1 << 12;
            case "INTERACTION_CREATE" -> 0;
            default -> 1; // GUILDS
        };
        for (WebSocket ws : getConnections()) {
            Session s = ws.getAttachment();
            if (s == null || !s.ready || (s.intents & need) != need) continue;
            JsonObject data = d;
            // Without MESSAGE_CONTENT, guild messages of others arrive with their content blanked.
            if (d.has("author") && d.has("guild_id") && (s.intents & 1 << 15) == 0
                    && !discord.botId.equals(s(d.get("author"), "id"))) {
                // A message that mentions the bot is blanked here too, unlike Discord, which still
                // sends the content of messages that mention the bot.
                data = d.deepCopy();
                data.addProperty("content", "");
                for (String k : new String[] {"embeds", "components", "attachments"}) data.add(k, new JsonArray());
            }
            try {
                send(ws, obj("op", 0, "t", type, "d", data));
            } catch (WebsocketNotConnectedException closing) {
                // a connection closing meanwhile misses the event; the change stands, as on Discord
            }
        }
    }
}
