/*
 * Keeps chat messages in two places: a per-jid list held by the service singleton under
 * messagesKey, and rows of the provider's messages table. loadMessages adds table rows to the
 * cached list and stores it back. saveMessage appends a message to that list, creates or refreshes
 * the jid's entry in the member cache, dispatches event 4 and inserts a row for non-MUC messages.
 * The three update methods each start a thread that changes matching cached messages and then the
 * newest matching row. Jids containing "conference" are handled only in memory.
 */
package org.alvenex.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.util.ConcurrentModificationException;
import java.util.List;

import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.MemberAdapter.chatlist.ChatEntry;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.xl.TimeFormatter;

import other.melody.ejabberd.util.StringUtils;

public class MessageStore {

	static public List<ChatMessage> loadMessages(Member member,
			boolean pullUpFullHistory) {
		final MelodyService service = MelodyService.getInstance();
		String jid = member.jid;
		List<ChatMessage> messages = MelodyService.getInstance().getMessages(
				MelodyService.messagesKey, jid);

		// stored history is only read for non-conference jids that carry a resource
		if (jid.contains("conference")
				|| (StringUtils.parseResource(jid) == ""))
			return messages;

		// Rows are ordered by _id, so cursor order is insertion order.
		Cursor cursor = service.getContentResolver().query(MelodyProvider.MESSAGES_URI,
				null, "jid = ?", new String[] { jid }, "_id");

		if (cursor != null && cursor.getCount() > 0) {
			// With 25 rows and no full history, the cursor starts at position 15 and reads rows 15
			// to 24, the last ten. With ten or fewer rows, every row is read.
			if (cursor.getCount() > 10 && !pullUpFullHistory) {
				cursor.moveToPosition(cursor.getCount() - 10);
			} else {
				cursor.moveToFirst();
			}
			do {
				String id = cursor.getString(cursor.getColumnIndex("id"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				String body = cursor.getString(cursor.getColumnIndex("body"));
				String stamp = cursor.getString(cursor.getColumnIndex("stamp"));
				String status = cursor.getString(cursor
						.getColumnIndex("received"));
				// Boolean.valueOf yields true only for "true" (ignoring case) and false for
				// anything else, including null. This matches the "true"/"false" strings
				// saveMessage writes.
				boolean mine = Boolean.valueOf(cursor.getString(cursor
						.getColumnIndex("me")));
				boolean muc = Boolean.valueOf(cursor.getString(cursor
						.getColumnIndex("ismuc")));
				int progress = cursor.getInt(cursor.getColumnIndex("progres"));
				String uri = cursor.getString(cursor.getColumnIndex("uri"));

				// DeliveryStatus.valueOf needs the exact constant name stored in "received" and
				// throws on any other or null value. A bad row therefore aborts the whole load.
				messages.add(new ChatMessage(id, stamp, member, body, mine, type,
						ChatMessage.DeliveryStatus.valueOf(status), false, muc,
						null, null, uri, progress, null));

			} while (cursor.moveToNext());
			cursor.close();
			// The list with the added rows is stored back under the jid. saveMessage calls this
			// method only when that cached list is empty.
			service.setMessages(MelodyService.messagesKey, jid,
					messages);
		} else if (cursor != null) {
			cursor.close();
		}

		return messages;
	}

	static public void updateReceivedStatus(final String jid,
			final String messageId, final ChatMessage.DeliveryStatus status) {
		final MelodyService service = MelodyService.getInstance();

		// The update runs on a new thread, so the caller returns before the cache or table
		// changes. Separate calls have no guaranteed order.
		new Thread() {

			@Override
			public void run() {

				List<ChatMessage> messages = service.getMessages(
						MelodyService.messagesKey, jid);
				try {

					// Every cached message with this id is changed. If the list is modified during
					// the loop, the exception ends the loop early, but the event and the table
					// update below still run.
					for (ChatMessage message : messages) {
						if (message != null && message.getId() != null
								&& message.getId().equals(messageId)) {
							Log.e("fghjxxdddkk", message.getBody());
							Log.e("fghjxxdddkk", status.name());
							message.setDeliveryStatus(status);
						}
					}
				} catch (ConcurrentModificationException e) {
					e.printStackTrace();
				}

				Bundle event = new Bundle();
				event.putString("jid", jid);
				// Event 4 with the jid tells listeners to refresh that chat. No message object is
				// attached.
				AppState.eventDispatcher.dispatch(4, "", event, null);

				// Conference messages are never inserted by saveMessage, so there is no row to
				// update.
				if (jid.contains("conference"))
					return;

				Cursor cursor = service.getContentResolver().query(
						MelodyProvider.MESSAGES_URI, null,
						"jid = ? AND id = ?",
						new String[] { jid, messageId }, "_id");

				if (cursor != null && cursor.getCount() > 0) {
					// If several rows share this id, only the one with the highest _id is updated.
					cursor.moveToLast();

					String rowId = cursor.getString(cursor.getColumnIndex("_id"));
					ContentValues cv = new ContentValues();
					// The constant's name is stored so loadMessages can parse it back with
					// valueOf.
					cv.put("received", status.name());

					service.getContentResolver().update(MelodyProvider.MESSAGES_URI, cv,
							"_ID = ?", new String[] { rowId });
				}
				if (cursor != null)
					cursor.close();
			}
		}.start();
	}

	static public void updateProgress(final String jid,
			final String messageId, final ChatMessage.DeliveryStatus status,
			final int progress, final String newUri) {
		final MelodyService service = MelodyService.getInstance();

		new Thread() {

			@Override
			public void run() {

				List<ChatMessage> messages = service.getMessages(
						MelodyService.messagesKey, jid);
				try {
					for (ChatMessage message : messages) {
						if (message != null && message.getId() != null
								&& message.getId().equals(messageId)) {
							message.setDeliveryStatus(status);
							message.setProgress(progress);
						}
					}
				} catch (ConcurrentModificationException e) {
					e.printStackTrace();
				}

				Bundle event = new Bundle();
				event.putString("jid", jid);
				AppState.eventDispatcher.dispatch(4, "", event, null);

				if (jid.contains("conference"))
					return;

				Cursor cursor = service.getContentResolver().query(
						MelodyProvider.MESSAGES_URI, null,
						"jid = ? AND id = ?",
						new String[] { jid, messageId }, "_id");

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToLast();

					String rowId = cursor.getString(cursor.getColumnIndex("_id"));
					ContentValues cv = new ContentValues();
					// This goes through toString, while loadMessages reads the column back with
					// valueOf, which expects the constant's name.
					cv.put("received", String.valueOf(status));
					cv.put("progres", progress);
					// A null newUri leaves the stored uri unchanged.
					if (newUri != null) {
						cv.put("uri", newUri);
					}
					service.getContentResolver().update(MelodyProvider.MESSAGES_URI, cv,
							"_ID = ?", new String[] { rowId });
				}
				if (cursor != null)
					cursor.close();
			}
		}.start();
	}

	static public void updateReceivedStatusQuietly(final String jid,
			final String messageId, final ChatMessage.DeliveryStatus status) {
		final MelodyService service = MelodyService.getInstance();

		// Same steps as updateReceivedStatus, but no event is dispatched, so listeners are not
		// told of the change.
		new Thread() {

			@Override
			public void run() {

				List<ChatMessage> messages = service.getMessages(
						MelodyService.messagesKey, jid);
				try {

					for (ChatMessage message : messages) {
						if (message != null && message.getId() != null
								&& message.getId().equals(messageId)) {
							message.setDeliveryStatus(status);
						}
					}
				} catch (ConcurrentModificationException e) {
					e.printStackTrace();
				}
				if (jid.contains("conference"))
					return;

				Cursor cursor = service.getContentResolver().query(
						MelodyProvider.MESSAGES_URI, null,
						"jid = ? AND id = ?",
						new String[] { jid, messageId }, "_id");

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToLast();

					String rowId = cursor.getString(cursor.getColumnIndex("_id"));
					ContentValues cv = new ContentValues();
					cv.put("received", status.name());

					service.getContentResolver().update(MelodyProvider.MESSAGES_URI, cv,
							"_ID = ?", new String[] { rowId });
				}
				if (cursor != null)
					cursor.close();
			}
		}.start();
	}

	static public void saveMessage(ChatMessage newMessage) {
		final MelodyService service = MelodyService.getInstance();

		List<ChatMessage> messages = service
				.getMessages(MelodyService.messagesKey, newMessage.getMember().jid);
		// An empty cache is first filled from the table, so earlier history precedes the new
		// message. For conference jids loadMessages returns the cached list unchanged.
		if (messages.isEmpty())
			messages = loadMessages(newMessage.getMember(), false);
		messages.add(newMessage);
		service.setMessages(MelodyService.messagesKey, newMessage
				.getMember().jid, messages);
		// Chat list entries are looked up by jid. A missing entry is built below, and an existing
		// one gets the new body, time and unread count.
		ChatEntry entry = AppState.memberCache.getItem(newMessage.getMember().jid);
		if (entry == null) {
			entry = new ChatEntry();
			String nick = "";
			ChatEntry.ChatItemType type = ChatEntry.ChatItemType.user;
			// A conference jid without a resource becomes a room named by its name part. A
			// conference jid with a resource becomes a chatroom named by its resource. Any other
			// jid is a user shown by its full jid.
			if (newMessage.getMember().jid.contains("conference")
					&& StringUtils.parseResource(newMessage.getMember().jid) == "") {
				nick = StringUtils.parseName(newMessage.getMember().jid);
				type = ChatEntry.ChatItemType.room;
			} else if (newMessage.getMember().jid.contains("conference")
					&& StringUtils.parseResource(newMessage.getMember().jid) != "") {
				nick = StringUtils.parseResource(newMessage.getMember().jid + "/"
						+ StringUtils.parseName(newMessage.getMember().jid));
				type = ChatEntry.ChatItemType.chatroom;
			} else {
				nick = newMessage.getMember().jid;
			}

			entry.type = type;
			entry.jid = newMessage.getMember().jid;
			entry.displayName = nick;
			entry.body = newMessage.getBody();
			entry.time = TimeFormatter.format(newMessage.getStamp());

			entry.unreadCount = service.getUnreadCount(newMessage.getMember().jid, entry.unreadCount);

			AppState.memberCache.add(entry);
		} else {
			entry.unreadCount = service.getUnreadCount(newMessage.getMember().jid, entry.unreadCount);
			entry.body = newMessage.getBody();
			entry.time = TimeFormatter.format(newMessage.getStamp());
			AppState.memberCache.update(entry);
		}

		Bundle event = new Bundle();
		event.putString("jid", newMessage.getMember().jid);
		// Unlike the update methods, this event carries the new message itself.
		AppState.eventDispatcher.dispatch(4, "", event, newMessage);

		// Only non-MUC messages are persisted, so conference history lives only in the in-memory
		// cache.
		if (!newMessage.isMuc()) {
			ContentValues values = new ContentValues();
			values.put("id", newMessage.getId());
			values.put("type", newMessage.getType());
			values.put("jid", newMessage.getMember().jid);
			values.put("stamp", newMessage.getStamp());
			values.put("body", newMessage.getBody());
			values.put("me", newMessage.isMine() ? "true" : "false");
			values.put("ismuc", newMessage.isMuc() ? "true" : "false");
			// Each row starts with status send whatever the message's own status, and the update
			// methods change it later.
			values.put("received", ChatMessage.DeliveryStatus.send.name());

			values.put("uri", newMessage.getUri());
			values.put("progres", newMessage.getProgress());
			// The unread count is asked of the service again here, and the value it returns is
			// stored with the row.
			values.put("cot", service.getUnreadCount(newMessage.getMember().jid, entry.unreadCount));

			service.getContentResolver().insert(MelodyProvider.MESSAGES_URI, values);
		}
	}
}
