/*
 * Holds the blocked contacts in a list; find() returns the first entry with an equal jid or null,
 * and duplicates are not checked.
 */
package org.alvenex.android.Chats;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocked contacts, keyed by jid local part.
 */
public class BlockedUserList {
	public List<BlockedUser> entries = new ArrayList<BlockedUser>();

	public BlockedUser find(String jid) {
		for (BlockedUser c : entries) {
			if (c.jid != null && c.jid.equals(jid))
				return c;
		}
		return null;
	}

	public void add(BlockedUser c) {
		entries.add(c);
	}

	public void remove(BlockedUser c) {
		entries.remove(c);
	}
}
