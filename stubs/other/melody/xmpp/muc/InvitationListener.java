// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: room invitations, with the app's Message.
package other.melody.xmpp.muc;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.packet.Message;

public interface InvitationListener extends org.jivesoftware.smackx.muc.InvitationListener {

	void invitationReceived(Connection connection, String room, String inviter, String reason, String password, Message message);

	@Override
	default void invitationReceived(org.jivesoftware.smack.Connection connection, String room, String inviter, String reason,
			String password, org.jivesoftware.smack.packet.Message message) {
		invitationReceived((Connection) connection, room, inviter, reason, password, Message.of(message));
	}
}
