// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: an IQ.
package other.melody.ejabberd.packet;

public abstract class IQ extends org.jivesoftware.smack.packet.IQ implements Packet {

	static IQ of(final org.jivesoftware.smack.packet.IQ q) {
		if (q instanceof IQ)
			return (IQ) q;
		IQ r = Stanzas.copy(q, new IQ() {
			public String getChildElementXML() {
				return q.getChildElementXML();
			}
		});
		r.setType(q.getType());
		return r;
	}

	@Override
	public XMPPError getError() {
		return XMPPError.of(super.getError());
	}
}
