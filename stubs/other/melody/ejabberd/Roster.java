// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: the roster of a connection, with the last chat state per contact.
package other.melody.ejabberd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.filter.PacketTypeFilter;

import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.ChatState;

public class Roster {

	private final XMPPConnection connection;
	private final org.jivesoftware.smack.Roster roster;
	private final Map<String, ChatState> chatStates;

	/** Any number may be made per connection: they share its roster and chat states. */
	public Roster(XMPPConnection connection) {
		this.connection = connection;
		roster = connection.getRoster();
		chatStates = connection.chatStates;
	}

	/** Also tells the listener of subscription requests, which Smack's roster keeps to itself. */
	public void addRosterListener(final RosterListener listener) {
		roster.addRosterListener(listener);
		connection.addPacketListener(new org.jivesoftware.smack.PacketListener() {
			public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
				if (((org.jivesoftware.smack.packet.Presence) packet).getType() == org.jivesoftware.smack.packet.Presence.Type.subscribe)
					listener.presenceChanged(Presence.of((org.jivesoftware.smack.packet.Presence) packet));
			}
		}, new PacketTypeFilter(org.jivesoftware.smack.packet.Presence.class));
	}

	public RosterEntry getEntry(String user) {
		org.jivesoftware.smack.RosterEntry e = roster.getEntry(user);
		return e == null ? null : new RosterEntry(e);
	}

	public Collection<RosterEntry> getEntries() {
		List<RosterEntry> list = new ArrayList<RosterEntry>();
		// Smack's own list may keep an entry's old copy after a roster push; getEntry has the new one.
		for (org.jivesoftware.smack.RosterEntry e : roster.getEntries())
			list.add(new RosterEntry(roster.getEntry(e.getUser())));
		return list;
	}

	public int getEntryCount() {
		return roster.getEntryCount();
	}

	public Presence getPresence(String user) {
		return Presence.of(roster.getPresence(user));
	}

	public Iterator<Presence> getPresences(String user) {
		List<Presence> list = new ArrayList<Presence>();
		for (Iterator<org.jivesoftware.smack.packet.Presence> it = roster.getPresences(user); it.hasNext();)
			list.add(Presence.of(it.next()));
		return list.iterator();
	}

	public ChatState getChatState(String user) {
		return user == null ? null : chatStates.get(user);
	}

	public void setChatState(String user, ChatState state) {
		if (user != null && state != null)
			chatStates.put(user, state);
	}
}
