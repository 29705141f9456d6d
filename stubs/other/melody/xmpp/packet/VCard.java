// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: a vCard (vcard-temp), loaded and saved through Smack.
package other.melody.xmpp.packet;

import org.jivesoftware.smack.Connection;

import other.melody.ejabberd.XMPPException;

public class VCard extends org.jivesoftware.smackx.packet.VCard {

	@Override
	public void save(Connection connection) throws XMPPException {
		XMPPException.call(() -> {
			super.save(connection);
			return null;
		});
	}

	/** The home address country (CTRY). */
	public String getAddressHomex() {
		return getAddressFieldHome("CTRY");
	}
}
