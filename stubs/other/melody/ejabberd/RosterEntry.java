// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: one contact of the roster.
package other.melody.ejabberd;

import org.jivesoftware.smack.packet.RosterPacket;

public class RosterEntry {

	private final org.jivesoftware.smack.RosterEntry entry;

	RosterEntry(org.jivesoftware.smack.RosterEntry entry) {
		this.entry = entry;
	}

	public String getUser() {
		return entry.getUser();
	}

	public String getName() {
		return entry.getName();
	}

	public RosterPacket.ItemType getType() {
		return entry.getType();
	}
}
