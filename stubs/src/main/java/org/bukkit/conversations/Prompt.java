// Stand-in for the Bukkit API (org.bukkit.conversations.Prompt).
package org.bukkit.conversations;

public interface Prompt {
    Prompt END_OF_CONVERSATION = null;

    String getPromptText(ConversationContext context);
    /** False: acceptInput is called at once with null input. */
    boolean blocksForInput(ConversationContext context);
    Prompt acceptInput(ConversationContext context, String input);
}
