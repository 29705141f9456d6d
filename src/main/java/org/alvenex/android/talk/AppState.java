/*
 * A static registry: each field is a single app-wide instance reached directly by class name, with
 * no accessors or locking.
 */
package org.alvenex.android.talk;

import android.os.Handler;

import java.util.Map;

import org.alvenex.android.AvatarLoader;
import org.alvenex.android.Chats.BlockedOccupantList;
import org.alvenex.android.Chats.BlockedUserList;
import org.alvenex.android.MemberAdapter.chatlist.MemberCache;
import org.alvenex.android.room.RoomIndex;

/**
 * Global shared objects. They stay null until MeloDyTalkApp.onCreate assigns them.
 */
public class AppState {
	public static AvatarLoader avatarLoader;
	public static Map<String,String> jidNames;
	public static EventDispatcher eventDispatcher;
	public static MemberStore members;
	public static MemberCache memberCache;
	public static RoomIndex roomManager;
	/**
	 * Created in Application.onCreate on the main thread, so it is bound to the main looper and
	 * its posts run on the UI thread.
	 */
	public static Handler mainHandler;
	public static BlockedUserList blockedUsers;
	public static BlockedOccupantList blockedOccupants;
}
