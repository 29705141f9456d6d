/*
 * Shows the current account's discoverable chat rooms in a pull-to-refresh list and lets the user
 * inspect, join or open them. LoadRoomsTask fills the static roomAdapter from service discovery.
 * Item clicks open the chat screen for rooms already in the service's joined-room map, or else
 * offer a dialog that starts JoinRoomTask or VisitorsTask. Join tasks build a MultiUserChat and
 * record it and a RoomSession in MelodyService's per-account maps. They then open
 * ActivityChatDetails, or show an error toast whose button runs RejoinRoomTask on lastRoomJid.
 * Events from AppState.eventDispatcher, delivered while this fragment is registered, trigger
 * reloads, adapter refreshes or joins.
 */
package org.alvenex.android.room;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.alvenex.R;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.Chats.ChatSource;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.RoomSession;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.listeners.RoomParticipantListener;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mymenu.CircleTransform;
import org.alvenex.android.talk.EventListener;
import org.alvenex.android.talk.MeloDyTalkApp;
import org.alvenex.android.talk.AppState;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.DiscoverItems;

/**
 * Acts both as the refresh listener for the swipe layout and as the listener this fragment
 * registers with AppState.eventDispatcher.
 */
public class RoomListFragment extends android.support.v4.app.Fragment implements
		SwipeRefreshLayout.OnRefreshListener, EventListener {
	private ListView listView;
	private SharedPreferences prefs;
	/**
	 * Static, so it outlives the view and is shared across instances. LoadRoomsTask replaces it
	 * with a new adapter on each load, and it stays null until the first load assigns it.
	 */
	public static RoomListAdapter roomAdapter;
	/**
	 * Shared by every task below: onPreExecute stores a progress toast here, and the result
	 * methods dismiss whatever is stored before storing their own toast, so one toast slot is
	 * reused.
	 */
	private SuperActivityToast snackbar;
	private View rootView;
	/**
	 * Static and set in onCreateView; the static showRoomDialog reads it too, so it relies on
	 * onCreateView having run at least once.
	 */
	private static MelodyService service;
	/**
	 * Room of the latest join attempt, written by showJoinResult and read by retryListener to know
	 * which room to retry.
	 */
	private String lastRoomJid = "";
	List<String> visitorNames = new ArrayList<String>();
	private static SwipeRefreshLayout swipeRefresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		service = MelodyService.getInstance();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registration is matched by removeListener in onPause() and repeated in onResume().
		AppState.eventDispatcher.addListener(this, 753);

		rootView = inflater.inflate(R.layout.page_fragment_group, container,
				false);
		listView = rootView.findViewById(R.id.recyclerView);
		listView.setDividerHeight(0);
		swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(this);
		// Attaches whatever adapter the last load left in the static field; if there is none, the
		// list stays empty until onResume starts LoadRoomsTask and onRoomsLoaded sets the new
		// adapter.
		listView.setAdapter(roomAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Any exception in this click handler is swallowed, so a failing row click does
				// nothing.
				try {
					final RoomInfo room = (RoomInfo) parent
							.getItemAtPosition(position);

					// Rooms not yet in the account's joined-room map get a dialog with join,
					// list-visitors and close choices; joined rooms open straight into the chat
					// screen.
					if (!service.getJoinedRooms(MelodyService.currentAccount)
							.containsKey(room.jid)) {

						LayoutInflater inflater = getActivity().getLayoutInflater();
						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								getActivity());
						View dialogView = inflater.inflate(
								R.layout.room_dialog_other, null);
						alertDialogBuilder.setView(dialogView);
						final Button okButton = dialogView
								.findViewById(R.id.positive_button);
						final Button closeButton = dialogView
								.findViewById(R.id.close_button);
						final Button listButton = dialogView
								.findViewById(R.id.positive_buttonx);
						final AlertDialog dialog = alertDialogBuilder.create();

						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
								// The room's topic is passed as the join password.
								new JoinRoomTask(room.jid, room.topic).execute();
							}
						});
						listButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								try {
									// The dialog is closed only if starting the task did not
									// throw; otherwise a room-not-available toast appears and the
									// dialog stays open.
									new VisitorsTask(room).execute();
									dialog.cancel();
								} catch (RuntimeException ex) {

									Toast.makeText(getActivity(),
											getString(R.string.Roomnotavailable),
											Toast.LENGTH_SHORT).show();
								}
							}
						});

						closeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
						});
						dialog.show();
					} else {
						Intent chat = new Intent(getActivity(),
								ActivityChatDetails.class);
						chat.putExtra("jid", room.jid);
						Member contact = AppState.members
								.getMember(room.jid);
						chat.putExtra(ActivityChatDetails.contactKey, contact);
						startActivity(chat);
					}
				} catch (Exception ex) {

				}

			}
		});
		return rootView;
	}

	@Override
	public void onEvent(final int e, final String account, final Bundle args,
			final ChatMessage message) {

		// Code 7 reloads the room list, 923 only refreshes the adapter, and 924 refreshes it and
		// joins the room named by the "jid" argument. Any other code is ignored. Codes 7 and 923
		// both break out to the adapter refresh after the switch.
		switch (e) {
		case 7:
			service.post(new Runnable() {
				@Override
				public void run() {
					new LoadRoomsTask().execute("");
				}
			});
			break;

		case 923:
			break;
		case 924:
			try {
				service.post(new Runnable() {
					@Override
					public void run() {

						if (roomAdapter != null) { roomAdapter.notifyDataSetChanged(); }
					}
				});
			}
			catch (NullPointerException ex) { ex.printStackTrace(); }
			String jid = args.getString("jid");

			// Started straight from the event callback with an empty password; this is the path by
			// which the send-message button in showRoomDialog joins a room.
			new JoinRoomTask(jid, "").execute();
			return;
		default:
			return;
		}

		try {
			service.post(new Runnable() {
				@Override
				public void run() {

					if (roomAdapter != null) {

						roomAdapter.notifyDataSetChanged();

					}


				}
			});
		}
		catch (NullPointerException ex) { ex.printStackTrace(); }
	}

	@Override
	public void onRefresh() {
		// Empties the adapter's static clickedRooms collection before the list is reloaded.
		RoomListAdapter.clickedRooms.clear();
		new LoadRoomsTask().execute("");

		// The spinner is hidden at once rather than when LoadRoomsTask finishes; the list itself
		// changes later in onRoomsLoaded.
		swipeRefresh.setRefreshing(false);
	}

	// join a room
	private class JoinRoomTask extends AsyncTask<Void, Void, String> {
		private String roomJid;
		private String nickname = "";
		private String password;

		/**
		 * The nickname is the text before the first '@' of the current account, e.g. "alice" for
		 * an account starting "alice@". The password is used as given and may be empty.
		 */
		public JoinRoomTask(String roomJid, String password) {
			this.roomJid = roomJid;
			String name[] = MelodyService.currentAccount.split("\\@");
			this.nickname = name[0];
			this.password = password;
		}

		/**
		 * Runs on the worker thread and returns null on success or a user-facing message on
		 * failure; showJoinResult turns that into the chat screen or an error toast.
		 */
		protected String joinRoom(Void... voids) {

			Member contact = AppState.members.getMember(roomJid);

			String jid[] = roomJid.split("\\@");

			// Makes sure the member list has an entry for the room, named after the part of the
			// room jid before '@', so the chat screen opened afterwards can look it up.
			if (contact == null) {
				contact = new Member();
				contact.jid = roomJid;
				contact.type = Member.MemberType.room;
				contact.nickname = jid[0];
				AppState.members.addMember(contact);
			}

			String account = MelodyService.currentAccount;
			XMPPConnection conn = service.getConnection(account);

			if (conn == null)
				return getString(R.string.Noconnectioncurrentlyavailable);

			if (conn.isConnected() && conn.isAuthenticated()) {

				// Drops any MultiUserChat left from an earlier join so the fresh one created below
				// takes its place.
				while (service.getRoomChats(account).containsKey(roomJid)) {

					service.getRoomChats(account).remove(roomJid);
				}

				DiscussionHistory history = new DiscussionHistory();
				// Zero stanzas asks the room for no past messages on join.
				history.setMaxStanzas(0);

				try {

					MultiUserChat mc = new MultiUserChat(conn, roomJid);

					mc.addParticipantStatusListener(new RoomParticipantListener(
							account, roomJid));

					// Stored before join() is tried, so after a failed join the map still holds
					// this MultiUserChat.
					service.getRoomChats(account).put(roomJid, mc);

					Presence presence = new Presence(Presence.Type.available);
					presence.setStatus(prefs.getString("currentStatus", ""));
					presence.setPriority(0);
					// Presence reuses the status and mode saved in preferences; the saved mode
					// string must name a Presence.Mode constant, and "available" is used when none
					// is saved.
					presence.setMode(Presence.Mode.valueOf(prefs.getString(
							"currentMode", "available")));

					try {

						mc.join(nickname, password, history, 10000L, presence, prefs);

						// A session is recorded only the first time, so an existing RoomSession
						// for this jid keeps its original nickname and password.
						if (!service.getJoinedRooms(account).containsKey(roomJid)) {
							RoomSession session = new RoomSession(roomJid,
									nickname, password);
							service.getJoinedRooms(account).put(roomJid, session);
						}
					} catch (Exception ex) {


						// Server errors are mapped by searching the message text. The first match
						// wins, so a message containing both "400" and "409" gets the invalid-name
						// text.
						if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("400"))
							return  getString(R.string.Yournameisnotvalidforlogin);

						if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("409"))
							return  getString(R.string.Thisnameisintheroom);

						if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("Not connected to"))
							return  getString(R.string.Noconnectioncurrentlyavailable);

						return ex.getLocalizedMessage();



					}
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
					return getString(R.string.Noconnectioncurrentlyavailable);
				}
			} else {
				// A connection that exists but is not both connected and authenticated gets the
				// restart message, which showJoinResult matches to offer the Restart button.
				return getString(R.string.Restartthe_program);
			}

			// Null is the success signal read by showJoinResult.
			return null;
		}

		protected void showJoinResult(final String response) {
			// A NullPointerException, for example from getActivity() returning null once the
			// fragment is detached, is only printed.
			try {
				// Saved before any branch, so the retry button on either error toast targets this
				// room.
				lastRoomJid = roomJid;
				if (snackbar != null)   snackbar.dismiss();
				if (response != null) {
					// Matched by text. The restart message gets a Restart button and duration
					// 8500. Every other message gets a Re-enter button and duration 2750. Both
					// buttons run retryListener.
					if (response.contains(getString(R.string.Restartthe_program)) ){
						snackbar = SuperActivityToast.create(getActivity(), new Style(), 2);
						snackbar.setButtonIconResource(R.drawable.icon_msg).setProgressBarColor( Color.WHITE).setOnButtonClickListener("good_tag_name", 4, retryListener)
								.setButtonText(getString(R.string.Restart)).setButtonIconResource(R.drawable.ic_undo)
								.setProgressBarColor( Color.BLUE)
								.setText(response).setDuration(8500).setFrame(2)
								.setColor(PaletteUtils
										.getSolidColor("F44336"))
								.setAnimations(3).show();
						return;
					}

					snackbar = SuperActivityToast.create(getActivity(), new Style(), 2);
					snackbar.setButtonIconResource(R.drawable.icon_msg).setProgressBarColor( Color.WHITE).setOnButtonClickListener("good_tag_name", 8, retryListener)
							.setButtonText(getString(R.string.Re_enter)).setButtonIconResource(R.drawable.ic_undo)
							.setProgressBarColor( Color.BLUE)
							.setText(response).setDuration(2750).setFrame(2)
							.setColor(PaletteUtils
									.getSolidColor("F44336"))
							.setAnimations(3).show();
					return;

				}

				// A null response means the join succeeded, so the chat screen opens with the
				// room's member entry.
				Intent chat = new Intent(getActivity(), ActivityChatDetails.class);
				chat.putExtra("jid", roomJid);
				Member contact = AppState.members.getMember(roomJid);
				chat.putExtra(ActivityChatDetails.contactKey, contact);
				startActivity(chat);
			}

			catch (NullPointerException ex) { ex.printStackTrace(); }
		}

		@Override
		protected void onPreExecute() {
			try {
				// If the toast cannot be built, the catch falls back to a plain long Toast with
				// the same text.
				snackbar = SuperActivityToast.create(getActivity(), new Style(), 3);
				snackbar.setButtonIconResource(R.drawable.icon_msg) .setProgressBarColor( Color.WHITE)
				.setText(getString(R.string.Joiningtheroom)).setDuration(8500).setFrame(2).setColor(PaletteUtils.getSolidColor("9E9E9E"))
				.setAnimations(4).show();
			}
			catch (NullPointerException ex) { Toast.makeText(getActivity(), getString(R.string.Joiningtheroom), Toast.LENGTH_LONG).show(); }
		}

		@Override
		protected String doInBackground(Void... voids) {
			return joinRoom(voids);
		}

		@Override
		protected void onPostExecute(String result) {

			showJoinResult(result);
		}

	}

	// load rooms
	private class LoadRoomsTask extends AsyncTask<String, Void, List<RoomInfo>> {

		/**
		 * Set in onPreExecute on the UI thread; stays null when the current account has no
		 * connection.
		 */
		ServiceDiscoveryManager discoManager;

		/**
		 * Runs on the worker thread. The loaded rooms reach the UI through the static roomAdapter
		 * assigned below, not through the return value, which is always null.
		 */
		protected List<RoomInfo> loadRooms(String... params) {
			String roomJid;
			List<RoomInfo> rooms = new ArrayList<RoomInfo>();
			DiscoverItems items = new DiscoverItems();

			try {
				// On any failure, including a null discoManager, the exception is printed and the
				// empty DiscoverItems created above is iterated instead.
				items = discoManager.discoverItems("conference.messenger.example");

			} catch (Exception e) {
				e.printStackTrace();
			}

			Iterator<DiscoverItems.Item> it = items.getItems();

			try {

				while (it.hasNext()) {

					DiscoverItems.Item item = it.next();
					roomJid = item.getEntityID();
					String name = item.getName();

					if ((name == null) || (name.length() <= 0)) {
						// Items without a name are listed under their jid.
						name = roomJid;
					}

					// room names come as "name (occupants)"
					String[] nameAndCount = name.split("\\ \\(");

					RoomInfo room = new RoomInfo();
					room.jid = roomJid;
					room.name = nameAndCount[0];


					try {
						// For "Lobby (5)" the split gives "Lobby" and "5)", and removing ")"
						// leaves "5". A name without " (" has no second part, so the catch sets
						// "?".
						room.occupantCount = nameAndCount[1].replaceAll("\\)", "");
					} catch (ArrayIndexOutOfBoundsException ex) {
						ex.printStackTrace();
						room.occupantCount = "?";
					}

					// Spaces are removed so the comparator can parse the rank as an integer, e.g.
					// " 12" becomes "12".
					room.rank = item.getNumber().replaceAll(" ","");
					rooms.add(room);

				}
				Collections.sort(rooms, new RoomRankComparator());
				// Sorting is ascending by numeric rank and then reversed, so the highest rank
				// comes first: ranks 3, 12, 7 end as 12, 7, 3.
				Collections.reverse(rooms);
				// Replaces the shared adapter; onRoomsLoaded attaches it to the list.
				roomAdapter = new RoomListAdapter(getActivity(), rooms);
			} catch (ArrayIndexOutOfBoundsException | NullPointerException ex) { ex.printStackTrace(); }


			return null;
		}

		protected void onRoomsLoaded(List<RoomInfo> rooms) {

			super.onPostExecute(rooms);

			// Attaches the adapter loadRooms stored; if the load failed before assigning it, the
			// previous adapter, or null, is attached again.
			listView.setAdapter(roomAdapter);
		}



		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			String account = MelodyService.currentAccount;
			XMPPConnection conn = service.getConnection(account);

			if (conn != null)
				discoManager = ServiceDiscoveryManager.getInstanceFor(conn);
		}

		@Override
		protected List<RoomInfo> doInBackground(String... params) {
			return loadRooms(params);
		}

		@Override
		protected void onPostExecute(final List<RoomInfo> result) {
			onRoomsLoaded(result);
		}
	}

	// show room dialog
	public static void showRoomDialog(final RoomInfo room, final Context context ) {

		// Builds a contact-info dialog for one room with its name, its avatar and a button that
		// either joins the room or opens its chat.
		final Dialog dialog = new Dialog(context);
		MeloDyTalkApp.clearCache(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(
				R.layout.dialog_contact_info);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		LinearLayout linear = dialog.findViewById(R.id.ddf);
		TextView name = dialog.findViewById(R.id.name);
		// The name field is hidden; the room name goes into the address field instead.
		name.setVisibility(View.GONE);
		TextView roomNameView = dialog.findViewById(R.id.address);

		roomNameView.setText(room.name);



		// A cached avatar file, if present, is shown at once; AvatarLoadTask then downloads a
		// fresh copy and replaces it.
		File file = new File(StoragePaths.imageCacheDir+"/"+room.jid);
		if (file.exists()) {
			try {

				Picasso.with(context).load(file).resize(100, 100).transform(new CircleTransform()).into((ImageView) dialog.findViewById(R.id.image));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		final ImageView avatarView = dialog.findViewById(R.id.image);
		final ProgressBar progress = dialog.findViewById(R.id.progresso);

		new AvatarLoadTask(avatarView,  progress ,room.jid,context).execute();

		Button dialogButton = dialog
				.findViewById(R.id.bt_send_message);

		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A room not yet joined goes to the event dispatcher as code 924 with its jid.
				// RoomListFragment.onEvent answers that code with JoinRoomTask, so the join
				// happens only while a fragment instance is registered as listener.
				if (!service.getJoinedRooms(MelodyService.currentAccount).containsKey(room.jid)) {
					dialog.cancel();
					Bundle args = new Bundle();
					args.putString("jid", room.jid);
					AppState.eventDispatcher.dispatch(924, "CONTACT_REMOVED", args, null);
				} else {
					dialog.cancel();
					Member contact = AppState.members
							.getMember(room.jid);
					// Ensures a member entry exists; on this path it is named by the full room
					// jid.
					if (contact == null) {
						contact = new Member();
						contact.jid = room.jid;
						contact.type = Member.MemberType.room;
						contact.nickname = room.jid;
						AppState.members.addMember(contact);
					}



					Intent chat = new Intent(context, ActivityChatDetails.class);

					// Unlike the other chat launches here, this one passes the account and no
					// member entry.
					chat.putExtra("account", MelodyService.currentAccount);
					chat.putExtra("jid", room.jid);
					context.startActivity(chat);
				}

			}
		});

		dialog.show();

		// The wrap-content width and height copied into lp are applied only now, after show().
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * Downloads a room's avatar into the image cache and shows it in the given view, with the
	 * progress bar visible meanwhile. Static, so it holds only the views and context passed in.
	 */
	public static class  AvatarLoadTask extends AsyncTask<String, Void, String> {


		private ImageView avatarView;
		private String jid;
		private Context context;

		private ProgressBar progress;
		public AvatarLoadTask(ImageView avatarView, ProgressBar progress, String jid, Context context) {
			this.avatarView = avatarView;	this.jid = jid; this.progress = progress; this.context = context;
		}
		protected String downloadAvatar(String... params) {


			// The image name comes from ChatSource.sanitizeName applied to the room jid.
			String avatarUrl = "http://messenger.example/upload/avaterRoom/"+""+ChatSource.sanitizeName(jid)+".jpg";

			try {

				MessageDigest digester = MessageDigest.getInstance("MD5");
				digester.reset();
				digester.update(avatarUrl.getBytes(Charset.forName("UTF8")));
				digester.digest();

			} catch (NoSuchAlgorithmException e1) {

			}

			File cacheDir = new File(StoragePaths.imageCacheDir);
			// Creates the cache directory on first use so the FileOutputStream below can create
			// its file.
			if(!cacheDir.exists())
				cacheDir.mkdirs();

			// The cache directory path with the jid appended and every '/' replaced by '%': jid
			// "a/b" gives the cache path followed by "a%b".
			String fullPath = StoragePaths.imageCacheDir + jid.replace("/", "%");



	        // Both streams close automatically; any failure, from the network or the file, returns
	        // the marker "error" instead of a path.
	        try (BufferedInputStream bis = new BufferedInputStream(new URL(avatarUrl).openStream());
	                FileOutputStream fos = new FileOutputStream(fullPath)) {
	            new URL(avatarUrl).openConnection();

	            byte[] buffer = new byte[1024];
	            while (true) {
	                // Copies in 1024-byte chunks until read returns -1 at end of stream, writing
	                // only the bytes actually read.
	                int read = bis.read(buffer, 0, 1024);
	                if (read == -1) {
	                    break;
	                }
	                fos.write(buffer, 0, read);
	            }

	            return fullPath;

	        } catch (Exception e) {

	            return "error";
	        }
		}

		/**
		 * Runs on the UI thread after the download. The update waits 2500 ms on a Handler created
		 * here, then hides the progress bar and shows the downloaded file or the default group
		 * avatar.
		 */
		protected void onAvatarDownloaded(final String path) {

			   super.onPostExecute(path);

				new Handler().postDelayed(new Runnable() {

			         @Override
			         public void run() {

			         progress.setVisibility(View.GONE);
						// A non-empty path without "error" is treated as the downloaded file; the
						// "error" marker and null or empty paths all fall back to the avatar_group
						// drawable.
						if (path != null && !path.isEmpty()) {
							if (!path.contains("error")){
							try {
								File file = new File(path);

								// Invalidating drops Picasso's cached image for this file, so the
								// newly written bytes are loaded rather than the copy
								// showRoomDialog may already have shown.
								Picasso.with(context).invalidate(file);
								Picasso.with(context).load(file).resize(100, 100).transform(new CircleTransform()).into(avatarView);

							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}

							}
							else
							{
								try {
									Picasso.with(context).load(R.drawable.avatar_group).resize(100, 100).transform(new CircleTransform()).into(avatarView);
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								}
							}

						}

						else
						{

			try {

				Picasso.with(context).load(R.drawable.avatar_group).resize(100, 100).transform(new CircleTransform()).into(avatarView);

			} catch (IllegalArgumentException e) {

				e.printStackTrace();

			}
						}

			         }

			    }, 2500);
		}


		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Shows the progress bar with a DoubleBounce spinner in the app's primary colour until
			// onAvatarDownloaded hides it.
			progress.setVisibility(View.VISIBLE);

	        DoubleBounce bounce = new DoubleBounce();
	        progress.setIndeterminateDrawable(bounce);
	        bounce.setColor(  context.getResources()
	        .getColor(R.color.colorPrimaryvioe));

						}

		@Override
		protected String doInBackground(String... params) {
			return downloadAvatar(params);
		}

		@Override
		protected void onPostExecute(final String result) {
			onAvatarDownloaded(result);
		}


	}

	// load visitors in room
	private class VisitorsTask extends AsyncTask<Void, Void, List<String>> {


		private RoomInfo room;

		public VisitorsTask(RoomInfo room) {
			this.room = room;
		}

		/**
		 * Asks service discovery for the room's items and returns the distinct resource parts of
		 * their jids as visitor names. It returns null when there is no connection or discovery
		 * fails.
		 */
		protected List<String> listVisitors(Void... voids) {

			MelodyService service = MelodyService.getInstance();
			String roomJid = room.jid;
			XMPPConnection conn = service.getConnection(MelodyService.currentAccount);

			if (conn != null)  {
				try {
					ServiceDiscoveryManager serviceDiscoveryManager = ServiceDiscoveryManager.getInstanceFor(conn);
					DiscoverItems discoverItems = serviceDiscoveryManager.discoverItems(roomJid);
					Iterator<DiscoverItems.Item> iterator = discoverItems.getItems();

					List<String> visitors = new ArrayList<String>();
					while (iterator.hasNext()) {

						// parseResource keeps the part after '/', e.g. "alice" from an occupant
						// jid ending in "/alice"; repeated names are skipped by the contains
						// check.
						String name = StringUtils.parseResource(iterator.next().getEntityID());

						if (!visitors.contains(name))
							visitors.add(name);

					}

					return visitors;

				} catch (XMPPException | IllegalStateException ex) { ex.printStackTrace(); }
			}

			return null;
		}

		protected void showVisitors(List<String> visitors) {
			try {
				if (snackbar != null)   snackbar.dismiss();
				// Null means the lookup failed, and a try-again-later toast appears; an empty list
				// still opens the dialog with no rows.
				if (visitors!= null) {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
							android.R.layout.simple_list_item_1, visitors);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							getActivity());

					LayoutInflater inflater = getActivity().getLayoutInflater();

					View dialogView = inflater
							.inflate(R.layout.room_users, null);

					alertDialogBuilder.setView(dialogView);

					ListView visitorList = dialogView
							.findViewById(R.id.listisx);
					visitorList.setAdapter(adapter);

					final Button okButton = dialogView
							.findViewById(R.id.joine_button);
					final Button closeButton = dialogView
							.findViewById(R.id.close_button);

					final AlertDialog dialog = alertDialogBuilder.create();
					dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							// Joins with the topic as password, as the row click does.
							new JoinRoomTask(room.jid, room.topic).execute();
							dialog.cancel();
						}
					});

					closeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							dialog.cancel();
						}
					});

					dialog.show();
				} else {
					try {
						snackbar = SuperActivityToast.create(getActivity(), new Style(), 1);
						snackbar.setButtonIconResource(R.drawable.icon_msg) .setProgressBarColor( Color.WHITE).setText(getString(R.string.Tryagainlater)).setDuration(2000).setFrame(2).setColor(PaletteUtils.getSolidColor("2196F3"))
						.setAnimations(4).show();
					}
					catch(NullPointerException ex)
					{Toast.makeText(getActivity(), R.string.Tryagainlater, Toast.LENGTH_LONG).show();}

				}
			}
			catch(NullPointerException ex)
			{ex.printStackTrace();}
		}

		@Override
		protected void onPreExecute() {
			try {
				// Progress toast shown while discovery runs; showVisitors dismisses it.
				snackbar = SuperActivityToast.create(getActivity(), new Style(), 4);
				snackbar.setButtonIconResource(R.drawable.icon_msg) .setProgressBarColor( Color.WHITE).setText(getString(R.string.Discoveringvisitors)).setDuration(8500).setFrame(2).setColor(PaletteUtils.getSolidColor("2196F3"))
				.setAnimations(4).show();
			}
			catch(NullPointerException ex){Toast.makeText(getActivity(), R.string.Discoveringvisitors, Toast.LENGTH_LONG).show();}


		}

		@Override
		protected List<String> doInBackground(Void... voids) {
			return listVisitors(voids);
		}

		@Override
		protected void onPostExecute(final List<String> result) {
			showVisitors(result);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Lets the toast library store its own state in the same bundle.
		SuperActivityToast.onSaveState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			service.post(new Runnable() {
				@Override
				public void run() {

					// A reload runs only when no adapter exists yet; otherwise the existing list
					// is only refreshed.
					if (roomAdapter != null) {

						roomAdapter.notifyDataSetChanged();

					} else {
						new LoadRoomsTask().execute(""); }
				}
			});
		}
		catch(NullPointerException ex){ex.printStackTrace();}

		// Registers again here, because onPause() removes this listener.
		AppState.eventDispatcher.addListener(this, 753);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops event delivery while paused; onResume adds the listener back.
		AppState.eventDispatcher.removeListener(this);
	}

	@Override
	public void onDestroyView() {


		try{
			// The static adapter is kept rather than released, so the next onCreateView can attach
			// it again.
			if (roomAdapter != null){ roomAdapter.notifyDataSetChanged();
		}}
		catch(NullPointerException ex)
		{ex.printStackTrace();
		}
		super.onDestroyView();}

	/**
	 * Orders RoomInfo by rank parsed as an integer, so "9" sorts before "10", unlike a plain
	 * string comparison. It is a raw Comparator, so compare casts both arguments to RoomInfo.
	 */
	public class RoomRankComparator implements Comparator {


		public int compareByRank(RoomInfo lhs, RoomInfo rhs) {
			// Both ranks are parsed on every comparison and must be whole-number strings for
			// Integer.valueOf.
			return  Integer.valueOf(lhs.rank).compareTo(Integer.valueOf(rhs.rank));

		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByRank((RoomInfo) lhs, (RoomInfo) rhs);
		}
	}


	/**
	 * Shared by the error toasts of both join tasks, whichever button id they register.
	 */
	private final SuperActivityToast.OnButtonClickListener retryListener = new SuperActivityToast.OnButtonClickListener() {
		@Override
		public void onClick(View clickedView, int id) {

			// Retries the room from the last join attempt, with an empty password, through
			// RejoinRoomTask's changed nickname.
			new RejoinRoomTask(lastRoomJid,"").execute();


		}
	};


	// rejoin a room with the account name plus "-" as nickname
	private class RejoinRoomTask extends AsyncTask<Void, Void, String> {
		private String roomJid;
		private String nickname = "";
		private String password;

		/**
		 * The nickname gets a trailing '-': for an account starting "alice@" it becomes "alice-",
		 * which differs from the name a plain join uses.
		 */
		public RejoinRoomTask(String roomJid, String password) {
			this.roomJid = roomJid;
			String name[] = MelodyService.currentAccount.split("\\@");
			this.nickname = name[0]+"-";
			this.password = password;
		}

		/**
		 * Same steps and result convention as JoinRoomTask.joinRoom: null on success, a message
		 * otherwise.
		 */
		protected String joinRoom(Void... voids) {

			Member contact = AppState.members.getMember(roomJid);

			String jid[] = roomJid.split("\\@");

			if (contact == null) {
				contact = new Member();
				contact.jid = roomJid;
				contact.type = Member.MemberType.room;
				contact.nickname = jid[0];
				AppState.members.addMember(contact);
			}

			String account = MelodyService.currentAccount;
			XMPPConnection conn = service.getConnection(account);

			if (conn == null)
				return getString(R.string.Noconnectioncurrentlyavailable);

			if (conn.isConnected() && conn.isAuthenticated()) {

				while (service.getRoomChats(account).containsKey(roomJid)) {

					service.getRoomChats(account).remove(roomJid);
				}

				DiscussionHistory history = new DiscussionHistory();
				history.setMaxStanzas(0);

				try {

					MultiUserChat mc = new MultiUserChat(conn, roomJid);

					mc.addParticipantStatusListener(new RoomParticipantListener(
							account, roomJid));

					service.getRoomChats(account).put(roomJid, mc);

					Presence presence = new Presence(Presence.Type.available);
					presence.setStatus(prefs.getString("currentStatus", ""));
					presence.setPriority(0);
					presence.setMode(Presence.Mode.valueOf(prefs.getString(
							"currentMode", "available")));

					try {

						// Joins with the '-' nickname; a 409 here also maps to the name-in-room
						// message below.
						mc.join(nickname, password, history, 10000L, presence, prefs);

						// The '-' nickname is stored only if the room has no RoomSession yet.
						if (!service.getJoinedRooms(account).containsKey(roomJid)) {
							RoomSession session = new RoomSession(roomJid,
									nickname, password);
							service.getJoinedRooms(account).put(roomJid, session);
						}
					} catch (Exception ex) {


						if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("400"))
							return  getString(R.string.Yournameisnotvalidforlogin);

						if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("409"))
							return  getString(R.string.Thisnameisintheroom);

						if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("Not connected to"))
							return  getString(R.string.Noconnectioncurrentlyavailable);

						return ex.getLocalizedMessage();



					}
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
					return getString(R.string.Noconnectioncurrentlyavailable);
				}
			} else {
				return getString(R.string.Restartthe_program);
			}

			return null;
		}

		protected void showJoinResult(final String response) {
			try {
				// Keeps the retry target; retrying again builds another RejoinRoomTask with the
				// same '-' nickname.
				lastRoomJid = roomJid;
				if (snackbar != null)   snackbar.dismiss();
				if (response != null) {
					if (response.contains(getString(R.string.Restartthe_program)) ){
						snackbar = SuperActivityToast.create(getActivity(), new Style(), 2);
						snackbar.setButtonIconResource(R.drawable.icon_msg).setProgressBarColor( Color.WHITE).setOnButtonClickListener("good_tag_name", 4, retryListener)
								.setButtonText(getString(R.string.Restart)).setButtonIconResource(R.drawable.ic_undo)
								.setProgressBarColor( Color.BLUE)
								.setText(response).setDuration(8500).setFrame(2)
								.setColor(PaletteUtils
										.getSolidColor("F44336"))
								.setAnimations(3).show();
						return;
					}

					snackbar = SuperActivityToast.create(getActivity(), new Style(), 2);
					snackbar.setButtonIconResource(R.drawable.icon_msg).setProgressBarColor( Color.WHITE).setOnButtonClickListener("good_tag_name", 8, retryListener)
							.setButtonText(getString(R.string.Re_enter)).setButtonIconResource(R.drawable.ic_undo)
							.setProgressBarColor( Color.BLUE)
							.setText(response).setDuration(2750).setFrame(2)
							.setColor(PaletteUtils
									.getSolidColor("F44336"))
							.setAnimations(3).show();
					return;

				}

				// A null response means success, so the chat screen opens as in JoinRoomTask.
				Intent chat = new Intent(getActivity(), ActivityChatDetails.class);
				chat.putExtra("jid", roomJid);
				Member contact = AppState.members.getMember(roomJid);
				chat.putExtra(ActivityChatDetails.contactKey, contact);
				startActivity(chat);
			}

			catch (NullPointerException ex) { ex.printStackTrace(); }
		}

		@Override
		protected void onPreExecute() {
			try {
				snackbar = SuperActivityToast.create(getActivity(), new Style(), 3);
				snackbar.setButtonIconResource(R.drawable.icon_msg) .setProgressBarColor( Color.WHITE)
				.setText(getString(R.string.Joiningtheroom)).setDuration(8500).setFrame(2).setColor(PaletteUtils.getSolidColor("9E9E9E"))
				.setAnimations(4).show();
			}
			catch (NullPointerException ex) { Toast.makeText(getActivity(), getString(R.string.Joiningtheroom), Toast.LENGTH_LONG).show(); }
		}

		@Override
		protected String doInBackground(Void... voids) {
			return joinRoom(voids);
		}

		@Override
		protected void onPostExecute(String result) {

			showJoinResult(result);
		}

	}



}
