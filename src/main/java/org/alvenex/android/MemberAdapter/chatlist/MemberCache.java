package org.alvenex.android.MemberAdapter.chatlist;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat list rows, newest conversation first. Messages update it from the connection's
 * thread while the list reads it, so the list is copy-on-write.
 */
public class MemberCache {
    public List<ChatEntry> items = new CopyOnWriteArrayList<ChatEntry>();
    public Map<String, ChatEntry> itemsByJid = new Hashtable<String, ChatEntry>();

    public ChatEntry getItem(String jid) {
        return itemsByJid.get(jid);
    }

    public void add(ChatEntry entry) {
        itemsByJid.put(entry.jid, entry);
        items.add(0, entry);
    }

    public void update(ChatEntry entry) {
        itemsByJid.put(entry.jid, entry);
        items.remove(entry);
        items.add(0, entry);
    }

    public void removeItem(ChatEntry entry) {
        if (entry == null)
            return;
        itemsByJid.remove(entry.jid);
        items.remove(entry);
    }
}
