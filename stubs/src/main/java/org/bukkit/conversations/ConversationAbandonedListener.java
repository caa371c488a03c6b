// Stand-in for the Bukkit API (org.bukkit.conversations.ConversationAbandonedListener).
package org.bukkit.conversations;

public interface ConversationAbandonedListener {
    void conversationAbandoned(ConversationAbandonedEvent event);
}
