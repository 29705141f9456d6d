package org.alvenex.android;

/**
 * Holds the RosterContact type of ViewHolders.ContactViewHolder.
 */
public class RosterRegistry {
	public static class RosterContact {
	}
}
