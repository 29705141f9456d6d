/*
 * Shows, replaces and clears the app's status-bar notifications, and shuts the app down. Every
 * path reaches the running MelodyService through getInstance(), so these methods need the service
 * to exist. Message notifications use the chat jid's hashCode() as their id. register() records
 * the on-screen chat and clears its notification, and notifyMessage() skips messages for that
 * chat. Invitations, friend requests and file transfers each use a fixed id, so a newer one
 * replaces the older. All posting goes through show(), and exitApp() runs prepareExit() before
 * stopping the service.
 */
package org.alvenex.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Collection;

import org.alvenex.R;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.talk.AppState;

import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.util.StringUtils;

/**
 * Status-bar notifications of messages, invitations, friend requests and files, and the app's exit.
 */
public class AppExitHelper {

	/**
	 * Direct reduces the sender to its bare address; Chat keeps the full sender as the key.
	 */
	public enum NotifyType {
		Direct, Chat
	}

	/**
	 * Fixed notification ids, so a new notice of one kind replaces the last and the matching
	 * handled method can cancel it.
	 */
	static final int ID_INVITE = 1, ID_REQUEST = 2, ID_FILE = 3;
	private static final String CHANNEL = "messages";
	/**
	 * Text shown by notifyFileTransfer; it stays empty until something assigns it.
	 */
	public static String lastFile = "";

	/** The chat of jid is on screen: its notification is cleared and new ones are not shown. */
	public static void register(Activity activity, String account, String jid) {
		MelodyService.getInstance().setCurrentChat(jid);
		manager().cancel(jid.hashCode());
	}

	public static void notifyMessage(String account, String from, NotifyType type, String text, PacketExtension img,
			PacketExtension ved, PacketExtension file, PacketExtension ply, Member member) {
		// Direct messages are keyed by the bare address, so all resources of one contact share a
		// single notification.
		String jid = type == NotifyType.Direct ? StringUtils.parseBareAddress(from) : from;
		// The chat set by register() is on screen, so no notification is posted for it.
		if (jid.equals(MelodyService.getInstance().getCurrentChatJid()))
			return;
		Context c = MelodyService.getInstance();
		// Without a member, a tap opens MainActivity; with one, it opens that chat with the member
		// and jid as extras.
		Intent intent = new Intent(c, member == null ? MainActivity.class : ActivityChatDetails.class);
		if (member != null)
			intent.putExtra(ActivityChatDetails.contactKey, member).putExtra("jid", jid);
		// The nickname is used only when it is longer than one character, so a nickname of "A"
		// falls back to the raw sender.
		String title = member != null && member.nickname != null && member.nickname.length() > 1 ? member.nickname : from;
		// Using the same id as register() lets a later message from this chat replace the earlier
		// notification and lets opening the chat clear it.
		show(jid.hashCode(), title, text, intent);
	}

	public static void notifyInvitation(String account, String room, String inviter, String reason, String password) {
		// With inviter "bob", reason "hi" and password "x", the text reads "bob: hi (x)"; a null
		// reason or password is left out.
		show(ID_INVITE, StringUtils.parseName(room), inviter + (reason == null ? "" : ": " + reason)
				+ (password == null ? "" : " (" + password + ")"),
				new Intent(MelodyService.getInstance(), MainActivity.class));
	}

	public static void notifyFileTransfer() {
		show(ID_FILE, MelodyService.getInstance().getString(R.string.app_name), lastFile,
				new Intent(MelodyService.getInstance(), MainActivity.class));
	}

	public static void onInviteHandled() {
		manager().cancel(ID_INVITE);
	}

	public static void onRequestHandled() {
		manager().cancel(ID_REQUEST);
	}

	/** Contacts changed: the lists reload. */
	public static void refresh() {
		AppState.eventDispatcher.dispatch(266, "CONTACT_UPDATED", new Bundle(), null);
	}

	public static void refresh(MelodyService service, Collection<String> accounts) {
		refresh();
	}

	public static void disconnect(Activity activity) {
		MelodyService.getInstance().disconnect();
	}

	/**
	 * Cancels all of the app's notifications and disconnects, but leaves the service running;
	 * exitApp() also stops it.
	 */
	public static void prepareExit(Context context) {
		manager().cancelAll();
		MelodyService.getInstance().disconnect();
	}

	public static void exitApp() {
		Context c = MelodyService.getInstance();
		prepareExit(c);
		c.stopService(new Intent(c, MelodyService.class));
	}

	static void show(int id, String title, String text, Intent intent) {
		Context c = MelodyService.getInstance();
		Notification.Builder b;
		// From Android O a notification needs a channel, so the channel is created on each call
		// before the builder uses it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager().createNotificationChannel(new NotificationChannel(CHANNEL, c.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			b = new Notification.Builder(c, CHANNEL);
		} else {
			b = new Notification.Builder(c);
		}
		// The intent is started from the service context rather than an activity, so it needs a
		// new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using id as the request code gives each notification its own PendingIntent.
		// FLAG_UPDATE_CURRENT makes it carry the latest extras.
		PendingIntent pi = PendingIntent.getActivity(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
		// Auto-cancel removes the notification once it is tapped.
		b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text).setContentIntent(pi)
				.setAutoCancel(true);
		manager().notify(id, b.build());
	}

	private static NotificationManager manager() {
		return (NotificationManager) MelodyService.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
