// Stand-in for the Bukkit API (org.bukkit.conversations.ConversationAbandonedEvent).
package org.bukkit.conversations;

public class ConversationAbandonedEvent {
    private final boolean graceful;

    ConversationAbandonedEvent(boolean graceful) {
        this.graceful = graceful;
    }

    /** True when the prompts reached END_OF_CONVERSATION; false on escape, timeout or quit. */
    public boolean gracefulExit() { return graceful; }
}
