package org.alvenex.android.Chats;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocked contacts, keyed by jid local part.
 */
public class ChatStore {
	public List<ChatContact> entries = new ArrayList<ChatContact>();

	public ChatContact find(String jid) {
		for (ChatContact c : entries) {
			if (c.jid != null && c.jid.equals(jid))
				return c;
		}
		return null;
	}

	public void add(ChatContact c) {
		entries.add(c);
	}

	public void remove(ChatContact c) {
		entries.remove(c);
	}
}
