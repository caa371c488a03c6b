package com.solrinia.xdiscordultimate.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Discord Rate Limiter
 *
 * Implements a token bucket algorithm for rate limiting,
 * with per-second and per-minute limits for each key.
 */
public class DiscordRateLimiter {

    /**
     * There is one bucket per key, created on first use. Buckets are removed only by reset or
     * clear.
     */
    private final ConcurrentHashMap<String, TokenBucket> buckets = new ConcurrentHashMap<>();
    private final int defaultRequestsPerMinute;
    private final int defaultRequestsPerSecond;

    // Default rate limits
    private static final int DEFAULT_PER_SECOND = 5;
    private static final int DEFAULT_PER_MINUTE = 50;

    /**
     * Create a rate limiter with the default limits
     */
    public DiscordRateLimiter() {
        // The arguments are ordered per-minute first, then per-second.
        this(DEFAULT_PER_MINUTE, DEFAULT_PER_SECOND);
    }

    /**
     * Create a rate limiter with custom limits
     *
     * @param requestsPerMinute Max requests per minute
     * @param requestsPerSecond Max requests per second
     */
    public DiscordRateLimiter(int requestsPerMinute, int requestsPerSecond) {
        this.defaultRequestsPerMinute = requestsPerMinute;
        this.defaultRequestsPerSecond = requestsPerSecond;
    }

    /**
     * Check if a request is allowed (consumes a token)
     *
     * @param key The rate limit key
     * @return true if request is allowed, false if rate limited
     */
    public boolean tryAcquire(String key) {
        return tryAcquire(key, 1);
    }

    /**
     * Check if a request is allowed (consumes tokens)
     *
     * @param key The rate limit key
     * @param tokens Number of tokens to consume
     * @return true if request is allowed, false if rate limited
     */
    public boolean tryAcquire(String key, int tokens) {
        TokenBucket bucket = buckets.computeIfAbsent(key,
            k -> new TokenBucket(defaultRequestsPerSecond, defaultRequestsPerMinute));
        return bucket.tryConsume(tokens);
    }

    /**
     * Reset the rate limit for a specific key
     *
     * @param key The rate limit key
     */
    public void reset(String key) {
        buckets.remove(key);
    }

    /**
     * Clear all rate limit buckets
     */
    public void clear() {
        buckets.clear();
    }

    /**
     * Get remaining tokens for a key
     *
     * @param key The rate limit key
     * @return Number of remaining tokens, or the per-second max if not found
     */
    public int getRemainingTokens(String key) {
        TokenBucket bucket = buckets.get(key);
        // An unknown key reports the per-second maximum without creating a bucket.
        return bucket != null ? bucket.getRemaining() : defaultRequestsPerSecond;
    }

    /**
     * Token Bucket implementation for rate limiting
     */
    private static class TokenBucket {
        private static final int SECOND_MS = 1000;
        private static final int MINUTE_MS = 60000;

        private final int maxPerSecond;
        private final int maxPerMinute;
        private final AtomicInteger tokensPerSecond;
        private final AtomicInteger tokensPerMinute;
        private volatile long lastRefillTime;
        private volatile long lastMinuteRefill;

        TokenBucket(int maxPerSecond, int maxPerMinute) {
            this.maxPerSecond = maxPerSecond;
            this.maxPerMinute = maxPerMinute;
            this.tokensPerSecond = new AtomicInteger(maxPerSecond);
            this.tokensPerMinute = new AtomicInteger(maxPerMinute);
            this.lastRefillTime = System.currentTimeMillis();
            this.lastMinuteRefill = System.currentTimeMillis();
        }

        /**
         * Try to consume tokens
         *
         * @param tokens Number of tokens needed
         * @return true if tokens were consumed, false if insufficient
         */
        synchronized boolean tryConsume(int tokens) {
            // Both windows are refilled before the checks, so a request right after a window
            // boundary sees the full limit again.
            refill();

            // Check both per-second and per-minute limits
            int currentSecondTokens = tokensPerSecond.get();
            if (currentSecondTokens < tokens) {
                return false;
            }

            int currentMinuteTokens = tokensPerMinute.get();
            if (currentMinuteTokens < tokens) {
                return false;
            }

            // Atomically consume tokens
            if (tokensPerSecond.compareAndSet(currentSecondTokens, currentSecondTokens - tokens)) {
                tokensPerMinute.addAndGet(-tokens);
                return true;
            }

            return false;
        }

        /**
         * Refill tokens based on elapsed time
         */
        private synchronized void refill() {
            long now = System.currentTimeMillis();

            // Refill per-second bucket
            long secondElapsed = now - lastRefillTime;
            if (secondElapsed >= SECOND_MS) {
                // The refill is window-based: lastRefillTime jumps to now, so the remainder is
                // discarded. For example, 1.9 s elapsed gives one refill and drops the 0.9 s.
                int secondsPassed = (int) (secondElapsed / SECOND_MS);
                // Any refill tops the bucket back up to the maximum, so more than one elapsed
                // second adds no extra capacity.
                int toAdd = Math.min(secondsPassed * maxPerSecond, maxPerSecond);
                tokensPerSecond.set(Math.min(maxPerSecond, tokensPerSecond.get() + toAdd));
                lastRefillTime = now;
            }

            // Refill per-minute bucket
            long minuteElapsed = now - lastMinuteRefill;
            if (minuteElapsed >= MINUTE_MS) {
                // Minutes use the same rule as seconds: after 60 s or more the bucket is full
                // again, and any remainder beyond whole minutes is dropped.
                int minutesPassed = (int) (minuteElapsed / MINUTE_MS);
                int toAdd = Math.min(minutesPassed * maxPerMinute, maxPerMinute);
                tokensPerMinute.set(Math.min(maxPerMinute, tokensPerMinute.get() + toAdd));
                lastMinuteRefill = now;
            }
        }

        /**
         * Get remaining tokens
         *
         * @return Number of remaining tokens
         */
        int getRemaining() {
            refill();
            // The result is the smaller of the two counters, because a request needs tokens from
            // both.
            return Math.min(tokensPerSecond.get(), tokensPerMinute.get());
        }
    }
}
