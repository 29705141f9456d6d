// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: an in-band registration request.
package other.melody.ejabberd.packet;

public class Registration extends IQ {

	private final StringBuilder fields = new StringBuilder();

	/** Adds already escaped field elements, e.g. <username>..</username>, to the query. */
	public void addRequiredFieldu(String xml) {
		fields.append(xml);
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"jabber:iq:register\">" + fields + getExtensionsXML() + "</query>";
	}
}
