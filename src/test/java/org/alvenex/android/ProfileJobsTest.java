/*
 * Drives profile screens, user search and settings against a live local XMPP server. Each test
 * creates a fresh account in setUp, may seed its vCard through a separate peer connection, then
 * calls signIn, which starts the service and records every outgoing packet in sent. Peer
 * connections opened with TestSupport.peer act as contacts by hand, accepting subscriptions and
 * sending presences or message properties, while until polls the screen or the server for the
 * expected state. vCards are read and written over short-lived connections of their own, so
 * assertions check what the server stored, not what the app keeps in memory.
 */
package org.alvenex.android;

import static org.alvenex.android.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alvenex.R;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.Chats.BlockedUser;
import org.alvenex.android.MemberAdapter.SerashUser.SerashUsers;
import org.alvenex.android.MemberAdapter.profail.PageProfailShow;
import org.alvenex.android.MemberAdapter.profail.ProfailActivitynew;
import org.alvenex.android.mass.DataFormActivity;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mass.Preferences;
import org.alvenex.android.talk.AppState;
import org.alvenex.imageslider.FullScreenViewActivity;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import other.melody.xmpp.packet.Caps;

/** Profiles (P1-P11), user search (U1) and settings (S1, S5) against the local ejabberd. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	private String me;
	private MelodyService service;
	/**
	 * Thread-safe because the sending listener adds from the connection's thread while tests
	 * stream over it.
	 */
	private final List<Packet> sent = new CopyOnWriteArrayList<Packet>();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		me = TestSupport.newAccount("prof");
	}

	private void signIn() {
		service = TestSupport.signIn(me);
		// A null filter records every packet type, including presences and IQs, which later tests
		// inspect with toXML or getTo.
		service.getConnection(me).addPacketSendingListener(p -> sent.add(p), null);
	}


	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static VCard vCard(String jid) throws Exception {
		// Each call logs in anew as jid and disconnects after loading, so every read returns the
		// server's current card.
		XMPPConnection c = TestSupport.peer(jid);
		VCard v = new VCard();
		v.load(c, jid);
		c.disconnect();
		return v;
	}

	private static void saveVCard(String jid, String nick, String country, String bday, String gender) throws Exception {
		XMPPConnection c = TestSupport.peer(jid);
		VCard v = new VCard();
		v.setNickName(nick);
		v.setAddressFieldHome("CTRY", country);
		v.setField("BDAY", bday);
		// The gender goes in the ORG field and the country in the home address's CTRY, the fields
		// the profile screens read and write.
		v.setOrganization(gender);
		v.save(c);
		c.disconnect();
	}

	private PageProfailShow profile(String jid) {
		return Robolectric.buildActivity(PageProfailShow.class, new Intent().putExtra("jid", jid)).setup().get();
	}

	private ProfailActivitynew myProfile() {
		ProfailActivitynew p = Robolectric.buildActivity(ProfailActivitynew.class).setup().get();
		// Waits until a dialog has been shown and is no longer showing, so tests touch the rows
		// only after the screen is past it.
		until(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		return p;
	}

	/** A row of my profile that asks for a text, answered in its dialog. */
	private static void enter(ProfailActivitynew p, int row, String value) {
		p.findViewById(row).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit1)).setText(value);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** I add the peer, the peer accepts and shows a status (roster subscriptions are answered by hand). */
	private void befriend(String peerJid, XMPPConnection peer, String status) {
		service.addContact(me, peerJid, "", "");
		// Both presences are sent again on every poll because one send can arrive before the app's
		// subscription request reaches the peer; polling stops once the status text shows on the
		// app's side.
		until(() -> {
			Presence accept = new Presence(Presence.Type.subscribed);
			accept.setTo(me);
			peer.sendPacket(accept);
			// The presence uses mode dnd with priority 1, which p1 checks as the do-not-disturb
			// status label.
			peer.sendPacket(new Presence(Presence.Type.available, status, 1, Presence.Mode.dnd));
			return status.equals(service.getStatusMessage(me, peerJid));
		});
	}

	@Test
	public void p1ProfileShowsEachContactsVCardAndStatus() throws Exception {
		String a = TestSupport.newAccount("pa"), b = TestSupport.newAccount("pb");
		saveVCard(a, "Amal", "Iraq", "1:2:2000", "female");
		saveVCard(b, "Badr", "Oman", "3:4:1999", "Male");
		signIn();
		XMPPConnection peer = TestSupport.peer(a);
		befriend(a, peer, "at work");
		// Each row is JID, nickname, country, birthday and gender, compared with the profile's
		// fields; b is never befriended, so vCards show even for non-contacts.
		String[][] expected = { { a, "Amal", "Iraq", "1:2:2000", "female" }, { b, "Badr", "Oman", "3:4:1999", "Male" } };
		for (String[] e : expected) {
			PageProfailShow p = profile(e[0]);
			until(() -> text(p, R.id.myname).equals(e[1]));
			assertEquals(e[2], text(p, R.id.addres));
			assertEquals(e[3], text(p, R.id.mylad));
			assertEquals(e[4], text(p, R.id.frommy));
		}
		PageProfailShow p = profile(a);
		until(() -> text(p, R.id.status_title).equals("at work"));
		assertEquals(p.getString(R.string.do_not_disturb), text(p, R.id.status_icon));
		peer.disconnect();
	}

	@Test
	public void p2RankAndJoinDateAreAskedOfTheBotAndItsRepliesShown() throws Exception {
		String a = TestSupport.newAccount("pr");
		signIn();
		PageProfailShow p = profile(a);
		// Opening a profile must send both "tmez" and "creadty" to the bare domain with the viewed
		// user's local part as subject.
		for (String body : new String[] { "tmez", "creadty" })
			until(() -> sent.stream().anyMatch(s -> s instanceof Message
					&& TestSupport.DOMAIN.equals(s.getTo()) && body.equals(((Message) s).getBody())
					&& a.split("@")[0].equals(((Message) s).getSubject())));
		// The bot's reply is prefixed "your cread"; the screen shows only the date before the
		// space.
		TestSupport.botSays(me, "your cread2021-07-09 10:11:12");
		until(() -> text(p, R.id.profile1_register_date_tv).equals("2021-07-09"));
		TestSupport.botSays(me, "tmezStar member");
		until(() -> text(p, R.id.altmez).equals("Star member"));
	}

	@Test
	public void p3FriendCountIsAskedOfTheSameAppAndAnswered() throws Exception {
		String a = TestSupport.newAccount("pc");
		signIn();
		XMPPConnection peer = TestSupport.peer(a);
		// Collects normal-type messages to the peer before anything is sent, so the app's query
		// cannot be missed.
		PacketCollector inbox = peer.createPacketCollector(new MessageTypeFilter(Message.Type.normal));
		befriend(a, peer, "app user");
		Presence sameApp = new Presence(Presence.Type.available);
		// The caps extension with this node is how the app is seen to treat the peer as running
		// the same app; until waits for it to be recorded.
		sameApp.addExtension(new Caps("http://messenger.example/caps", "1.0"));
		peer.sendPacket(sameApp);
		until(() -> "http://messenger.example/caps".equals(service.getCapsNode(me, a)));
		PageProfailShow p = profile(a);
		// Opening the profile of a same-app peer sends a message with property "test" set to 5.
		assertEquals(5, next(inbox, "test").getProperty("test"));
		Message answer = new Message(me, Message.Type.normal);
		// The peer answers with mael7 set to 4 and threads it with its own JID so the app matches
		// the reply to the open profile.
		answer.setProperty("mael7", 4);
		answer.setThread(a);
		peer.sendPacket(answer);
		until(() -> text(p, R.id.frindnumber).equals("[7]"));
		assertTrue(PageProfailShow.addFriendButton.isEnabled());
		// The reverse direction: the app answers a "test" query with a message carrying "mael1",
		// threaded with the app's own JID.
		Message ask = new Message(me, Message.Type.normal);
		ask.setProperty("test", 5);
		peer.sendPacket(ask);
		Message count = next(inbox, "mael1");
		assertEquals(me, count.getThread());
		peer.disconnect();
	}

	private static Message next(PacketCollector inbox, String property) {
		// Each wait lasts up to 20 seconds; messages without the property are skipped, and an
		// empty queue ends in AssertionError.
		for (Message m; (m = (Message) inbox.nextResult(20000)) != null;)
			if (m.getPropertyNames().contains(property))
				return m;
		throw new AssertionError("no message with " + property);
	}

	@Test
	public void p4p5PhotoOpensFullScreenAndStatusIsCopied() throws Exception {
		String a = TestSupport.newAccount("pp");
		signIn();
		XMPPConnection peer = TestSupport.peer(a);
		befriend(a, peer, "copy me");
		PageProfailShow p = profile(a);
		p.findViewById(R.id.myphoto).performClick();
		Intent full = shadowOf(p).getNextStartedActivity();
		assertEquals(FullScreenViewActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(a, full.getStringExtra("jidrr"));
		until(() -> text(p, R.id.status_title).equals("copy me"));
		p.findViewById(R.id.copystatus).performClick();
		ClipboardManager clip = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());
		peer.disconnect();
	}

	@Test
	public void p1InfoOnAnOccupantWhoLeftOpensNoProfile() throws Exception {
		signIn();
		// An occupant JID in a room the app never joined, so the occupant is absent when info is
		// chosen.
		String gone = "lounge" + System.nanoTime() % 100000 + "@conference." + TestSupport.DOMAIN + "/Sami";
		Intent chat = new Intent(RuntimeEnvironment.getApplication(), ActivityChatDetails.class).putExtra("jid", gone);
		ActivityChatDetails c = Robolectric.buildActivity(ActivityChatDetails.class, chat).setup().get();
		shadowOf(c).clickMenuItem(R.id.info);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(c).getNextStartedActivity());
		// The toast has a custom view, so its text is found by walking the view tree with shows.
		assertTrue(shows(ShadowToast.getLatestToast().getView(), c.getString(R.string.Thepersonisnotcurrentlyintheroom)));
	}

	private static boolean shows(View v, String text) {
		// Depth-first search: true for any TextView in the subtree whose text equals text exactly.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	@Test
	public void p6MyProfileLoadsAndSavesTheVCard() throws Exception {
		saveVCard(me, "Old", "Iraq", "1:1:1990", "Male");
		signIn();
		ProfailActivitynew p = myProfile();
		assertEquals("Old", text(p, R.id.profile_settings_name_value));
		assertEquals("Iraq", text(p, R.id.profile_settings_country_value));
		enter(p, R.id.profile_settings_name_row, "Noor");
		enter(p, R.id.profile_settings_country_row, "Egypt");
		enter(p, R.id.profile_settings_mail, "noor@mail.example");
		p.findViewById(R.id.profile_settings_gender_row).performClick();
		// Choosing z2 in the gender dialog stores the female string, which the saved ORG field is
		// checked against.
		ShadowDialog.getLatestDialog().findViewById(R.id.z2).performClick();
		shadowOf(p).clickMenuItem(R.id.statuszx);
		// The save menu item closes the screen, so the vCard is polled on the server afterwards.
		assertTrue(p.isFinishing());
		until(() -> "Noor".equals(vCard(me).getNickName()));
		VCard saved = vCard(me);
		assertEquals("Egypt", saved.getAddressFieldHome("CTRY"));
		assertEquals("noor@mail.example", saved.getEmailHome());
		assertEquals(p.getString(R.string.female), saved.getOrganization());
		// The birthday was never edited and must survive the save unchanged.
		assertEquals("1:1:1990", saved.getField("BDAY"));
	}

	/** Opened while offline, my profile loads no card; a save once online keeps the stored one. */
	@Test
	public void p6ProfileThatFailedToLoadIsNotSavedEmpty() throws Exception {
		saveVCard(me, "Old", "Iraq", "1:1:1990", "Male");
		signIn();
		// The profile is built while offline, so it loads no card; the service reconnects before
		// the save is pressed.
		service.disconnect();
		ProfailActivitynew p = myProfile();
		service.connect();
		until(() -> service.isConnected());
		shadowOf(p).clickMenuItem(R.id.statuszx);
		// A fixed pause gives any save time to reach the server before the stored nickname is
		// checked.
		Thread.sleep(2000);
		assertEquals("Old", vCard(me).getNickName());
	}

	@Test
	public void p6OneCharacterFieldIsNotSaved() throws Exception {
		saveVCard(me, "Old", "Iraq", "1:1:1990", "Male");
		signIn();
		ProfailActivitynew p = myProfile();
		// A one-character name is dropped while the country in the same save is stored.
		enter(p, R.id.profile_settings_name_row, "N");
		enter(p, R.id.profile_settings_country_row, "Oman");
		shadowOf(p).clickMenuItem(R.id.statuszx);
		// Waiting on the country makes sure the save has landed before the name is checked.
		until(() -> "Oman".equals(vCard(me).getAddressFieldHome("CTRY")));
		assertEquals("Old", vCard(me).getNickName());
	}

	@Test
	public void p7NewAvatarIsShownCachedAndSavedAs170PixelJpeg() throws Exception {
		signIn();
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 400x200 source, so the 170x170 result shows the avatar is resized to a fixed
			// square.
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ProfailActivitynew p = myProfile();
		p.findViewById(R.id.avatar_change_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
		// Delivers the picked file as the result of the picker request the change button started.
		shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The picked image is cached under the account's JID in the image cache directory.
		assertTrue(new File(StoragePaths.imageCacheDir, me).exists());
		shadowOf(p).clickMenuItem(R.id.statuszx);
		until(() -> vCard(me).getAvatar() != null);
		byte[] photo = vCard(me).getAvatar();
		Bitmap saved = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		assertEquals(170, saved.getWidth());
		assertEquals(170, saved.getHeight());
	}

	@Test
	public void p8p9StatusAndPrivateMessageSwitchAreKept() throws Exception {
		signIn();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		ProfailActivitynew p = myProfile();
		((Spinner) p.findViewById(R.id.statuss)).setSelection(3);
		enter(p, R.id.profile_settings_status_row, "in a meeting");
		p.findViewById(R.id.profile_settings_allow_pm_switch).performClick();
		// The switch writes "nutmsgz" at once, before anything is saved.
		assertTrue(prefs.getBoolean("nutmsgz", false));
		shadowOf(p).clickMenuItem(R.id.statuszx);
		// Saving sends a presence whose XML has show dnd and the typed status.
		until(() -> sent.stream().anyMatch(s -> s.toXML().contains("<show>dnd</show>") && s.toXML().contains("in a meeting")));
		assertEquals("dnd", prefs.getString("currentMode", null));
		assertEquals("in a meeting", prefs.getString("currentStatus", null));
		// A new profile screen reads the mode, status and switch back from preferences.
		ProfailActivitynew again = myProfile();
		assertEquals(3, ((Spinner) again.findViewById(R.id.statuss)).getSelectedItemPosition());
		assertEquals("in a meeting", text(again, R.id.profile_settings_status_message_value));
		Switch pm = (Switch) again.findViewById(R.id.profile_settings_allow_pm_switch);
		assertTrue(pm.isChecked());
		pm.performClick();
		assertFalse(prefs.getBoolean("nutmsgz", true));
	}

	/** My profile's password row: the server's command form, filled with the password and submitted. */
	private DataFormActivity changePassword(String password) {
		ProfailActivitynew p = myProfile();
		p.findViewById(R.id.profile_settings_password_row).performClick();
		Intent form = shadowOf(p).getNextStartedActivity();
		assertEquals(DataFormActivity.class.getName(), form.getComponent().getClassName());
		DataFormActivity f = Robolectric.buildActivity(DataFormActivity.class, form).setup().get();
		// The form fields come from the server's command reply, so the field after "New password"
		// is polled until it appears.
		until(() -> TestSupport.after(f, "New password") != null);
		((EditText) TestSupport.after(f, "New password")).setText(password);
		TestSupport.views(f, f.getString(R.string.form_submit)).get(0).performClick();
		return f;
	}

	@Test
	public void p10PasswordIsChangedWithTheServersCommand() throws Exception {
		signIn();
		DataFormActivity f = changePassword("n3wSecret");
		until(() -> "Your password has been changed".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(f.isFinishing());
		// The new password logs in and the old one now fails with XMPPException.
		TestSupport.peer(me, "n3wSecret").disconnect();
		assertThrows(XMPPException.class, () -> TestSupport.peer(me));
	}

	@Test
	public void p10EmptyPasswordIsRefusedWithANote() throws Exception {
		signIn();
		changePassword("");
		until(() -> "The password must not be empty".equals(ShadowToast.getTextOfLatestToast()));
		// An empty password is refused and the old password still logs in.
		TestSupport.peer(me).disconnect();
	}

	@Test
	public void p11SelectedBlockedContactsAreUnblocked() throws Exception {
		SharedPreferences block = RuntimeEnvironment.getApplication().getSharedPreferences("com.MeloDyTalk.block", 0);
		// Blocked users live in a separate preferences file keyed "jid_" plus name; commit writes
		// them before the app reads the file.
		block.edit().putString("jid_ali", "ali").putString("jid_bob", "bob").putString("jid_cem", "cem").commit();
		signIn();
		ProfailActivitynew p = myProfile();
		p.findViewById(R.id.profile_settings_showblockedd).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = d.getListView();
		// The third entry is the one left unselected and must remain blocked.
		String kept = ((BlockedUser) list.getAdapter().getItem(2)).jid;
		// Clicking rows 0 and 1 selects them; the positive button unblocks the selection.
		list.getAdapter().getView(0, null, list).performClick();
		list.getAdapter().getView(1, null, list).performClick();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, AppState.blockedUsers.entries.size());
		assertEquals(kept, AppState.blockedUsers.entries.get(0).jid);
		assertEquals(kept, block.getAll().values().iterator().next());
		// Both the in-memory list and the preferences file keep exactly the one unselected entry.
		assertEquals(1, block.getAll().size());
		// The in-memory list is cleared so later tests start with no blocked users.
		AppState.blockedUsers.entries.clear();
	}

	@Test
	public void u1SearchListsUsersWhoseNameStartsWithTheText() throws Exception {
		// A base-36 suffix from System.nanoTime makes a prefix that both new accounts share and no
		// earlier account matches.
		String prefix = "u" + Long.toString(System.nanoTime() % 100000000L, 36);
		String a = TestSupport.newAccount(prefix), b = TestSupport.newAccount(prefix);
		saveVCard(a, "Amal", "Iraq", "2000", "female");
		saveVCard(b, "Badr", "Oman", "1999", "Male");
		signIn();
		SerashUsers s = Robolectric.buildActivity(SerashUsers.class).setup().get();
		((EditText) s.findViewById(R.id.search_friends_edit)).setText(prefix.substring(0, 2));
		s.findViewById(R.id.friends_search_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, s.adapter.getCount());
		((EditText) s.findViewById(R.id.search_friends_edit)).setText(prefix.toUpperCase());
		s.findViewById(R.id.friends_search_button).performClick();
		until(() -> s.adapter.getCount() == 2);
		ListView list = (ListView) s.findViewById(R.id.search_friends_rv);
		String rows = "";
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows += text2(row, R.id.search_friends_jid) + text2(row, R.id.search_friends_displayname)
					+ text2(row, R.id.search_friends_country_tv) + text2(row, R.id.search_friends_gender_tv) + ";";
		}
		assertTrue(rows, rows.contains(a.split("@")[0] + "AmalIraqfemale;"));
		assertTrue(rows, rows.contains(b.split("@")[0] + "BadrOmanMale;"));
		// Exactly two packets went to the user directory service, one for each search, including
		// the one that found nobody.
		assertEquals(2, sent.stream().filter(p -> ("vjud." + TestSupport.DOMAIN).equals(p.getTo())).count());
	}

	/** K3 from a search hit: the first tap asks the user and says so, the second only says the user is already added. */
	@Test
	public void k3SearchHitAddedOnceThenAlreadyAddedWithNoErrorOnAnyThread() throws Exception {
		String kadi = TestSupport.newAccount("kadi" + Long.toString(System.nanoTime() % 100000000L, 36));
		saveVCard(kadi, "Kadi", "Iraq", "2000", "female");
		XMPPConnection her = TestSupport.peer(kadi);
		PacketCollector asks = her.createPacketCollector(new PacketTypeFilter(Presence.class));
		List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
		// Collects uncaught exceptions from any thread, so a failure off the main thread shows up
		// in errors.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		shadowOf(TestSupport.launch(me).get()).clickMenuItem(R.id.frinds_search);
		SerashUsers s = (SerashUsers) TestSupport.nextScreen();
		((EditText) s.findViewById(R.id.search_friends_edit)).setText(kadi.split("@")[0]);
		s.findViewById(R.id.friends_search_button).performClick();
		until(() -> s.adapter.getCount() == 1);
		ListView list = (ListView) s.findViewById(R.id.search_friends_rv);
		// The first tap must show requestsent, the second Thepersonyouhavepreviouslyadded.
		int[] texts = { R.string.requestsent, R.string.Thepersonyouhavepreviouslyadded };
		for (int text : texts) {
			list.getAdapter().getView(0, null, list).findViewById(R.id.search_friends_add).performClick();
			// The wait also stops on the first error, so a crash fails the assert below instead of
			// hanging until timeout.
			until(() -> !TestSupport.views(s, s.getString(text)).isEmpty() || !errors.isEmpty());
			assertEquals("[]", errors.toString());
		}
		String subscribes = "";
		// Drains presences with 3-second waits; exactly one subscribe, from the app's account,
		// must have reached the user.
		for (Presence p; (p = (Presence) asks.nextResult(3000)) != null;)
			if (p.getType() == Presence.Type.subscribe)
				subscribes += p.getFrom() + ";";
		assertEquals(me + ";", subscribes);
		her.disconnect();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	private static String text2(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void s1s5SettingsOpenFromMainAndTheChosenColourPaintsIt() throws Exception {
		signIn();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(main.get()).clickMenuItem(R.id.prefs);
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		// The settings screen is started for a result with request code 3.
		assertEquals(3, started.requestCode);
		// Pausing main here lets resume below apply the colour chosen in settings.
		main.pause();
		Preferences prefsScreen = Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
		// Each listed key must exist on the settings screen.
		for (String key : new String[] { "hideOffline", "LoadAvatar", "FontSize", "nickSeparator", "statusawayq",
				"zngarmsg", "DeleteHistory", "taplyot_arcolorbm", "tollb_timebm", "tollb_textbm" })
			assertTrue(key, prefsScreen.findPreference(key) != null);
		Preference toolbar = prefsScreen.findPreference("tollb_arcolorb");
		toolbar.getOnPreferenceClickListener().onPreferenceClick(toolbar);
		ListView colours = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Item 5 of the colour list must paint the toolbar 0xFFF44336.
		colours.performItemClick(null, 5, 5);
		main.resume();
		View bar = main.get().findViewById(R.id.toolbar);
		assertEquals(0xFFF44336, ((ColorDrawable) bar.getBackground()).getColor());
	}
}
