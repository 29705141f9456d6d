// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: disco#items, whose items may carry a room rank in a number attribute.
package other.melody.xmpp.packet;

import java.util.Iterator;

public class DiscoverItems extends org.jivesoftware.smackx.packet.DiscoverItems {

	/** Items are this file's Item. */
	@Override
	@SuppressWarnings("rawtypes")
	public Iterator getItems() {
		return super.getItems();
	}

	public static class Item extends org.jivesoftware.smackx.packet.DiscoverItems.Item {

		String number;

		Item(String entityID) {
			super(entityID);
		}

		/** The rank as an integer string; "0" when the server gives none. */
		public String getNumber() {
			return number == null ? "0" : number;
		}
	}
}
