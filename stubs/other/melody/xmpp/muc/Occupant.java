// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: an occupant of a room.
package other.melody.xmpp.muc;

public class Occupant {

	private final org.jivesoftware.smackx.muc.Occupant occupant;

	Occupant(org.jivesoftware.smackx.muc.Occupant occupant) {
		this.occupant = occupant;
	}

	public String getJid() {
		return occupant.getJid();
	}

	public String getAffiliation() {
		return occupant.getAffiliation();
	}

	public String getRole() {
		return occupant.getRole();
	}
}
