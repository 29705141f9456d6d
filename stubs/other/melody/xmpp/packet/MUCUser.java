// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: the muc#user extension of room stanzas.
package other.melody.xmpp.packet;

import other.melody.ejabberd.packet.PacketExtension;

public class MUCUser extends org.jivesoftware.smackx.packet.MUCUser implements PacketExtension {

	MUCUser(org.jivesoftware.smackx.packet.MUCUser x) {
		setInvite(x.getInvite());
		setDecline(x.getDecline());
		setItem(x.getItem());
		setPassword(x.getPassword());
		setStatus(x.getStatus());
		setDestroy(x.getDestroy());
	}
}
