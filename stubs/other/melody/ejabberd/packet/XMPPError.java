// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: a stanza error, with its legacy code.
package other.melody.ejabberd.packet;

import java.lang.reflect.Field;

public class XMPPError extends org.jivesoftware.smack.packet.XMPPError {

	private XMPPError(org.jivesoftware.smack.packet.XMPPError e) {
		super(e.getCode() > 0 ? e.getCode() : code(e.getCondition()), e.getType(), e.getCondition(), e.getMessage(), e.getExtensions());
	}

	/** The error; when the server sends only a condition, the code is the one Smack gives that condition. */
	public static XMPPError of(org.jivesoftware.smack.packet.XMPPError e) {
		return e == null || e instanceof XMPPError ? (XMPPError) e : new XMPPError(e);
	}

	private static int code(String condition) {
		try {
			for (Field f : Condition.class.getFields())
				if (f.get(null).toString().equals(condition))
					return new org.jivesoftware.smack.packet.XMPPError((Condition) f.get(null)).getCode();
		} catch (IllegalAccessException e) {
		}
		return -1;
	}
}
