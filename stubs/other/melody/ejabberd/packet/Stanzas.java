// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: shared copying of Smack's parsed stanzas and the app's own fields.
package other.melody.ejabberd.packet;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

final class Stanzas {

	/** Child element that carries the fields Smack has no place for (file, fileType, lang, nato). */
	static final String NS = "urn:x-melody:fields";

	static <T extends org.jivesoftware.smack.packet.Packet> T copy(org.jivesoftware.smack.packet.Packet from, T to) {
		to.setPacketID(from.getPacketID());
		to.setFrom(from.getFrom());
		to.setTo(from.getTo());
		to.setError(from.getError());
		for (org.jivesoftware.smack.packet.PacketExtension e : from.getExtensions())
			to.addExtension(e);
		for (String name : from.getPropertyNames())
			to.setProperty(name, from.getProperty(name));
		return to;
	}

	static void attribute(StringBuilder b, String name, String value) {
		if (value != null)
			b.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
	}

	static PacketExtension ext(final org.jivesoftware.smack.packet.PacketExtension e) {
		if (e == null || e instanceof PacketExtension)
			return (PacketExtension) e;
		return new PacketExtension() {
			public String getElementName() {
				return e.getElementName();
			}

			public String getNamespace() {
				return e.getNamespace();
			}

			public String toXML() {
				return e.toXML();
			}
		};
	}

	private static DefaultPacketExtension fields(org.jivesoftware.smack.packet.Packet p) {
		for (org.jivesoftware.smack.packet.PacketExtension e : p.getExtensions())
			if (e instanceof DefaultPacketExtension && NS.equals(e.getNamespace()))
				return (DefaultPacketExtension) e;
		return null;
	}

	static String get(org.jivesoftware.smack.packet.Packet p, String name) {
		DefaultPacketExtension e = fields(p);
		return e == null ? null : e.getValue(name);
	}

	static void set(org.jivesoftware.smack.packet.Packet p, String name, String value) {
		if (value == null)
			return;
		DefaultPacketExtension e = fields(p);
		if (e == null) {
			e = new DefaultPacketExtension("x", NS);
			p.addExtension(e);
		}
		e.setValue(name, StringUtils.escapeForXML(value));
	}
}
