/*
 * Drives the Rooms tab and the room chat in Robolectric against a live server, and doubles as the
 * fixture RoomAdminJobsTest builds on. setUp resets TestSupport, creates two accounts, connects
 * the other one directly as peer, signs the app in as me and starts MainActivity. room() has peer
 * create a room; row() and find() locate it in the Rooms tab, refreshing while it is absent.
 * tap(), join(), chatOf() and opened() follow the app from the tap through the started intent to a
 * set-up ActivityChatDetails. shows() and button() search view trees for text.
 */
package org.alvenex.android;

import static org.alvenex.android.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.time.Duration;

import org.alvenex.R;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.listeners.PacketHandler;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.room.RoomInfo;
import org.alvenex.android.room.RoomListFragment;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import other.melody.ejabberd.packet.Presence;

/** Rooms (R1-R9): the Rooms tab, creating and joining rooms, the room chat and its drawers. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {
	/**
	 * Suffix turning a room's local part into its full jid; tests both build and compare room jids
	 * with it.
	 */
	static final String MUC = "@conference.messenger.example";
	String me, other;
	XMPPConnection peer;
	MelodyService service;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		me = TestSupport.newAccount("rm");
		other = TestSupport.newAccount("ro");
		peer = TestSupport.peer(other);
		service = TestSupport.signIn(me);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** A room that the other phone creates (its owner) and stays in as nick. */
	static MultiUserChat room(XMPPConnection owner, String nick) throws Exception {
		// nanoTime makes each room name unique on the shared server; submitting an empty submit
		// form accepts the default configuration, which a newly created room needs before others
		// can enter it.
		MultiUserChat muc = new MultiUserChat(owner, "r" + System.nanoTime() + MUC);
		muc.join(nick);
		muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		return muc;
	}


	/**
	 * Depth-first: true when any TextView in the tree contains the text as a substring, not only
	 * an exact match.
	 */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	RoomListFragment tab() {
		// Returns the first RoomListFragment among MainActivity's fragments, and throws when the
		// Rooms tab has none.
		for (Object f : main.getSupportFragmentManager().getFragments())
			if (f instanceof RoomListFragment)
				return (RoomListFragment) f;
		throw new AssertionError("no Rooms tab");
	}

	ListView roomsTab() {
		return (ListView) tab().getView().findViewById(R.id.recyclerView);
	}

	/** The room's row; a pull-down on the Rooms tab first while it is not listed. */
	int row(String jid) {
		// When the room is not listed, the current adapter is remembered and a refresh is
		// triggered; the wait needs a new adapter instance that lists the jid, so a refresh that
		// kept the same adapter never satisfies it.
		ListView list = roomsTab();
		if (find(list, jid) < 0) {
			Object before = list.getAdapter();
			tab().onRefresh();
			until(() -> list.getAdapter() != before && find(list, jid) >= 0);
		}
		return find(list, jid);
	}

	static int find(ListView list, String jid) {
		// Returns the index of the RoomInfo row with that jid, or -1; every item is expected to be
		// a RoomInfo.
		for (int i = 0; i < list.getCount(); i++)
			if (((RoomInfo) list.getItemAtPosition(i)).jid.equals(jid))
				return i;
		return -1;
	}

	/** Taps the room in the Rooms tab; returns the dialog it shows. */
	Dialog tap(String jid) {
		ListView list = roomsTab();
		int row = row(jid);
		// Clicks with a row view built by the adapter, so the listener gets a real row view rather
		// than null.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return ShadowDialog.getLatestDialog();
	}

	/** R7: the room chat that the join opened. */
	ActivityChatDetails opened(String jid) {
		ActivityChatDetails chat = chatOf(jid);
		// The chat starting is not enough: the service must also have registered the room as
		// joined.
		assertTrue(service.getJoinedRooms(me).containsKey(jid));
		return chat;
	}

	/** The room chat that the Rooms tab started. */
	ActivityChatDetails chatOf(String jid) {
		// A one-element array lets the lambda keep the intent; getNextStartedActivity consumes it,
		// so each started chat can be taken only once.
		Intent[] chat = { null };
		until(() -> (chat[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(jid, chat[0].getStringExtra("jid"));
		return Robolectric.buildActivity(ActivityChatDetails.class, chat[0]).setup().get();
	}

	/** R5 from the Rooms tab: tap, Join; returns the room chat. */
	ActivityChatDetails join(String jid) {
		// The dialog's positive button is Join; it leads to the started chat, which opened()
		// checks.
		tap(jid).findViewById(R.id.positive_button).performClick();
		return opened(jid);
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	@Test
	public void r1r5r7BrowseJoinAndOpenTwoRooms() throws Exception {
		// Both rooms contain only the owner, so each row shows an occupant count of "1/100"; the
		// rank shows the row index plus one, e.g. row 0 shows "1".
		String first = room(peer, "boss").getRoom(), second = room(peer, "boss").getRoom();
		for (String jid : new String[] { first, second }) {
			ListView list = roomsTab();
			int row = row(jid);
			View item = list.getAdapter().getView(row, null, list);
			assertEquals("" + (row + 1), ((TextView) item.findViewById(R.id.room_item_rank_tv)).getText());
			assertEquals("1/100", ((TextView) item.findViewById(R.id.room_list_occupantcount)).getText());
			ActivityChatDetails chat = join(jid);
			assertTrue(shows(chat.getWindow().getDecorView(), jid.split("@")[0]));
			assertEquals(me.split("@")[0], service.getRoomChats(me).get(jid).getNickname());
		}
	}

	@Test
	public void r2RoomIconShowsTheRoomAndItsButtonJoins() throws Exception {
		String jid = room(peer, "boss").getRoom();
		ListView list = roomsTab();
		int row = row(jid);
		list.getAdapter().getView(row, null, list).findViewById(R.id.room_icon).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(shows(info.findViewById(R.id.address), jid.split("@")[0]));
		click(info.getWindow().getDecorView(), R.id.bt_send_message);
		opened(jid);
	}

	@Test
	public void r3VisitorsListsTheOccupantsAndJoins() throws Exception {
		String jid = room(peer, "boss").getRoom();
		click(tap(jid).getWindow().getDecorView(), R.id.positive_buttonx);
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listisx) != null);
		Dialog visitors = ShadowDialog.getLatestDialog();
		ListView nicks = (ListView) visitors.findViewById(R.id.listisx);
		assertEquals("boss", nicks.getItemAtPosition(0));
		click(visitors.getWindow().getDecorView(), R.id.joine_button);
		opened(jid);
	}

	@Test
	public void r3WithoutConnectionSaysTryAgainLater() throws Exception {
		String jid = room(peer, "boss").getRoom();
		Dialog dialog = tap(jid);
		service.disconnect();
		click(dialog.getWindow().getDecorView(), R.id.positive_buttonx);
		until(() -> shows(main.getWindow().getDecorView(), main.getString(R.string.Tryagainlater)));
	}

	Dialog addRoom(String name) {
		// Opens the add_rooms menu item, types the name and presses the positive button; the
		// dialog is returned so callers can read the field error.
		shadowOf(main).clickMenuItem(R.id.add_rooms);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.room_name)).setText(name);
		click(dialog.getWindow().getDecorView(), R.id.positive_button);
		return dialog;
	}

	@Test
	public void r4CreateRoomWithEnoughPointsJoinsItAndRefusesBadNames() throws Exception {
		TestSupport.botSays(me, "your funds20000");
		until(() -> "20000".equals(PacketHandler.fundsValue));
		for (String bad : new String[] { "", "a@b" }) {
			EditText name = (EditText) addRoom(bad).findViewById(R.id.room_name);
			assertEquals(bad.isEmpty() ? "رجاء اضف اسم الغرفة" : "اسم غرفة خاطئ", name.getError());
		}
		String name = "new" + System.nanoTime();
		// A valid name creates the room and opens its chat under name + MUC.
		addRoom(name);
		opened(name + MUC);
		MultiUserChat seen = new MultiUserChat(peer, name + MUC);
		seen.join("guest");
		// Waits until another connection sees the room occupied, so creating the same name again
		// is refused with a toast.
		until(() -> seen.getOccupants().hasNext());
		addRoom(name);
		assertEquals("هذه الغرفة موجودة مسبقا", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void r4LowCreditOffersPoints() throws Exception {
		TestSupport.botSays(me, "your funds9999");
		until(() -> "9999".equals(PacketHandler.fundsValue));
		addRoom("cheap" + System.nanoTime());
		AlertDialog low = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.Lowcredit), shadowOf(low).getTitle());
		assertFalse(service.getJoinedRooms(me).containsKey("cheap" + MUC));
	}

	@Test
	public void r5r6TakenNickOffersReEnterWithAnotherNick() throws Exception {
		MultiUserChat owned = room(peer, me.split("@")[0]);
		String jid = owned.getRoom();
		tap(jid).findViewById(R.id.positive_button).performClick();
		until(() -> shows(main.getWindow().getDecorView(), main.getString(R.string.Thisnameisintheroom)));
		assertFalse(service.getJoinedRooms(me).containsKey(jid));
		Button reEnter = button(main.getWindow().getDecorView(), main.getString(R.string.Re_enter));
		// Re_enter joins with my nickname plus "-".
		reEnter.performClick();
		opened(jid);
		assertEquals(me.split("@")[0] + "-", service.getRoomChats(me).get(jid).getNickname());
	}

	/** Menu sidebar: the occupant drawer slides open (frame by frame) and lists the occupants. */
	static ListView sidebar(ActivityChatDetails chat) {
		// Advances any running drawer animation for ten frames of 100 ms, so a drawer still
		// sliding from an earlier state settles before it is checked.
		DrawerLayout layout = (DrawerLayout) chat.findViewById(R.id.drawer_layout);
		for (int frame = 0; frame < 10; frame++) {
			layout.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// The sidebar menu item is clicked only while the drawer is not already open; the wait
		// keeps computing scroll until it reports open.
		if (!layout.isDrawerOpen(GravityCompat.END))
			shadowOf(chat).clickMenuItem(R.id.sidebar);
		until(() -> {
			layout.computeScroll();
			return layout.isDrawerOpen(GravityCompat.END);
		});
		return (ListView) chat.findViewById(R.id.right_drawer);
	}

	/**
	 * Depth-first search for a Button whose text equals the given text exactly; null when none
	 * matches.
	 */
	static Button button(View v, String text) {
		if (v instanceof Button && ((TextView) v).getText().toString().equals(text))
			return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null)
				return b;
		}
		return null;
	}

	@Test
	public void r5WithoutConnectionOffersRestartOrSaysNoConnection() throws Exception {
		String jid = room(peer, "boss").getRoom();
		Dialog dialog = tap(jid);
		service.getConnection(me).disconnect();
		dialog.findViewById(R.id.positive_button).performClick();
		until(() -> button(main.getWindow().getDecorView(), main.getString(R.string.Restart)) != null);
		service.disconnect();
		tap(jid).findViewById(R.id.positive_button).performClick();
		until(() -> shows(main.getWindow().getDecorView(), main.getString(R.string.Noconnectioncurrentlyavailable)));
		assertFalse(service.getJoinedRooms(me).containsKey(jid));
	}

	@Test
	public void r8SendTextReachesTheRoomAndIsMarkedDelivered() throws Exception {
		// Each text must reach the owner's room object; messages without a body are skipped.
		MultiUserChat owned = room(peer, "boss");
		ActivityChatDetails chat = join(owned.getRoom());
		for (String text : new String[] { "hello room", "second line" }) {
			((EditText) chat.findViewById(R.id.messageInput)).setText(text);
			click(chat.getWindow().getDecorView(), R.id.SendButton);
			Message got;
			do
				got = owned.nextMessage(10000);
			while (got.getBody() == null);
			assertEquals(text, got.getBody());
			// Waits until the stored copy of the sent text has the stlam delivery status.
			until(() -> {
				for (ChatMessage m : service.getMessages(me, owned.getRoom()))
					if (text.equals(m.getBody()) && m.getStatus() == ChatMessage.DeliveryStatus.stlam)
						return true;
				return false;
			});
		}
	}

	@Test
	public void r9OccupantDrawerGroupsOwnersAndParticipants() throws Exception {
		MultiUserChat owned = room(peer, "boss");
		ActivityChatDetails chat = join(owned.getRoom());
		ListView drawer = sidebar(chat);
		until(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() == 4);
		assertTrue(shows(drawer.getAdapter().getView(0, null, drawer), "Owners (1)"));
		assertTrue(shows(drawer.getAdapter().getView(1, null, drawer), "boss"));
		assertTrue(shows(drawer.getAdapter().getView(3, null, drawer), me.split("@")[0]));
		// A presence is built with the app's Presence class using language "rainbow", then copied
		// into a Smack presence sent to boss's occupant jid; boss's row must then show its namenew
		// view.
		Presence style = new Presence(Presence.Type.available);
		style.setLanguage("rainbow");
		org.jivesoftware.smack.packet.Presence rainbow = new org.jivesoftware.smack.packet.Presence(
				org.jivesoftware.smack.packet.Presence.Type.available);
		style.copyTo(rainbow);
		rainbow.setTo(owned.getRoom() + "/boss");
		peer.sendPacket(rainbow);
		View[] row = { null };
		until(() -> (row[0] = drawer.getAdapter().getView(1, null, drawer)).findViewById(R.id.namenew).getVisibility() == View.VISIBLE);
		// Row 3 is rendered into the recycled view of row 1, whose name view must again be visible
		// and show my nickname.
		View mine = drawer.getAdapter().getView(3, row[0], drawer);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.name).getVisibility());
		assertEquals(me.split("@")[0], ((TextView) mine.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void m2SearchKeepsRoomsWhoseNameHasCapitals() throws Exception {
		// Gives one room a name starting with capitals; calling row() for each room makes sure all
		// three are listed before searching.
		String title = "Tea" + System.nanoTime();
		MultiUserChat titled = new MultiUserChat(peer, "r" + System.nanoTime() + MUC);
		titled.join("boss");
		Form form = titled.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomname", title);
		titled.sendConfigurationForm(form);
		String[] jids = { titled.getRoom(), room(peer, "boss").getRoom(), room(peer, "boss").getRoom() };
		for (String jid : jids)
			row(jid);
		((SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_searchv).getActionView())
				.setQuery(title.substring(0, 8), false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, roomsTab().getCount());
		assertEquals(titled.getRoom(), ((RoomInfo) roomsTab().getItemAtPosition(0)).jid);
	}
}
