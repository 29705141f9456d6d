// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: XEP-0092 software version.
package other.melody.xmpp.packet;

import org.jivesoftware.smack.util.StringUtils;

import other.melody.ejabberd.packet.IQ;

public class Version extends IQ {

	String name, version, os;

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getOs() {
		return os;
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"jabber:iq:version\">" + field("name", name) + field("version", version) + field("os", os) + "</query>";
	}

	private static String field(String name, String value) {
		return value == null ? "" : "<" + name + ">" + StringUtils.escapeForXML(value) + "</" + name + ">";
	}
}
