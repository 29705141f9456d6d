/*
 * Drives the app's room chat in Robolectric against a live XMPP server, beyond the basics covered
 * in RoomJobsTest. setUp uses RoomJobsTest as a fixture: it signs in, has the other account create
 * a room as "boss", puts a third connection in it as "guest", and joins through the Rooms tab.
 * Each test therefore starts inside an open ActivityChatDetails. Helpers reach the occupant
 * drawer's long-press menu, the navigation drawer's items, the reason dialog and launched
 * activities, while line() and heard() read what each side stored or received. Tests needing
 * rights first call iAm, which waits until the app's own occupant record shows the new
 * affiliation.
 */
package org.alvenex.android;

import static org.alvenex.android.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alvenex.R;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.Chats.ChatSource;
import org.alvenex.android.MemberAdapter.chatlist.ChatEntry;
import org.alvenex.android.MemberAdapter.chatlist.ChatListFragment;
import org.alvenex.android.mass.DataFormActivity;
import org.alvenex.android.room.Owner;
import org.alvenex.android.room.SubjectActivity;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Rooms (R10-R27): the occupants' menu, the room menu (owner lists, subject, avatar, invite, leave) and the room's events. */
@RunWith(RobolectricTestRunner.class)
public class RoomAdminJobsTest {
	/**
	 * Used as a fixture holder, not run as a test: its setUp and helpers supply the signed-in
	 * service, the other phone's connection (peer), MainActivity and the Rooms-tab navigation.
	 */
	private final RoomJobsTest app = new RoomJobsTest();
	private MultiUserChat boss, guest;
	/**
	 * nick is the local part of my account, the nickname the app joins with by default, so my
	 * occupant jid is room + "/" + nick.
	 */
	private String room, guestJid, nick;
	private XMPPConnection guestPhone;
	private ActivityChatDetails chat;

	/** I joined the other phone's room through the Rooms tab; a third account sits in it as "guest". */
	@Before
	public void setUp() throws Exception {
		// Must run first: it resets TestSupport and creates me, other and peer, which every
		// following line uses.
		app.setUp();
		boss = RoomJobsTest.room(app.peer, "boss");
		room = boss.getRoom();
		// A separate account and connection, so kicks, bans and ignores act on someone other than
		// the room's owner.
		guestJid = TestSupport.newAccount("rg");
		guestPhone = TestSupport.peer(guestJid);
		guest = new MultiUserChat(guestPhone, room);
		guest.join("guest");
		// For an account "a@b", nick is "a".
		nick = app.me.split("@")[0];
		// Taps the room in the Rooms tab and presses Join, so every test starts from the app's own
		// join path; the returned chat is the activity the tests drive.
		chat = app.join(room);
	}

	/** The room owner (other phone) sets an affiliation (muc#admin). */
	private void affiliate(String jid, String affiliation) throws Exception {
		// Builds a raw muc#admin IQ set carrying one item for the jid; the role is passed as null
		// so only the affiliation is set.
		MUCAdmin iq = new MUCAdmin();
		iq.setTo(room);
		iq.setType(IQ.Type.SET);
		MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
		item.setJid(jid);
		iq.addItem(item);
		// The collector is created before sendPacket and filtered by the packet id, so the reply
		// cannot arrive unseen; a refusal or a missing reply within Smack's reply timeout fails
		// the test.
		PacketCollector answer = app.peer.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		app.peer.sendPacket(iq);
		assertEquals(IQ.Type.RESULT, ((IQ) answer.nextResult(SmackConfiguration.getPacketReplyTimeout())).getType());
	}

	private void iAm(String affiliation) throws Exception {
		affiliate(app.me, affiliation);
		// Waits until the app's own copy of the room, reached through the service's room chats
		// keyed by room jid, reports my occupant (room/nick) with the new affiliation; menus built
		// before that would still offer the old rights.
		until(() -> affiliation.equals(app.service.getRoomChats(app.me).get(room).getOccupant(room + "/" + nick).getAffiliation()));
	}

	/** Long-press on the occupant in the occupant drawer; returns the menu. */
	private AlertDialog occupantMenu(String who) {
		ListView drawer = RoomJobsTest.sidebar(chat);
		// Presences arrive asynchronously, so the occupant may not be listed yet when the drawer
		// opens.
		until(() -> position(drawer, who) >= 0);
		int i = position(drawer, who);
		// Calls the long-click listener directly and asserts it consumed the event; the menu it
		// opens is then the latest dialog.
		assertTrue(drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, i, i));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private int position(ListView drawer, String who) {
		// Returns the row whose ListItem jid is room/who, or -1 while the drawer has no adapter or
		// no such row.
		for (int i = 0; drawer.getAdapter() != null && i < drawer.getAdapter().getCount(); i++)
			if (((ListItem) drawer.getAdapter().getItem(i)).getJid().equals(room + "/" + who))
				return i;
		return -1;
	}

	private void choose(AlertDialog menu, int item) {
		// Clicks by index, so the tests depend on the occupant menu's order: a reordered or added
		// entry shifts every index used below.
		shadowOf(menu).clickOnItem(item);
	}

	/** The reason dialog of kick and ban: types it and presses OK. */
	private void reason(String text) {
		// The kick and ban reason dialog reuses the nick_edit field; idling the main looper runs
		// whatever OK posted before the caller checks the result.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.nick_edit)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void nav(int item) {
		// The NavigationView is the first child of the nav_viewz container;
		// performIdentifierAction returns true only when the item was handled, which the assert
		// requires.
		NavigationView nav = (NavigationView) ((android.view.ViewGroup) chat.findViewById(R.id.nav_viewz)).getChildAt(0);
		assertTrue(nav.getMenu().performIdentifierAction(item, 0));
	}

	private boolean line(String text) {
		// Searches the messages the service stored for this room; the tests also match the room's
		// event lines (joins, kicks, nick changes) this way, by substring.
		for (ChatMessage m : app.service.getMessages(app.me, room))
			if (m.getBody() != null && m.getBody().contains(text))
				return true;
		return false;
	}

	private <T extends Activity> T started(Class<T> type) {
		// Takes the next intent the chat started, checks its target class, then builds and sets up
		// that activity with the same intent so its extras reach it.
		Intent intent = shadowOf(chat).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void r11r10MentionThenChatPrivately() throws Exception {
		// Item 1 puts "boss: " in the input; a plain click on another occupant then starts a
		// private chat whose jid extra is that occupant's full room jid.
		choose(occupantMenu("boss"), 1);
		assertEquals("boss: ", ((EditText) chat.findViewById(R.id.messageInput)).getText().toString());
		ListView drawer = RoomJobsTest.sidebar(chat);
		int i = position(drawer, "guest");
		drawer.performItemClick(null, i, i);
		assertEquals(room + "/guest", shadowOf(chat).getNextStartedActivity().getStringExtra("jid"));
	}

	@Test
	public void r12MessageTheStaffNeedsText() throws Exception {
		// Item 2 opens the message-to-staff dialog; pressing send with empty text must only set
		// the field error.
		choose(occupantMenu("guest"), 2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText text = (EditText) dialog.findViewById(R.id.help_description_tv);
		dialog.findViewById(R.id.help_description_button).performClick();
		assertEquals(chat.getString(R.string.Iforgottowritethemessage), text.getError());
		XMPPConnection staff = TestSupport.peer(TestSupport.admin());
		// The collector on the staff connection is opened before the second send, so the message
		// cannot arrive unseen; the sender is compared by its bare jid.
		PacketCollector inbox = staff.createPacketCollector(new PacketTypeFilter(Message.class));
		text.setText("please help");
		dialog.findViewById(R.id.help_description_button).performClick();
		assertEquals(chat.getString(R.string.Messagesentsuccessfully), ShadowToast.getTextOfLatestToast());
		Message got = (Message) inbox.nextResult(10000);
		assertEquals("please help", got.getBody());
		assertEquals(app.me, got.getFrom().split("/")[0]);
		staff.disconnect();
	}

	@Test
	public void r13IgnoredOccupantIsDroppedUntilUnignored() throws Exception {
		// Item 3 ignores the guest; the guest's message is sent before the boss's, so once the
		// boss's line is stored the guest's would have been too, and its absence shows it was
		// dropped.
		choose(occupantMenu("guest"), 3);
		guest.sendMessage("ignored words");
		boss.sendMessage("boss words");
		until(() -> line("boss words"));
		assertFalse(line("ignored words"));
		AlertDialog menu = occupantMenu("guest");
		// For an ignored occupant, item 3's label becomes the unblock text, and choosing it lets
		// the guest's messages through again.
		assertEquals(chat.getString(R.string.unblock), menu.getListView().getAdapter().getItem(3));
		choose(menu, 3);
		guest.sendMessage("heard again");
		until(() -> line("heard again"));
	}

	@Test
	public void r14InviteAContact() throws Exception {
		// Only an owner is offered the invite; the friend's listener is registered before
		// inviting, and the array carries the room and reason out of the listener.
		iAm("owner");
		String friend = TestSupport.newAccount("rf");
		XMPPConnection friendPhone = TestSupport.peer(friend);
		String[] got = new String[2];
		MultiUserChat.addInvitationListener(friendPhone, (conn, r, inviter, why, password, message) -> {
			got[0] = r;
			got[1] = why;
		});
		// The invite dialog picks from the roster, so the test waits until the friend is in it
		// before opening item_4 and choosing row 0.
		app.service.addContact(app.me, friend, "friend", null);
		until(() -> app.service.getRoster(app.me).getEntry(friend) != null);
		nav(R.id.text_with_badge_item_4);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) why.findViewById(R.id.nick_edit)).setText("come in");
		why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> got[1] != null);
		assertEquals(room, got[0]);
		assertEquals("come in", got[1]);
	}

	@Test
	public void r15r26OwnerKicksAndTheRoomSaysSo() throws Exception {
		// As owner the occupant menu has 7 entries; item 5 kicks with a reason, and the room line
		// reads nick, kicked text, then the reason in brackets, e.g. "guest " + Hekicked +
		// "(spam)".
		iAm("owner");
		AlertDialog menu = occupantMenu("guest");
		assertEquals(7, menu.getListView().getAdapter().getCount());
		choose(menu, 5);
		reason("spam");
		until(() -> !guest.isJoined());
		until(() -> line("guest " + chat.getString(R.string.Hekicked) + "(spam)"));
	}

	@Test
	public void r16r20OwnerBansAndSeesTheOutcasts() throws Exception {
		// Item 6 bans; item_2 then opens Owner, whose pager page 2 must list the guest's bare jid.
		iAm("owner");
		choose(occupantMenu("guest"), 6);
		reason("bye");
		until(() -> line("guest " + chat.getString(R.string.Hasblocked) + "(bye)"));
		nav(R.id.text_with_badge_item_2);
		Owner owner = started(Owner.class);
		((ViewPager) owner.findViewById(R.id.owner_pager)).setCurrentItem(2);
		until(() -> RoomJobsTest.shows(owner.getWindow().getDecorView(), guestJid));
	}

	/** Whether each owner-list query (muc#admin get) that the app sends from now on leaves from the UI thread. */
	private List<Boolean> listQueriesOnUiThread() {
		// The list is synchronized because the interceptor records from whichever thread sends the
		// packet; each muc#admin GET adds whether it left from the main looper's thread.
		List<Boolean> onUiThread = Collections.synchronizedList(new ArrayList<Boolean>());
		app.service.getConnection(app.me).addPacketInterceptor(packet -> {
			if (((IQ) packet).getType() == IQ.Type.GET)
				onUiThread.add(Looper.getMainLooper().getThread() == Thread.currentThread());
		}, new PacketTypeFilter(MUCAdmin.class));
		return onUiThread;
	}

	@Test
	public void r17r19r21r26OwnerGrantsMembershipAndAdminAndSeesTheLists() throws Exception {
		iAm("owner");
		choose(occupantMenu("guest"), 4);
		android.support.v7.app.AlertDialog more = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(10, more.getListView().getAdapter().getCount());
		more.getListView().performItemClick(null, 2, 2);
		until(() -> line("guest " + chat.getString(R.string.nowitis) + "\n" + chat.getString(R.string.member)));
		// Interception starts after the grant, so only the Owner screen's list queries are
		// counted: two for its first lists, then another after switching to page 2; the wait for
		// three queries is followed by checking none came from the UI thread.
		List<Boolean> queries = listQueriesOnUiThread();
		nav(R.id.text_with_badge_item_2);
		Owner owner = started(Owner.class);
		until(() -> RoomJobsTest.shows(owner.getWindow().getDecorView(), guestJid)
				&& RoomJobsTest.shows(owner.getWindow().getDecorView(), app.other));
		((ViewPager) owner.findViewById(R.id.owner_pager)).setCurrentItem(2);
		until(() -> queries.size() >= 3);
		assertFalse(queries.contains(true));
	}

	@Test
	public void r17OccupantWhoLeftBeforeTheChoiceIsLeftAlone() throws Exception {
		iAm("owner");
		choose(occupantMenu("guest"), 4);
		android.support.v7.app.AlertDialog more = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		guest.leave();
		until(() -> app.service.getRoomChats(app.me).get(room).getOccupant(room + "/guest") == null);
		more.getListView().performItemClick(null, 2, 2);
		assertTrue(boss.getMembers().isEmpty());
	}

	@Test
	public void r15r17WithoutRightsShowTheServerError() throws Exception {
		iAm("owner");
		choose(occupantMenu("guest"), 4);
		android.support.v7.app.AlertDialog more = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		AlertDialog menu = occupantMenu("guest");
		affiliate(app.me, "none");
		boss.revokeModerator(nick);
		// Row 8 of the "more" menu must fail with the server's error code in the toast, e.g.
		// "(405)".
		more.getListView().performItemClick(null, 8, 8);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("(405)"));
		// Clears the first toast so the next check sees only the kick's error; the kick must fail
		// with a 40x code and leave the guest in the room.
		ShadowToast.reset();
		choose(menu, 5);
		reason("no right");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("(40"));
		assertTrue(guest.isJoined());
	}

	@Test
	public void r18OwnerConfiguresTheRoom() throws Exception {
		// The submit button is enabled only once the configuration form has loaded; the activity
		// finishing after submit is the success signal.
		iAm("owner");
		nav(R.id.text_with_badge_item_1);
		DataFormActivity form = started(DataFormActivity.class);
		Button submit = RoomJobsTest.button(form.getWindow().getDecorView(), form.getString(R.string.form_submit));
		until(submit::isEnabled);
		submit.performClick();
		until(form::isFinishing);
	}

	@Test
	public void r22OwnerChangesTheSubject() throws Exception {
		iAm("owner");
		nav(R.id.text_with_badge_item_3);
		SubjectActivity subject = started(SubjectActivity.class);
		// The subject field is the first child of the content view's first child.
		EditText text = (EditText) ((android.view.ViewGroup) ((android.view.ViewGroup) subject.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		text.setText("new topic");
		RoomJobsTest.button(subject.getWindow().getDecorView(), subject.getString(R.string.form_submit)).performClick();
		until(subject::isFinishing);
		until(() -> "new topic".equals(guest.getSubject()));
	}

	@Test
	public void r23r2OwnerUploadsTheAvatarWithTheRoomPasswordThatTheRoomDialogLoads() throws Exception {
		iAm("owner");
		Form secret = boss.getConfigurationForm().createAnswerForm();
		secret.setAnswer("muc#roomconfig_passwordprotectedroom", true);
		secret.setAnswer("muc#roomconfig_roomsecret", "door7");
		boss.sendConfigurationForm(secret);
		File image = new File(chat.getCacheDir(), "avatar.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		}
		// The address the server serves the room image from, built from the sanitized room jid.
		URL served = new URL("http://messenger.example/upload/avaterRoom/" + ChatSource.sanitizeName(room) + ".jpg");
		// With a wrong password the upload must show an error toast and leave nothing at that
		// address (404).
		uploadAvatar(image, "wrong");
		until(() -> ShadowToast.getLatestToast() != null && RoomJobsTest.shows(ShadowToast.getLatestToast().getView(), "error"));
		assertEquals(404, ((HttpURLConnection) served.openConnection()).getResponseCode());
		// With the room's password the upload succeeds and the served file starts with the byte
		// written first.
		uploadAvatar(image, "door7");
		until(() -> ShadowToast.getLatestToast() != null
				&& RoomJobsTest.shows(ShadowToast.getLatestToast().getView(), chat.getString(R.string.Theroomimagehasbeenupdated)));
		try (InputStream in = served.openStream()) {
			assertEquals(0xFF, in.read());
		}
		// Tapping the room icon in the Rooms tab loads the image into the cache under
		// imageCacheDir + room; its length must equal the five bytes written.
		ListView list = app.roomsTab();
		int row = app.row(room);
		list.getAdapter().getView(row, null, list).findViewById(R.id.room_icon).performClick();
		until(() -> new File(StoragePaths.imageCacheDir + room).length() == 5);
	}

	/** Room nav item_15: the picked image, then the password dialog. */
	private void uploadAvatar(File image, String password) {
		// item_15 starts the image picker; receiveResult answers it with the file's uri as if the
		// user picked it, after which the password dialog (edit1) shows.
		nav(R.id.text_with_badge_item_15);
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(image)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit1)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void r24SwitchToAnUnreadRoomButNotToOneLeft() throws Exception {
		// Joining the two other rooms consumes their started intents; tapping the first room again
		// and taking the next started chat makes chat that room's screen.
		MultiUserChat second = RoomJobsTest.room(app.peer, "boss"), third = RoomJobsTest.room(app.peer, "boss");
		app.join(second.getRoom());
		app.join(third.getRoom());
		app.tap(room);
		chat = app.chatOf(room);
		second.sendMessage("news two");
		third.sendMessage("news three");
		// Waits for the third room's message to be stored so both rooms count as unread before
		// item_11 lists them.
		until(() -> app.service.getMessages(app.me, third.getRoom()).size() > 0);
		nav(R.id.text_with_badge_item_11);
		ListView unread = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The unread dialog lists exactly the two rooms with news; picking row 0 switches the same
		// activity, whose intent jid then names the picked room.
		assertEquals(2, unread.getAdapter().getCount());
		unread.performItemClick(null, 0, 0);
		String now = chat.getIntent().getStringExtra("jid");
		assertTrue(now.equals(second.getRoom()) || now.equals(third.getRoom()));
		MultiUserChat picked = now.equals(second.getRoom()) ? second : third;
		((EditText) chat.findViewById(R.id.messageInput)).setText("to the picked room");
		chat.findViewById(R.id.SendButton).performClick();
		// The sent text must reach the picked room and not the first room.
		until(() -> heard(picked, "to the picked room"));
		assertFalse(heard(boss, "to the picked room"));
		// With the service disconnected, picking a room from the same dialog must show the
		// not-connected toast instead of switching.
		app.service.disconnect();
		nav(R.id.text_with_badge_item_11);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		until(() -> ShadowToast.getLatestToast() != null
				&& RoomJobsTest.shows(ShadowToast.getLatestToast().getView(), chat.getString(R.string.Imnotconnectedtotheroom)));
	}

	/** Whether the room, as the other phone sees it, has had a message with that body since the last look. */
	private static boolean heard(MultiUserChat muc, String body) {
		// Drains the room's message queue with pollMessage, so messages read are consumed and a
		// later call sees only newer ones; it stops at the first match, leaving later messages
		// queued.
		for (Message m; (m = muc.pollMessage()) != null;)
			if (body.equals(m.getBody()))
				return true;
		return false;
	}

	@Test
	public void r25LeaveClosesTheChatAndTheRoom() throws Exception {
		// item_6 leaves: the chat finishes at once, the owner's occupant list loses room/nick, and
		// the service no longer lists the room as joined.
		nav(R.id.text_with_badge_item_6);
		assertTrue(chat.isFinishing());
		until(() -> {
			for (java.util.Iterator<String> it = boss.getOccupants(); it.hasNext();)
				if (it.next().equals(room + "/" + nick))
					return false;
			return true;
		});
		assertFalse(app.service.getJoinedRooms(app.me).containsKey(room));
	}

	@Test
	public void r6ReEnterFromChatsNeedsANickAndJoinsWithIt() throws Exception {
		// The message makes the room appear in the Chats list before leaving.
		boss.sendMessage("before leaving");
		until(() -> line("before leaving"));
		nav(R.id.text_with_badge_item_6);
		// Another account takes my old nickname in the room, so joining again with it collides and
		// the app offers Re_enter.
		new MultiUserChat(TestSupport.peer(TestSupport.newAccount("rt")), room).join(nick);
		ListView chats = null;
		for (Object f : app.main.getSupportFragmentManager().getFragments())
			if (f instanceof ChatListFragment)
				chats = (ListView) ((ChatListFragment) f).getView().findViewById(R.id.users_chats);
		for (int i = 0; i < chats.getCount(); i++)
			if (((ChatEntry) chats.getItemAtPosition(i)).jid.equals(room))
				chats.performItemClick(null, i, i);
		View screen = app.main.getWindow().getDecorView();
		RoomJobsTest.button(screen, app.main.getString(R.string.join_room)).performClick();
		until(() -> RoomJobsTest.button(screen, app.main.getString(R.string.Re_enter)) != null);
		RoomJobsTest.button(screen, app.main.getString(R.string.Re_enter)).performClick();
		AlertDialog reEnter = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = (EditText) reEnter.findViewById(R.id.nick_name);
		// Pressing join with an empty nickname must only set the field error; the second press
		// joins with the typed nickname.
		reEnter.findViewById(R.id.positive_button).performClick();
		assertEquals("ادخلت اسم خاطئ", name.getError());
		name.setText("second-self");
		reEnter.findViewById(R.id.positive_button).performClick();
		app.opened(room);
		assertEquals("second-self", app.service.getRoomChats(app.me).get(room).getNickname());
	}

	@Test
	public void r26JoinLeaveAndNickChangeLines() throws Exception {
		// Each event line is awaited in turn; after the nick change, the leave line uses the new
		// nickname "later".
		String late = TestSupport.newAccount("rl");
		MultiUserChat lateMuc = new MultiUserChat(TestSupport.peer(late), room);
		lateMuc.join("late");
		until(() -> line("late " + chat.getString(R.string.join_a)));
		lateMuc.changeNickname("later");
		until(() -> line(chat.getString(R.string.R_Changed_Am_to_a) + ":later"));
		lateMuc.leave();
		until(() -> line("later " + chat.getString(R.string.Leave_a)));
	}

	@Test
	public void r27BoostAndDistinctionShowTheirNicks() throws Exception {
		// A message containing "is Upload Room" shows the sender's nick in the fromupload view.
		guest.sendMessage("is Upload Room");
		until(() -> RoomJobsTest.shows(chat.findViewById(R.id.fromupload), "guest"));
		// A second room object reuses the guest's connection; the guest leaves first, then this
		// occupant joins under its own nickname.
		MultiUserChat bot = new MultiUserChat(guestPhone, room);
		guest.leave();
		bot.join("التميز");
		bot.sendMessage("تميز: sara8 اليوم");
		// Reads the activity's private nickname field by reflection and expects the name carried
		// in the message body.
		until(() -> "sara".equals(ReflectionHelpers.getField(chat, "nickname")));
	}
}
