package org.alvenex.android.Chats;

import java.util.ArrayList;
import java.util.List;

/**
 * The ignored room occupants, keyed by nick.
 */
public class ChatList {
	public List<BlockedContact> entries = new ArrayList<BlockedContact>();

	public BlockedContact find(String name) {
		for (BlockedContact c : entries) {
			if (c.name != null && c.name.equals(name))
				return c;
		}
		return null;
	}

	public void add(BlockedContact c) {
		entries.add(c);
	}

	public void remove(BlockedContact c) {
		entries.remove(c);
	}
}
