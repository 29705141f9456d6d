// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: an XMPP failure; the message carries the server's error condition and code.
package other.melody.ejabberd;

import other.melody.ejabberd.packet.XMPPError;

public class XMPPException extends org.jivesoftware.smack.XMPPException {

	public XMPPException(org.jivesoftware.smack.XMPPException e) {
		this(e, XMPPError.of(e.getXMPPError()));
	}

	private XMPPException(org.jivesoftware.smack.XMPPException e, XMPPError error) {
		super(error != null ? error.toString() : e.getMessage(), error, e.getWrappedThrowable());
	}

	/** Runs a Smack call, turning its failure into this type. */
	public static <T> T call(Call<T> call) throws XMPPException {
		try {
			return call.run();
		} catch (org.jivesoftware.smack.XMPPException e) {
			throw e instanceof XMPPException ? (XMPPException) e : new XMPPException(e);
		}
	}

	public interface Call<T> {
		T run() throws org.jivesoftware.smack.XMPPException;
	}
}
