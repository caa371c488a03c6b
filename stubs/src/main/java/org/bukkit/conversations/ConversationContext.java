// Stand-in for the Bukkit API (org.bukkit.conversations.ConversationContext).
package org.bukkit.conversations;

import java.util.HashMap;
import java.util.Map;

public class ConversationContext {
    private final Conversable forWhom;
    private final Map<Object, Object> data = new HashMap<>();

    ConversationContext(Conversable forWhom) { this.forWhom = forWhom; }

    public Conversable getForWhom() { return forWhom; }
    public Object getSessionData(Object key) { return data.get(key); }
    public void setSessionData(Object key, Object value) { data.put(key, value); }
}
