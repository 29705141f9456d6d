// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: a stanza listener; Smack's stanzas reach it as the app's types.
package other.melody.ejabberd;

import other.melody.ejabberd.packet.Packet;

public interface PacketListener extends org.jivesoftware.smack.PacketListener {

	void processPacket(Packet packet);

	@Override
	default void processPacket(org.jivesoftware.smack.packet.Packet packet) {
		processPacket(Packet.of(packet));
	}
}
