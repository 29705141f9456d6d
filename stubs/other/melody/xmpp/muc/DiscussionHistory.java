// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: how much room history to ask for on join.
package other.melody.xmpp.muc;

public class DiscussionHistory extends org.jivesoftware.smackx.muc.DiscussionHistory {
}
