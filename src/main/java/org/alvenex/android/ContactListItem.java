/*
 * Row model for the contact list that pairs an item kind with an optional roster entry, plus a
 * mutable status, priority and nickname.
 */
package org.alvenex.android;

import other.melody.ejabberd.RosterEntry;

public class ContactListItem
{
	public enum ItemType
	{
		account, group, entry, self, muc
	};

	private RosterEntry rosterEntry;
	private ContactListItem.ItemType type;
	private String status = null;
	private boolean expanded = false;
	private int priority;
	private String nickname;

	public ContactListItem(ContactListItem.ItemType type,
			RosterEntry rosterEntry)
	{
		this.type = type;
		this.rosterEntry = rosterEntry;
	}

	public RosterEntry getRosterEntry()
	{
		return rosterEntry;
	}

	public String getStatus()
	{
		return status;
	}

	public void setPriority(int pri)
	{
		priority = pri;
	}

	public void setNickname(String nick)
	{
		nickname = nick;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public boolean isGroup()
	{
		return type == ItemType.group;
	}

	/**
	 * Falls back in order. With no roster entry it returns the set nickname, or null if none was
	 * set. Otherwise it returns the entry's name when that has characters, and the user JID when
	 * not; an entry with no name for user "bob@host" gives "bob@host".
	 */
	public String getDisplayName()
	{
		if (rosterEntry == null)
		{
			return nickname;
		} else
		{
			if (rosterEntry.getName() != null
					&& rosterEntry.getName().length() > 0)
				return rosterEntry.getName();

			return rosterEntry.getUser();

		}
	}
}
