// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: registers the parsers that make Smack build this library's stanza types.
package other.melody.xmpp.packet;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.xmlpull.v1.XmlPullParser;

public class Providers {

	public static void register() {
		ProviderManager pm = ProviderManager.getInstance();
		pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", (PacketExtensionProvider) p ->
				new MUCUser((org.jivesoftware.smackx.packet.MUCUser) new MUCUserProvider().parseExtension(p)));
		PacketExtensionProvider receipt = p -> new ReceiptExtension(p.getName(), p.getAttributeValue("", "id"));
		pm.addExtensionProvider("request", "urn:xmpp:receipts", receipt);
		pm.addExtensionProvider("received", "urn:xmpp:receipts", receipt);
		pm.addIQProvider("ping", "urn:xmpp:ping", (IQProvider) p -> new Ping());
		pm.addExtensionProvider("c", "http://jabber.org/protocol/caps", (PacketExtensionProvider) p ->
				new Caps(p.getAttributeValue("", "node"), p.getAttributeValue("", "ver")));
		pm.addIQProvider("query", "jabber:iq:version", (IQProvider) p -> {
			Version v = new Version();
			for (int e = p.next(); e != XmlPullParser.END_TAG || !"query".equals(p.getName()); e = p.next()) {
				if (e != XmlPullParser.START_TAG)
					continue;
				String name = p.getName(), text = p.nextText();
				if (name.equals("name"))
					v.name = text;
				else if (name.equals("version"))
					v.version = text;
				else if (name.equals("os"))
					v.os = text;
			}
			return v;
		});
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", (IQProvider) p -> {
			DiscoverItems d = new DiscoverItems();
			d.setNode(p.getAttributeValue("", "node"));
			for (int e = p.next(); e != XmlPullParser.END_TAG || !"query".equals(p.getName()); e = p.next()) {
				if (e != XmlPullParser.START_TAG || !"item".equals(p.getName()))
					continue;
				DiscoverItems.Item item = new DiscoverItems.Item(p.getAttributeValue("", "jid"));
				item.setName(p.getAttributeValue("", "name"));
				item.setNode(p.getAttributeValue("", "node"));
				item.setAction(p.getAttributeValue("", "action"));
				item.number = p.getAttributeValue("", "number");
				d.addItem(item);
			}
			return d;
		});
	}
}
