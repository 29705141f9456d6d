// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: the app's view of a stanza.
package other.melody.ejabberd.packet;

public interface Packet {

	String getFrom();

	String getPacketID();

	/** The app's type for a stanza Smack parsed: its own Message, Presence or IQ. */
	static Packet of(org.jivesoftware.smack.packet.Packet p) {
		if (p == null || p instanceof Packet)
			return (Packet) p;
		if (p instanceof org.jivesoftware.smack.packet.Message)
			return Message.of((org.jivesoftware.smack.packet.Message) p);
		if (p instanceof org.jivesoftware.smack.packet.Presence)
			return Presence.of((org.jivesoftware.smack.packet.Presence) p);
		return IQ.of((org.jivesoftware.smack.packet.IQ) p);
	}
}
