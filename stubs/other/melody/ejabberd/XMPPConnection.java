// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: a client connection; by service name alone it goes to that host, port 5222.
package other.melody.ejabberd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;

import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.packet.Providers;

public class XMPPConnection extends org.jivesoftware.smack.XMPPConnection implements Connection {

	static {
		Providers.register();
		org.jivesoftware.smack.Roster.setDefaultSubscriptionMode(org.jivesoftware.smack.Roster.SubscriptionMode.manual);
	}

	final Map<String, ChatState> chatStates = new ConcurrentHashMap<String, ChatState>();

	/** Without reconnection: Smack would reconnect after the server refuses the farewell of a connection never logged in. */
	public XMPPConnection(String serviceName) {
		super(config(serviceName));
	}

	private static ConnectionConfiguration config(String serviceName) {
		ConnectionConfiguration config = new ConnectionConfiguration(serviceName, 5222, serviceName);
		config.setReconnectionAllowed(false);
		return config;
	}

	@Override
	public void connect() throws XMPPException {
		XMPPException.call(() -> {
			super.connect();
			return null;
		});
	}

	public PacketCollector createPacketCollector(PacketIDFilter filter) {
		return new PacketCollector(super.createPacketCollector(filter));
	}
}
