// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: XEP-0199 ping.
package other.melody.xmpp.packet;

import other.melody.ejabberd.packet.IQ;

public class Ping extends IQ {

	@Override
	public String getChildElementXML() {
		return "<ping xmlns=\"urn:xmpp:ping\"/>";
	}
}
