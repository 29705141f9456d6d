/*
 * Drives the Friends and Chats lists of the main screen under Robolectric, with Smack peer
 * connections playing the other people. Each test starts from TestSupport.reset and a fresh "me"
 * account. It builds the remote state first: mutual roster entries, waiting subscription requests,
 * room invitations or message rows written straight into the provider. Only then does it open or
 * launch MainActivity and act through its views. Most checks find a row by its displayed name
 * through row, waitRow and more. The server side is confirmed through the service's roster, its
 * joined rooms or presence packets collected on a peer.
 */
package org.alvenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import com.ArchivePaths;

import org.alvenex.R;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.MemberAdapter.MemberListAdapter.MemberViewHolder;
import org.alvenex.android.MemberAdapter.RosterFragment;
import org.alvenex.android.MemberAdapter.chatlist.ChatListFragment;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.talk.AppState;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Friends tab (K1-K9, with the requests and invitations of B7-B8 and the settings S2-S3 that it shows) and Chats tab (L1-L3) of the main screen, against the local ejabberd. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
	/**
	 * Set by open, or by tests that launch directly. row, more, tab and the other helpers read
	 * main, so they may only run after one of those.
	 */
	private MelodyService service;
	private MainActivity main;
	/**
	 * Bare JID of the account made in setUp; the b7b8 test replaces it in each round.
	 */
	private String me;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		me = TestSupport.newAccount("me");
	}

	/**
	 * Signs me in and keeps the returned service before MainActivity is built through its whole
	 * lifecycle with setup().
	 */
	private void open() {
		service = TestSupport.signIn(me);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** A contact of mine in both directions, named nick in my roster; its client stays online. */
	private XMPPConnection friend(String nick) throws Exception {
		final String jid = TestSupport.newAccount(nick.toLowerCase());
		XMPPConnection mine = TestSupport.peer(me), his = TestSupport.peer(jid);
		// With accept_all on both sides, each side answers the other's subscription request by
		// itself, which is how the entry reaches type both with no taps in the app.
		mine.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		his.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		mine.getRoster().createEntry(jid, nick, null);
		his.getRoster().createEntry(me, null, null);
		final Roster roster = mine.getRoster();
		// Both conditions are checked because the entry can exist before the mutual subscription
		// completes.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return roster.getEntry(jid) != null && roster.getEntry(jid).getType() == ItemType.both;
			}
		});
		// Only my helper session closes. The contact's connection is returned so the caller
		// decides when the contact goes offline, as the Carl tests do at once.
		mine.disconnect();
		return his;
	}

	private static String jid(XMPPConnection c) {
		// Drops the resource, e.g. "ann@d/res" gives "ann@d".
		return c.getUser().split("/")[0];
	}

	/** The Friends row showing text, laid out as on screen; null when there is none. */
	private MemberViewHolder row(String text) {
		RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
		// A fixed 480 by 2000 pixel measure and layout makes the RecyclerView create child views
		// without a window. Only rows that fit in 2000 pixels are attached, so a row further down
		// reads as absent.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			MemberViewHolder h = (MemberViewHolder) list.getChildViewHolder(list.getChildAt(i));
			// Exact match on the whole name, so looking for "Ann" does not find "Annie K"; the k4
			// test relies on this.
			if (h.nameView.getText().toString().equals(text))
				return h;
		}
		return null;
	}

	private MemberViewHolder waitRow(final String text, final boolean shown) {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the row's presence equals shown. With shown false, the lookup after
				// the wait returns null.
				return (row(text) != null) == shown;
			}
		});
		return row(text);
	}

	/** Picks item title of the row's "more" popup menu. */
	private void more(String text, int title) {
		waitRow(text, true).moreButton.performClick();
		// Takes the application's latest popup window as the menu that moreButton just opened and
		// uses the first list inside it.
		AbsListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		// Every item whose text equals the title is clicked; there is no break, and when no item
		// matches nothing happens.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(main.getString(title)))
				items.performItemClick(null, i, i);
	}

	private static AbsListView find(View v) {
		// Depth first, children in order: returns the first AbsListView met, or null for a plain
		// view or a group holding none.
		if (v instanceof AbsListView)
			return (AbsListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i)) != null)
				return find(((ViewGroup) v).getChildAt(i));
		return null;
	}

	private Fragment tab(Class<?> type) {
		// Returns the first fragment in the support manager that is an instance of type, or null.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return f;
		return null;
	}

	private static Presence next(PacketCollector c, Presence.Type type) {
		// Each wait lasts up to 10000 ms, and presences of other types are read and thrown away.
		// The result is null once a wait ends empty. The cast holds because callers collect with a
		// Presence type filter.
		for (Presence p; (p = (Presence) c.nextResult(10000)) != null;)
			if (p.getType() == type)
				return p;
		return null;
	}

	@Test
	public void k1ShowsOnlineContactsByTheirRosterNames() throws Exception {
		XMPPConnection ann = friend("Ann"), bob = friend("Bob");
		open();
		waitRow("Ann", true);
		// Bob's client is still connected, so his status text must be the online string.
		assertEquals(main.getString(R.string.online), waitRow("Bob", true).statusView.getText().toString());
		ann.disconnect();
		bob.disconnect();
	}

	@Test
	public void k1ShowsOfflineContactsAfterALaunchWithNoPullDown() throws Exception {
		// Carl's connection closes as soon as the friendship is set up, so he is offline at
		// launch.
		friend("Carl").disconnect();
		main = TestSupport.launch(me).get();
		TestSupport.until(() -> row("Carl") != null);
		assertEquals(main.getString(R.string.ofline), row("Carl").statusView.getText().toString());
	}

	/** A contact added on my other phone, which the list shows after a pull-down. */
	private void pullDownAfterAddingElsewhere(String nick) throws Exception {
		// The contact is added through a second connection of my own account, not through the app.
		String jid = TestSupport.newAccount(nick.toLowerCase());
		XMPPConnection mine = TestSupport.peer(me);
		mine.getRoster().createEntry(jid, nick, null);
		// Waits until the service's copy of my roster has the entry pushed by the server. Only
		// then is onRefresh called directly, in place of the pull-down gesture. Needs main
		// launched and the service running.
		TestSupport.waitFor(() -> MelodyService.getInstance().getRoster(me).getEntry(jid) != null);
		mine.disconnect();
		((RosterFragment) tab(RosterFragment.class)).onRefresh();
		TestSupport.until(() -> row(nick) != null);
	}

	@Test
	public void k2PullDownLoadsAContactAddedElsewhere() throws Exception {
		main = TestSupport.launch(me).get();
		pullDownAfterAddingElsewhere("Dora");
	}

	/** Each launch has its own race with what the server hands on at sign-in, so three launches. */
	@Test
	public void b7b8RequestAndInvitationThatWaitedOnTheServerShowAfterEachLaunch() throws Exception {
		// Each round starts over: server state is reset, the stored accounts are removed and a new
		// me is created.
		for (int i = 0; i < 3; i++) {
			TestSupport.reset();
			RuntimeEnvironment.getApplication().getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, null, null);
			me = TestSupport.newAccount("me");
			XMPPConnection sami = TestSupport.peer(TestSupport.newAccount("sami")),
					lina = TestSupport.peer(TestSupport.newAccount("lina"));
			// Sami asks to subscribe before me has ever signed in, so the request waits on the
			// server until the launch below.
			sami.getRoster().createEntry(me, null, null);
			// The room name is made unique per round from nanoTime modulo 1000000000.
			String room = "den" + System.nanoTime() % 1000000000 + "@conference." + TestSupport.DOMAIN;
			MultiUserChat muc = new MultiUserChat(lina, room);
			muc.join("lina");
			// An empty submit form accepts the default configuration, which XEP-0045 calls an
			// instant room, so the room is open when the invitation is sent.
			muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
			muc.invite(me, "come");
			main = TestSupport.launch(me).get();
			// A request row is named by the local part of the asker's JID, and an invitation row
			// by the room's local part.
			waitRow(jid(sami).split("@")[0], true);
			waitRow(room.split("@")[0], true);
			sami.disconnect();
			lina.disconnect();
		}
	}

	@Test
	public void k3AddsByNameWithTheDefaultDomainAndTheJidAsNickname() throws Exception {
		final String eve = TestSupport.newAccount("eve");
		XMPPConnection her = TestSupport.peer(eve);
		// The collector exists before the app opens, so the subscribe packet cannot be missed.
		PacketCollector asks = her.createPacketCollector(new PacketTypeFilter(Presence.class));
		open();
		shadowOf(main).clickMenuItem(R.id.add);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.userjid)).setText(eve.split("@")[0]);
		dialog.findViewById(R.id.positive_button).performClick();
		// A contact just added shows the Newaddition status, not online or offline.
		assertEquals(main.getString(R.string.Newaddition), waitRow(eve.split("@")[0], true).statusView.getText().toString());
		assertEquals(me, next(asks, Presence.Type.subscribe).getFrom().split("/")[0]);
		// The roster name on the server is the full JID itself.
		assertEquals(eve, service.getConnection(me).getRoster().getEntry(eve).getName());
		her.disconnect();
	}

	@Test
	public void k4RenameOnlineOutlivesAReloadOfflineTheDialogOnlyCloses() throws Exception {
		XMPPConnection ann = friend("Ann");
		main = TestSupport.launch(me).get();
		// launch returns a controller, not the service, so the running instance is fetched.
		service = MelodyService.getInstance();
		more("Ann", R.string.menu_rename);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.username)).setText("Annie K");
		dialog.findViewById(R.id.positive_button).performClick();
		waitRow("Annie K", true);
		TestSupport.waitFor(() -> "Annie K".equals(service.getConnection(me).getRoster().getEntry(jid(ann)).getName()));
		// A reload from the server must keep the new name: the renamed row is still there and the
		// old name is gone.
		pullDownAfterAddingElsewhere("Dora");
		assertTrue(row("Annie K") != null && row("Ann") == null);
		// After the service disconnects, renaming only closes the dialog, and the cached nickname
		// keeps its earlier value.
		service.disconnect();
		more("Annie K", R.string.menu_rename);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.username)).setText("Other");
		dialog.findViewById(R.id.positive_button).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Annie K", AppState.members.getMember(jid(ann)).nickname);
		ann.disconnect();
	}

	@Test
	public void k5RemovesAContactFromTheServerAndTheList() throws Exception {
		final XMPPConnection ann = friend("Ann"), bob = friend("Bob");
		open();
		// Waiting for Bob first ensures the list is loaded before Ann's menu is used, and lets the
		// test confirm that removing Ann leaves Bob.
		waitRow("Bob", true);
		more("Ann", R.string.menu_remove);
		waitRow("Ann", false);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.getConnection(me).getRoster().getEntry(jid(ann)) == null;
			}
		});
		assertTrue(row("Bob") != null);
		ann.disconnect();
		bob.disconnect();
	}

	@Test
	public void k6k7AcceptsOneFriendRequestAndRejectsAnother() throws Exception {
		XMPPConnection ann = friend("Ann");
		open();
		waitRow("Ann", true);
		XMPPConnection fay = TestSupport.peer(TestSupport.newAccount("fay")),
				gus = TestSupport.peer(TestSupport.newAccount("gus"));
		PacketCollector fays = fay.createPacketCollector(new PacketTypeFilter(Presence.class)),
				guss = gus.createPacketCollector(new PacketTypeFilter(Presence.class));
		fay.getRoster().createEntry(me, null, null);
		gus.getRoster().createEntry(me, null, null);
		waitRow(jid(gus).split("@")[0], true);
		while (shadowOf(main).getNextStartedActivity() != null);
		for (MemberViewHolder request : new MemberViewHolder[] { waitRow(jid(fay).split("@")[0], true), row(jid(gus).split("@")[0]) }) {
			// Neither tapping a request row nor tapping its avatar may open anything.
			request.rootLayout.performClick();
			request.avatarView.performClick();
		}
		assertNull(shadowOf(main).getNextStartedActivity());
		waitRow(jid(fay).split("@")[0], true).addFriendButton.performClick();
		// next throws away packets of other types. This pair passes only when subscribed reaches
		// fay before subscribe, so accepting also asks fay back.
		assertEquals(me, next(fays, Presence.Type.subscribed).getFrom().split("/")[0]);
		assertEquals(me, next(fays, Presence.Type.subscribe).getFrom().split("/")[0]);
		waitRow(jid(gus).split("@")[0], true).deleteFriendButton.performClick();
		// Rejecting sends unsubscribed to gus, and then his row goes away.
		assertEquals(me, next(guss, Presence.Type.unsubscribed).getFrom().split("/")[0]);
		waitRow(jid(gus).split("@")[0], false);
		fay.disconnect();
		gus.disconnect();
		ann.disconnect();
	}

	@Test
	public void k8k9JoinsOneInvitedRoomAndDeclinesAnother() throws Exception {
		open();
		XMPPConnection host = TestSupport.peer(TestSupport.newAccount("host"));
		String[] rooms = new String[2];
		for (int i = 0; i < 2; i++) {
			rooms[i] = "party" + System.nanoTime() % 1000000000 + "@conference." + TestSupport.DOMAIN;
			MultiUserChat muc = new MultiUserChat(host, rooms[i]);
			muc.join("host");
			muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
			muc.invite(me, "come");
		}
		// Copied into a final local so the anonymous Callable can read it.
		final String joined = rooms[0];
		waitRow(joined.split("@")[0], true).addFriendButton.performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.getJoinedRooms(me).containsKey(joined);
			}
		});
		// The room is joined with my JID's local part as the nick.
		assertEquals(me.split("@")[0], service.getJoinedRooms(me).get(joined).nick);
		waitRow(joined.split("@")[0], false);
		waitRow(rooms[1].split("@")[0], true).deleteFriendButton.performClick();
		waitRow(rooms[1].split("@")[0], false);
		// The declined room's row is gone and the room was never joined.
		assertFalse(service.getJoinedRooms(me).containsKey(rooms[1]));
		host.disconnect();
	}

	private void store(String jid, String body, boolean mine) {
		// A message row written straight into the provider. "me" is stored as the string "true" or
		// "false", and every row gets the same stamp.
		ContentValues row = new ContentValues();
		row.put("jid", jid);
		row.put("type", "msg");
		row.put("body", body);
		row.put("stamp", "2026-12-16 09:00:00");
		row.put("me", String.valueOf(mine));
		row.put("received", "send");
		main.getContentResolver().insert(MelodyProvider.MESSAGES_URI, row);
	}

	private ListView chats() {
		return (ListView) main.findViewById(R.id.users_chats);
	}

	private void longPress(String jid, int title) {
		// Finds the adapter position of jid and calls the long-click listener directly with a null
		// view; with no match, no dialog opens. The dialog then taken is expected to list MenuItem
		// entries, matched by title.
		for (int i = 0; i < ChatListFragment.adapter.getCount(); i++)
			if (ChatListFragment.adapter.getItem(i).jid.equals(jid))
				chats().getOnItemLongClickListener().onItemLongClick(chats(), null, i, i);
		AbsListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(main.getString(title)))
				items.performItemClick(null, i, i);
	}

	@Test
	public void l1NewMessagesAndPullDownFillTheChatsAndATapOpensTheChat() throws Exception {
		open();
		// old1 gets two stored rows and old2 one, which together with Ann's live message makes the
		// three chats counted below.
		store("old1@" + TestSupport.DOMAIN, "first", false);
		store("old1@" + TestSupport.DOMAIN, "last of old1", true);
		store("old2@" + TestSupport.DOMAIN, "hello old2", false);
		((ChatListFragment) tab(ChatListFragment.class)).onRefresh();
		XMPPConnection ann = TestSupport.peer(TestSupport.newAccount("ann"));
		org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(me,
				org.jivesoftware.smack.packet.Message.Type.chat);
		m.setBody("new from ann");
		ann.sendPacket(m);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ChatListFragment.adapter.getCount() == 3;
			}
		});
		// A chat keeps the body of its last stored row, whichever side sent it.
		assertEquals("last of old1", AppState.memberCache.getItem("old1@" + TestSupport.DOMAIN).body);
		assertEquals(1, AppState.memberCache.getItem(jid(ann)).unreadCount);
		// The newest chat, Ann's, is at position 0.
		assertEquals(jid(ann), ChatListFragment.adapter.getItem(0).jid);
		// Tapping position 0 must open the chat screen for that JID.
		chats().performItemClick(null, 0, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityChatDetails.class.getName(), chat.getComponent().getClassName());
		assertEquals(jid(ann), chat.getStringExtra("jid"));
		ann.disconnect();
	}

	@Test
	public void l2DeletesAChatWithItsStoredMessagesAndLeavesARoom() throws Exception {
		open();
		final String old1 = "old1@" + TestSupport.DOMAIN;
		store(old1, "one", false);
		((ChatListFragment) tab(ChatListFragment.class)).onRefresh();
		XMPPConnection host = TestSupport.peer(TestSupport.newAccount("host"));
		final MultiUserChat room = new MultiUserChat(host, "talk" + System.nanoTime() + "@conference." + TestSupport.DOMAIN);
		room.join("host");
		room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		// The service joins the room directly, without an invitation. A room message then makes
		// the second chat.
		service.joinRoom(me, room.getRoom(), "me", "");
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.getJoinedRooms(me).containsKey(room.getRoom());
			}
		});
		room.sendMessage("hello room");
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ChatListFragment.adapter.getCount() == 2;
			}
		});
		longPress(room.getRoom(), R.string.menu_delete_chat);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Deleting a room chat also leaves the room. The service no longer lists it, and
				// the host no longer sees the occupant room/me.
				return ChatListFragment.adapter.getCount() == 1 && !service.getJoinedRooms(me).containsKey(room.getRoom())
						&& room.getOccupant(room.getRoom() + "/me") == null;
			}
		});
		host.disconnect();
		longPress(old1, R.string.menu_delete_chat);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Deleting the plain chat removes its stored message rows too, not just the list
				// entry.
				return ChatListFragment.adapter.getCount() == 0 && main.getContentResolver()
						.query(MelodyProvider.MESSAGES_URI, null, "jid = ?", new String[] { old1 }, null).getCount() == 0;
			}
		});
		assertNull(AppState.memberCache.getItem(old1));
		assertTrue(service.getMessages(me, old1).isEmpty());
	}

	@Test
	public void l3ExportsAChatToATextFileThatTheSnackbarActionDeletes() throws Exception {
		open();
		final String ann = "ann@" + TestSupport.DOMAIN;
		store(ann, "hello ann", true);
		store(ann, "hello me", false);
		((ChatListFragment) tab(ChatListFragment.class)).onRefresh();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ChatListFragment.adapter.getCount() == 1;
			}
		});
		// The export path is the base directory, then a day_month folder for today, then the
		// contact's local part with ".txt". It is deleted first so that a file found later comes
		// from this export.
		final File file = new File(ArchivePaths.baseDir + new SimpleDateFormat("dd_MM/").format(new Date()) + "ann.txt");
		file.delete();
		longPress(ann, R.string.menu_export);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.snackbar_text) != null;
			}
		});
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		// Each message is written as the sender's local name, a colon, a line break and the body;
		// my lines use my own JID's local part.
		assertTrue(text, text.contains(me.split("@")[0] + ":\nhello ann") && text.contains("ann:\nhello me"));
		assertEquals(main.getString(R.string.Successfullysupervised),
				((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
		// The snackbar's action deletes the exported file.
		main.findViewById(R.id.snackbar_action).performClick();
		assertFalse(file.exists());
	}

	@Test
	public void s2s4HideOfflineAndAvatarsOffSetInSettingsApplyOnReturn() throws Exception {
		friend("Carl").disconnect();
		XMPPConnection ann = friend("Ann");
		ActivityController<MainActivity> launched = TestSupport.launch(me);
		main = launched.get();
		// Carl is offline and Ann online, so hiding offline contacts must remove only Carl's row.
		TestSupport.until(() -> row("Carl") != null && row("Ann") != null);
		TestSupport.setting(launched, "hideOffline", null);
		TestSupport.setting(launched, "LoadAvatar", null);
		waitRow("Carl", false);
		// With avatars turned off, Ann's avatar view is GONE, not just empty.
		TestSupport.waitFor(() -> row("Ann").avatarView.getVisibility() == View.GONE);
		TestSupport.setting(launched, "hideOffline", null);
		waitRow("Carl", true);
		ann.disconnect();
	}

	@Test
	public void s3ChatTextTakesTheSizeSetInSettingsAndTheDefaultForAnEmptyOne() throws Exception {
		XMPPConnection ann = friend("Ann");
		ActivityController<MainActivity> launched = TestSupport.launch(me);
		main = launched.get();
		// Each pair is a stored FontSize value and the expected size in sp; an empty value expects
		// the DefaultFontSize string.
		for (String[] size : new String[][] { { "24", "24" }, { "", main.getString(R.string.DefaultFontSize) } }) {
			TestSupport.setting(launched, "FontSize", size[0]);
			// Tapping the contact's row opens a chat screen, and nextController returns the
			// controller of that started activity.
			waitRow("Ann", true).rootLayout.performClick();
			ActivityController<? extends Activity> chat = TestSupport.nextController();
			((EditText) chat.get().findViewById(R.id.messageInput)).setText("size " + size[0]);
			chat.get().findViewById(R.id.SendButton).performClick();
			TestSupport.until(() -> ActivityChatDetails.chatAdapter.getCount() > 0);
			View row = ActivityChatDetails.chatAdapter.getView(ActivityChatDetails.chatAdapter.getCount() - 1, null,
					(ListView) chat.get().findViewById(R.id.listview));
			// The text size is in pixels, so the expected value is sp times scaledDensity; e.g. 24
			// sp at scaledDensity 1.5 gives 36 px, within a tolerance of 0.01.
			assertEquals(Integer.parseInt(size[1]) * main.getResources().getDisplayMetrics().scaledDensity,
					((TextView) row.findViewById(R.id.text_content)).getTextSize(), 0.01);
			// The chat activity is torn down before the next round, so each round reads a newly
			// started chat.
			chat.pause().stop().destroy();
		}
		ann.disconnect();
	}
}
