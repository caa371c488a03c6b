// Stand-in for the Bukkit API (org.bukkit.conversations.ConversationFactory).
package org.bukkit.conversations;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

public class ConversationFactory {
    private final Plugin plugin;
    private boolean modal = true, echo = true;
    private ConversationPrefix prefix = c -> "";
    private Prompt first = Prompt.END_OF_CONVERSATION;
    private String escape;
    private int timeout;
    private final List<ConversationAbandonedListener> listeners = new ArrayList<>();

    public ConversationFactory(Plugin plugin) { this.plugin = plugin; }

    public ConversationFactory withModality(boolean modal) { this.modal = modal; return this; }
    public ConversationFactory withLocalEcho(boolean echo) { this.echo = echo; return this; }
    public ConversationFactory withPrefix(ConversationPrefix prefix) { this.prefix = prefix; return this; }
    public ConversationFactory withFirstPrompt(Prompt first) { this.first = first; return this; }
    /**
     * Bukkit adds a canceller per call here and in withTimeout, so repeated calls all apply; this
     * stub keeps only the last.
     */
    public ConversationFactory withEscapeSequence(String escape) { this.escape = escape; return this; }
    /** Abandons the conversation after this many seconds without input. */
    public ConversationFactory withTimeout(int seconds) { this.timeout = seconds; return this; }
    public ConversationFactory addConversationAbandonedListener(ConversationAbandonedListener l) { listeners.add(l); return this; }

    public Conversation buildConversation(Conversable forWhom) {
        return new Conversation(plugin, forWhom, first, modal, echo, prefix, escape, timeout, new ArrayList<>(listeners));
    }
}
