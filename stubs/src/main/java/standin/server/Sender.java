// Stand-in server host: what the console and players share: messages and conversations.
package standin.server;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import org.bukkit.command.CommandSender;
import org.bukkit.conversations.*;

abstract class Sender implements CommandSender, Conversable {
    private final Deque<Conversation> conversations = new ConcurrentLinkedDeque<>();

    /** The recipient shown in printed lines. */
    abstract String tag();

    /** Dropped while a modal conversation runs. */
    @Override
    public void sendMessage(String message) {
        Conversation c = conversations.peekFirst();
        if (c == null || !c.isModal()) sendRawMessage(message);
    }

    /**
     * Colour codes are stripped here, unlike a real server, where the message keeps them.
     */
    @Override
    public void sendRawMessage(String message) { Out.to(tag(), message); }

    @Override
    public boolean isConversing() { return !conversations.isEmpty(); }

    @Override
    public void acceptConversationInput(String input) {
        Conversation c = conversations.peekFirst();
        if (c != null) c.acceptInput(input);
    }

    @Override
    public boolean beginConversation(Conversation c) {
        if (conversations.contains(c)) return false;
        conversations.addLast(c);
        if (conversations.peekFirst() != c) return false;
        c.outputNextPrompt();
        return true;
    }

    @Override
    public void abandonConversation(Conversation c) { c.abandon(); }

    @Override
    public void abandonConversation(Conversation c, ConversationAbandonedEvent details) {
        boolean first = conversations.peekFirst() == c;
        if (!conversations.remove(c)) return;
        c.abandon(details);
        Conversation next = conversations.peekFirst();
        if (first && next != null) next.outputNextPrompt();
    }

    void abandonAll() { conversations.forEach(Conversation::abandon); }
}
