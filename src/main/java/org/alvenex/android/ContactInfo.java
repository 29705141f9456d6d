/*
 * Plain holder for a contact's JID, nickname and status message, each with a getter and setter;
 * the status message starts as null.
 */
package org.alvenex.android;

public class ContactInfo
{
	private String jid;
	private String nickname;
	private String statusMessage = null;
	private boolean online = false;
	private boolean available = false;
	private boolean subscribed = false;
	private boolean muted = false;

	public String getStatusMessage()
	{
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage)
	{
		this.statusMessage = statusMessage;
	}

	public String getJid()
	{
		return jid;
	}

	public void setJid(String jid)
	{
		this.jid = jid;
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}
}
