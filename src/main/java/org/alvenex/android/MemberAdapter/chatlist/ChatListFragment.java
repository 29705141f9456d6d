/*
 * Shows the account's recent chats with users, rooms and room occupants, taken from the shared
 * AppState.memberCache list that the static adapter wraps. Swiping runs LoadChatsTask, which reads
 * the newest message per jid and appends uncached chats; dispatcher events 4, 5 and 266 redraw the
 * list. Tapping a room that is not joined shows a bar whose button (tag 1) starts JoinRoomTask;
 * its showJoinResult either opens the chat or shows a bar whose tag sends snackbarCallback to the
 * re-enter dialog, reconnect or exit. onCreateView sets the static chatService and preferences
 * that getAccountJid, JoinRoomTask and the export task read, so it must run first.
 */
package org.alvenex.android.MemberAdapter.chatlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.ArchivePaths;
import com.cocosw.bottomsheet.BottomSheet;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;

import org.alvenex.R;
import org.alvenex.android.AppExitHelper;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.RoomSession;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.listeners.RoomParticipantListener;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.room.RoomInfo;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.EventListener;
import org.alvenex.android.xl.TimeFormatter;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;

/*
* ChatList for Users, Rooms and Group chats
* Fragment
*/
public class ChatListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, EventListener {
    public static String menuKey = "n";
    CoordinatorLayout coordinatorLayout;
    /**
     * Static bar shared by the item-click notice and JoinRoomTask; showJoinResult dismisses it,
     * and shows its result bar only when this is non-null.
     */
    private static SuperActivityToast messageBar;
    /**
     * Static so that the static getAccountJid can query through it; onCreateView sets it, and the
     * click handlers and LoadChatsTask refresh it from MelodyService.getInstance().
     */
    private static MelodyService chatService;
    /**
     * The app's default preferences, set in onCreateView; joinRoom reads currentStatus and
     * currentMode from here for the join presence.
     */
    private static SharedPreferences preferences;
    private ArrayList<View> rowViews = new ArrayList<>();
    // ChatAdapter
    public static ChatListAdapter adapter;
    private ListView chatList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The row last tapped or long-pressed; its jid drives the chat intent or the options sheet.
     */
    private ChatEntry selectedChat;
    /**
     * Set by showJoinResult to the jid of the last join attempt, so the tag 2 re-enter dialog
     * rejoins that same room.
     */
    private String pendingJid = "";
    /**
     * Set when an unjoined room row is tapped; the tag 1 bar button joins this jid.
     */
    private String roomJid = "";
    private String draftNick = "";
    private String draftRoom = "";
    private boolean refreshing = false;

    /*
* Button handler of the room notifications, selected by tag
*/
    private final SuperActivityToast.OnButtonClickListener snackbarCallback = new SuperActivityToast.OnButtonClickListener() {
        // The tag picks the action: 1 joins roomJid, 3 reconnects, 4 shuts the app down, and 2
        // opens a dialog to retry the join under a new nick; any other tag does nothing.
        @Override
        public void onClick(View e, int tag) {

            // Tags come from the .setOnButtonClickListener("good_tag_name", n, snackbarCallback) calls. 1 is set by a
            // click on an unjoined room, and 2, 3 and 4 are set by showJoinResult.
            if (tag == 1) {
                //JoinRoom Notification
                RoomInfo r = AppState.roomManager.findRoom(roomJid);
                String roomName = r != null ? r.name : toLocalJid(MelodyService.accountJid);

                // Joins with an empty password and the nick that the JoinRoomTask constructor
                // takes from the account jid.
                new JoinRoomTask(roomJid, "").execute();
                return;
            }
            //RELOGIN Notification
            if (tag == 3) {
                // Chosen when the join failed with the no-connection text; it reconnects without
                // leaving the screen.
                chatService.reconnect();
                return;
            }
            //RESTART Notification
            if (tag == 4) {
                //Exit Meloody Connection;
                AppExitHelper.disconnect(getActivity());
                // The steps run in order: disconnect the connection, stop the service, finish the
                // activity, and then end the process with System.exit.
                getActivity().stopService(new Intent(getActivity(), MelodyService.class));
                //close the app :)
                getActivity().finish();
                System.exit(0);
                return;
            }

            if (tag == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Get the layout inflater
                LayoutInflater inflater = getActivity().getLayoutInflater();

                // Inflate and set the layout for the dialog
                final View view = inflater.inflate(R.layout.add_room_dialog,
                        getActivity().findViewById(R.id.bookmarks_dialog_linear));
                // The shared room dialog layout is reused here, so the password and room-name
                // fields are hidden and only the nick field is left.
                final EditText passwordEditText = view.findViewById(R.id.pass);
                passwordEditText.setVisibility(View.GONE);
                final EditText roomNameEditText = view.findViewById(R.id.room_name);
                roomNameEditText.setVisibility(View.GONE);
                final EditText nickEditText = view.findViewById(R.id.nick_name);
                ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.Reentertheroom));
                // Limits the typed nick to 100 characters.
                nickEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                final Button positiveButton = view.findViewById(R.id.positive_button);
                final Button closeButton = view.findViewById(R.id.close_button);
                builder.setView(view);

                final AlertDialog dialog = builder.create();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams windowParams = window.getAttributes();
                // Sets the dialog's window animation on the window attributes before show() is
                // called.
                windowParams.windowAnimations = R.style.DialogAnimation;
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // check if the edittexts are not empty
                        if (nickEditText.getText().toString().length() < 1) {
                            // An empty nick sets an error on the field and leaves the dialog open,
                            // so no join is started.
                            nickEditText.setError("ادخلت اسم خاطئ");
                            nickEditText.setHintTextColor(Color.parseColor("#110F10"));
                        } else {
                            dialog.cancel();
                            // The dialog is cancelled before the join starts, with the typed nick.
                            JoinRoomTask rejoin = new JoinRoomTask(pendingJid, "");
                            rejoin.nick = nickEditText.getText().toString();
                            rejoin.execute();
                            // check all the nicknames in history
                            SharedPreferences preferences = getActivity().getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                            for (String key : preferences.getAll().keySet()) {
                                if (key.contains("room_" + pendingJid)) {
                                    // store the new nickname to preferences
                                    SharedPreferences.Editor edit = preferences.edit();
                                    edit.putString("nick_" + pendingJid, nickEditText.getText().toString());
                                    edit.apply();
                                }
                            }

                        }

                    }
                });
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                // Clicks on the positive and close buttons go to the listeners set above.
                dialog.show();

        }
        }
    };

    /**
     * Opens a bottom sheet for one chat row. One action exports the chat to a file; the other
     * removes it from the cache, the service and the message table.
     */
    private void showChatOptions(final String jid, String account, String
            name) {

        new BottomSheet.Builder(getActivity(), R.style.BottomSheet_StyleDialog)
                .title(R.string.Chatoptions)
                .sheet(R.menu.menu_dialog_chatnew)
                .listener(new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.archiv:
                                /*
                                *Export Message button
                                */
                                new ExportChatTask(getActivity(), jid, coordinatorLayout).execute();
                                break;

                            case R.id.delusers:
                                /*
* Delete from list
*/
                                try {
                                    if (jid != null) {
                                        // Removes the chat from the in-memory list first, then
                                        // from the service's chat set, and then empties its stored
                                        // messages.
                                        ChatEntry entry = AppState.memberCache.getItem(jid);
                                        AppState.memberCache.removeItem(entry);
                                        chatService.removeChat(getAccountJid(), jid);

                                        chatService.setMessages(getAccountJid(), jid, new ArrayList());
                                        // The new thread only hands the provider delete back to
                                        // the UI thread through runOnUiThread, so every message
                                        // row for this jid is deleted there.
                                        new Thread() {
                                            public void run() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        getActivity().getContentResolver().delete(MelodyProvider.MESSAGES_URI,
                                                                "jid = ?",
                                                                new String[]{jid});
                                                    }
                                                });
                                            }
                                        }.start();

                                        // A conference jid whose parsed resource is empty is a
                                        // room and not an occupant, so the account also leaves the
                                        // room.
                                        if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                                            chatService.leaveRoom(getAccountJid(), jid);

                                        }


                                        //Notify dispatch Data Set Changed
                                        Bundle args = new Bundle();
                                        // Event 4 makes onEvent redraw the list of each registered
                                        // listener, including this fragment while it is resumed.
                                        AppState.eventDispatcher.dispatch(4, "", args, null);
                                        break;

                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                }).build().show();
    }


    /*
* Returns the active account's JID, or null when no account is enabled
*/
    public static String getAccountJid() {
        // A cached account jid longer than 3 characters is returned as it is.
        // MelodyService.accountJid must be non-null here.
        if (MelodyService.accountJid.length() > 3) {
            return MelodyService.accountJid;
        } else {
            // When no jid is cached, the first account row with enabled = '1' is used, and its jid
            // is trimmed. chatService must already be set by onCreateView.
            Cursor cursorAccount = chatService.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null,
                    "enabled = '1'", null, null);

            if (cursorAccount != null && cursorAccount.getCount() > 0) {
                cursorAccount.moveToFirst();

                String jid = cursorAccount.getString(cursorAccount.getColumnIndex("jid")).trim();
                cursorAccount.close();
                return jid;

            } else {
                // The cursor is closed on both paths; with no enabled account, null is returned.
                if (cursorAccount != null) cursorAccount.close();
                //we came here means no account is active anyway
                //returning null will make sure no further profile opens
                return null;
            }
        }

    }

    /*
* Short name of a user, room or room occupant JID
* @param jid
*/
    public static String toLocalJid(String jid) {

        //Check if the jid belongs to a user
        if (!jid.contains("conference")) {
            // User jid: the part before '@', e.g. "alice@host/res" gives "alice".
            return jid.split("\\@")[0];
        } else if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
            //jid is a group chat
            return jid.split("\\@")[0];
        }

        // Room occupant: the fixed conference host part and its following slash are replaced by
        // "_", so "room@conference.<that host>/nick" gives "room_nick". A jid on any other host
        // comes back unchanged.
        return jid.replaceAll("@conference.messenger.example/", "_");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // These statics must be set before any task or getAccountJid call uses them.
        chatService = MelodyService.getInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // init the listview and its adapter
        adapter = new ChatListAdapter(AppState.memberCache.items, getActivity(), true, true);
        //Load Chat row view
        View root = inflater.inflate(R.layout.chatsnew, null);
        // Load the list of users Adapter
        chatList = root.findViewById(R.id.users_chats);
        adapter.notifyDataSetChanged();
        /*
        Snackbar behaviour
         */
        coordinatorLayout = root.findViewById(R.id.snackbarCoordinatorLayout);


        chatList.setCacheColorHint(-58342);
        refreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        // A swipe calls onRefresh, which starts LoadChatsTask; onLoadFinished stops the spinner.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.blue, R.color.blue2,
                R.color.blue3, R.color.blue3);
        chatList.setDividerHeight(1);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                selectedChat = (ChatEntry) adapterView
                        .getItemAtPosition(position);
                String jid = selectedChat.jid;
                Member member;
                Intent intent;

                // A room that the account has not joined is not opened. Its jid is kept in
                // roomJid, and a bar offers the join through tag 1.
                if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                    chatService = MelodyService.getInstance();
                    if (!chatService.getJoinedRooms(MelodyService.accountJid).containsKey(jid)) {
                        roomJid = jid;

                        messageBar = SuperActivityToast.create(getActivity(), new Style(), 2);

                        if (messageBar != null) {
                            messageBar.setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(-1)
                                    .setOnButtonClickListener("good_tag_name", 1, snackbarCallback)
                                    .setButtonText(getString(R.string.join_room))
                                    .setButtonIconResource(R.drawable.ic_undo)
                                    .setProgressBarColor(-16776961)
                                    .setText(getString(R.string.nut_join_room))
                                    .setDuration(2750).setFrame(2).setColor(PaletteUtils.getSolidColor("F44336")).setAnimations(3).show();
                        }
                        // Returns so that no chat screen opens for an unjoined room.
                        return;
                    }

                    member = AppState.members.getMember(selectedChat.jid);
                    intent = new Intent(getActivity(), ActivityChatDetails.class);
                } else {
                    member = AppState.members.getMember(selectedChat.jid);
                    intent = new Intent(getActivity(), ActivityChatDetails.class);
                }
                // Both room and user rows open ActivityChatDetails with the cached member and the
                // jid.
                intent.putExtra(ActivityChatDetails.contactKey, member);
                intent.putExtra("jid", selectedChat.jid);
                startActivity(intent);
            }
        });
        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> adapterView,
                                           View view,
                                           final int position, long id) {
                chatService = MelodyService.getInstance();
                selectedChat = (ChatEntry) adapterView
                        .getItemAtPosition(position);
                showChatOptions(selectedChat.jid, MelodyService.accountJid,
                        selectedChat.displayName);
                // Returning true consumes the long press, so the item-click handler does not also
                // fire.
                return true;
            }
        });
        // set the adapter
        chatList.setAdapter(adapter);
        chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        //Register for chat list events
        AppState.eventDispatcher.addListener(this, 1230);
        return root;
    }
    /*
* Refreshes the list on chat events
*/

    @Override
    public void onEvent(int event, String eventTag, Bundle data, ChatMessage msg) {
        // Logs every event number before the switch.
        Log.e("eventevent111", String.valueOf(event));
        // Events 4 and 266 each post one list redraw. Event 5 posts one and then falls through to
        // 266, so it posts two. Other events are ignored. Each redraw is passed to
        // chatService.post and is not run inline.
        switch (event) {

            case 4:
                chatService.post(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
            case 5:
                chatService.post(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                // falls through
            case 266:
                chatService.post(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
            default:
                break;
        }
    }



    // Reloads the chat list
    @Override
    public void onRefresh() {
        // Reloads the newest message per chat from the provider; see LoadChatsTask.
        new LoadChatsTask().execute(new String[0]);
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keeps SuperActivityToast state in the bundle across recreation.
        SuperActivityToast.onSaveState(bundle);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is refreshed on each call, and the listener is added again because onPause() removes
        // it.
        chatService.post(new Runnable() {
            public void run() {
                // The adapter redraw is passed to chatService.post, as onEvent does.
                adapter.notifyDataSetChanged();
            }
        });
        // onPause removes the listener, so adding it here brings back events after each resume.
        AppState.eventDispatcher.addListener(this, 1230);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops list events while the fragment is not in the foreground.
        AppState.eventDispatcher.removeListener(this);
    }

    /*
* Stop receiving chat list events
*/


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener again when the view is torn down, in case onPause did not run
        // first.
        AppState.eventDispatcher.removeListener(this);
    }

    /*
* Writes the messages of a chat to a text file in the archive folder
*/
    public static class
    ExportChatTask extends
            AsyncTask<Void, Void, String> {
        /**
         * The class is static, so it holds the activity and the snackbar parent itself. It uses
         * the static getAccountJid and toLocalJid, which depend on chatService being set.
         */
        private String jid;
        private Activity activity;
        private CoordinatorLayout snackbarParent;

        public ExportChatTask(
                Activity activity,
                String jid,
                CoordinatorLayout snackbarParent)
        {

            this.jid = jid;
            this.activity = activity;
            this.snackbarParent=snackbarParent;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Returns null on success, or the IOException message when the write fails.
            return exportChat( params);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A toast made of a fixed text followed by the jid is shown before the background work
            // starts.
            Toast.makeText(activity, "2131689631"+jid,
                    (Toast.LENGTH_LONG)).show();


        }

        @Override
        protected void onPostExecute(String result)
        {

            // Runs on the UI thread with the text from exportChat.
            showExportResult(result);
        }
        protected String exportChat(Void... args) {
            final StringBuffer textBuilder = new StringBuffer();
            // Only text rows (type 'msg') are exported, in _id order, one entry.toString() per row
            // with no separator added here.
            String whereClause = "jid = ? AND type = 'msg'";
            Cursor cursor = activity.getContentResolver()
                    .query(MelodyProvider.MESSAGES_URI, null,
                            whereClause, new String[]{jid}, "_id");
            // With no matching rows the loop is skipped, and an empty file is still written below.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // Rows whose "me" column equals "true" get the account's short name; any other
                    // row gets the chat jid's short name.
                    String nick = toLocalJid("true".equals(cursor.getString(cursor
                            .getColumnIndex("me"))) ? getAccountJid() : jid);
                    String type = cursor.getString(cursor
                            .getColumnIndex("type"));
                    String timestamp = cursor.getString(cursor
                            .getColumnIndex("stamp"));
                    String message = cursor.getString(cursor
                            .getColumnIndex("body"));

                    org.alvenex.android.ChatLogEntry entry = new org.alvenex.android.ChatLogEntry(getAccountJid(), jid);
                    entry.setName(nick);
                    // A stored 'msg' row is a MessageType.message line.
                    entry.setType(org.alvenex.android.ChatLogEntry.MessageType.valueOf(type.replace("msg", "message")));
                    entry.setStamp(timestamp);
                    entry.setBody(message);

                    textBuilder.append(entry.toString());
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            Date date = new Date();
            // "dd_MM/" is 6 characters, e.g. 7 March gives "07_03/", so substring(0, 6) keeps it
            // whole. The file goes to ArchivePaths.baseDir + "07_03/".
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM/");
            String longDate = dateFormat.format(date);
            String shortDate = longDate.substring(0, 6);
            String pathNameDate = ArchivePaths.baseDir + shortDate;
            // e.g. "alice@host" gives "alice.txt" in that folder.
            String fileName = exportFileName(jid);
            String pathName = pathNameDate + fileName;
            File dirs = new File(pathNameDate);
            // Creates the dated folder, and any missing parents, before the FileWriter opens the
            // file.
            dirs.mkdirs();
            FileWriter writer;
            String result = null;
            try {
                // An existing file of the same name on the same day is overwritten.
                writer = new FileWriter(pathName);
                writer.write(textBuilder.toString());
                writer.close();
            } catch (IOException e) {
                // The failure text goes back to showExportResult, which shows it in a toast.
                result = e.getLocalizedMessage();
            }
            return result;
        }
        protected void showExportResult(String result) {
            // A null result means the file was written, so a snackbar confirms it and offers an
            // action that deletes the file.
            if (result == null){

                Snackbar snackbar = Snackbar
                        .make(snackbarParent,R.string.Successfullysupervised,Snackbar.LENGTH_LONG)
                        .setAction(R.string.cancel_a, new View.OnClickListener() {
                            @Override
                            public void onClick(View view)
                            {

                                // Rebuilds the path from the current date and exportFileName in
                                // the same way as exportChat, then deletes that file.
                                Date date = new Date();
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM/");
                                String longDate = dateFormat.format(date);
                                String shortDate = longDate.substring(0, 6);
                                String pathNameDate = ArchivePaths.baseDir + shortDate;
                                String pathName = pathNameDate
                                        + exportFileName(jid);
                                File archiveFile=new File(pathName);
                                archiveFile.delete();
                            }
                        });
                snackbar.setActionTextColor(Color.YELLOW);
                View view = snackbar.getView();
                TextView textView = view.findViewById(R.id.snackbar_text);
                // The text view is found by the design library's snackbar_text id and coloured
                // white.
                textView.setTextColor(Color.WHITE);

                snackbar.show();

            } else {
                // On failure the error text from exportChat is shown in a toast.
                Toast.makeText(activity, "Error: "
                                + result,
                        (Toast.LENGTH_LONG)).show();
            }
        }

        private static String exportFileName(String jid) {
            // Slashes and backslashes become '_', so an occupant resource cannot add sub-folders.
            // e.g. "a/b" gives "a_b.txt".
            return toLocalJid(jid).replace('/', '_').replace('\\', '_') + ".txt";
        }

    }

/*
* Leaves and rejoins a room, then opens its chat or shows the error
*/

    public class JoinRoomTask extends AsyncTask<Void, Void, String> {
        /**
         * The class is inner, not static, because it calls getActivity and getString and writes
         * pendingJid; it must finish while the fragment is attached.
         */
        private String jid;
        /**
         * The constructor replaces this value; the re-enter dialog may replace it again before
         * execute().
         */
        private String nick = "";
        private String password;

        public JoinRoomTask(String jid, String password) {
            this.jid = jid;
            // The nick is the account's local part, e.g. "user@host/res" gives "user"; the re-enter
            // dialog sets the typed one.
            nick=MelodyService.accountJid.split("\\@")[0];
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return joinRoom(arg0);
        }

        @Override
        protected void onPreExecute() {
            // Shows a joining bar, which showJoinResult dismisses when the task ends.
            messageBar = SuperActivityToast.create(getActivity(), new Style(), 3);
            if (messageBar != null) {
                messageBar.setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(-1)
                        .setText(getString(R.string.Joiningtheroom))
                        .setDuration(8500).setFrame(2)
                        .setColor(PaletteUtils.getSolidColor("9E9E9E")).setAnimations(4).show();

            }
        }

        @Override
        protected void onPostExecute(String result) {
            showJoinResult(result);
        }

        protected String joinRoom(Void... arg0) {

            // The connection is looked up by the account jid. A missing one returns the restart
            // text, which showJoinResult matches to offer tag 4.
            XMPPConnection connection = chatService.connections.get(MelodyService.accountJid);
            if (connection == null) {
                return getString(R.string.Restartthe_program);
            }

            // leave room if it was already joined
            Presence presence = new Presence(Presence.Type.unavailable);
            presence.setTo(jid);
            connection.sendPacket(presence);
            while (chatService.getRoomChats(MelodyService.accountJid).containsKey(jid)) {
                chatService.getRoomChats(MelodyService.accountJid).remove(jid);
            }
            DiscussionHistory history = new DiscussionHistory();
            // Zero stanzas asks the room to send no past messages when the account joins.
            history.setMaxStanzas(0);
            try {
                final MultiUserChat newMuc = new MultiUserChat(connection, jid);
                newMuc.addParticipantStatusListener(new RoomParticipantListener(MelodyService.accountJid, jid));
                // The new chat is stored before join, so it stays in roomChats even when the join
                // below fails.
                chatService.getRoomChats(MelodyService.accountJid).put(jid, newMuc);
                Presence joinPresence = new Presence(Presence.Type.available);
                joinPresence.setStatus(preferences.getString("currentStatus", ""));
                joinPresence.setPriority(0);
                // currentMode must name a Presence.Mode constant; when it is unset the mode is
                // "available".
                joinPresence.setMode(Presence.Mode.valueOf(preferences.getString("currentMode", "available")));
                try {
                    // Waits up to 10000 ms for the join.
                    newMuc.join(nick, password, history, 10000L, joinPresence, preferences);

                    // A RoomSession is recorded only the first time; a rejoin keeps the existing
                    // session and its nick.
                    if (!chatService.getJoinedRooms(MelodyService.accountJid).containsKey(jid)) {
                        RoomSession session = new RoomSession(jid, nick, password);
                        chatService.getJoinedRooms(MelodyService.accountJid).put(jid, session);
                    }

                } catch (Exception e) {
                    // The exception text is checked in order: "400" gives the invalid-name text,
                    // "409" the name-in-use text, "Not connected to" the no-connection text. Any
                    // other message is returned as it is.
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400")) {
                        return getString(R.string.Yournameisnotvalidforlogin);
                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("409")) {
                        return getString(R.string.Thisnameisintheroom);
                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Not connected to")) {
                        return getString(R.string.Noconnectioncurrentlyavailable);
                    }
                    return e.getLocalizedMessage();
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException is only logged; the method then returns null, which
                // showJoinResult treats as success and opens the chat.
                e.printStackTrace();

            }
            return null;
        }

        protected void showJoinResult(String result) {
            // Set before the result is handled, so a tag 2 re-enter dialog targets this room.
            pendingJid = jid;
            try {
                if (messageBar != null) {
                    messageBar.dismiss();
                }
                // Every failure bar is shown only while messageBar is non-null, so a null bar
                // leaves the failure with no notice.
                if (result != null) {
                    // The branch is picked by substring match on the text joinRoom returned. The
                    // missing-connection text leads to the restart action (tag 4), the
                    // no-connection text to reconnect (tag 3), and anything else to the re-enter
                    // dialog (tag 2).
                    if (result.contains(getString(R.string.Restartthe_program))) {
                        if (messageBar != null) {
                            SuperActivityToast.create(getActivity(), new Style(), 2)
                                    .setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(-1)
                                    .setOnButtonClickListener("good_tag_name", 4, snackbarCallback)
                                    .setButtonText(getString(R.string.Restart))
                                    .setButtonIconResource(R.drawable.ic_undo)
                                    .setProgressBarColor(-16776961)
                                    .setText(result)
                                    .setDuration(8500).setFrame(2).setColor(PaletteUtils.getSolidColor("F44336")).setAnimations(3).show();
                        }
                    } else if (result.contains(getString(R.string.Noconnectioncurrentlyavailable))) {
                        if (messageBar != null) {
                            SuperActivityToast.create(getActivity(), new Style(), 2)
                                    .setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(-1)
                                    .setOnButtonClickListener("good_tag_name", 3, snackbarCallback)
                                    .setButtonText(getString(R.string.Contacttheprogram))
                                    .setButtonIconResource(R.drawable.ic_undo)
                                    .setProgressBarColor(-16776961)
                                    .setText(result)
                                    .setDuration(8500).setFrame(2).setColor(PaletteUtils.getSolidColor("F44336")).setAnimations(3).show();
                        }
                    } else {
                        if (messageBar != null) {
                            SuperActivityToast.create(getActivity(), new Style(), 2)
                                    .setButtonIconResource(R.drawable.icon_msg).setProgressBarColor(-1)
                                    .setOnButtonClickListener("good_tag_name", 2, snackbarCallback)
                                    .setButtonText(getString(R.string.Re_enter))
                                    .setButtonIconResource(R.drawable.ic_undo)
                                    .setProgressBarColor(-16776961)
                                    .setText(result)
                                    .setDuration(2750).setFrame(2).setColor(PaletteUtils.getSolidColor("F44336")).setAnimations(3).show();
                        }
                    }
                } else {
                    // A null result opens the room's chat with the account and the room jid.
                    Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                    intent.putExtra("account", getAccountJid());
                    intent.putExtra("jid", jid);
                    startActivity(intent);
                }
            } catch (NullPointerException e) {
                // A NullPointerException here, such as from a detached fragment, is only logged.
                e.printStackTrace();
            }
        }
    }


    /**
     * An inner class, because it uses getActivity and the fragment's refreshLayout.
     */
    public class LoadChatsTask extends
            AsyncTask<String, Void, Void> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(String... params) {


            try {
                chatService = MelodyService.getInstance();
                // Selects only the newest message row (MAX(_id)) of each jid, so there is one row
                // per chat, ordered by "id".
                Cursor cursor = getActivity().getContentResolver()
                        .query(MelodyProvider.MESSAGES_URI, null,
                                "_id IN (SELECT MAX(_id)\n                 FROM msg\n                 GROUP BY jid)",
                                null, "id");

                final List<ChatEntry> chats = new ArrayList<>();
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String jid = cursor.getString(cursor.getColumnIndex("jid"));
                        String body = cursor.getString(cursor.getColumnIndex("body"));
                        String stamp = cursor.getString(cursor.getColumnIndex("stamp"));
                        // The "cot" column is used as the row's unread count.
                        Integer unreadCount = cursor.getInt(cursor.getColumnIndex("cot"));
                        String received = cursor.getString(cursor.getColumnIndex("received"));
                        String name;
                        // Chats that are already in the cache are skipped here, and are checked
                        // again on the posted merge below.
                        if (AppState.memberCache.getItem(jid) == null) {
                                ChatEntry chat = new ChatEntry();
                                // Room: the display name is the jid's parsed name, and an avatar
                                // is used only if a cached file named after the jid, with '/'
                                // turned into '%', exists.
                                if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                                    name = StringUtils.parseName(jid);
                                    String avatarPath = StoragePaths.imageCacheDir + "/" + jid.replace("/", "%");
                                    if (new File(avatarPath).exists()) {
                                        chat.avatarPath = avatarPath;
                                    }
                                    chat.type = ChatEntry.ChatItemType.room;

                                } else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {
                                    //jid is a group chat
                                    name = StringUtils.parseResource(jid + "/" + StringUtils.parseName(jid));
                                    chat.type = ChatEntry.ChatItemType.chatroom;
                                } else {
                                    // For users the full jid is the display name; the adapter may
                                    // shorten it.
                                    name = jid;
                                    chat.type = ChatEntry.ChatItemType.user;
                                }
                                    chat.unreadCount = unreadCount;
                                    chat.jid = jid;
                                    chat.displayName = name;
                                    chat.body = body;
                                    // The raw stamp is turned into display text by TimeFormatter.
                                    chat.time = TimeFormatter.format(stamp);
                                    chats.add(chat);

                                }



                    } while (cursor.moveToNext());
                }
                cursor.close();
                // The merge is posted and not done on this background thread. itemsByJid is
                // checked again in case the cache changed after the query, and then a redraw is
                // posted.
                chatService.post(new Runnable() {
                    public void run() {
                        for (ChatEntry chat : chats) {
                            if (AppState.memberCache.itemsByJid.containsKey(chat.jid)) {
                                continue;
                            }
                            // items and itemsByJid are updated together, so the adapter's list and
                            // the jid lookup stay in step.
                            AppState.memberCache.items.add(chat);
                            AppState.memberCache.itemsByJid.put(chat.jid, chat);

                        }


                        chatService.post(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                            });
                    }
                });
            } catch (NullPointerException | IllegalStateException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onLoadFinished stops the refresh spinner.
            onLoadFinished(result);
        }

        protected void onLoadFinished(Void result) {
            // The merge was only posted, so the spinner can stop before the new rows appear.
            super.onPostExecute(result);
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

}
