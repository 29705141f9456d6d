/*
 * Keeps one XMPP connection per enabled account row from the accounts provider, plus the in-memory
 * rooms, open chats, messages, drafts and avatars that screens read through the one instance from
 * getInstance(). connect() queues a task on a single-thread worker that reloads the accounts and
 * logs in each unconnected one in turn. login attaches packet, roster, invitation, file-transfer
 * and connection-loss listeners, then reports to the waiting screen on the main thread.
 * Disconnects are queued on the same worker, so they run in order with logins, while roster
 * changes, rooms and file transfers each get a new thread. Presence goes out on every account
 * connection, and a connection lost on error is dropped and tried again after ten seconds unless
 * the user went offline.
 */
package org.alvenex.android.mass;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.alvenex.R;
import org.alvenex.android.AppExitHelper;
import org.alvenex.android.StatusIconLoader;
import org.alvenex.android.Chats.BlockedUser;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.MemberAdapter.chatlist.ChatEntry;
import org.alvenex.android.MessageStore;
import org.alvenex.android.RoomSession;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.emojis.EmojiFormatter;
import org.alvenex.android.jhfss.dsfdsf;
import org.alvenex.android.listeners.FileTransferHandler;
import org.alvenex.android.listeners.InvitationHandler;
import org.alvenex.android.listeners.PacketHandler;
import org.alvenex.android.listeners.PingResponder;
import org.alvenex.android.listeners.RoomParticipantListener;
import org.alvenex.android.listeners.RosterPresenceListener;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.EventListener;
import org.alvenex.android.talk.MeloDyTalkApp;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.filetransfer.FileTransferRequest;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.Ping;
import other.melody.xmpp.packet.ReceiptExtension;

/**
 * The XMPP core: one connection per enabled account row, its listeners, rooms, roster, presence,
 * messages in memory, drafts and preferences. getInstance() is the process-wide instance, usable
 * before Android starts the service; the Android-started service only keeps the process and starts
 * the connection of that instance.
 */
public class MelodyService extends Service {

	/**
	 * Created lazily by getInstance() rather than by Android, so it is a different object from any
	 * service instance the system starts.
	 */
	private static MelodyService instance;
	/**
	 * Static, so isRunning() on the shared instance reports whether the system-started service is
	 * between onCreate and onDestroy.
	 */
	private static boolean running;

	/**
	 * All eight hold the same JID and are written together by setAccount(); currentAccount picks
	 * the connection used by isConnected, sendMessage, sendFile, clearTyping and
	 * sendSupportMessage.
	 */
	public static String currentAccount = "", accountJid = "", messagesKey = "", userJid = "", mainAccount = "",
			accountKey = "", friendsAccountId = "", capsNode = "";
	/**
	 * Set once per process in getInstance(), as month:day:year of that moment.
	 */
	public static String dateStamp;
	/**
	 * loginState 1 and loginMode 2 choose which screen onLoginResult reports to; each is reset to
	 * 0 once used.
	 */
	public static int loginState, loginMode;

	/**
	 * Keyed by account JID, plus a "tmp" key that keys() leaves out; login puts a connection here
	 * only after authentication succeeded.
	 */
	public final Map<String, XMPPConnection> connections = Collections
			.synchronizedMap(new HashMap<String, XMPPConnection>());
	/**
	 * Presence last chosen by the user: setStatus leaves it alone during auto-away, while
	 * sendPresence always replaces it.
	 */
	public Presence lastPresence = new Presence(Presence.Type.available);
	public boolean presencePending, autoAway;

	/**
	 * Enabled account rows by JID in _id order, guarded by this object's lock.
	 */
	private final Map<String, ContentValues> accounts = new LinkedHashMap<String, ContentValues>();
	/**
	 * Per account, room JID to its MultiUserChat; this map's lock also guards joinedRooms.
	 */
	private final Map<String, Map<String, MultiUserChat>> roomChats = new HashMap<String, Map<String, MultiUserChat>>();
	private final Map<String, Map<String, RoomSession>> joinedRooms = new HashMap<String, Map<String, RoomSession>>();
	/**
	 * Keyed by contact or room JID alone, so two accounts talking to the same JID share one list.
	 */
	private final Map<String, List<ChatMessage>> messages = new HashMap<String, List<ChatMessage>>();
	private final Map<String, String> drafts = new HashMap<String, String>();
	/**
	 * JIDs of open chats, rooms included, handed out live by getContacts().
	 */
	private final Collection<String> chats = Collections.synchronizedSet(new HashSet<String>());
	private final Hashtable<String, Bitmap> avatarCache = new Hashtable<String, Bitmap>();
	/**
	 * One thread runs connect tasks and queued disconnects in submission order, which reconnect()
	 * relies on.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * JID of the chat on screen; getUnreadCount returns 0 for it.
	 */
	private String currentChat = "me";
	private StatusIconLoader statusIconLoader;
	private Bitmap noImageAvatar;
	/**
	 * Set by disconnect() and cleared by connect(); while it is set, retryLater, prepareAccount
	 * and onActivityResumed do not connect.
	 */
	private boolean userOffline;

	public static synchronized MelodyService getInstance() {
		// attachBaseContext gives this hand-made instance the application context, so content
		// resolver, preferences and resources work without the system creating the service; the
		// block runs once, under the class lock.
		if (instance == null) {
			instance = new MelodyService();
			instance.attachBaseContext(MeloDyTalkApp.getAppContext());
			instance.lastPresence.setMode(Presence.Mode.available);
			dateStamp = new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(new Date());
			MeloDyTalkApp.pendingValue = instance.prefs().getString("yumponticezxc", "");
			instance.loadAccounts();
		}
		return instance;
	}

	/** Writes the account JID under every name the code reads it by. */
	private static void setAccount(String jid) {
		currentAccount = accountJid = messagesKey = userJid = mainAccount = accountKey = friendsAccountId = capsNode = jid;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system-created instance delegates to the shared one, so all connections live on
		// getInstance(); START_STICKY asks the system to restart the service after it is killed.
		getInstance().startConnection();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public boolean isRunning() {
		return running;
	}

	public void post(Runnable r) {
		handler.post(r);
	}

	public void execute(Runnable r) {
		// Each call gets its own thread, so such tasks may run in any order relative to each other
		// and to the worker.
		new Thread(r).start();
	}

	// ---- accounts ----

	public synchronized void loadAccounts() {
		accounts.clear();
		// Only rows with enabled = 1 are loaded, ordered by _id; a null cursor leaves the map
		// empty.
		Cursor c = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = ?",
				new String[] { "1" }, "_id");
		if (c != null) {
			while (c.moveToNext()) {
				ContentValues v = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, v);
				// A repeated jid keeps its first position in the map but takes the values of the
				// later row.
				accounts.put(v.getAsString("jid"), v);
			}
			c.close();
		}
		// Example: currentAccount is "" at start, so the enabled account with the lowest _id
		// becomes current; an empty table leaves it unchanged.
		if (!accounts.isEmpty() && !accounts.containsKey(currentAccount))
			setAccount(accounts.keySet().iterator().next());
	}

	public void reloadAccounts() {
		loadAccounts();
	}

	public void onAccountCreated(String jid) {
		loadAccounts();
	}

	public synchronized boolean hasAccount(String jid) {
		return accounts.containsKey(jid);
	}

	public synchronized boolean hasNoAccounts() {
		return accounts.isEmpty();
	}

	public synchronized Collection<String> getAccounts() {
		return new ArrayList<String>(accounts.keySet());
	}

	/** Drops the account: its connection, its row and its key. */
	public void removeAccount(String jid) {
		synchronized (this) {
			accounts.remove(jid);
		}
		// remove returns null for an account without a connection, which close() ignores;
		// otherwise the disconnect runs on the worker after tasks queued earlier.
		close(connections.remove(jid));
		getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, "jid = ?", new String[] { jid });
		// The next current account is the first remaining one in _id order, or "" when none is
		// left.
		if (jid.equals(currentAccount))
			setAccount(hasNoAccounts() ? "" : getAccounts().iterator().next());
	}

	/** A refused login: its connection is closed, its row stays for the user to fix. */
	public void resetAccount(String jid) {
		close(connections.remove(jid));
	}

	// ---- connection ----

	public XMPPConnection getConnection(String account) {
		return connections.get(account);
	}

	public void putConnection(String key, XMPPConnection connection) {
		connections.put(key, connection);
	}

	public boolean isAccountConnected(String account) {
		XMPPConnection c = getConnection(account);
		// A socket that is open but not logged in counts as not connected, so connect() makes a
		// new login for it.
		return c != null && c.isConnected() && c.isAuthenticated();
	}

	public boolean isConnected() {
		return isAccountConnected(currentAccount);
	}

	public boolean isAway() {
		// Extended away (xa) is not counted here.
		return autoAway || lastPresence.getMode() == Presence.Mode.away;
	}

	public void setAutoAway(boolean autoAway) {
		this.autoAway = autoAway;
	}

	public void startConnection() {
		connect();
	}

	/** Connects and logs in every enabled account that is not connected yet (on the worker thread). */
	public void connect() {
		userOffline = false;
		worker.execute(new Runnable() {
			public void run() {
				// Accounts are reloaded first so rows enabled since the last run are included;
				// logins run one after another on this thread.
				loadAccounts();
				for (String jid : getAccounts()) {
					if (!isAccountConnected(jid))
						login(jid);
				}
			}
		});
	}

	/** Off the main thread it returns once the new login has run, so the caller can send on it. */
	public void reconnect() {
		disconnect();
		connect();
		// The empty task is queued behind disconnect's closes and connect's login task on the
		// single worker, so get() returns only after they have run; on the main thread the call
		// returns without waiting.
		if (Looper.myLooper() != Looper.getMainLooper())
			try {
				worker.submit(new Runnable() {
					public void run() {
					}
				}).get();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public void disconnect() {
		// Set before closing, so a pending retryLater does not connect again.
		userOffline = true;
		for (String key : keys())
			close(connections.remove(key));
		synchronized (roomChats) {
			roomChats.clear();
			joinedRooms.clear();
		}
		// Room membership kept by RoomParticipantListener is cleared as well, for all accounts.
		RoomParticipantListener.joinedRooms.clear();
	}

	/** Keys of the account connections (not the temporary "tmp" one). */
	private List<String> keys() {
		synchronized (connections) {
			List<String> keys = new ArrayList<String>(connections.keySet());
			// The "tmp" connection is neither closed by disconnect() nor sent presence.
			keys.remove("tmp");
			return keys;
		}
	}

	private void close(final XMPPConnection c) {
		if (c != null) {
			// Queued on the worker so the caller's thread does not wait on the network.
			worker.execute(new Runnable() {
				public void run() {
					c.disconnect();
				}
			});
		}
	}

	private void login(final String jid) {
		ContentValues row;
		synchronized (this) {
			row = accounts.get(jid);
		}
		// A JID with no enabled row, for example one removed since getAccounts(), is skipped with
		// no report.
		if (row == null)
			return;
		// The account becomes current before the attempt, so during connect() currentAccount ends
		// as the last account tried, whether or not it logged in.
		setAccount(jid);
		WelcomeActivity.showStatusText(this, getString(R.string.Connectingtoserver));
		post(new Runnable() {
			public void run() {
				MainActivity.showProgress();
			}
		});
		// Only the server part of the JID is passed, so the connection goes to the account's own
		// domain.
		XMPPConnection c = new XMPPConnection(StringUtils.parseServer(jid));
		try {
			c.connect();
		} catch (Exception e) {
			// A failed connect is not treated as refused: the row stays, the status text shows the
			// error and a retry is scheduled.
			onLoginResult(jid, String.valueOf(e.getMessage()), false);
			retryLater();
			return;
		}
		// Packet listeners are added before login so messages and pings arriving right after
		// authentication are handled.
		c.addPacketListener(new PacketHandler(this, c, jid),
				new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
		c.addPacketListener(new PingResponder(c), new PacketTypeFilter(Ping.class));
		try {
			c.login(StringUtils.parseName(jid), row.getAsString("password"), row.getAsString("resource"));
		} catch (Exception e) {
			// Login errors are reported as refused and are not retried; the socket is closed here
			// because it never enters connections.
			c.disconnect();
			onLoginResult(jid, String.valueOf(e.getMessage()), true);
			return;
		}
		// Stored only now, so isAccountConnected stays false for a failed account until a later
		// login works.
		connections.put(jid, c);
		Roster roster = new Roster(c);
		RosterPresenceListener contacts = new RosterPresenceListener(jid);
		roster.addRosterListener(contacts);
		// Presences that arrived before the listener was attached are replayed into it for
		// contacts already available.
		for (other.melody.ejabberd.RosterEntry e : roster.getEntries())
			if (roster.getPresence(e.getUser()).isAvailable())
				contacts.presenceChanged(roster.getPresence(e.getUser()));
		MultiUserChat.addInvitationListener(c, new InvitationHandler(jid));
		new FileTransferManager(c).addFileTransferListener(new FileTransferHandler());
		c.addConnectionListener(new ConnectionLossListener(jid, c));
		loadBlocked();
		// The saved status and mode are sent again; send() delivers them to every account
		// connection, not only this one.
		setStatus(prefs().getString("currentStatus", ""), prefs().getString("currentMode", "available"), 0);
		onLoginResult(jid, null, false);
	}

	/** Blocked contacts kept in prefs file com.MeloDyTalk.block ("jid_<local>" = local) into AppState.blockedUsers. */
	private void loadBlocked() {
		for (Object local : getSharedPreferences("com.MeloDyTalk.block", 0).getAll().values()) {
			// A value already in blockedUsers is not added again, so repeated logins add no
			// duplicates.
			if (AppState.blockedUsers.find(String.valueOf(local)) == null) {
				BlockedUser contact = new BlockedUser();
				contact.jid = String.valueOf(local);
				AppState.blockedUsers.add(contact);
			}
		}
	}

	/** Tells the screen that waits for this login (Login, Sign-up, else Splash and Main) how it went. */
	private void onLoginResult(final String jid, final String error, final boolean refused) {
		post(new Runnable() {
			public void run() {
				Context c = MelodyService.this;
				// Only the first matching branch runs and its flag is reset to 0, so a later login
				// of another account falls through to Splash and Main.
				if (loginState == 1) {
					loginState = 0;
					if (error == null)
						rxsem.showSuccess(c, getString(R.string.online));
					else
						rxsem.showError(c, error);
				} else if (loginMode == 2) {
					loginMode = 0;
					if (error == null)
						dsfdsf.onSignUpSuccess(c, getString(R.string.online));
					else
						dsfdsf.onSignUpError(c, error);
				} else if (error == null) {
					WelcomeActivity.setStatusTextAndStop(c, getString(R.string.online));
					MainActivity.refreshStatusIcon();
				} else {
					// refused is true only for a login error; a connect error only updates the
					// status text.
					if (refused)
						WelcomeActivity.showError(jid, error);
					else
						WelcomeActivity.setStatusTextAndStop(c, error);
					MainActivity.showSnackbar(error);
				}
				if (error == null) {
					Bundle b = new Bundle();
					b.putString("jid", "");
					// On success two events go to AppState.eventDispatcher, the first with an
					// empty jid in its bundle.
					AppState.eventDispatcher.dispatch(266, "CONTACT_UPDATED", b, null);
					AppState.eventDispatcher.dispatch(7, "", new Bundle(), null);
				}
			}
		});
	}

	/** A lost or unreachable server is tried again in 10 s, unless the user went offline. */
	private void retryLater() {
		handler.postDelayed(new Runnable() {
			public void run() {
				// userOffline is read when the 10000 ms delay ends, so going offline before then
				// cancels the retry.
				if (!userOffline)
					connect();
			}
		}, 10000);
	}

	/** A connection that drops on error is reported, closed (so Smack does not reconnect it) and made again. */
	private class ConnectionLossListener implements ConnectionListener {
		private final String jid;
		private final XMPPConnection connection;

		ConnectionLossListener(String jid, XMPPConnection connection) {
			this.jid = jid;
			this.connection = connection;
		}

		public void connectionClosed() {
		}

		public void connectionClosedOnError(Exception e) {
			// A listener of a replaced connection finds another object stored and returns, so it
			// cannot tear down the newer login.
			if (connections.get(jid) != connection)
				return;
			close(connections.remove(jid));
			synchronized (roomChats) {
				// Only this account's rooms are dropped, while RoomParticipantListener's set is
				// cleared for every account.
				roomChats.remove(jid);
				joinedRooms.remove(jid);
			}
			RoomParticipantListener.joinedRooms.clear();
			sendBroadcast(new Intent("org.alvenex.android.CONNECTION_CLOSED").putExtra("msg", e.getMessage()));
			retryLater();
		}

		public void reconnectingIn(int seconds) {
		}

		public void reconnectionSuccessful() {
		}

		public void reconnectionFailed(Exception e) {
		}
	}

	public void sendPacket(String account, Packet packet) {
		XMPPConnection c = getConnection(account);
		// Without an authenticated connection the packet is dropped and an ERROR broadcast carries
		// the message instead; nothing is queued.
		if (c != null && c.isAuthenticated())
			c.sendPacket((org.jivesoftware.smack.packet.Packet) packet);
		else
			sendBroadcast(new Intent("org.alvenex.android.ERROR").putExtra("error",
					getString(R.string.notconnectedtotheprogram)));
	}

	// ---- presence ----

	/** Sends own presence (mode name, or "unavailable"), with the bought colour and badge; remembered unless auto-away. */
	public void setStatus(String status, String modeName, int priority) {
		SharedPreferences p = prefs();
		// Any modeName other than "unavailable" must name a Presence.Mode constant or valueOf
		// throws IllegalArgumentException; for example "away" gives an available presence in away
		// mode.
		Presence presence = new Presence(
				"unavailable".equals(modeName) ? Presence.Type.unavailable : Presence.Type.available);
		presence.setStatus(status);
		presence.setPriority(priority);
		presence.setMode(presence.getType() == Presence.Type.available ? Presence.Mode.valueOf(modeName)
				: Presence.Mode.available);
		// With the default "@" nothing is added; msgcolornew is skipped whenever it contains @,
		// nawrsimage only when it equals "@".
		if (!p.getString("msgcolornew", "@").contains("@"))
			presence.setLanguage(p.getString("msgcolornew", "@"));
		if (!p.getString("nawrsimage", "@").equals("@"))
			presence.setnato(p.getString("nawrsimage", "@"));
		// During auto-away the presence is sent but neither saved nor kept, so updateStatus can
		// restore the user's own mode: auto-away sends away while currentMode stays available.
		if (!autoAway) {
			p.edit().putString("currentMode", modeName).putString("currentStatus", status).apply();
			lastPresence = presence;
		}
		send(presence);
	}

	public void sendPresence(Presence presence) {
		lastPresence = presence;
		send(presence);
	}

	private void send(Presence presence) {
		// Added only when absent, so resending the same Presence object does not add a second caps
		// element.
		if (presence.getExtension("c", "http://jabber.org/protocol/caps") == null)
			presence.addExtension(new other.melody.xmpp.packet.Caps("http://messenger.example/caps", "1.0"));
		// If the current account is offline nothing is sent on any account, even connected ones;
		// presencePending marks the presence as unsent.
		if (!isConnected()) {
			presencePending = true;
			return;
		}
		// Every account connection except "tmp" gets the same presence.
		for (String key : keys()) {
			XMPPConnection c = getConnection(key);
			if (c != null && c.isAuthenticated())
				c.sendPacket(presence);
		}
	}

	/** The user's own status again: an automatic away ends here. */
	public void updateStatus(String status) {
		autoAway = false;
		setStatus(status, prefs().getString("currentMode", "available"), 0);
	}

	public static int getStatusCode(Presence presence) {
		// Example: available in dnd mode gives 5, available with no or plain mode gives 1, null or
		// unavailable gives 6.
		if (presence == null || !presence.isAvailable())
			return 6;
		Presence.Mode mode = presence.getMode();
		if (mode == Presence.Mode.xa)
			return 2;
		if (mode == Presence.Mode.away)
			return 3;
		if (mode == Presence.Mode.chat)
			return 4;
		if (mode == Presence.Mode.dnd)
			return 5;
		return 1;
	}

	// ---- roster ----

	public Roster getRoster(String account) {
		XMPPConnection c = getConnection(account);
		// A new Roster wrapper is made on each call; null means the account is not logged in.
		return c != null && c.isAuthenticated() ? new Roster(c) : null;
	}

	/** Presence of a contact, or of a room occupant for room/nick; unavailable when none. */
	public Presence getPresence(String account, String jid) {
		Presence p = null;
		// An occupant address room/nick is reduced to the room JID; if that room is joined on this
		// account its occupant presence is used, else the roster's; getRoomChats creates an empty
		// room map for the account if needed.
		MultiUserChat muc = getRoomChats(account).get(StringUtils.parseBareAddress(jid));
		if (muc != null)
			p = muc.getOccupantPresence(jid);
		else if (getRoster(account) != null)
			p = getRoster(account).getPresence(jid);
		// Callers never get null: a missing presence becomes unavailable, which getStatusCode
		// turns into 6.
		return p != null ? p : new Presence(Presence.Type.unavailable);
	}

	public String getStatusMessage(String account, String jid) {
		String s = getPresence(account, jid).getStatus();
		return s == null ? "" : s;
	}

	public String getLastSeen(String account, String jid) {
		// The last-seen text is the presence status message, "" when there is none.
		return getStatusMessage(account, jid);
	}

	/** XEP-0115 node of the contact's client, or null. */
	public String getCapsNode(String account, String jid) {
		PacketExtension caps = getPresence(account, jid).getExtension("c", "http://jabber.org/protocol/caps");
		if (caps == null)
			return null;
		// Matches node= with either quote and takes the text up to the next quote, so node='abc'
		// gives abc; a caps element without node gives null.
		Matcher m = Pattern.compile("node=[\"']([^\"']*)").matcher(caps.toXML());
		return m.find() ? m.group(1) : null;
	}

	/** Adds or renames a roster item and asks for its presence (off the caller's thread). */
	public void addContact(final String account, final String jid, final String name, final String group) {
		execute(new Runnable() {
			public void run() {
				try {
					XMPPConnection c = getConnection(account);
					// Empty name or group become null, so the entry is created without a name or
					// without a group; nothing happens when the account is not logged in.
					if (c != null && c.isAuthenticated())
						c.getRoster().createEntry(jid, name == null || name.length() == 0 ? null : name,
								group == null || group.length() == 0 ? null : new String[] { group });
				} catch (Exception e) {
					sendBroadcast(new Intent("org.alvenex.android.ERROR").putExtra("error", String.valueOf(e.getMessage())));
				}
			}
		});
	}

	public void removeRosterEntry(final String account, final String jid) {
		execute(new Runnable() {
			public void run() {
				try {
					XMPPConnection c = getConnection(account);
					// An unknown JID or a logged-out account yields no entry, and the call does
					// nothing.
					org.jivesoftware.smack.RosterEntry entry = c == null || !c.isAuthenticated() ? null
							: c.getRoster().getEntry(jid);
					if (entry != null)
						c.getRoster().removeEntry(entry);
				} catch (Exception e) {
					sendBroadcast(new Intent("org.alvenex.android.ERROR").putExtra("error", String.valueOf(e.getMessage())));
				}
			}
		});
	}

	/** Brings the stored contact's status up to date from its presence. */
	public void refreshContact(String account, String jid) {
		// Only contacts already stored are updated; other JIDs are ignored.
		Member m = AppState.members.getMember(jid);
		if (m != null) {
			Presence p = getPresence(account, jid);
			m.presenceStatus = getStatusCode(p);
			m.statusText = getStatusMessage(account, jid);
			AppState.members.updateMember(m);
		}
	}

	public void prepareAccount(String account) {
		// Connects every enabled account, not only this one, and only while the user has not gone
		// offline.
		if (!isAccountConnected(account) && !userOffline)
			connect();
	}

	public void refreshAccount(String account) {
		loadAccounts();
	}

	// ---- messages ----

	public List<ChatMessage> getMessages(String account, String jid) {
		synchronized (messages) {
			// The account is ignored; a missing list is created and stored, so what callers add to
			// the returned list stays.
			List<ChatMessage> list = messages.get(jid);
			if (list == null) {
				list = new ArrayList<ChatMessage>();
				messages.put(jid, list);
			}
			return list;
		}
	}

	public void setMessages(String account, String jid, List<ChatMessage> list) {
		synchronized (messages) {
			messages.put(jid, list);
		}
	}

	/** Unread count of jid after one more message: 0 while its chat is on screen. */
	public int getUnreadCount(String jid, int current) {
		// Example: with current 3, a message for a chat not on screen gives 4; for the open chat
		// it gives 0.
		return jid.equals(currentChat) ? 0 : current + 1;
	}

	/** Sends a 1:1 message with a receipt request and stores it. */
	public void sendMessage(ChatMessage message) {
		Message m = new Message(message.getMember().jid, Message.Type.chat);
		// The packet ID is the message ID, so receipts and read markers that echo it match this
		// stored message.
		m.setPacketID(message.getId());
		m.setBody(message.getBody());
		m.addExtension(new ReceiptExtension("request", null));
		// Stored before sending, so the message is kept even when sendPacket finds no connection
		// and only broadcasts an error.
		MessageStore.saveMessage(message);
		sendPacket(currentAccount, m);
	}

	/** Sends the uploaded file of a stored 1:1 message ("img" or "audio"). */
	public void sendFile(ChatMessage message, String serverFileName, String type) {
		Message m = new Message(message.getMember().jid, Message.Type.chat);
		// Nothing is saved here; the ID and receipt request are set as in sendMessage, with the
		// file name and type added.
		m.setPacketID(message.getId());
		m.setBody(message.getBody());
		m.setFile(serverFileName);
		m.setFileType(type);
		m.addExtension(new ReceiptExtension("request", null));
		sendPacket(currentAccount, m);
	}

	/** The app's read marker for message msgId (extension namespace "reding"). */
	public void markDelivered(XMPPConnection connection, String jid, String msgId) {
		// A logged-out connection drops the marker silently, unlike sendPacket, which broadcasts
		// an error.
		if (connection == null || !connection.isAuthenticated())
			return;
		Message m = new Message(jid, Message.Type.chat);
		m.setPacketID(msgId);
		m.addExtension(extension("reding", "reding"));
		connection.sendPacket(m);
	}

	/** XEP-0184 answer to a receipt request. */
	public void sendReceipt(XMPPConnection connection, String to, String id) {
		Message m = new Message(to, Message.Type.chat);
		m.setPacketID(id);
		// The requested id is used both as packet ID and inside the extension, so the sender can
		// match the answer.
		m.addExtension(new ReceiptExtension("received", id));
		connection.sendPacket(m);
	}

	public void setChatState(String account, String jid, ChatState state) {
		XMPPConnection c = getConnection(account);
		// Chat states go only to 1:1 chats: a JID in this account's room map is skipped, as is a
		// logged-out account.
		if (c == null || !c.isAuthenticated() || getRoomChats(account).containsKey(jid))
			return;
		Message m = new Message(jid, Message.Type.chat);
		m.addExtension(extension(state.name(), "http://jabber.org/protocol/chatstates"));
		c.sendPacket(m);
	}

	/** An empty child element. */
	private static PacketExtension extension(final String name, final String namespace) {
		return new PacketExtension() {
			public String getElementName() {
				return name;
			}

			public String getNamespace() {
				return namespace;
			}

			public String toXML() {
				// Name and namespace go into the XML as given, so extension("reding", "reding")
				// gives <reding xmlns="reding"/>.
				return "<" + name + " xmlns=\"" + namespace + "\"/>";
			}
		};
	}

	public void clearTyping(String jid) {
		// Uses the current account's roster; nothing happens when it is not logged in.
		Roster r = getRoster(currentAccount);
		if (r != null)
			r.setChatState(jid, ChatState.active);
	}

	public void saveDraft(String jid, String text) {
		// One draft per JID, in memory only; a later save replaces it.
		drafts.put(jid, text);
	}

	public String getDraft(String jid) {
		String d = drafts.get(jid);
		return d == null ? "" : d;
	}

	/** The draft is in the input now; the next pause saves it again. */
	public void loadDraft(String account, String jid) {
		// Nothing is returned, so read getDraft before calling this, as the text is gone
		// afterwards.
		drafts.remove(jid);
	}

	/** The chat's events reach it through AppState.eventDispatcher, where it registers itself. */
	public void addEventListener(String account, String jid, EventListener listener) {
	}

	public void markRead(String account, String jid) {
		// The UPDATE broadcast is sent even when the chat has no cached entry.
		ChatEntry entry = AppState.memberCache.getItem(jid);
		if (entry != null)
			entry.unreadCount = 0;
		sendBroadcast(new Intent("org.alvenex.android.UPDATE"));
	}

	public Collection<String> getContacts(String account) {
		// The live synchronized set is returned; iterating it needs a synchronized block on it, as
		// for any Collections.synchronizedSet.
		return chats;
	}

	public void startChat(String account, String jid) {
		chats.add(jid);
	}

	/** Closes the chat; a room is left. */
	public void removeChat(String account, String jid) {
		chats.remove(jid);
		// A room JID is also left on this account, which drops it from both room maps.
		if (getRoomChats(account).containsKey(jid))
			leaveRoom(account, jid);
	}

	public String getCurrentChatJid() {
		return currentChat;
	}

	public void setCurrentChat(String jid) {
		currentChat = jid;
	}

	public void onIncomingChat(String account, String jid) {
		// A set holds no duplicates, so a chat already open only triggers the broadcast.
		chats.add(jid);
		sendBroadcast(new Intent("org.alvenex.android.NEW_MESSAGE"));
	}

	public void onActivityResumed() {
		// Only the current account is checked, but connect() then logs in every unconnected
		// account.
		if (!isConnected() && !userOffline && !hasNoAccounts())
			connect();
	}

	public void sendSupportMessage(String text) {
		// A body-only chat to the admin user on the current account's server, sent through
		// sendPacket so an offline state gives the ERROR broadcast.
		Message m = new Message("admin@" + StringUtils.parseServer(currentAccount), Message.Type.chat);
		m.setBody(text);
		sendPacket(currentAccount, m);
	}

	// ---- rooms ----

	public Map<String, MultiUserChat> getRoomChats(String account) {
		synchronized (roomChats) {
			// Inner maps are Hashtables, so single puts and gets on them are synchronized even
			// outside this lock.
			Map<String, MultiUserChat> m = roomChats.get(account);
			if (m == null)
				roomChats.put(account, m = new Hashtable<String, MultiUserChat>());
			return m;
		}
	}

	public Map<String, RoomSession> getJoinedRooms(String account) {
		synchronized (roomChats) {
			// Guarded by the roomChats lock too, so both maps change under one lock.
			Map<String, RoomSession> m = joinedRooms.get(account);
			if (m == null)
				joinedRooms.put(account, m = new Hashtable<String, RoomSession>());
			return m;
		}
	}

	/** Joins a room (off the caller's thread) with the presence of the settings. */
	public void joinRoom(final String account, final String roomJid, final String nick, final String password) {
		final XMPPConnection c = getConnection(account);
		if (c == null || !c.isAuthenticated())
			return;
		execute(new Runnable() {
			public void run() {
				// Put in the room map before joining, so getPresence and setChatState already
				// treat the JID as a room while the join runs; a failed join removes it again.
				MultiUserChat muc = new MultiUserChat(c, roomJid);
				muc.addParticipantStatusListener(new RoomParticipantListener(account, roomJid));
				getRoomChats(account).put(roomJid, muc);
				DiscussionHistory history = new DiscussionHistory();
				// Zero stanzas asks the room for no history on join.
				history.setMaxStanzas(0);
				Presence p = new Presence(Presence.Type.available);
				p.setStatus(prefs().getString("currentStatus", ""));
				p.setMode(Presence.Mode.valueOf(prefs().getString("currentMode", "available")));
				try {
					// Waits up to 10000 ms for the room's answer; the default preferences are
					// passed to the join as well.
					muc.join(nick, password, history, 10000L, p, prefs());
					// The session and the open chat are recorded only after a successful join.
					getJoinedRooms(account).put(roomJid, new RoomSession(roomJid, nick, password));
					chats.add(roomJid);
				} catch (Exception e) {
					getRoomChats(account).remove(roomJid);
					sendBroadcast(new Intent("org.alvenex.android.ERROR").putExtra("error", String.valueOf(e.getMessage())));
				}
			}
		});
	}

	public void leaveRoom(String account, String roomJid) {
		// Local state is cleared at once on the caller's thread; only the network leave runs on a
		// new thread.
		final MultiUserChat muc = getRoomChats(account).remove(roomJid);
		getJoinedRooms(account).remove(roomJid);
		RoomParticipantListener.joinedRooms.remove(roomJid);
		if (muc != null) {
			execute(new Runnable() {
				public void run() {
					muc.leave();
				}
			});
		}
	}

	// ---- avatars, files, preferences ----

	public static EmojiFormatter getEmojiFormatter(Context context) {
		return EmojiFormatter.getInstance(context);
	}

	public StatusIconLoader getStatusIconLoader() {
		// Made on first use and kept; the default avatar below is decoded once in the same way.
		if (statusIconLoader == null)
			statusIconLoader = new StatusIconLoader(this);
		return statusIconLoader;
	}

	public Hashtable<String, Bitmap> getAvatarCache() {
		return avatarCache;
	}

	public Bitmap getNoImageAvatar() {
		if (noImageAvatar == null)
			noImageAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_contact);
		return noImageAvatar;
	}

	/** Accepts an offered file into the image folder. */
	public void handleFileTransferRequest(final FileTransferRequest request) {
		// The offered name is recorded before accepting, so it is set even when the transfer
		// fails.
		AppExitHelper.lastFile = request.getFileName();
		execute(new Runnable() {
			public void run() {
				try {
					File dir = new File(StoragePaths.imageDir);
					dir.mkdirs();
					// Only the last path part of the offered name is kept, so a/b/c.png is saved
					// as c.png in the image folder, which is created if missing.
					request.accept().recieveFile(new File(dir, new File(request.getFileName()).getName()));
				} catch (Exception e) {
					sendBroadcast(new Intent("org.alvenex.android.ERROR").putExtra("error", String.valueOf(e.getMessage())));
				}
			}
		});
	}

	/** Default preferences, typed by value; null removes the key. */
	public void setPreference(String key, Object value) {
		SharedPreferences.Editor e = prefs().edit();
		// Other types are stored as strings: a Long 5 becomes "5", so it must later be read with
		// getString.
		if (value == null)
			e.remove(key);
		else if (value instanceof Integer)
			e.putInt(key, (Integer) value);
		else if (value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else
			e.putString(key, String.valueOf(value));
		// apply writes to disk in the background, while the in-memory preferences change at once.
		e.apply();
	}
}
