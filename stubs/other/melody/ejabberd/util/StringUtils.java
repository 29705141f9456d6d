// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: JID parts.
package other.melody.ejabberd.util;

public class StringUtils {

	/** The resource, or the literal "" when there is none (callers compare it with ==). */
	public static String parseResource(String jid) {
		int i = jid == null ? -1 : jid.indexOf('/');
		return i < 0 || i + 1 >= jid.length() ? "" : jid.substring(i + 1);
	}

	public static String parseName(String jid) {
		return org.jivesoftware.smack.util.StringUtils.parseName(jid);
	}

	public static String parseServer(String jid) {
		return org.jivesoftware.smack.util.StringUtils.parseServer(jid);
	}

	public static String parseBareAddress(String jid) {
		return org.jivesoftware.smack.util.StringUtils.parseBareAddress(jid);
	}
}
