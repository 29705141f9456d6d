// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: a presence with the sender's name style (lang) and badge (nato).
package other.melody.ejabberd.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends org.jivesoftware.smack.packet.Packet implements Packet {

	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
	}

	public enum Mode {
		chat, available, away, xa, dnd
	}

	private Type type;
	private Mode mode;
	private String status;
	private int priority = Integer.MIN_VALUE;

	public Presence(Type type) {
		this.type = type;
	}

	public static Presence of(org.jivesoftware.smack.packet.Presence p) {
		if (p == null)
			return null;
		Presence r = Stanzas.copy(p, new Presence(Type.valueOf(p.getType().name())));
		r.mode = p.getMode() == null ? null : Mode.valueOf(p.getMode().name());
		r.status = p.getStatus();
		r.priority = p.getPriority();
		return r;
	}

	/** Copies this presence's fields into a presence Smack sends itself. */
	public void copyTo(org.jivesoftware.smack.packet.Presence p) {
		p.setStatus(status);
		p.setMode(mode == null ? null : org.jivesoftware.smack.packet.Presence.Mode.valueOf(mode.name()));
		if (priority != Integer.MIN_VALUE)
			p.setPriority(priority);
		for (org.jivesoftware.smack.packet.PacketExtension e : getExtensions())
			p.addExtension(e);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public boolean isAvailable() {
		return type == Type.available;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/** The name style. It travels in this library's child element: the server refuses such values as xml:lang. */
	public String getLang() {
		return Stanzas.get(this, "lang");
	}

	public void setLanguage(String language) {
		Stanzas.set(this, "lang", language);
	}

	public String getnato() {
		return Stanzas.get(this, "nato");
	}

	public void setnato(String nato) {
		Stanzas.set(this, "nato", nato);
	}

	@Override
	public XMPPError getError() {
		return XMPPError.of(super.getError());
	}

	@Override
	public PacketExtension getExtension(String namespace) {
		return Stanzas.ext(super.getExtension(namespace));
	}

	@Override
	public PacketExtension getExtension(String elementName, String namespace) {
		return Stanzas.ext(super.getExtension(elementName, namespace));
	}

	@Override
	public String toXML() {
		StringBuilder b = new StringBuilder("<presence");
		Stanzas.attribute(b, "id", getPacketID());
		Stanzas.attribute(b, "to", getTo());
		Stanzas.attribute(b, "from", getFrom());
		Stanzas.attribute(b, "type", type == Type.available ? null : type.name());
		b.append('>');
		if (status != null)
			b.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
		if (priority != Integer.MIN_VALUE)
			b.append("<priority>").append(priority).append("</priority>");
		if (mode != null && mode != Mode.available)
			b.append("<show>").append(mode).append("</show>");
		b.append(getExtensionsXML());
		if (super.getError() != null)
			b.append(super.getError().toXML());
		return b.append("</presence>").toString();
	}
}
