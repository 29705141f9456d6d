// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: service discovery (XEP-0030) of a connection.
package other.melody.xmpp;

import org.jivesoftware.smack.Connection;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.packet.DiscoverItems;

public class ServiceDiscoveryManager {

	private final org.jivesoftware.smackx.ServiceDiscoveryManager manager;

	private ServiceDiscoveryManager(org.jivesoftware.smackx.ServiceDiscoveryManager manager) {
		this.manager = manager;
	}

	public static ServiceDiscoveryManager getInstanceFor(Connection connection) {
		org.jivesoftware.smackx.ServiceDiscoveryManager m = org.jivesoftware.smackx.ServiceDiscoveryManager.getInstanceFor(connection);
		return m == null ? null : new ServiceDiscoveryManager(m);
	}

	public DiscoverItems discoverItems(String entityID) throws XMPPException {
		return XMPPException.call(() -> (DiscoverItems) manager.discoverItems(entityID));
	}
}
