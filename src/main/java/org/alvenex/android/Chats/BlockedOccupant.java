package org.alvenex.android.Chats;

/**
 * An ignored room occupant, by nick.
 */
public class BlockedOccupant {
	public String name;
}
