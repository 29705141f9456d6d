// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: selects stanzas by id.
package other.melody.ejabberd.filter;

public class PacketIDFilter extends org.jivesoftware.smack.filter.PacketIDFilter {

	public PacketIDFilter(String packetID) {
		super(packetID);
	}
}
