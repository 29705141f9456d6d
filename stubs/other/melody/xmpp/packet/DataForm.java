// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: a data form (jabber:x:data).
package other.melody.xmpp.packet;

public class DataForm extends org.jivesoftware.smackx.packet.DataForm {

	DataForm(String type) {
		super(type);
	}
}
