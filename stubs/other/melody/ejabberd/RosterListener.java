// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: roster and presence changes, with the app's Presence (subscription requests included).
package other.melody.ejabberd;

import other.melody.ejabberd.packet.Presence;

public interface RosterListener extends org.jivesoftware.smack.RosterListener {

	void presenceChanged(Presence presence);

	@Override
	default void presenceChanged(org.jivesoftware.smack.packet.Presence presence) {
		presenceChanged(Presence.of(presence));
	}
}
