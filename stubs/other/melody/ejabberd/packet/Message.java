// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: a message, with the media file and its type (or, in a room, the sender's badge).
package other.melody.ejabberd.packet;

public class Message extends org.jivesoftware.smack.packet.Message implements Packet {

	public Message(String to, Type type) {
		super(to, type);
	}

	public static Message of(org.jivesoftware.smack.packet.Message m) {
		if (m == null || m instanceof Message)
			return (Message) m;
		Message r = Stanzas.copy(m, new Message(null, m.getType()));
		r.setLanguage(m.getLanguage());
		r.setThread(m.getThread());
		r.setSubject(m.getSubject());
		r.setBody(m.getBody());
		return r;
	}

	public String getFile() {
		return Stanzas.get(this, "file");
	}

	public void setFile(String file) {
		Stanzas.set(this, "file", file);
	}

	public String getFileType() {
		return Stanzas.get(this, "fileType");
	}

	public void setFileType(String fileType) {
		Stanzas.set(this, "fileType", fileType);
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
}
