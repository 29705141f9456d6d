/*
 * Signs in a fresh account, gives it a balance through the server's bot, then drives the points
 * store, the colour and badge stores, the room boost and room chat, and checks what ends up in
 * preferences, toasts, dialogs and outgoing messages. setUp resets shared test state, signs in and
 * attaches a listener that records every outgoing Message, and helpers such as toBot search that
 * record for bodies sent to the bare domain. funds must run before a purchase, because it blocks
 * until PacketHandler.fundsValue holds the balance the screens check. Stored expiries are compared
 * with inAMonth, one calendar month from now in MM:dd:yyyy.
 */
package org.alvenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alvenex.R;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.listeners.PacketHandler;
import org.alvenex.android.mass.GoogleAdscolor;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mass.service;
import org.alvenex.android.room.nawrsimage.ImageAdapter;
import org.alvenex.android.room.nawrsimage.showimageactivete;
import org.alvenex.android.talk.AppState;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import other.melody.ejabberd.packet.Presence;

/** Points and purchases (X1-X7, X9): the points store, the bot's balance, the colour and badge stores, room boost, the message reward, what others see. */
@RunWith(RobolectricTestRunner.class)
public class PointsJobsTest {
	private MelodyService service;
	private SharedPreferences prefs;
	private String me;
	/**
	 * Thread-safe list: the recording listener adds from the connection's thread while tests
	 * iterate it from the test thread.
	 */
	private final List<Message> sent = new CopyOnWriteArrayList<Message>();
	/**
	 * The cast relies on the Message-only PacketTypeFilter this listener is registered with in
	 * setUp.
	 */
	private final PacketListener record = new PacketListener() {
		public void processPacket(Packet p) {
			sent.add((Message) p);
		}
	};

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		me = TestSupport.newAccount("points");
		service = TestSupport.signIn(me);
		// Only messages sent after this point are recorded, so toBot sees nothing the sign-in
		// itself sent.
		service.getConnection(me).addPacketSendingListener(record, new PacketTypeFilter(Message.class));
	}

	/** The server's bot: "your funds N" from the bare domain, sent as the server admin does. */
	private void funds(final String points) throws Exception {
		// The bot's text is the literal "your funds " followed by the amount, e.g. funds("1500")
		// sends "your funds 1500".
		TestSupport.botSays(me, "your funds " + points);
		// Waits for exact string equality, so a balance left over from earlier in the test does
		// not end the wait early.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PacketHandler.fundsValue.equals(points);
			}
		});
	}

	/** The app's message with this body to the server's bot, or null. */
	private Message toBot(String body) {
		// Returns the earliest match; sent keeps everything since setUp, so a second message with
		// the same body is never returned.
		for (Message m : sent)
			if (TestSupport.DOMAIN.equals(m.getTo()) && body.equals(m.getBody()))
				return m;
		return null;
	}

	private static String inAMonth() {
		Calendar c = Calendar.getInstance();
		// Calendar.add clamps the day when the next month is shorter, so the end of a long month
		// maps to the last day of the next one.
		c.add(Calendar.MONTH, 1);
		// Locale.US keeps the digits ASCII whatever the default locale, so the text matches the
		// suffix after "Golden/", "rainbow/" or "nawrs7/".
		return new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(c.getTime());
	}

	private static String nextStarted(Activity from) {
		// getNextStartedActivity consumes the recorded intent, so each call checks the next
		// started screen; it throws a NullPointerException when nothing was started.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work the click posted to the main looper before the caller asserts on its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Title of the latest dialog, which is then forgotten. */
	private static String takeTitle() {
		// String.valueOf turns a missing title into "null" instead of throwing.
		String title = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// Clearing the shadow's record makes the next getLatestDialog return only a dialog shown
		// after this call.
		ShadowDialog.reset();
		return title;
	}

	/** The latest dialog is the low-credit one with "Buy points"; pressing that opens the points store. */
	private static void lowCredit(Activity on) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The button label and title both have to match, so a different dialog with a positive
		// button fails here before it is clicked.
		assertEquals(on.getString(R.string.Buypoints), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(on.getString(R.string.Lowcredit), takeTitle());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// service here is the store activity class imported from the mass package, not the
		// MelodyService field.
		assertEquals(service.class.getName(), nextStarted(on));
	}

	private static String takeToast() {
		String text = ShadowToast.getTextOfLatestToast();
		// Resetting keeps a later takeToast or getTextOfLatestToast from seeing this toast again.
		ShadowToast.reset();
		return text;
	}

	private static void say(ActivityChatDetails chat, String text) {
		((EditText) chat.findViewById(R.id.messageInput)).setText(text);
		chat.findViewById(R.id.SendButton).performClick();
	}

	/** Toasts of the app's toast helper (a text view of their own) with this text. */
	private static int toasts(String text) {
		int n = 0;
		// Counts only toasts whose whole view is a TextView, the kind the app's helper builds;
		// standard toasts are read through ShadowToast elsewhere.
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			if (t.getView() instanceof TextView && text.equals(((TextView) t.getView()).getText().toString()))
				n++;
		return n;
	}

	private Message nextIn(MultiUserChat room, String body) {
		// Each wait lasts up to 10 seconds and skips messages with other bodies; null comes back
		// once a wait times out, and callers then throw on getFrom or getBody.
		Message m = room.nextMessage(10000);
		while (m != null && !body.equals(m.getBody()))
			m = room.nextMessage(10000);
		return m;
	}

	private View badgeCell(int position) {
		showimageactivete store = Robolectric.buildActivity(showimageactivete.class).setup().get();
		RecyclerView grid = (RecyclerView) store.findViewById(R.id.recyclerView);
		// RecyclerView binds no holders until measured and laid out; without this
		// findViewHolderForAdapterPosition returns null and the cast below throws.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 4000);
		return ((ImageAdapter.ImageHolder) grid.findViewHolderForAdapterPosition(position)).container;
	}

	/** A room the peer made (instant room) and the app joined, open in the app's room chat. */
	private ActivityChatDetails roomChat(MultiUserChat room) throws Exception {
		room.join("peer");
		// The peer joins first and then submits an empty form, which creates the room with default
		// settings so the app can join it.
		room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		return roomChat(room.getRoom());
	}

	/** Joins the room as the room list's join does, and opens it as the room list opens a joined room. */
	private ActivityChatDetails roomChat(final String jid) {
		service.joinRoom(me, jid, "me", null);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.getJoinedRooms(me).containsKey(jid);
			}
		});
		// Registers the room JID in AppState.members when absent, so the chat screen opened from
		// the intent finds a room entry.
		if (AppState.members.getMember(jid) == null) {
			Member m = new Member();
			m.jid = jid;
			m.type = Member.MemberType.room;
			m.nickname = jid;
			AppState.members.addMember(m);
		}
		return Robolectric.buildActivity(ActivityChatDetails.class,
				new Intent().putExtra("account", me).putExtra("jid", jid)).setup().get();
	}

	private MultiUserChat newRoom(XMPPConnection peer) {
		// System.nanoTime gives every call a new room name on the conference service.
		return new MultiUserChat(peer, "pts" + System.nanoTime() + "@conference." + TestSupport.DOMAIN);
	}

	@Test
	public void x1x2StoreShowsTheBotsBalanceLiveAndLeadsToTheColourAndBadgeStores() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.mtgr);
		Intent open = shadowOf(main).getNextStartedActivity();
		service store = Robolectric.buildActivity(service.class, open).setup().get();
		ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0))
				.getChildAt(0);
		TextView label = (TextView) list.getChildAt(0);
		// Before any bot message the balance label reads "0".
		assertEquals(store.getString(R.string.store_balance, "0"), label.getText().toString());
		funds("250000");
		// The label changes while the store stays open, so the balance is read live rather than
		// only at setup.
		TestSupport.waitFor(() -> store.getString(R.string.store_balance, "250000").equals(label.getText().toString()));
		list.getChildAt(1).performClick();
		// Child 1 only shows the not-paid toast and leaves the recorded balance unchanged.
		assertEquals(store.getString(R.string.store_not_paid), ShadowToast.getTextOfLatestToast());
		assertEquals("250000", PacketHandler.fundsValue);
		list.getChildAt(5).performClick();
		assertEquals(GoogleAdscolor.class.getName(), nextStarted(store));
		list.getChildAt(6).performClick();
		assertEquals(showimageactivete.class.getName(), nextStarted(store));
	}

	@Test
	public void x3x4ColourStoreSellsAColourAndTheRainbowForAMonth() throws Exception {
		// 200000 is the lowest balance at which the rainbow sells;
		// lowCreditStopsEachPurchaseAtTheDialogThatOpensTheStore shows 199999 being refused.
		funds("200000");
		GoogleAdscolor store = Robolectric.buildActivity(GoogleAdscolor.class).setup().get();
		store.findViewById(R.id.color_id_wrdy).performClick();
		assertEquals("Golden/" + inAMonth(), prefs.getString("msgcolornew", "@"));
		assertEquals(store.getString(R.string.Colorchangedsuccessfully), ShadowToast.getTextOfLatestToast());
		store.findViewById(R.id.color_id_rainbow).performClick();
		assertEquals("rainbow/" + inAMonth(), prefs.getString("msgcolornew", "@"));
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both bodies are checked only for being sent to the bare domain; their order is
				// not checked.
				return toBot("hjkl") != null && toBot("changecolorrainbow") != null;
			}
		});
	}

	@Test
	public void x5BadgeStoreSellsABadgeAtItsPriceForAMonth() throws Exception {
		// 15000 is the price of badge 6: the low-credit test shows 14999 refused for the same
		// cell.
		funds("15000");
		badgeCell(6).performClick();
		assertEquals("nawrs7/" + inAMonth(), prefs.getString("nawrsimage", "@"));
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return toBot("nawrsimage") != null && "15000".equals(toBot("nawrsimage").getSubject());
			}
		});
	}

	@Test
	public void x6BoostReachesTheBotAndTheRoomsOccupants() throws Exception {
		XMPPConnection peer = TestSupport.peer(TestSupport.newAccount("peer"));
		MultiUserChat room = newRoom(peer);
		ActivityChatDetails chat = roomChat(room);
		// 1500 is enough to boost; the low-credit test shows 1499 refused.
		funds("1500");
		shadowOf(chat).clickMenuItem(R.id.boost);
		confirm();
		assertEquals(1, toasts(chat.getString(R.string.UPLOADROOMMSG)));
		// The peer sees the boost notice as a room message from the app's nickname "me".
		assertEquals(room.getRoom() + "/me", nextIn(room, "is Upload Room").getFrom());
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return toBot("uploadesasf") != null && toBot("nkats") != null;
			}
		});
		// The subject carries the room's local part, e.g. "pts123@conference.<domain>" gives
		// "pts123".
		assertEquals(room.getRoom().split("@")[0], toBot("uploadesasf").getSubject());
		peer.disconnect();
	}

	@Test
	public void x7RoomMessagesCountToTheGiftNoticeAndToTheDailyRewardAt1000() throws Exception {
		XMPPConnection peer = TestSupport.peer(TestSupport.newAccount("peer"));
		MultiUserChat room = newRoom(peer);
		ActivityChatDetails chat = roomChat(room);
		for (int i = 1; i <= 5; i++)
			say(chat, "hello " + i);
		// Each message sent in the room adds one to the counter under "svd_posqzsd".
		assertEquals(5, prefs.getInt("svd_posqzsd", 0));
		confirm();
		assertEquals(chat.getString(R.string.Systemgifts), takeTitle());
		assertEquals("ok", prefs.getString("okfhmt", "no"));
		// Every media source gets a 1000 ms duration, so whatever sound the app plays has media
		// info in the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// The reward may go out over a connection created after setUp, so each new connection gets
		// the same recorder; the finally block removes the hook so it does not outlive this test.
		ConnectionCreationListener watch = new ConnectionCreationListener() {
			public void connectionCreated(Connection c) {
				c.addPacketSendingListener(record, new PacketTypeFilter(Message.class));
			}
		};
		Connection.addConnectionCreationListener(watch);
		final String today = new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(new Date());
		try {
			// Messages 6 to 1001 make 1001 in all; the counter reads 1 afterwards, so the 1000th
			// message ends the count and the 1001st starts a new one.
			for (int i = 6; i <= 1001; i++)
				say(chat, "hello " + i);
			TestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return toBot("nkats") != null && today.equals(prefs.getString("yumponticezxc", ""));
				}
			});
		} finally {
			Connection.removeConnectionCreationListener(watch);
		}
		// takeTitle cleared the dialog record after the gift notice, so this is the only dialog
		// shown since then.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(chat.getString(R.string.Congratulations), takeTitle());
		assertEquals(1, prefs.getInt("svd_posqzsd", 0));
		// The chat is reopened to check that a second reward is not given the same day, once
		// today's date is stored under "yumponticezxc".
		chat = roomChat(room.getRoom());
		say(chat, "once a day");
		assertEquals("once a day", nextIn(room, "once a day").getBody());
		// The message still reaches the room, but the counter stays at 1.
		assertEquals(1, prefs.getInt("svd_posqzsd", 0));
		peer.disconnect();
	}

	@Test
	public void x9OccupantsSeeMyBoughtColourAndBadge() throws Exception {
		funds("15000");
		Robolectric.buildActivity(GoogleAdscolor.class).setup().get().findViewById(R.id.color_id_wrdy).performClick();
		badgeCell(6).performClick();
		XMPPConnection peer = TestSupport.peer(TestSupport.newAccount("peer"));
		final MultiUserChat room = newRoom(peer);
		ActivityChatDetails chat = roomChat(room);
		final String occupant = room.getRoom() + "/me";
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return room.getOccupantPresence(occupant) != null;
			}
		});
		// The occupant presence is wrapped in the app's Presence type to read its fields: lang
		// holds the colour and getnato the badge.
		Presence joined = Presence.of(room.getOccupantPresence(occupant));
		assertEquals("Golden/" + inAMonth(), joined.getLang());
		assertEquals("nawrs7/" + inAMonth(), joined.getnato());
		((EditText) chat.findViewById(R.id.messageInput)).setText("hi");
		chat.findViewById(R.id.SendButton).performClick();
		Message got = nextIn(room, "hi");
		// On messages the colour travels in the thread field and the badge in the file type.
		assertEquals("Golden/" + inAMonth(), got.getThread());
		assertEquals("nawrs7/" + inAMonth(), other.melody.ejabberd.packet.Message.of(got).getFileType());
		peer.disconnect();
	}

	@Test
	public void lowCreditStopsEachPurchaseAtTheDialogThatOpensTheStore() throws Exception {
		// No funds call has run yet, so the first purchase happens with no recorded balance.
		GoogleAdscolor colours = Robolectric.buildActivity(GoogleAdscolor.class).setup().get();
		colours.findViewById(R.id.color_id_wrdy).performClick();
		lowCredit(colours);
		funds("199999");
		colours.findViewById(R.id.color_id_rainbow).performClick();
		lowCredit(colours);
		funds("14999");
		View badge = badgeCell(6);
		badge.performClick();
		lowCredit((Activity) badge.getContext());
		// Refused purchases leave both preferences at the "@" default.
		assertEquals("@", prefs.getString("msgcolornew", "@"));
		assertEquals("@", prefs.getString("nawrsimage", "@"));
		XMPPConnection peer = TestSupport.peer(TestSupport.newAccount("peer"));
		ActivityChatDetails chat = roomChat(newRoom(peer));
		funds("1499");
		shadowOf(chat).clickMenuItem(R.id.boost);
		confirm();
		lowCredit(chat);
		// None of the four purchases sent anything to the bot.
		for (String body : new String[] { "hjkl", "changecolorrainbow", "nawrsimage", "uploadesasf" })
			assertNull(toBot(body));
		peer.disconnect();
	}

	@Test
	public void withTheConnectionLostColourBadgeAndBoostSayTryAgainLater() throws Exception {
		XMPPConnection peer = TestSupport.peer(TestSupport.newAccount("peer"));
		ActivityChatDetails chat = roomChat(newRoom(peer));
		// The balance is recorded before the connection drops, so the purchases pass the credit
		// check and fail only when they try to send.
		funds("250000");
		service.getConnection(me).disconnect();
		String later = chat.getString(R.string.Tryagainlater);
		Robolectric.buildActivity(GoogleAdscolor.class).setup().get().findViewById(R.id.color_id_wrdy).performClick();
		assertEquals(later, takeToast());
		badgeCell(6).performClick();
		assertEquals(later, takeToast());
		shadowOf(chat).clickMenuItem(R.id.boost);
		confirm();
		// The boost's failure note is a custom-view toast, so it is counted with toasts rather
		// than read through ShadowToast.
		assertEquals(1, toasts(later));
		assertEquals("@", prefs.getString("msgcolornew", "@"));
		assertEquals("@", prefs.getString("nawrsimage", "@"));
		peer.disconnect();
	}
}
