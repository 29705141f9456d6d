// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: a stanza extension.
package other.melody.ejabberd.packet;

public interface PacketExtension extends org.jivesoftware.smack.packet.PacketExtension {
}
