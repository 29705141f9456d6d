/*
 * Holds one message as shown in a chat. Everything comes from the constructor, and only the
 * delivery status, selection, uri and progress can change afterwards.
 */
package org.alvenex.android.Chats;

import org.alvenex.android.MemberAdapter.Member;

/**
 * One chat line. type is "msg", "status" or a media type ("img", "audio"); uri is the local path
 * or server file name; progress is 0 idle, 1..99 running, 100 done, -1 failed.
 */
public class ChatMessage {

	/**
	 * Delivery state of a message; outgoing messages built by SendToActivity start as send.
	 */
	public enum DeliveryStatus {
		none, send, stlam, red
	}

	private String id;
	private String stamp;
	private Member member;
	private String body;
	private boolean mine;
	private String type;
	private DeliveryStatus status;
	private boolean selected;
	private boolean muc;
	private String nameStyle;
	private String nick;
	private String uri;
	private int progress;
	private String badge;

	/**
	 * The arguments follow the field order. SendToActivity builds an outgoing text as (millis id,
	 * current stamp, member, text, true, "msg", send, false, false, null, null, null, 0, null).
	 */
	public ChatMessage(String id, String stamp, Member member, String body, boolean mine, String type,
			DeliveryStatus status, boolean selected, boolean muc, String nameStyle, String nick, String uri,
			int progress, String badge) {
		this.id = id;
		this.stamp = stamp;
		this.member = member;
		this.body = body;
		this.mine = mine;
		this.type = type;
		this.status = status;
		this.selected = selected;
		this.muc = muc;
		this.nameStyle = nameStyle;
		this.nick = nick;
		this.uri = uri;
		this.progress = progress;
		this.badge = badge;
	}

	public String getId() {
		return id;
	}

	public String getStamp() {
		return stamp;
	}

	public Member getMember() {
		return member;
	}

	public String getBody() {
		return body;
	}

	public boolean isMine() {
		return mine;
	}

	public String getType() {
		return type;
	}

	public DeliveryStatus getStatus() {
		return status;
	}

	public void setDeliveryStatus(DeliveryStatus status) {
		this.status = status;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isMuc() {
		return muc;
	}

	public String getNameStyle() {
		return nameStyle;
	}

	public String getNick() {
		return nick;
	}

	public String getUri() {
		return uri;
	}

	/**
	 * uri and progress are mutable so that a running transfer can update this same object in
	 * place.
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getBadge() {
		return badge;
	}
}
