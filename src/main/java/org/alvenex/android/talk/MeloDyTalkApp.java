/*
 * Sets up process-wide state and provides static helpers. The constructor records the instance so
 * getAppContext works from anywhere. onCreate opens the default preferences, clears a message
 * color or badge whose stored expiry has passed, registers lifecycle callbacks and then creates
 * every AppState object. The other helpers build display names from chat entries or members and
 * wipe the cache directory.
 */
package org.alvenex.android.talk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.alvenex.android.ActivityPresenceManager;
import org.alvenex.android.AvatarLoader;
import org.alvenex.android.Chats.BlockedOccupantList;
import org.alvenex.android.Chats.BlockedUserList;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.MemberAdapter.chatlist.ChatEntry;
import org.alvenex.android.MemberAdapter.chatlist.MemberCache;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.room.RoomIndex;

import other.melody.ejabberd.util.StringUtils;

public class MeloDyTalkApp extends Application {

	/**
	 * Static and assigned in onCreate; both reset methods read it, so they must run after that
	 * assignment.
	 */
	private static SharedPreferences preferences;
	private static MeloDyTalkApp instance;
	private MelodyService service;
	public static String pendingValue;

	public MeloDyTalkApp() {
		instance = this;
	}

	public static Context getAppContext() {
		return instance;
	}

	public static String getAppString(int resId) {
		return getAppContext().getString(resId);
	}

	/**
	 * A display name of two or more characters wins, so a one-character name falls through to the
	 * jid rules. A jid containing "conference" is then reduced with the StringUtils helpers, and
	 * any other jid is returned as is. The same jid rules apply when chatEntry is null, and jid
	 * must not be null.
	 */
	public static String buildDisplayName(ChatEntry chatEntry, String jid) {
		if (chatEntry != null) {
			if(chatEntry.displayName!=null&&chatEntry.displayName.length()>1)
				return chatEntry.displayName;
			if(jid.contains("conference" )&&StringUtils.parseResource(jid)=="")
				return StringUtils.parseName(jid);
			if(jid.contains("conference" )&&StringUtils.parseResource(jid)!="")
				return StringUtils.parseResource(jid+"/"+StringUtils.parseName(jid));
			else return jid;
		}
		else {
			if(jid.contains("conference" )&&StringUtils.parseResource(jid)=="")
				return StringUtils.parseName(jid);
			if(jid.contains("conference" )&&StringUtils.parseResource(jid)!="")
				return StringUtils.parseResource(jid+"/"+StringUtils.parseName(jid));
			else return jid;
		}
	}
	/**
	 * Same rules for a Member. When the member is present, its own jid is checked instead of the jid argument.
	 */
	public static String buildDisplayName(Member member,String jid) {

		// With a member present, its nickname and its own jid are used and the jid argument is
		// ignored, so member.jid must not be null.
		if (member != null) {
			if(member.nickname!=null&&member.nickname.length()>1)
				return member.nickname;

			if(member.jid.contains("conference" )&&StringUtils.parseResource(member.jid)=="")
				return StringUtils.parseName(member.jid);
			if(member.jid.contains("conference" )&&StringUtils.parseResource(member.jid)!="")
				return StringUtils.parseResource(member.jid+"/"+StringUtils.parseName(member.jid));
			else return member.jid;
		} else {
			if(jid.contains("conference" )&&StringUtils.parseResource(jid)=="")
				return StringUtils.parseName(jid);
			if(jid.contains("conference" )&&StringUtils.parseResource(jid)!="")
				return StringUtils.parseResource(jid+"/"+StringUtils.parseName(jid));
			else return jid;
		}
	}
	/**
	 * Any exception during deletion is caught and printed, so a failed wipe never reaches the
	 * caller.
	 */
	public static void clearCache(Context context) {
		try {

			deleteRecursive(context.getCacheDir());

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * Deletes children depth-first, stops at the first failure and returns false, leaving the rest
	 * in place. A directory is removed only after it is empty, so called on the cache dir it
	 * removes that directory too. Null, or a path that is neither a file nor a directory, gives
	 * false.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
			for (String child : fileOrDirectory.list())
				if (!deleteRecursive(new File(fileOrDirectory, child)))
					return false;
			return fileOrDirectory.delete();
		}
		if (fileOrDirectory != null && fileOrDirectory.isFile())
			return fileOrDirectory.delete();
		return false;

	}
	public void resetMsgColorIfExpired() {
		// An unset value is the "@" marker. Any other value must contain a slash, and the part
		// after the first slash is an MM:dd:yyyy expiry; without a slash, indexing the split
		// throws.
		if(!preferences.getString("msgcolornew","@").contains("@")) {
			String msgExpireTime = preferences.getString("msgcolornew","@").split("\\/")[1];
			Date presentTime = new Date();
			String dateString = new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(presentTime);
			SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:yyyy");
			Date startDate = new Date();
			Date endDate = new Date();
			try {

				// Today is formatted and parsed back so it becomes midnight, which makes the
				// comparison by whole days: an item expiring on the 10th is kept through the 10th
				// and cleared from the 11th.
				startDate = sdf.parse(dateString);
				endDate = sdf.parse(msgExpireTime);

				if (startDate.after(endDate)) {
					SharedPreferences.Editor preftopic = preferences.edit();
					preftopic.putString("msgcolornew", "@");
					// apply writes in the background, so onCreate does not wait on disk.
					preftopic.apply();
				}

			} catch (ParseException e) {
				// An expiry that fails to parse is logged and the stored value is kept.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Same expiry rule, applied to the badge that ImageAdapter stores as key/expiry.
	 */
	public void resetNawrsImageIfExpired() {
		if(!preferences.getString("nawrsimage","@").contains("@")) {
			String msgExpireTime = preferences.getString("nawrsimage","@").split("\\/")[1];
			Date presentTime = new Date();
			String dateString = new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(presentTime);
			SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:yyyy");
			Date startDate = new Date();
			Date endDate = new Date();
			try {

				startDate = sdf.parse(dateString);
				endDate = sdf.parse(msgExpireTime);

				if (startDate.after(endDate)) {
					SharedPreferences.Editor preftopic = preferences.edit();
					preftopic.putString("nawrsimage", "@");
					preftopic.apply();
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Kept in a field so that one object is registered for both activity and component callbacks.
	 */
	ActivityPresenceManager lifecycleCallbacks;

	@Override
	public void onCreate() {
		super.onCreate();
		service = MelodyService.getInstance();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		resetMsgColorIfExpired();
		resetNawrsImageIfExpired();

		lifecycleCallbacks = new ActivityPresenceManager();
	// Activity lifecycle callbacks exist from API 14; below that, the manager is created but never
	// registered.
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		registerActivityLifecycleCallbacks(lifecycleCallbacks);
			registerComponentCallbacks(lifecycleCallbacks);
		}

		// Everything is created here, and Application.onCreate runs before any activity starts.
		AppState.jidNames = new HashMap();
		AppState.eventDispatcher = new EventDispatcher();
		AppState.members = new MemberStore();
		AppState.memberCache = new MemberCache();
		AppState.roomManager= new RoomIndex();
		AppState.blockedUsers = new BlockedUserList();
		AppState.blockedOccupants= new BlockedOccupantList();
		AppState.members.sortMembers(false);
		AppState.mainHandler = new Handler();
		// Gets the application context, which outlives any single activity.
		AppState.avatarLoader = new AvatarLoader(this);
	}
}
