// Stand-in for the Bukkit API (org.bukkit.conversations.ConversationPrefix).
package org.bukkit.conversations;

public interface ConversationPrefix {
    String getPrefix(ConversationContext context);
}
