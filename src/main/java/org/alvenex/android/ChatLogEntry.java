/*
 * A mutable record for one chat log line, keyed by a jid and an id and carrying a display name, a
 * body, a type and a timestamp string alongside many status flags and optional attachments. The
 * constructor stamps the entry with the current time, and toString renders it as text.
 */
package org.alvenex.android;

import java.text.SimpleDateFormat;
import java.util.Date;

import other.melody.xmpp.packet.BobExtension;
import other.melody.xmpp.packet.DataForm;

public class ChatLogEntry {
	private String threadId = null;

	private String stamp = null;

	private String body = "";

	private String subject = "";

	private String name = null;

	private String photoUri = null;

	private String mimeType = null;

	private MessageType type = MessageType.message;

	private boolean encrypted = false;

	private MessageState state = MessageState.none;

	private boolean delivered = false;

	private boolean read = false;

	private boolean fromMe = false;

	private boolean isMuc = false;

	private boolean sent = false;

	private String errorText = null;

	private boolean pending = false;

	private DataForm dataForm = null;

	private BobExtension bobExtension = null;

	private boolean attention = false;

	private String imageUri = null;

	private String thumbnail = null;

	private boolean edited = false;

	private boolean hidden = false;

	private String reason = null;

	private boolean failed = false;

	private boolean retryable = false;

	private String descriptor = null;

	private boolean historical = false;

	private boolean archived = false;

	private boolean acknowledged = false;

	private String nick = "";

	private String jid;
	private String id;
	private int progress;

	public ChatLogEntry(String jid, String id) {
		this.jid = jid;
		this.id = id;

		Date now = new Date();
		// The stamp is the local time of construction in the default time zone, formatted day
		// first with seconds. setStamp can later replace it with any string, unchecked.
		SimpleDateFormat stampFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		this.stamp = stampFormat.format(now);
		encrypted = false;
		state = MessageState.none;
		delivered = false;
		read = false;
		sent = false;
		errorText = null;
		fromMe = false;
		isMuc = false;
		imageUri = null;
		thumbnail = null;
		edited = false;
		hidden = false;
		reason=null;
		failed=false;
		retryable=false;
		descriptor=null;
		historical=false;
		acknowledged=false;
		archived=false;
		// This replaces the field initializer's empty string, so a new entry's nick is null, not
		// "".
		nick=null;
		progress=0;
	}

	public String getStamp() {
		return stamp;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(MessageType type) {
		// A null type is ignored, so the entry keeps its previous type, which is message by
		// default.
		if (type != null)
			this.type = type;
	}

	public String getBody() {
		return body;
	}

	public void setStamp(String stamp) {
		this.stamp = stamp;
	}

	public String getName() {
		return name;
	}

	public void setBody(String body) {
		// "&lt;" is replaced before ";amp;"; in the other order "&lt;amp;" would lose its "&lt;".
		// A null body throws.
		this.body = body.replaceAll("&lt;", "<");
		this.body = this.body.replaceAll(";amp;", "&");

	}

	public String getJid() {
		return jid;
	}

	public String getId() {
		return id;
	}

	public MessageType getType() {
		return type;
	}

	@Override
	public String toString() {
		// With stamp S, name N and body B, a message type gives "S N:\nB\n\n". Any other type
		// gives "S N B\n\n". A null name prints as "null".
		return getStamp() + " " + getName()
				+ (getType() == MessageType.message ? ":\n" : " ") + getBody()
				+ "\n\n";
	}

	public enum MessageType {
		message, status, connectionstatus, separator;
	}

	public enum MessageState {
		none, send, stlam, red;
	}

}
