// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: occupant events of a room.
package other.melody.xmpp.muc;

public interface ParticipantStatusListener extends org.jivesoftware.smackx.muc.ParticipantStatusListener {
}
