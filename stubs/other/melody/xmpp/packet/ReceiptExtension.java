// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: XEP-0184 delivery receipt: <request/> or <received id=".."/>.
package other.melody.xmpp.packet;

import org.jivesoftware.smack.util.StringUtils;

import other.melody.ejabberd.packet.PacketExtension;

public class ReceiptExtension implements PacketExtension {

	private final String elementName;
	private final String id;

	public ReceiptExtension(String elementName, String id) {
		this.elementName = elementName;
		this.id = id;
	}

	public String getElementName() {
		return elementName;
	}

	public String getNamespace() {
		return "urn:xmpp:receipts";
	}

	public String getId() {
		return id;
	}

	public String toXML() {
		return "<" + elementName + " xmlns=\"urn:xmpp:receipts\"" + (id == null ? "" : " id=\"" + StringUtils.escapeForXML(id) + "\"") + "/>";
	}
}
