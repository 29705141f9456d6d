// Project replacement of the modified XMPP library (other.melody.*) over Smack 3.2.1: a room (XEP-0045); join and messages carry the sender's name style and badge.
package other.melody.xmpp.muc;

import android.content.SharedPreferences;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.Chats.ChatSource;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.MessageStore;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.MUCAdmin;

import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;

public class MultiUserChat {

	private final Connection connection;
	private final org.jivesoftware.smackx.muc.MultiUserChat muc;
	private final List<ParticipantStatusListener> listeners = new CopyOnWriteArrayList<ParticipantStatusListener>();
	private volatile String self;

	public MultiUserChat(Connection connection, String room) {
		this.connection = connection;
		muc = new org.jivesoftware.smackx.muc.MultiUserChat(connection, room);
	}

	public static void addInvitationListener(Connection connection, InvitationListener listener) {
		org.jivesoftware.smackx.muc.MultiUserChat.addInvitationListener(connection, listener);
	}

	/** Our own join is reported once, by join, in order with the other occupants' joins; the room's own presence is no occupant. */
	public void addParticipantStatusListener(final ParticipantStatusListener listener) {
		listeners.add(listener);
		muc.addParticipantStatusListener((org.jivesoftware.smackx.muc.ParticipantStatusListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { org.jivesoftware.smackx.muc.ParticipantStatusListener.class },
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class)
						return method.invoke(listener, args);
					String who = (String) args[0];
					if (who.indexOf('/') > 0 && !(method.getName().equals("joined") && who.equals(self)))
						method.invoke(listener, args);
					return null;
				}));
	}

	/**
	 * Joins with the given presence's status, mode and priority, and the name style (msgcolornew) and
	 * badge (nawrsimage) from prefs, as Presence.setLanguage/setnato carry them. A failure's message
	 * carries the error code, e.g. "conflict(409)" for a nickname in use.
	 */
	public void join(String nickname, String password, DiscussionHistory history, long timeout, final Presence presence,
			SharedPreferences prefs) throws XMPPException {
		String lang = prefs.getString("msgcolornew", "@"), nato = prefs.getString("nawrsimage", "@");
		if (!lang.contains("@"))
			presence.setLanguage(lang);
		if (!nato.equals("@"))
			presence.setnato(nato);
		PacketInterceptor copy = p -> presence.copyTo((org.jivesoftware.smack.packet.Presence) p);
		final String me = muc.getRoom() + "/" + nickname;
		self = me;
		org.jivesoftware.smack.PacketListener own = new org.jivesoftware.smack.PacketListener() {
			public void processPacket(org.jivesoftware.smack.packet.Packet p) {
				if (me.equals(p.getFrom()) && ((org.jivesoftware.smack.packet.Presence) p).isAvailable()) {
					connection.removePacketListener(this);
					for (ParticipantStatusListener l : listeners)
						l.joined(me);
				}
			}
		};
		connection.addPacketListener(own, new PacketTypeFilter(org.jivesoftware.smack.packet.Presence.class));
		muc.addPresenceInterceptor(copy);
		boolean joined = false;
		try {
			call(() -> muc.join(nickname, password, history, timeout));
			joined = true;
		} finally {
			muc.removePresenceInterceptor(copy);
			if (!joined)
				connection.removePacketListener(own);
		}
	}

	public void leave() {
		muc.leave();
	}

	/** Sends a room message with the sender's name style (as thread) and badge, and keeps our copy of it. */
	public void sendMessage(String body, SharedPreferences prefs, Member chat, String nick) {
		String style = prefs.getString("msgcolornew", "@"), badge = prefs.getString("nawrsimage", "@");
		Message message = new Message(muc.getRoom(), Message.Type.groupchat);
		message.setPacketID("" + System.currentTimeMillis());
		message.setBody(body);
		message.setThread(style);
		message.setFileType(badge);
		MessageStore.saveMessage(new ChatMessage(message.getPacketID(), ChatSource.currentStamp(), chat, body, true, "msg",
				ChatMessage.DeliveryStatus.send, false, true, style, nick, null, 0, badge));
		connection.sendPacket(message);
	}

	/** Sends an uploaded file (type "img" or "audio") as the room message msgId, with the sender's name style. */
	public void sendMessageFile(String url, SharedPreferences prefs, Member chat, String msgId, String type) throws XMPPException {
		Message message = new Message(muc.getRoom(), Message.Type.groupchat);
		message.setPacketID(msgId);
		message.setBody(url);
		message.setThread(prefs.getString("msgcolornew", "@"));
		message.setFile(url);
		message.setFileType(type);
		connection.sendPacket(message);
	}

	public String getRoom() {
		return muc.getRoom();
	}

	/** While our own join is reported, before Smack has it, the nickname being joined with. */
	public String getNickname() {
		return muc.getNickname() != null || self == null ? muc.getNickname() : self.substring(self.indexOf('/') + 1);
	}

	public Iterator<String> getOccupants() {
		return muc.getOccupants();
	}

	public Presence getOccupantPresence(String user) {
		return Presence.of(muc.getOccupantPresence(user));
	}

	public Occupant getOccupant(String user) {
		org.jivesoftware.smackx.muc.Occupant o = muc.getOccupant(user);
		return o == null ? null : new Occupant(o);
	}

	public void invite(String user, String reason) {
		muc.invite(user, reason);
	}

	public void kickParticipant(String nickname, String reason) throws XMPPException {
		call(() -> muc.kickParticipant(nickname, reason));
	}

	public void banUser(String jid, String reason) throws XMPPException {
		call(() -> muc.banUser(jid, reason));
	}

	public void grantVoice(String nickname) throws XMPPException {
		call(() -> muc.grantVoice(nickname));
	}

	public void revokeVoice(String nickname) throws XMPPException {
		call(() -> muc.revokeVoice(nickname));
	}

	public void grantMembership(String jid) throws XMPPException {
		admin(IQ.Type.SET, "member", jid);
	}

	public void revokeMembership(String jid) throws XMPPException {
		admin(IQ.Type.SET, "none", jid);
	}

	public void grantModerator(String nickname) throws XMPPException {
		call(() -> muc.grantModerator(nickname));
	}

	public void revokeModerator(String nickname) throws XMPPException {
		call(() -> muc.revokeModerator(nickname));
	}

	public void grantAdmin(String jid) throws XMPPException {
		admin(IQ.Type.SET, "admin", jid);
	}

	public void revokeAdmin(String jid) throws XMPPException {
		admin(IQ.Type.SET, "member", jid);
	}

	public void grantOwnership(String jid) throws XMPPException {
		admin(IQ.Type.SET, "owner", jid);
	}

	public void revokeOwnership(String jid) throws XMPPException {
		admin(IQ.Type.SET, "admin", jid);
	}

	public Collection<Affiliate> getOwners() throws XMPPException {
		return affiliates((MUCAdmin) admin(IQ.Type.GET, "owner", null));
	}

	public Collection<Affiliate> getMembers() throws XMPPException {
		return affiliates((MUCAdmin) admin(IQ.Type.GET, "member", null));
	}

	public Collection<Affiliate> getOutcasts() throws XMPPException {
		return affiliates((MUCAdmin) admin(IQ.Type.GET, "outcast", null));
	}

	private interface Action {
		void run() throws org.jivesoftware.smack.XMPPException;
	}

	private static void call(Action action) throws XMPPException {
		XMPPException.call(() -> {
			action.run();
			return null;
		});
	}

	/** An affiliation list or change, through muc#admin (the server answers no muc#owner for these). */
	private IQ admin(IQ.Type type, String affiliation, String jid) throws XMPPException {
		MUCAdmin iq = new MUCAdmin();
		iq.setTo(muc.getRoom());
		iq.setType(type);
		MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
		item.setJid(jid);
		iq.addItem(item);
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		connection.sendPacket(iq);
		IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (answer == null || answer.getError() != null)
			throw new XMPPException(answer == null ? new org.jivesoftware.smack.XMPPException("No response from server.")
					: new org.jivesoftware.smack.XMPPException(answer.getError()));
		return answer;
	}

	private static Collection<Affiliate> affiliates(MUCAdmin answer) {
		List<Affiliate> result = new ArrayList<Affiliate>();
		for (Iterator<?> it = answer.getItems(); it.hasNext();)
			result.add(new Affiliate(((MUCAdmin.Item) it.next()).getJid()));
		return result;
	}
}
