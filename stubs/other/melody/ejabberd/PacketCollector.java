// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: collects the replies a filter selects.
package other.melody.ejabberd;

import other.melody.ejabberd.packet.Packet;

public class PacketCollector {

	private final org.jivesoftware.smack.PacketCollector collector;

	PacketCollector(org.jivesoftware.smack.PacketCollector collector) {
		this.collector = collector;
	}

	public Packet nextResult(long timeout) {
		return Packet.of(collector.nextResult(timeout));
	}

	public void cancel() {
		collector.cancel();
	}
}
