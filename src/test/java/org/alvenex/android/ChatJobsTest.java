/*
 * Drives the chat screen under Robolectric against a live XMPP server: setUp signs one fresh
 * account into the app and connects a second fresh account as the peer, whose incoming Message
 * packets a collector gathers. Each test opens ActivityChatDetails for chatJid, then acts on its
 * views or has the peer send packets. It then waits through waitCount until the service's stored
 * messages and the static chat adapter agree, and reads what the peer received through next.
 * Screen-side helpers (open, send, touch, record, row) idle the main looper after each action so
 * that posted UI work runs before anything is asserted. Peer and backend helpers (fromPeer,
 * upload, get) act as the other phone.
 */
package org.alvenex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.alvenex.R;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.activity.filetransfer.SendToActivity;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.emoji.model.EmojiItem;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.talk.AppState;
import org.alvenex.imageslider.FullScreenViewActivity;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import other.melody.xmpp.packet.ReceiptExtension;

/** The chat screen (JOBS.md C1-C18) between the app and a second client on the local ejabberd. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	/**
	 * me and friend are the JIDs from TestSupport.newAccount; chatJid starts as friend, and
	 * openRoom replaces it with a room JID, so open, waitCount and next then follow the room
	 * instead.
	 */
	private String me, friend, chatJid;
	private XMPPConnection peer;
	/**
	 * Gets every Message packet delivered to the peer; next drains it, discarding packets that do
	 * not match, so tests must read expected packets in the order they arrive.
	 */
	private PacketCollector inbox;
	/**
	 * Both stay null until open runs; waitCount checks chat for null so it can be used before the
	 * screen exists.
	 */
	private ActivityController<ActivityChatDetails> controller;
	private ActivityChatDetails chat;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Every media source reports a 1000 ms duration with no preparation delay, which gives the
		// "0:1 " total time asserted in the voice playback test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		me = TestSupport.newAccount("ca");
		friend = TestSupport.newAccount("cb");
		TestSupport.signIn(me);
		peer = TestSupport.peer(friend);
		// Created before any test action so no packet sent to the peer can be missed.
		inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		chatJid = friend;
	}

	@After
	public void tearDown() {
		// Dropping the peer connection lets the next test start with a new one from setUp.
		peer.disconnect();
	}

	@Test
	public void c1OpenChatShowsLastTenStoredMessagesMarksThemReadAndKeepsTheDraft() throws Exception {
		// Twelve messages are stored before the screen exists; restartApp then clears the
		// service's memory, so open must load them from the database.
		for (int i = 1; i <= 12; i++)
			fromPeer("m" + i);
		waitCount(12);
		restartApp();
		open();
		assertEquals(10, adapterCount());
		// Only the last ten of m1..m12 are loaded, so the first row is m3.
		assertEquals("m3", item(0).getBody());
		// Each of the ten shown messages produces one read marker to the peer; consuming all ten
		// leaves the inbox positioned for the one that m13 triggers.
		for (int i = 0; i < 10; i++)
			next("<reding");
		fromPeer("m13");
		waitCount(11);
		next("<reding");
		// Reading while the chat is open leaves the contact's unread counter at zero.
		assertEquals(0, AppState.memberCache.getItem(friend).unreadCount);
		input().setText("draft");
		// A pause and resume cycle must keep the typed but unsent draft.
		controller.pause().resume();
		assertEquals("draft", input().getText().toString());
	}

	@Test
	public void c1NotificationOfAMessageOpensItsChat() throws Exception {
		fromPeer("from afar");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the sender's JID hash; the wait is needed because the message is
		// handled off the main thread.
		TestSupport.waitFor(() -> shadowOf(manager).getNotification(friend.hashCode()) != null);
		// Launches the chat with the intent saved in the notification's content intent, as a user
		// tap would.
		Intent intent = shadowOf(shadowOf(manager).getNotification(friend.hashCode()).contentIntent).getSavedIntent();
		controller = Robolectric.buildActivity(ActivityChatDetails.class, intent).setup();
		chat = controller.get();
		idle();
		assertEquals("from afar", item(0).getBody());
	}

	@Test
	public void c2SendTextWithSmileyCodesAndSeeDeliveryAndReadTicks() throws Exception {
		open();
		// The input holds the emoji glyph, while the peer must receive the text code ":-)", as
		// asserted below.
		send("hi " + EmojiItem.ALL[0].glyph);
		send("second");
		Message first = next(null), second = next(null);
		assertEquals("hi :-)", first.getBody());
		// Outgoing chat messages must request delivery receipts.
		assertTrue(first.toXML().contains("urn:xmpp:receipts"));
		assertEquals("second", second.getBody());
		// Both sends are stored as own rows (me = "true") for this contact.
		assertEquals(2, rows("true"));
		// A delivery receipt for the first packet's id should turn its status into stlam.
		Message receipt = new Message(me, Message.Type.chat);
		receipt.addExtension(new ReceiptExtension("received", first.getPacketID()));
		peer.sendPacket(receipt);
		// A "reding" extension carrying the second packet's id should turn that message's status
		// into red.
		Message read = new Message(me, Message.Type.chat);
		read.setPacketID(second.getPacketID());
		read.addExtension(new DefaultPacketExtension("reding", "reding"));
		peer.sendPacket(read);
		TestSupport.waitFor(() -> item(0).getStatus() == ChatMessage.DeliveryStatus.stlam
				&& item(1).getStatus() == ChatMessage.DeliveryStatus.red);
		assertEquals(R.drawable.msg_status_client_received, iconOf(row(0), R.id.image_status));
		assertEquals(R.drawable.message_got_read_receipt_from_target, iconOf(row(1), R.id.image_status));
	}

	@Test
	public void c2BodiesWithReservedBotWordsAreNotSent() throws Exception {
		open();
		// Each reserved word must clear the input without sending; the next body the peer receives
		// being "plain" proves none of the three went out.
		for (String word : new String[] { "nkatsaddnew", "settmyz", "nkatsaddhdya" }) {
			send("a " + word);
			assertEquals("", input().getText().toString());
		}
		send("plain");
		assertEquals("plain", next(null).getBody());
		assertEquals(1, adapterCount());
	}

	@Test
	public void c3TypingAndRecordingAreToldToThePeer() throws Exception {
		open();
		// One typed character sends a composing state and clearing the input sends active.
		input().setText("h");
		next("<composing");
		input().setText("");
		next("<active");
		// With the input empty, pressing the send button starts recording, which the peer sees as
		// the "play" state, and releasing returns it to active.
		touch(MotionEvent.ACTION_DOWN, 0);
		next("<play");
		touch(MotionEvent.ACTION_UP, 0);
		next("<active");
	}

	@Test
	public void c4PeerTypingAndRecordingShowInTheHeader() throws Exception {
		open();
		TextView status = chat.findViewById(R.id.action_bar_title_2);
		peerState("composing");
		TestSupport.waitFor(() -> chat.getString(R.string.Writenow).equals(status.getText().toString()));
		peerState("play");
		TestSupport.waitFor(() -> chat.getString(R.string.VoiceRecorder).equals(status.getText().toString()));
		peerState("active");
		// After an active state, the header falls back to the R.string.ofline text.
		TestSupport.waitFor(() -> chat.getString(R.string.ofline).equals(status.getText().toString()));
		// A chat-state element the app does not know must not stop the body beside it from being
		// stored and shown.
		Message unknownState = new Message(me, Message.Type.chat);
		unknownState.setBody("still there?");
		unknownState.addExtension(new DefaultPacketExtension("recording", "http://jabber.org/protocol/chatstates"));
		peer.sendPacket(unknownState);
		waitCount(1);
		assertEquals("still there?", item(0).getBody());
	}

	@Test
	public void c5SendPicturesThroughTheBackend() throws Exception {
		open();
		// Two rounds check that a second upload from the same screen also works.
		for (int i = 0; i < 2; i++) {
			byte[] data = ("picture " + i).getBytes();
			pickImage(data);
			waitCount(i + 1);
			TextView button = row(i).findViewById(R.id.send);
			assertEquals(chat.getString(R.string.Send), button.getText().toString());
			button.performClick();
			// Rebinds the row straight from the adapter to read the progress number the button
			// shows right after the tap, which must lie between 0 and 100.
			TextView rebound = ActivityChatDetails.chatAdapter.getView(i, null, chat.findViewById(R.id.listview)).findViewById(R.id.send);
			int shown = Integer.parseInt(rebound.getText().toString());
			assertTrue(shown >= 0 && shown <= 100);
			// Parses the peer's packet as the file-carrying message type so its file name and type
			// can be read.
			other.melody.ejabberd.packet.Message file = other.melody.ejabberd.packet.Message.of(next(null));
			assertEquals("img", file.getFileType());
			assertArrayEquals(data, get("/upload/upload/" + file.getFile()));
			final int n = i;
			TestSupport.waitFor(() -> item(n).getProgress() == 100);
			// Once progress reaches 100, the row's send button is hidden.
			assertEquals(View.GONE, row(i).findViewById(R.id.send).getVisibility());
		}
	}

	@Test
	public void c6SendVoiceMessagesThroughTheBackend() throws Exception {
		open();
		for (int i = 0; i < 2; i++) {
			byte[] data = ("voice " + i).getBytes();
			// record writes the bytes at the exact path the activity uploads from, so the upload
			// can be compared byte for byte.
			File recording = record(data);
			holdAndRelease();
			waitCount(i + 1);
			assertEquals("audio", item(i).getType());
			assertEquals(recording.getPath(), item(i).getUri());
			row(i).findViewById(R.id.playaudio).performClick();
			other.melody.ejabberd.packet.Message file = other.melody.ejabberd.packet.Message.of(next(null));
			assertEquals("audio", file.getFileType());
			assertArrayEquals(data, get("/upload/uploadaudio/" + file.getFile()));
			final int n = i;
			TestSupport.waitFor(() -> item(n).getProgress() == 100);
		}
	}

	@Test
	public void c5c6FailedUploadsOfferResend() throws Exception {
		open();
		pickImage("lost".getBytes());
		waitCount(1);
		// Deleting the local file before tapping send forces the upload to fail, which should set
		// progress to -1 and relabel the button Resend.
		new File(item(0).getUri()).delete();
		row(0).findViewById(R.id.send).performClick();
		TestSupport.waitFor(() -> item(0).getProgress() == -1);
		assertEquals(chat.getString(R.string.Resend), ((TextView) row(0).findViewById(R.id.send)).getText().toString());
		File recording = record("lost".getBytes());
		holdAndRelease();
		waitCount(2);
		recording.delete();
		row(1).findViewById(R.id.playaudio).performClick();
		TestSupport.waitFor(() -> item(1).getProgress() == -1);
		// A failed voice upload shows the up-arrow icon on the play button instead.
		assertEquals(R.drawable.ic_up, iconOf(row(1), R.id.playaudio));
	}

	@Test
	public void c6ReleaseAtOnceOrSlideLeftRecordsNothing() throws Exception {
		open();
		File recording = record("short".getBytes());
		// Releasing at once must show the long-press hint and remove the file that was just
		// started.
		touch(MotionEvent.ACTION_UP, 0);
		assertEquals(chat.getString(R.string.Longpresstoregister), toastText());
		assertFalse(recording.exists());
		recording = record("cancelled".getBytes());
		// Sliding 200 pixels left cancels: the file is removed, the record panel hidden and no
		// message is added.
		touch(MotionEvent.ACTION_MOVE, -200);
		assertFalse(recording.exists());
		assertEquals(View.GONE, chat.findViewById(R.id.record_panel).getVisibility());
		idle();
		assertEquals(0, adapterCount());
	}

	@Test
	public void c7GetAndViewReceivedPictures() throws Exception {
		open();
		byte[] data = "received picture".getBytes();
		// The file is put on the server the same way the peer's own app does, and the returned
		// server name is sent to the app in a file message.
		String name = upload("uploadimage.php", data);
		for (int i = 0; i < 2; i++) {
			fromPeerFile(name, "img");
			waitCount(i + 1);
			TextView button = row(i).findViewById(R.id.send);
			assertEquals(chat.getString(R.string.Download), button.getText().toString());
			button.performClick();
			final int n = i;
			TestSupport.waitFor(() -> item(n).getProgress() == 100);
			// After the tap, the downloaded local file must hold exactly the uploaded bytes.
			assertArrayEquals(data, read(new File(item(i).getUri())));
			row(i).findViewById(R.id.image_content).performClick();
			Intent viewer = shadowOf(chat).getNextStartedActivity();
			assertEquals(FullScreenViewActivity.class.getName(), viewer.getComponent().getClassName());
			// The full-screen viewer receives the local file's name in the "position" extra.
			assertEquals(new File(item(i).getUri()).getName(), viewer.getStringExtra("position"));
		}
	}

	@Test
	public void c8GetAndPlayReceivedVoiceMessages() throws Exception {
		open();
		for (int i = 0; i < 2; i++) {
			byte[] data = ("received voice " + i).getBytes();
			fromPeerFile(upload("uploadaudio.php", data), "audio");
			waitCount(i + 1);
			// The first tap downloads the voice message and the second tap after completion plays
			// it.
			row(i).findViewById(R.id.playaudio).performClick();
			final int n = i;
			TestSupport.waitFor(() -> item(n).getProgress() == 100);
			assertArrayEquals(data, read(new File(item(i).getUri())));
			row(i).findViewById(R.id.playaudio).performClick();
			assertEquals(View.VISIBLE, chat.findViewById(R.id.player_layout).getVisibility());
			// The 1000 ms duration from setUp is shown as "0:1 ", trailing space included.
			assertEquals("0:1 ", ((TextView) chat.findViewById(R.id.total_time)).getText().toString());
			assertEquals(R.drawable.ic_fab_paus, iconOf(chat.getWindow().getDecorView(), R.id.play_audio));
			// Tapping the player's button toggles it from the pause icon to the play icon.
			chat.findViewById(R.id.play_audio).performClick();
			assertEquals(R.drawable.ic_fab_play, iconOf(chat.getWindow().getDecorView(), R.id.play_audio));
		}
		chat.findViewById(R.id.cancel_audio).performClick();
		assertEquals(View.GONE, chat.findViewById(R.id.player_layout).getVisibility());
	}

	@Test
	public void c9EmojiPanelPutsSmileysIntoTheInput() throws Exception {
		open();
		chat.findViewById(R.id.smileImage).performClick();
		PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(panel.isShowing());
		GridView grid = find(panel.getContentView(), GridView.class);
		// Grid positions 0 and 2 append the first and third emoji glyphs to the input.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 2, 2);
		assertEquals("" + EmojiItem.ALL[0].glyph + EmojiItem.ALL[2].glyph, input().getText().toString());
		chat.findViewById(R.id.smileImage).performClick();
		assertFalse(panel.isShowing());
		chat.findViewById(R.id.SendButton).performClick();
		// The two glyphs are sent as their text codes joined without separators.
		assertEquals(":-);-)", next(null).getBody());
	}

	@Test
	public void c10QuoteAndCopyOneMessage() throws Exception {
		open();
		fromPeer("hello there");
		waitCount(1);
		send("mine");
		waitCount(2);
		// Menu item 0 on a received message quotes it into the input as "sender: body" plus a
		// newline; the popup shows two items.
		messageMenu(0, 0);
		assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
		assertEquals(friend + ": hello there\n", input().getText().toString());
		// Menu item 1 on the own message copies its body to the clipboard and shows a toast.
		messageMenu(1, 1);
		assertEquals("mine", clipboard());
		assertEquals(chat.getString(R.string.Textcopied), toastText());
	}

	@Test
	public void c11SelectMessagesAndCopyThem() throws Exception {
		open();
		fromPeer("one");
		waitCount(1);
		send("two");
		waitCount(2);
		// Two long presses switch to multi-select mode, and the toolbar counter shows how many
		// rows are selected.
		longPress(0);
		longPress(1);
		assertEquals(ActivityChatDetails.ChatMode.multi, ActivityChatDetails.chatMode);
		assertEquals("2", ((TextView) menuItem(R.id.cuonts).getActionView()).getText().toString());
		shadowOf(chat).clickMenuItem(R.id.copy);
		// Copy writes one "[stamp] sender: body" line per selected message, naming own messages by
		// the local part of me, then returns to single mode and clears the selection.
		assertEquals("[" + item(0).getStamp() + "] " + friend + ": one\n[" + item(1).getStamp() + "] "
				+ me.split("@")[0] + ": two\n", clipboard());
		assertEquals(ActivityChatDetails.ChatMode.single, ActivityChatDetails.chatMode);
		assertFalse(item(0).isSelected() || item(1).isSelected());
		// A long press followed by a tap on the same row deselects it, and with no selection left
		// the mode returns to single.
		longPress(0);
		row(0).findViewById(R.id.lyt_parent).performClick();
		idle();
		assertEquals(ActivityChatDetails.ChatMode.single, ActivityChatDetails.chatMode);
	}

	@Test
	public void c12ForwardSelectedMessages() throws Exception {
		open();
		send("forward me");
		waitCount(1);
		longPress(0);
		// Forwarding starts SendToActivity with the selected text and leaves selection mode.
		shadowOf(chat).clickMenuItem(R.id.finish);
		Intent sendTo = shadowOf(chat).getNextStartedActivity();
		assertEquals(SendToActivity.class.getName(), sendTo.getComponent().getClassName());
		assertTrue(sendTo.getStringExtra(Intent.EXTRA_TEXT).endsWith(": forward me\n"));
		assertEquals(ActivityChatDetails.ChatMode.single, ActivityChatDetails.chatMode);
	}

	@Test
	public void c13TapAJidInAMessage() throws Exception {
		open();
		fromPeer("add friend7@messenger.example or join hall@conference.messenger.example");
		waitCount(1);
		TextView text = row(0).findViewById(R.id.text_content);
		ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		// Both the user JID and the conference JID become clickable spans.
		assertEquals(2, links.length);
		links[0].onClick(text);
		EditText jid = ShadowDialog.getLatestDialog().findViewById(R.id.userjid);
		assertEquals("friend7@messenger.example", jid.getText().toString());
		// Tapping the conference JID must not start any activity.
		links[1].onClick(text);
		assertNull(shadowOf(chat).getNextStartedActivity());
	}

	@Test
	public void c14BlockAndUnblockTheContact() throws Exception {
		open();
		String local = friend.split("@")[0];
		shadowOf(chat).clickMenuItem(R.id.block);
		// Blocking stores "jid_" plus the local part in the block preferences file and relabels
		// the menu item to unblock.
		assertEquals(local, chat.getSharedPreferences("com.MeloDyTalk.block", 0).getString("jid_" + local, null));
		assertEquals(chat.getString(R.string.unblockz), menuItem(R.id.block).getTitle().toString());
		fromPeer("while blocked");
		// syncWithApp makes sure the blocked message has been handled before unblocking;
		// waitCount(1) later then proves it was never stored.
		syncWithApp();
		shadowOf(chat).clickMenuItem(R.id.block);
		assertFalse(chat.getSharedPreferences("com.MeloDyTalk.block", 0).contains("jid_" + local));
		fromPeer("after");
		waitCount(1);
		assertEquals("after", item(0).getBody());
	}

	@Test
	public void c15ShowFullHistory() throws Exception {
		for (int i = 1; i <= 12; i++)
			fromPeer("h" + i);
		waitCount(12);
		restartApp();
		open();
		assertEquals(10, adapterCount());
		// The history item loads all twelve stored messages, so the first row becomes h1.
		shadowOf(chat).clickMenuItem(R.id.history);
		waitCount(12);
		assertEquals("h1", item(0).getBody());
	}

	@Test
	public void c16DeleteChatHistory() throws Exception {
		fromPeer("a");
		fromPeer("b");
		waitCount(2);
		open();
		assertEquals(2, adapterCount());
		shadowOf(chat).clickMenuItem(R.id.delete_history);
		assertEquals(0, adapterCount());
		// Deleting clears both own and received database rows, the adapter, and the service's
		// message list.
		assertEquals(0, rows("true") + rows("false"));
		assertTrue(MelodyService.getInstance().getMessages(me, friend).isEmpty());
	}

	@Test
	public void c17ChangeAndRestoreTheChatBackground() throws Exception {
		open();
		File picture = new File(chat.getCacheDir(), "bg.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(chat).clickMenuItem(R.id.imgnew);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(Uri.fromFile(picture).toString(), prefs("imgchatx"));
		shadowOf(chat).clickMenuItem(R.id.imgnew);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("@", prefs("imgchatx"));
	}

	@Test
	public void c18CallsAreNotThereYet() throws Exception {
		open();
		for (int id : new int[] { R.id.call, R.id.vedio }) {
			shadowOf(chat).clickMenuItem(id);
			// Both the call item and the video item must show the same fixed toast text.
			assertEquals("\u0642\u0631\u064a\u0628\u0627", toastText());
		}
	}

	@Test
	public void roomChatSendsTextPictureAndVoiceRepliesAndOpensRoomLinks() throws Exception {
		MultiUserChat room = openRoom();
		// The peer joined the room as "bob", so this message arrives in the app as a message from
		// the room.
		room.sendMessage("hi all");
		waitCount(1);
		send("hello bob");
		waitCount(2);
		// next with the "groupchat" type skips packets whose sender ends in "/bob", so the room's
		// echo of the peer's own message does not count.
		assertEquals("hello bob", next(null, "groupchat").getBody());
		// The third menu item on bob's message puts "bob:" and a newline into the input.
		messageMenu(0, 2);
		assertEquals("bob:\n", input().getText().toString());
		byte[] data = "room picture".getBytes();
		pickImage(data);
		waitCount(3);
		row(2).findViewById(R.id.send).performClick();
		other.melody.ejabberd.packet.Message file = other.melody.ejabberd.packet.Message.of(next(null, "groupchat"));
		assertEquals("img", file.getFileType());
		assertArrayEquals(data, get("/upload/upload/" + file.getFile()));
		data = "room voice".getBytes();
		// The quote is cleared first, because the other tests record by pressing the send button
		// while the input is empty.
		input().setText("");
		record(data);
		holdAndRelease();
		waitCount(4);
		row(3).findViewById(R.id.playaudio).performClick();
		file = other.melody.ejabberd.packet.Message.of(next(null, "groupchat"));
		assertEquals("audio", file.getFileType());
		assertArrayEquals(data, get("/upload/uploadaudio/" + file.getFile()));
		// The body carries the room's own JID, so tapping its span must open a chat whose "jid"
		// extra is that room JID.
		room.sendMessage("back to " + chatJid);
		waitCount(5);
		TextView text = row(4).findViewById(R.id.text_content);
		((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
		assertEquals(chatJid, shadowOf(chat).getNextStartedActivity().getStringExtra("jid"));
	}

	@Test
	public void roomClearHistoryEmptiesTheListAndReopensTheRoom() throws Exception {
		MultiUserChat room = openRoom();
		room.sendMessage("old");
		waitCount(1);
		NavigationView drawer = find(chat.findViewById(R.id.nav_viewz), NavigationView.class);
		// The drawer item clears the room's stored messages, restarts the chat for the same JID
		// and finishes this instance.
		drawer.getMenu().performIdentifierAction(R.id.text_with_badge_item_513, 0);
		assertTrue(MelodyService.getInstance().getMessages(me, chatJid).isEmpty());
		assertEquals(chatJid, shadowOf(chat).getNextStartedActivity().getStringExtra("jid"));
		assertTrue(chat.isFinishing());
	}

	// ---- the screen ----

	private void open() {
		// setup runs the activity through create, start, resume and visible; the following idle
		// lets posted loading work finish.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChatDetails.class).putExtra("jid", chatJid);
		controller = Robolectric.buildActivity(ActivityChatDetails.class, intent).setup();
		chat = controller.get();
		idle();
	}

	/** A room the peer made (as "bob"), joined by the app as "ann" and opened. */
	private MultiUserChat openRoom() throws Exception {
		// The name is made unique with nanoTime modulo 10^8, so 123456789012 gives hall56789012,
		// and a room from an earlier run is not reused.
		chatJid = "hall" + System.nanoTime() % 100000000 + "@conference.messenger.example";
		MultiUserChat room = new MultiUserChat(peer, chatJid);
		room.join("bob");
		// Submitting an empty form accepts the default configuration, which unlocks the newly
		// created room so others can join.
		room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		// The app joins as "ann" with an empty password; open has to wait until the service lists
		// the room as joined.
		MelodyService.getInstance().joinRoom(me, chatJid, "ann", "");
		TestSupport.waitFor(() -> MelodyService.getInstance().getJoinedRooms(me).containsKey(chatJid));
		open();
		return room;
	}

	/** A new start of the app: the service's memory is gone, the database stays. */
	private void restartApp() throws Exception {
		// TestSupport.reset is followed by a fresh connect, and the method returns only once the
		// service reports it is connected.
		TestSupport.reset();
		MelodyService service = MelodyService.getInstance();
		service.connect();
		TestSupport.waitFor(service::isConnected);
	}

	private EditText input() {
		return chat.findViewById(R.id.messageInput);
	}

	private void send(String text) {
		input().setText(text);
		chat.findViewById(R.id.SendButton).performClick();
		idle();
	}

	private void touch(int action, float x) {
		// The event has zero times and y, and only x varies, so a negative x stands for a slide to
		// the left.
		chat.findViewById(R.id.SendButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0, 0));
		idle();
	}

	/** Holds the mic; the test writes what the recorder would have recorded. */
	private File record(byte[] data) throws Exception {
		touch(MotionEvent.ACTION_DOWN, 0);
		// The activity sets its private audioFileName on ACTION_DOWN, so reflection is read after
		// the press to build the matching path.
		Field name = ActivityChatDetails.class.getDeclaredField("audioFileName");
		name.setAccessible(true);
		File file = new File(Environment.getExternalStorageDirectory(), "Chat All New/Audio/Sent/" + name.get(chat) + ".3gpp");
		write(file, data);
		return file;
	}

	/** Keeps holding the mic for two seconds, then lets go. */
	private void holdAndRelease() {
		// Advancing the main looper clock by two seconds lets the recording timer tick, and the
		// wait checks it moved past "00:00" before release; this separates it from the immediate
		// release in the short-press test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TextView time = chat.findViewById(R.id.recording_time_text);
		TestSupport.waitFor(() -> !"00:00".equals(time.getText().toString()));
		touch(MotionEvent.ACTION_UP, 0);
	}

	private void pickImage(byte[] data) throws Exception {
		// A unique name per call keeps two picks in one test from overwriting each other.
		File picture = new File(chat.getCacheDir(), "pick" + System.nanoTime() + ".jpg");
		write(picture, data);
		chat.findViewById(R.id.imsgsend).performClick();
		// The image button must open a chooser, and the picked file's URI is delivered back as its
		// result.
		Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
	}

	private static int adapterCount() {
		return ActivityChatDetails.chatAdapter.getCount();
	}

	private static ChatMessage item(int i) {
		return ActivityChatDetails.chatAdapter.getItem(i);
	}

	private void waitCount(int n) {
		// The store count is checked always, while the adapter count is checked only once a screen
		// is open.
		TestSupport.waitFor(() -> MelodyService.getInstance().getMessages(me, chatJid).size() == n
				&& (chat == null || adapterCount() == n));
	}

	private View row(int position) {
		idle();
		ListView list = chat.findViewById(R.id.listview);
		// The list is measured and laid out at 480 by 8000 pixels so that its child rows exist;
		// the child index is the adapter position minus the first visible position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void longPress(int position) {
		row(position).findViewById(R.id.lyt_parent).performLongClick();
		idle();
	}

	/** Taps a text row and picks an item of its action menu. */
	private void messageMenu(int position, int menuItem) {
		row(position).findViewById(R.id.lyt_parent).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the item at that index instead of clicking
		// in a popup window.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(menuItem));
		idle();
	}

	private MenuItem menuItem(int id) {
		idle();
		return ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private static int iconOf(View root, int id) {
		// Returns the resource id the ImageView's drawable was created from, for comparison with
		// R.drawable values.
		return shadowOf(((android.widget.ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String clipboard() {
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	private static String toastText() {
		idle();
		View view = ShadowToast.getLatestToast().getView();
		// A toast with a custom view is read from its first TextView, and a plain toast from its
		// text.
		return view == null ? ShadowToast.getTextOfLatestToast() : find(view, TextView.class).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search that can match the root itself, and returns null when no view of the
		// type exists.
		if (type.isInstance(view))
			return (T) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private String prefs(String key) {
		return PreferenceManager.getDefaultSharedPreferences(chat).getString(key, null);
	}

	/** Stored rows of the chat, own (me = "true") or received. */
	private int rows(String mine) {
		// Counts by friend and not by chatJid, so it only covers the one-to-one chat.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MelodyProvider.MESSAGES_URI, null,
				"jid = ? AND me = ?", new String[] { friend, mine }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- the other phone and the backend ----

	private void fromPeer(String body) {
		Message m = new Message(me, Message.Type.chat);
		m.setBody(body);
		peer.sendPacket(m);
	}

	private void fromPeerFile(String serverName, String type) {
		other.melody.ejabberd.packet.Message m = new other.melody.ejabberd.packet.Message(me, Message.Type.chat);
		m.setBody(type);
		m.setFile(serverName);
		m.setFileType(type);
		peer.sendPacket(m);
	}

	/** Returns once the app has handled what the peer sent before (one listener thread handles them in order). */
	private void syncWithApp() {
		Message ping = new Message(me, Message.Type.chat);
		// The receipt request carries no id; the wait for the app's "received" reply marks that
		// everything sent before it has been processed.
		ping.addExtension(new ReceiptExtension("request", null));
		peer.sendPacket(ping);
		next("<received");
	}

	private void peerState(String state) {
		Message m = new Message(me, Message.Type.chat);
		m.addExtension(new DefaultPacketExtension(state, "http://jabber.org/protocol/chatstates"));
		peer.sendPacket(m);
	}

	/** The next message the peer gets: one with a body (null) or one whose XML contains the text. */
	private Message next(String text) {
		return next(text, "chat");
	}

	private Message next(String text, String type) {
		// Polls in 100 ms steps for up to 30 seconds, idling the main looper between polls so UI
		// work that sends packets can run.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Message m = (Message) inbox.nextResult(100);
			idle();
			// Non-matching packets are consumed and lost; a null text accepts only packets with a
			// body that do not come from bob.
			if (m != null && m.getType().name().equals(type) && (text == null ? m.getBody() != null && m.getFrom().indexOf("/bob") < 0 : m.toXML().contains(text)))
				return m;
		}
		// Fails the test on timeout instead of returning null.
		throw new AssertionError("the peer got no message " + text);
	}

	/** Uploads as the other phone's app does; returns the server's file name. */
	private static String upload(String script, byte[] data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://messenger.example/upload/" + script).openConnection();
		c.setDoOutput(true);
		// Builds a minimal multipart body by hand with boundary b0, one fileToUpload field and a
		// nanoTime file name.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
		DataOutputStream out = new DataOutputStream(c.getOutputStream());
		out.writeBytes("--b0\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + System.nanoTime()
				+ ".bin\"\r\n\r\n");
		out.write(data);
		out.writeBytes("\r\n--b0--\r\n");
		out.close();
		// The whole response body is read in one piece and returned as the server's name for the
		// stored file.
		return new Scanner(c.getInputStream()).useDelimiter("\\A").next();
	}

	private static byte[] get(String path) throws Exception {
		return read(new URL("http://messenger.example" + path).openStream());
	}

	private static byte[] read(File file) throws Exception {
		return read(new java.io.FileInputStream(file));
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies 4096 bytes at a time until end of stream, then closes the stream.
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toByteArray();
	}

	private static void write(File file, byte[] data) throws Exception {
		// Creates any missing parent folders, such as the external audio folder, before writing.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
