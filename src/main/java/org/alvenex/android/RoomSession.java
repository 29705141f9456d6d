package org.alvenex.android;

/**
 * A room whose join went through, with the nick and password used for it.
 */
public class RoomSession {
	public String roomJid;
	public String nick;
	public String password;

	public RoomSession(String roomJid, String nick, String password) {
		this.roomJid = roomJid;
		this.nick = nick;
		this.password = password;
	}
}
