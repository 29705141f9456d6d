// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: a client connection; by service name alone it goes to that host, port 5222.
package other.melody.ejabberd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.XMPPError.Condition;
import org.jivesoftware.smack.sasl.SASLMechanism;

import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.packet.Providers;

public class XMPPConnection extends org.jivesoftware.smack.XMPPConnection implements Connection {

	static {
		Providers.register();
		org.jivesoftware.smack.Roster.setDefaultSubscriptionMode(org.jivesoftware.smack.Roster.SubscriptionMode.manual);
	}

	final Map<String, ChatState> chatStates = new ConcurrentHashMap<String, ChatState>();

	/**
	 * Without reconnection: Smack would reconnect after the server refuses the farewell of a connection never logged in.
	 * Without a presence at login: the app sends its first one once its listeners are in place.
	 */
	public XMPPConnection(String serviceName) {
		super(config(serviceName));
	}

	private static ConnectionConfiguration config(String serviceName) {
		ConnectionConfiguration config = new ConnectionConfiguration(serviceName, 5222, serviceName);
		config.setReconnectionAllowed(false);
		config.setSendPresence(false);
		return config;
	}

	@Override
	public void connect() throws XMPPException {
		XMPPException.call(() -> {
			super.connect();
			return null;
		});
	}

	/** A refused SASL login is the server's not-authorized (401): Smack 3.2.1 keeps only the failure's last child, ejabberd's text. */
	@Override
	public synchronized void login(String username, String password, String resource) throws XMPPException {
		org.jivesoftware.smack.PacketCollector failure = createPacketCollector(new PacketTypeFilter(SASLMechanism.Failure.class));
		try {
			super.login(username, password, resource);
		} catch (org.jivesoftware.smack.XMPPException e) {
			throw new XMPPException(failure.pollResult() == null ? e
					: new org.jivesoftware.smack.XMPPException(new org.jivesoftware.smack.packet.XMPPError(Condition.not_authorized)));
		} finally {
			failure.cancel();
		}
	}

	public PacketCollector createPacketCollector(PacketIDFilter filter) {
		return new PacketCollector(super.createPacketCollector(filter));
	}
}
