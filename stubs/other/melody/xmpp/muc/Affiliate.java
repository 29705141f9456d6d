// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: an entry of a room's owner, member or outcast list.
package other.melody.xmpp.muc;

public class Affiliate {

	private final String jid;

	Affiliate(String jid) {
		this.jid = jid;
	}

	public String getJid() {
		return jid;
	}
}
