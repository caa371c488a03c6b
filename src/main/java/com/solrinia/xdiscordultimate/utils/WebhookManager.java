package com.solrinia.xdiscordultimate.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrinia.xdiscordultimate.XDiscordUltimate;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * WebhookManager - Handles Discord webhook message sending with rate limiting.
 * 
 * Features:
 * - Rate limiting (0.25s between messages per webhook)
 * - Embed messages
 * - Custom username and avatar support
 */
public class WebhookManager {

    private final XDiscordUltimate plugin;
    private final OkHttpClient httpClient;
    private final ScheduledExecutorService scheduler;
    
    // Webhook validation pattern
    private static final Pattern WEBHOOK_PATTERN = Pattern.compile(
        "https://discord(?:app)?\\.com/api/webhooks/\\d+/[\\w-]+"
    );
    
    // Media type for JSON
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    
    // Rate limiting: track last send time per webhook
    private final ConcurrentHashMap<String, Long> lastSendTimePerWebhook = new ConcurrentHashMap<>();
    private static final long MIN_MESSAGE_INTERVAL_MS = 250; // 0.25 seconds
    
    public WebhookManager(XDiscordUltimate plugin) {
        this.plugin = plugin;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        
        // Single thread for message queuing
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "XDiscordUltimate-Webhook");
            t.setDaemon(true);
            return t;
        });
    }
    
    /**
     * Validate webhook URL.
     */
    public boolean isValidWebhookUrl(String url) {
        // matches() requires the whole string to fit, so a trailing path segment or query string
        // fails validation.
        return url != null && WEBHOOK_PATTERN.matcher(url).matches();
    }
    
    /**
     * Extract webhook ID from URL.
     */
    public static String extractWebhookId(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            String[] parts = url.split("/");
            // URL format: https://discord.com/api/webhooks/{id}/{token}
            if (parts.length >= 6 && parts[4].equals("webhooks")) {
                String id = parts[5];
                // Returns null for a non-numeric id rather than throwing.
                return id.matches("\\d+") ? id : null;
            }
        } catch (Exception e) {
            // Invalid URL format
        }
        return null;
    }
    
    /**
     * Send a text message via webhook.
     * 
     * @param webhookUrl The webhook URL
     * @param username The display username
     * @param avatarUrl The avatar URL (can be null for default)
     * @param content The message content
     * @return CompletableFuture that completes with true if successful
     */
    public CompletableFuture<Boolean> sendMessage(String webhookUrl, String username, 
                                                   String avatarUrl, String content) {
        JsonObject json = new JsonObject();
        json.addProperty("username", sanitizeUsername(username));
        json.addProperty("content", content);
        
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            json.addProperty("avatar_url", avatarUrl);
        }
        
        return scheduleSend(webhookUrl, json);
    }
    
    /**
     * Send a rich embed message via webhook.
     * 
     * @param webhookUrl The webhook URL
     * @param username The display username
     * @param avatarUrl The avatar URL (can be null for default)
     * @param title The embed title
     * @param description The embed description
     * @param color The embed color (decimal)
     * @return CompletableFuture that completes with true if successful
     */
    public CompletableFuture<Boolean> sendEmbed(String webhookUrl, String username, 
                                                 String avatarUrl, String title, 
                                                 String description, int color) {
        JsonObject embed = new JsonObject();
        
        if (title != null) {
            embed.addProperty("title", title);
        }
        if (description != null) {
            embed.addProperty("description", description);
        }
        embed.addProperty("color", color);
        
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        
        JsonObject json = new JsonObject();
        json.addProperty("username", sanitizeUsername(username));
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            json.addProperty("avatar_url", avatarUrl);
        }
        json.add("embeds", embeds);
        
        return scheduleSend(webhookUrl, json);
    }
    
    /**
     * Schedule a message send with rate limiting.
     */
    private CompletableFuture<Boolean> scheduleSend(String webhookUrl, JsonObject json) {
        long now = System.currentTimeMillis();
        long lastSend = lastSendTimePerWebhook.getOrDefault(webhookUrl, 0L);
        // The delay is whatever remains of the 250 ms window since the last reserved slot.
        // Example: last slot at 1000, now 1100, so the delay is 150. If the last slot lies in the
        // future, the gap is negative and the delay grows past 250. With no prior send, lastSend
        // is 0 and the delay is 0.
        long delay = Math.max(0, MIN_MESSAGE_INTERVAL_MS - (now - lastSend));
        
        // Storing the reserved slot rather than the current time lets back-to-back calls queue at
        // 250 ms steps. A burst of three calls lands at roughly 0, 250 and 500 ms. This
        // get-then-put is not atomic, so two threads on the same URL can claim the same slot.
        lastSendTimePerWebhook.put(webhookUrl, now + delay);
        
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        
        // The one scheduler thread runs every send, so a slow request delays all later sends for
        // all webhooks. That can be up to about 30 s per send under the client timeouts.
        scheduler.schedule(() -> {
            executeSend(webhookUrl, json, future);
        }, delay, TimeUnit.MILLISECONDS);
        
        return future;
    }
    
    /**
     * Execute the actual HTTP request to send to webhook.
     */
    private void executeSend(String webhookUrl, JsonObject json, CompletableFuture<Boolean> future) {
        RequestBody body = RequestBody.create(json.toString(), JSON);
        try {
            Request request = new Request.Builder()
                    .url(webhookUrl)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                boolean success = response.isSuccessful();
                if (!success) {
                    plugin.getLogger().warning("Webhook failed: " + response.code() + " - " + response.message());
                }
                // The future always completes, with false on a non-2xx status, an IOException or
                // a URL the request builder refuses.
                future.complete(success);
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Webhook error: " + e.getMessage());
            future.complete(false);
        }
    }
    
    /**
     * Get a player's avatar URL using the configured provider.
     * @param uuid The player's UUID
     * @param provider The avatar provider name
     * @return The avatar URL
     */
    public static String getPlayerAvatarUrl(UUID uuid, String provider) {
        if (uuid == null) {
            // Without a UUID the provider setting is ignored and a fixed default skin image is
            // used.
            return "https://crafthead.net/avatar/Steve/128"; // Fallback to Steve
        }
        
        // Most providers take the 32-character undashed form. Crafatar below is given the dashed
        // UUID instead.
        String uuidStr = uuid.toString().replace("-", "");
        // A null or unrecognised provider falls through to the crafthead URL.
        String safeProvider = provider != null ? provider.toLowerCase() : "crafthead";
        
        return switch (safeProvider) {
            case "minotar" -> "https://minotar.net/helm/" + uuidStr + "/128";
            case "crafatar" -> "https://crafatar.com/avatars/" + uuid.toString() + "?overlay&size=128";
            case "visage" -> "https://visage.surgeplay.com/face/128/" + uuidStr;
            case "mc-heads" -> "https://mc-heads.net/avatar/" + uuidStr + "/128";
            case "crafthead" -> "https://crafthead.net/avatar/" + uuidStr + "/128";
            default -> "https://crafthead.net/avatar/" + uuidStr + "/128"; // Default to Crafthead
        };
    }

    /**
     * Get a player's avatar URL, preferring a Crafthead lookup by name when a name is given.
     * @param uuid The player's UUID
     * @param playerName The player's username
     * @param provider The avatar provider name (used when no name is given)
     * @return The avatar URL
     */
    public static String getPlayerAvatarUrl(UUID uuid, String playerName, String provider) {
        // A non-empty name always wins, and the provider argument is ignored in that case. The
        // name is concatenated into the URL without encoding.
        if (playerName != null && !playerName.isEmpty()) {
            return "https://crafthead.net/avatar/" + playerName + "/128";
        }
        
        return getPlayerAvatarUrl(uuid, provider);
    }
    
    /**
     * Get a player's avatar URL by username.
     * @param playerName The player's username
     * @param provider The avatar provider name
     * @return The avatar URL, or null if the provider has no name-based lookup
     */
    public static String getPlayerAvatarUrlByName(String playerName, String provider) {
        if (playerName == null) {
            return null;
        }
        
        // Throws a NullPointerException if provider is null, even when a name is given.
        return switch (provider.toLowerCase()) {
            case "minotar" -> "https://minotar.net/helm/" + playerName + "/128";
            default -> null;
        };
    }
    
    /**
     * Sanitize username for Discord webhook.
     * Usernames are kept between 2 and 80 characters and mention patterns are neutralized.
     */
    private String sanitizeUsername(String username) {
        if (username == null || username.isEmpty()) {
            return "Player";
        }
        
        // Replace invalid patterns
        username = username
            .replace("@everyone", "everyone")
            .replace("@here", "here");
        
        // Pad too-short names, cut too-long ones
        if (username.length() < 2) {
            // A single character becomes two by appending "_", which meets the 2-character
            // minimum.
            username = username + "_";
        } else if (username.length() > 80) { // Webhook username limit is 80
            // The cut applies to UTF-16 units and can split a surrogate pair at index 80.
            username = username.substring(0, 80);
        }
        
        return username;
    }
    
    /**
     * Test if a webhook URL is reachable.
     */
    public CompletableFuture<Boolean> testWebhook(String webhookUrl) {
        // This runs on the common ForkJoinPool, not the webhook scheduler, so it bypasses rate
        // limiting.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Request request = new Request.Builder()
                        .url(webhookUrl)
                        .get()
                        .build();
                
                try (Response response = httpClient.newCall(request).execute()) {
                    return response.isSuccessful();
                }
            } catch (IOException | RuntimeException e) {
                return false;
            }
        });
    }
    
    /**
     * Shutdown the webhook manager.
     */
    public void shutdown() {
        // Tasks already scheduled still run after shutdown. New sends will then be rejected by the
        // scheduler.
        scheduler.shutdown();
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
    }
}
