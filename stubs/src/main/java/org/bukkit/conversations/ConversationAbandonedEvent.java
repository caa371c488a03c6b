// Stand-in for the Bukkit API (org.bukkit.conversations.ConversationAbandonedEvent).
package org.bukkit.conversations;

public class ConversationAbandonedEvent {
    private final Conversation conversation;
    private final boolean graceful;

    ConversationAbandonedEvent(Conversation conversation, boolean graceful) {
        this.conversation = conversation;
        this.graceful = graceful;
    }

    public ConversationContext getContext() { return conversation.getContext(); }
    /** True when the prompts reached END_OF_CONVERSATION; false on escape, timeout or quit. */
    public boolean gracefulExit() { return graceful; }
}
