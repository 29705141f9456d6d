// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: entity capabilities (XEP-0115) <c node=".." ver=".."/>, kept with its node.
package other.melody.xmpp.packet;

import org.jivesoftware.smack.util.StringUtils;

import other.melody.ejabberd.packet.PacketExtension;

public class Caps implements PacketExtension {

	private final String node, ver;

	public Caps(String node, String ver) {
		this.node = node;
		this.ver = ver;
	}

	public String getElementName() {
		return "c";
	}

	public String getNamespace() {
		return "http://jabber.org/protocol/caps";
	}

	public String toXML() {
		return "<c xmlns=\"http://jabber.org/protocol/caps\" node=\"" + StringUtils.escapeForXML(String.valueOf(node)) + "\" ver=\""
				+ StringUtils.escapeForXML(String.valueOf(ver)) + "\"/>";
	}
}
