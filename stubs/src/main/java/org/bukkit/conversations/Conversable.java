// Stand-in for the Bukkit API (org.bukkit.conversations.Conversable): one who can hold conversations.
package org.bukkit.conversations;

public interface Conversable {
    boolean isConversing();
    void acceptConversationInput(String input);
    /** Starts it now, or queues it behind the current one (then false). */
    boolean beginConversation(Conversation conversation);
    void abandonConversation(Conversation conversation);
    void abandonConversation(Conversation conversation, ConversationAbandonedEvent details);
    /** Sent even during a modal conversation. */
    void sendRawMessage(String message);
}
