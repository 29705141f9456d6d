/*
 * Exercises MelodyService as the app runs it while a second Smack connection, peer, sends it
 * stanzas. It covers chat, room and private messages, receipts, presence and roster changes,
 * subscription requests, invitations, pings, file transfer, away status, avatars and server
 * errors. setUp creates two fresh accounts, me for the app and other for the peer; signIn() logs
 * the app in and opens peer, which tearDown closes. Results are read where the app keeps them:
 * MelodyProvider rows, AppState members, notifications by id, broadcasts and toasts. Where
 * something must not happen, a ping round trip first shows that the app has handled everything
 * sent before it.
 */
package org.alvenex.android;

import static org.alvenex.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.alvenex.R;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.Chats.BlockedOccupant;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.Chats.ChatMessage.DeliveryStatus;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mass.Preferences;
import org.alvenex.android.mass.WelcomeActivity;
import org.alvenex.android.mass.restpas;
import org.alvenex.android.talk.AppState;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Background jobs B1-B13: the service as the app starts it, a second client sending the stanzas. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	private static final String ROOMS = "@conference." + TestSupport.DOMAIN;
	private Application app;
	private String me, other;
	/**
	 * Set only by signIn() or a test itself; tearDown disconnects it only when it was set.
	 */
	private XMPPConnection peer;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		me = TestSupport.newAccount("bgme");
		other = TestSupport.newAccount("bgpeer");
	}

	@After
	public void tearDown() {
		if (peer != null)
			peer.disconnect();
	}

	private MelodyService signIn() throws Exception {
		MelodyService s = TestSupport.signIn(me);
		peer = TestSupport.peer(other);
		return s;
	}

	/** The splash with the permissions granted; the service it asks for is started as Android would. */
	private WelcomeActivity splash() {
		shadowOf(app).grantPermissions(TestSupport.PERMISSIONS);
		WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Robolectric only records the splash's startService, so the service is created and given
		// a start command here, as the system would do.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MelodyService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(MelodyService.class, started).create().startCommand(0, 1);
		return splash;
	}

	/**
	 * Wraps raw XML as an extension so tests can send elements Smack has no class for; only
	 * toXML() is written into the stanza, and the "x" name and namespace serve lookups alone.
	 */
	private static PacketExtension ext(final String xml) {
		return new PacketExtension() {
			public String getElementName() {
				return "x";
			}

			public String getNamespace() {
				return "x";
			}

			public String toXML() {
				return xml;
			}
		};
	}

	/**
	 * A null id keeps Smack's own packet id, and a null extXml adds no extension.
	 */
	private void send(XMPPConnection from, String to, Message.Type type, String id, String body, String extXml) {
		Message m = new Message(to, type);
		if (id != null)
			m.setPacketID(id);
		m.setBody(body);
		if (extXml != null)
			m.addExtension(ext(extXml));
		from.sendPacket(m);
	}

	/** XEP-0199 ping from c to the app: the reply also shows that the app has handled all c sent before. */
	private IQ ping(XMPPConnection c) {
		IQ ping = new IQ() {
			public String getChildElementXML() {
				return "<ping xmlns='urn:xmpp:ping'/>";
			}
		};
		// Addressed to the "Android" resource, the one the app's session uses.
		ping.setTo(me + "/Android");
		// The collector is registered before sending so the reply cannot be missed; nextResult
		// waits up to 10 s and gives null on timeout, and cancel() removes the collector.
		PacketCollector col = c.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		c.sendPacket(ping);
		IQ reply = (IQ) col.nextResult(10000);
		col.cancel();
		return reply;
	}

	private Packet next(XMPPConnection c, PacketFilter filter, Runnable action) {
		// Same order as ping(): the collector exists before the action runs, so a reply sent
		// during the action is still caught.
		PacketCollector col = c.createPacketCollector(filter);
		action.run();
		Packet p = col.nextResult(10000);
		col.cancel();
		return p;
	}

	private boolean notified(int id) {
		// Notifications are looked up by id; tests use either the sender's JID hashCode or
		// AppExitHelper's fixed ids.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id) != null;
	}

	private int storedRows(String jid, String body) {
		Cursor c = app.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, "jid = ? AND body = ?",
				new String[] { jid, body }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private ChatMessage find(MelodyService s, String jid, String body) {
		// Returns the first message with an equal body, or null when none matches.
		for (ChatMessage m : s.getMessages(me, jid).toArray(new ChatMessage[0]))
			if (body.equals(m.getBody()))
				return m;
		return null;
	}

	/** Both see each other's presence: the app adds the peer (K3), the peer adds the app, the app accepts (K6). */
	private void befriend(final MelodyService s) throws Exception {
		// With accept_all, the peer answers the app's subscribe by itself; the app then sends
		// "subscribed" back, and the wait ends only when each side sees the other available.
		peer.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		s.addContact(me, other, "Peer", null);
		peer.getRoster().createEntry(me, "Me", null);
		waitFor(() -> AppState.members.getMember(other) != null);
		Presence ok = new Presence(Presence.Type.subscribed);
		ok.setTo(other);
		s.getConnection(me).sendPacket(ok);
		waitFor(() -> peer.getRoster().getPresence(me).isAvailable() && s.getPresence(me, other).isAvailable());
	}

	/** A room made by the peer, which the app then joins as "apper" through the service. */
	private MultiUserChat room(MelodyService s, String name) throws Exception {
		// nanoTime % 1000000 keeps room names apart between runs.
		final String room = name + System.nanoTime() % 1000000 + ROOMS;
		MultiUserChat muc = new MultiUserChat(peer, room);
		muc.join("peerer");
		s.joinRoom(me, room, "apper", "");
		waitFor(() -> s.getJoinedRooms(me).containsKey(room));
		return muc;
	}

	@Test
	public void b1SplashStartsTheServiceWhichLogsInAndReportsOnline() throws Exception {
		TestSupport.addAccount(me, TestSupport.PASSWORD);
		final Button ok = (Button) splash().findViewById(R.id.account_ok);
		waitFor(() -> app.getString(R.string.online).equals(ok.getText().toString()));
		assertTrue(MelodyService.getInstance().isConnected());
		peer = TestSupport.peer(other);
		send(peer, me, Message.Type.chat, "1001", "listened", null);
		waitFor(() -> storedRows(other, "listened") == 1);
	}

	@Test
	public void connectionLostIsReportedAndMadeAgain() throws Exception {
		final MelodyService s = signIn();
		// The first connection is kept so the test can show that the reconnect made a new one.
		other.melody.ejabberd.XMPPConnection first = s.getConnection(me);
		// A second login as the same account with the same "Android" resource makes the server
		// drop the app's session, which the app must report with the CONNECTION_CLOSED broadcast.
		XMPPConnection kicker = new XMPPConnection(TestSupport.DOMAIN);
		kicker.connect();
		kicker.login(me.split("@")[0], TestSupport.PASSWORD, "Android");
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "org.alvenex.android.CONNECTION_CLOSED".equals(i.getAction())));
		assertFalse(s.isConnected());
		// Advancing the main looper by 11 s lets any delayed work posted there run before the test
		// waits for the connection.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		TestSupport.until(() -> s.isConnected());
		assertTrue(s.getConnection(me) != first);
	}

	@Test
	public void b2MessageIsStoredCountedAndNotified() throws Exception {
		final MelodyService s = signIn();
		send(peer, me, Message.Type.chat, "2001", "hello there", null);
		waitFor(() -> storedRows(other, "hello there") == 1);
		// One unread message is counted, and the notification's id is the sender JID's hashCode.
		assertEquals(1, AppState.memberCache.getItem(other).unreadCount);
		waitFor(() -> notified(other.hashCode()));
		assertNotNull(find(s, other, "hello there"));
	}

	@Test
	public void b2MessageOfTheOpenChatIsNotNotifiedAndBlockedSendersAreDropped() throws Exception {
		final MelodyService s = signIn();
		// With the sender's chat open, the message is still stored but neither counted nor
		// notified.
		s.setCurrentChat(other);
		send(peer, me, Message.Type.chat, "2101", "on screen", null);
		waitFor(() -> storedRows(other, "on screen") == 1);
		assertEquals(0, AppState.memberCache.getItem(other).unreadCount);
		assertFalse(notified(other.hashCode()));

		// The block list is keyed "jid_" plus the sender's local part; the service reconnects
		// before the next message is sent.
		app.getSharedPreferences("com.MeloDyTalk.block", 0).edit().putString("jid_" + other.split("@")[0], other.split("@")[0]).commit();
		s.reconnect();
		waitFor(() -> s.isConnected());
		send(peer, me, Message.Type.chat, "2102", "blocked text", null);
		// The ping reply shows the blocked message was already handled; idling the main looper
		// then runs any work it posted, so the zero row count is final.
		assertNotNull(ping(peer));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, storedRows(other, "blocked text"));
	}

	@Test
	public void b3RoomMessageIsKeptWithNickMentionNotifiedOwnEchoDelivered() throws Exception {
		final MelodyService s = signIn();
		MultiUserChat muc = room(s, "bgroom");
		final String room = muc.getRoom();
		muc.sendMessage("hi apper");
		waitFor(() -> notified(room.hashCode()));
		// The stored room message keeps the sender's nick, and the mention of "apper" is notified
		// under the room JID's hashCode.
		assertEquals("peerer", find(s, room, "hi apper").getNick());

		Member member = AppState.members.getMember(room);
		// The app's own room message comes back from the room, and that echo must move its status
		// to stlam.
		s.getRoomChats(me).get(room).sendMessage("my own", PreferenceManager.getDefaultSharedPreferences(app), member, "apper");
		waitFor(() -> find(s, room, "my own").getStatus() == DeliveryStatus.stlam);
	}

	@Test
	public void b3IgnoredNickIsDropped() throws Exception {
		final MelodyService s = signIn();
		MultiUserChat muc = room(s, "bgignore");
		BlockedOccupant ignored = new BlockedOccupant();
		ignored.name = "peerer";
		// Occupants are ignored by nick, so anything from "peerer" in this room must not be kept.
		AppState.blockedOccupants.add(ignored);
		muc.sendMessage("ignored words");
		assertNotNull(ping(peer));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(find(s, muc.getRoom(), "ignored words"));
	}

	@Test
	public void b4RoomPrivateMessageIsStoredAndNotified() throws Exception {
		final MelodyService s = signIn();
		final String from = room(s, "bgpriv").getRoom() + "/peerer";
		// The peer writes to room/apper, which the app receives from room/peerer; the message is
		// stored and notified under that full address.
		send(peer, from.replace("/peerer", "/apper"), Message.Type.chat, "4001", "psst", null);
		waitFor(() -> find(s, from, "psst") != null);
		waitFor(() -> notified(from.hashCode()));
	}

	@Test
	public void b4PrivateMessagesClosedAnswerWithANoticeAndDrop() throws Exception {
		final MelodyService s = signIn();
		String room = room(s, "bgclosed").getRoom();
		// With "nutmsgz" set, a private message is answered from room/apper with the pvvvvv text
		// and is not stored.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nutmsgz", true).commit();
		final String to = room + "/apper";
		Message notice = (Message) next(peer, p -> p instanceof Message && (room + "/apper").equals(p.getFrom()),
				() -> send(peer, to, Message.Type.chat, "4101", "psst", null));
		assertEquals(app.getString(R.string.pvvvvv), notice.getBody());
		assertNull(find(s, room + "/peerer", "psst"));
	}

	@Test
	public void b5ReceiptRequestAnsweredReceivedAndReadMarked() throws Exception {
		final MelodyService s = signIn();
		// A chat message carrying a receipt request must be answered with a "received" element
		// that carries its id, 5001.
		Message receipt = (Message) next(peer, p -> p.getExtension("received", "urn:xmpp:receipts") != null,
				() -> send(peer, me, Message.Type.chat, "5001", "ack me", "<request xmlns='urn:xmpp:receipts'/>"));
		assertTrue(receipt.getExtension("received", "urn:xmpp:receipts").toXML().contains("5001"));

		Member member = new Member();
		member.jid = other;
		// The app sends 5002; the peer's receipt for 5002 must set stlam, then a message with id
		// 5002 carrying a "reding" element must set red.
		s.sendMessage(new ChatMessage("5002", "now", member, "mine", true, "msg", DeliveryStatus.send, false, false,
				null, null, null, 0, null));
		send(peer, me, Message.Type.chat, null, null, "<received xmlns='urn:xmpp:receipts' id='5002'/>");
		waitFor(() -> find(s, other, "mine").getStatus() == DeliveryStatus.stlam);
		send(peer, me, Message.Type.chat, "5002", null, "<reding xmlns='reding'/>");
		waitFor(() -> find(s, other, "mine").getStatus() == DeliveryStatus.red);
	}

	@Test
	public void b6PresenceUpdatesTheContactAndRosterPushBroadcasts() throws Exception {
		final MelodyService s = signIn();
		befriend(s);
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "org.alvenex.android.UPDATE".equals(i.getAction())));
		// An available presence in dnd mode with status "busy" must give presenceStatus 5 and
		// statusText "(busy)", while the nickname "Peer" from addContact stays.
		Presence busy = new Presence(Presence.Type.available, "busy", 0, Presence.Mode.dnd);
		peer.sendPacket(busy);
		waitFor(() -> AppState.members.getMember(other).presenceStatus == 5);
		assertEquals("(busy)", AppState.members.getMember(other).statusText);
		assertEquals("Peer", AppState.members.getMember(other).nickname);
	}

	@Test
	public void b7SubscribeRequestBecomesARequestRowAndNotification() throws Exception {
		signIn();
		// The peer subscribes without the app asking, so the member appears as adfrind and the
		// request notification is posted.
		peer.getRoster().createEntry(me, "Me", null);
		waitFor(() -> AppState.members.getMember(other) != null);
		assertEquals(Member.MemberType.adfrind, AppState.members.getMember(other).type);
		waitFor(() -> notified(AppExitHelper.ID_REQUEST));
	}

	@Test
	public void b8InvitationBecomesAnInviteRowAndNotification() throws Exception {
		final MelodyService s = signIn();
		final String room = "bginv" + System.nanoTime() % 1000000 + ROOMS;
		MultiUserChat muc = new MultiUserChat(peer, room);
		muc.join("peerer");
		// The room is made password-protected before the invitation, so the notification text must
		// end with the reason and the password: ": come in (door7)".
		Form secret = muc.getConfigurationForm().createAnswerForm();
		secret.setAnswer("muc#roomconfig_passwordprotectedroom", true);
		secret.setAnswer("muc#roomconfig_roomsecret", "door7");
		muc.sendConfigurationForm(secret);
		muc.invite(me, "come in");
		final String local = room.split("@")[0];
		waitFor(() -> notified(AppExitHelper.ID_INVITE));
		CharSequence text = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(AppExitHelper.ID_INVITE)).getContentText();
		assertTrue(text.toString(), text.toString().startsWith(other) && text.toString().endsWith(": come in (door7)"));
		// The invited room is stored under its local part as an invite member whose status names
		// the inviter.
		assertEquals(Member.MemberType.invite, AppState.members.getMember(local).type);
		assertTrue(AppState.members.getMember(local).statusText.contains(other.split("@")[0]));
	}

	@Test
	public void b9PingIsAnsweredWithItsId() throws Exception {
		signIn();
		IQ reply = ping(peer);
		assertEquals(IQ.Type.RESULT, reply.getType());
	}

	@Test
	public void b10OfferedFileIsReceivedAndNotified() throws Exception {
		signIn();
		// Nine bytes of "file body" must arrive under the same file name in StoragePaths.imageDir,
		// followed by the file notification.
		File file = File.createTempFile("bgfile", ".txt");
		Files.write(file.toPath(), "file body".getBytes("UTF-8"));
		new FileTransferManager(peer).createOutgoingFileTransfer(me + "/Android").sendFile(file, "a file");
		final File got = new File(StoragePaths.imageDir, file.getName());
		waitFor(() -> got.exists() && got.length() == 9);
		assertEquals("file body", new String(Files.readAllBytes(got.toPath()), "UTF-8"));
		waitFor(() -> notified(AppExitHelper.ID_FILE));
	}

	@Test
	public void b11LeavingTheAppGoesAwayAndAScreenChangeComesBack() throws Exception {
		final MelodyService s = signIn();
		befriend(s);
		// Stopping the only screen must send away with the "last seen" status; starting another
		// screen and destroying the first must bring the presence back.
		ActivityController<restpas> screen = Robolectric.buildActivity(restpas.class).setup();
		screen.pause().stop();
		waitFor(() -> peer.getRoster().getPresence(me).getMode() == Presence.Mode.away);
		assertTrue(peer.getRoster().getPresence(me).getStatus().startsWith(app.getString(R.string.Thelasttimetheclockappeared)));
		Robolectric.buildActivity(restpas.class).setup();
		screen.destroy();
		waitFor(() -> peer.getRoster().getPresence(me).getMode() == null
				|| peer.getRoster().getPresence(me).getMode() == Presence.Mode.available);
	}

	@Test
	public void b11EachTimeTheAppIsLeftItGoesAwayAndEachReturnComesBack() throws Exception {
		ActivityController<MainActivity> main = TestSupport.launch(me);
		peer = TestSupport.peer(other);
		befriend(MelodyService.getInstance());
		// Two rounds check that every stop sends away and every return sends available with no
		// mode.
		for (int i = 0; i < 2; i++) {
			main.pause().stop();
			waitFor(() -> peer.getRoster().getPresence(me).getMode() == Presence.Mode.away);
			main.restart().resume();
			waitFor(() -> peer.getRoster().getPresence(me).isAvailable() && peer.getRoster().getPresence(me).getMode() == null);
		}
	}

	@Test
	public void b11TurningAScreenSendsNoAwayAndReturningToItComesBack() throws Exception {
		ActivityController<MainActivity> main = TestSupport.launch(me);
		peer = TestSupport.peer(other);
		befriend(MelodyService.getInstance());
		final AtomicInteger aways = new AtomicInteger();
		// Counts every away presence the peer receives, to show that a screen change sends none.
		peer.addPacketListener(p -> {
			if (((Presence) p).getMode() == Presence.Mode.away)
				aways.incrementAndGet();
		}, new PacketTypeFilter(Presence.class));
		shadowOf(main.get()).clickMenuItem(R.id.prefs);
		main.pause();
		ActivityController<Preferences> settings = Robolectric
				.buildActivity(Preferences.class, shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
		main.stop();
		// Recreating the settings screen while the main one is stopped must not count as leaving
		// the app; only the later stop does, so exactly one away arrives.
		settings.recreate();
		settings.pause().stop();
		waitFor(() -> peer.getRoster().getPresence(me).getMode() == Presence.Mode.away);
		assertEquals(1, aways.get());
		settings.restart().resume();
		waitFor(() -> peer.getRoster().getPresence(me).isAvailable() && peer.getRoster().getPresence(me).getMode() == null);
	}

	@Test
	public void b11AwayOptOutKeepsThePresence() throws Exception {
		final MelodyService s = signIn();
		// With "statusawayq" set, leaving the app keeps the presence instead of going away.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("statusawayq", true).commit();
		Robolectric.buildActivity(restpas.class).setup().pause().stop();
		assertFalse(s.isAway());
	}

	@Test
	public void b12VcardPhotoIsCachedForTheRosterRow() throws Exception {
		final MelodyService s = signIn();
		VCard card = new VCard();
		// The 5-byte avatar saved in the peer's vCard must be cached in StoragePaths.imageCacheDir
		// under the peer's JID, 5 bytes long, and the member's avatarPath must point at that file.
		card.setAvatar(new byte[] { 1, 2, 3, 4, 5 });
		card.save(peer);
		befriend(s);
		AvatarLoader.scheduleAvatarFetch(other);
		final File cached = new File(StoragePaths.imageCacheDir, other);
		waitFor(() -> cached.exists() && cached.length() == 5);
		waitFor(() -> cached.equals(new File(String.valueOf(AppState.members.getMember(other).avatarPath))));
	}

	@Test
	public void b13ServerErrorIsToastedInTheOpenChat() throws Exception {
		signIn();
		Robolectric.buildActivity(ActivityChatDetails.class, new Intent(app, ActivityChatDetails.class).putExtra("jid", other)).setup();
		// An error stanza sent to the open chat must be shown as a toast holding only the text
		// element's "Room is locked".
		send(peer, me + "/Android", Message.Type.error, "13", "x",
				"<error type='cancel'><not-allowed xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>Room is locked</text></error>");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Room is locked", ((android.widget.TextView) ShadowToast.getLatestToast().getView()).getText().toString());
	}

	@Test
	public void unknownRoomJoinIsReportedAndForgotten() throws Exception {
		final MelodyService s = signIn();
		// A room on an unknown domain must raise the ERROR broadcast and be dropped from both the
		// room chats and the joined rooms.
		final String room = "nowhere@conference.unknown.example";
		s.joinRoom(me, room, "apper", "");
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "org.alvenex.android.ERROR".equals(i.getAction())));
		assertFalse(s.getRoomChats(me).containsKey(room));
		assertFalse(s.getJoinedRooms(me).containsKey(room));
	}
}
