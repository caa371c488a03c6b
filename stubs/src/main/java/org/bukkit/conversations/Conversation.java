// Stand-in for the Bukkit API (org.bukkit.conversations.Conversation): prompts driven by the
// Conversable's input, with escape sequence, inactivity timeout and abandoned listeners.
package org.bukkit.conversations;

import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class Conversation {
    private final Plugin plugin;
    private final ConversationContext context;
    private final Prompt first;
    private final boolean modal, echo;
    private final ConversationPrefix prefix;
    private final String escape;
    private final int timeout;
    private final List<ConversationAbandonedListener> listeners;
    private Prompt current;
    private boolean begun, abandoned;
    private BukkitTask timer;

    Conversation(Plugin plugin, Conversable forWhom, Prompt first, boolean modal, boolean echo, ConversationPrefix prefix,
                 String escape, int timeout, List<ConversationAbandonedListener> listeners) {
        this.plugin = plugin;
        this.context = new ConversationContext(forWhom);
        this.first = first;
        this.modal = modal;
        this.echo = echo;
        this.prefix = prefix;
        this.escape = escape;
        this.timeout = timeout;
        this.listeners = listeners;
    }

    /** While modal, the Conversable gets no sendMessage text, only sendRawMessage. */
    public boolean isModal() { return modal; }

    public void begin() {
        // Bukkit restarts an abandoned conversation on begin; this stub never begins one twice.
        if (begun || abandoned) return;
        begun = true;
        current = first;
        restartTimer();
        context.getForWhom().beginConversation(this);
    }

    public void acceptInput(String input) {
        if (current == null) return;
        if (echo) context.getForWhom().sendRawMessage(prefix.getPrefix(context) + input);
        if (input.equals(escape)) {
            abandon(new ConversationAbandonedEvent(false));
            return;
        }
        restartTimer();
        current = current.acceptInput(context, input);
        outputNextPrompt();
    }

    public void outputNextPrompt() {
        if (current == null) {
            abandon(new ConversationAbandonedEvent(true));
            return;
        }
        context.getForWhom().sendRawMessage(prefix.getPrefix(context) + current.getPromptText(context));
        if (!current.blocksForInput(context)) {
            current = current.acceptInput(context, null);
            outputNextPrompt();
        }
    }

    public void abandon() { abandon(new ConversationAbandonedEvent(false)); }

    public void abandon(ConversationAbandonedEvent details) {
        if (abandoned) return;
        abandoned = true;
        current = null;
        if (timer != null) timer.cancel();
        context.getForWhom().abandonConversation(this, details);
        listeners.forEach(l -> l.conversationAbandoned(details));
    }

    private void restartTimer() {
        if (timer != null) timer.cancel();
        if (timeout > 0) timer = Bukkit.getScheduler().runTaskLater(plugin, this::abandon, timeout * 20L);
    }
}
