/*
 * Holds the ignored occupants in insertion order; find() does a linear search for the first entry
 * whose name equals the nick, and add() does not check for duplicates.
 */
package org.alvenex.android.Chats;

import java.util.ArrayList;
import java.util.List;

/**
 * The ignored room occupants, keyed by nick.
 */
public class BlockedOccupantList {
	public List<BlockedOccupant> entries = new ArrayList<BlockedOccupant>();

	public BlockedOccupant find(String name) {
		for (BlockedOccupant c : entries) {
			if (c.name != null && c.name.equals(name))
				return c;
		}
		return null;
	}

	public void add(BlockedOccupant c) {
		entries.add(c);
	}

	public void remove(BlockedOccupant c) {
		entries.remove(c);
	}
}
