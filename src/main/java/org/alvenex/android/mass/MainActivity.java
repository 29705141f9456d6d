/*
 * Main screen of the chat client. It shows three tabbed fragments (friends, chats, rooms) in a
 * ViewPager, mirrors the chat service's connection state in a toolbar status icon and progress
 * bar, and sends menu actions to other screens and dialogs. Several UI handles are static fields
 * so that the static helpers showSnackbar, showProgress and refreshStatusIcon can be called from
 * other classes; those helpers do nothing until onCreate and onCreateOptionsMenu have assigned the
 * handles. onResume builds and registers broadcast receivers and onPause unregisters them, so the
 * two must stay paired. Room joins run in JoinRoomTask, whose error toasts feed their button
 * clicks back into actionListener to reconnect or to retry with another nickname.
 */
package org.alvenex.android.mass;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;


import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.alvenex.R;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.MemberAdapter.RosterFragment;
import org.alvenex.android.MemberAdapter.SerashUser.SerashUsers;
import org.alvenex.android.MemberAdapter.chatlist.ChatEntry;
import org.alvenex.android.MemberAdapter.chatlist.ChatListAdapter;
import org.alvenex.android.MemberAdapter.chatlist.ChatListFragment;
import org.alvenex.android.MemberAdapter.profail.ProfailActivitynew;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.RoomSession;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.CrashHandler;
import org.alvenex.android.AppExitHelper;
import org.alvenex.android.listeners.RoomParticipantListener;
import org.alvenex.android.room.RoomListFragment;
import org.alvenex.android.talk.MeloDyTalkApp;
import org.alvenex.android.talk.AppState;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;

public class MainActivity extends android.support.v7.app.AppCompatActivity {

    public static final String TAG = "MainActivity";
    /**
     * Last presence mode read from the default preferences. The values "available", "chat",
     * "away", "xa" and "dnd" each pick a status icon; any other value leaves the icon unchanged.
     */
    private static String currentMode;
    /**
     * Assigned in onCreateOptionsMenu. It stays null until the menu exists, which is why the
     * static helpers check it before use.
     */
    private static MenuItem statusMenuItem;
    /**
     * Assigned in onCreate. It is the anchor view for every snackbar this class shows, including
     * the one in the static showSnackbar.
     */
    private static CoordinatorLayout snackbarLayout;
    private static Toolbar toolbar;
    /**
     * Assigned in onCreate. The static helpers treat a non-null value as the sign that this
     * screen's views exist.
     */
    private static ProgressBar progressBar;
    public static String placeholder = "z";
    /**
     * While true, the back key only hides ChatListAdapter.selectionPanel and clears this flag,
     * instead of leaving the screen.
     */
    public static boolean panelOpen;
    /**
     * Handle to the "com.MeloDyTalk.chatr" preferences, which hold per-room keys such as
     * "nick_<room>", "password_<room>" and "room_<room>".
     */
    public static SharedPreferences chatPrefs;
    SearchView searchView = null;
    /**
     * Fetched from MelodyService.getInstance() in onCreate and fetched again in onResume and in
     * updateReceiver.
     */
    private MelodyService melodyService;
    private SharedPreferences defaultPrefs;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Room of the most recent JoinRoomTask, set in its onPostExecute whatever the result. The
     * retry action 2 rejoins this room.
     */
    private String currentRoom = "";
    private MeloDyTalkApp app;
    /**
     * Room that action 1 rejoins. Its stored nickname and password are looked up under keys built
     * from this value.
     */
    private String pendingRoom = "";
    private int[] tabIcons = {R.drawable.emoji_people2, R.drawable.emoji_people2, R.drawable.emoji_people2};
    /**
     * The "joining" toast created in JoinRoomTask.onPreExecute and dismissed in onPostExecute.
     */
    private SuperActivityToast snackbarBuilder;
    /**
     * Animates from 1 down to 0. onResume uses it to slide the two title text views.
     */
    final ValueAnimator nameAnimator = ValueAnimator.ofFloat(1.0F, 0.0F);
    /**
     * Created again on each onResume and unregistered in onPause.
     */
    private BroadcastReceiver updateReceiver, connectionReceiver, errorReceiver,
            callReceiver;

    /**
     * The order of the addFragment calls fixes the tab positions: 0 is friends, 1 is chats, 2 is
     * rooms. onCreate opens position 1.
     */
    private void setupViewPager(android.support.v4.view.ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new RosterFragment(), getString(R.string.friends_a));
        adapter.addFragment(new ChatListFragment(), getString(R.string.Chats_a));
        adapter.addFragment(new RoomListFragment(), getString(R.string.rooms_a));
        viewPager.setAdapter(adapter);
    }
    /**
     * Static, so receivers and other classes can call it. It reports a lost connection: it sets
     * the status icon to offline, hides the progress bar, and shows an indefinite snackbar with
     * the text. Null text is shown as an empty string. Before onCreate has set progressBar,
     * nothing happens.
     */
    public static void showSnackbar(String text) {
        if (text == null)
            text = "";

        if (progressBar != null) {

            if (statusMenuItem != null)
                statusMenuItem.setIcon(R.drawable.status_ofline);
            progressBar.setVisibility(ProgressBar.GONE);

            // LENGTH_INDEFINITE keeps the bar visible until its action is pressed. Pressing it
            // shows a second, short snackbar.
            Snackbar snackbar = Snackbar.make(snackbarLayout, text, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok_a, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar.make(snackbarLayout, "Chat All Plus", Snackbar.LENGTH_SHORT).show();
                }
            });
            snackbar.setActionTextColor(Color.RED);
            View view = snackbar.getView();
            // Restyles the design library's internal snackbar text view, so the message appears
            // yellow and the action red.
            TextView tv = view.findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    /**
     * The fragments and titles lists are parallel and kept aligned by addFragment. getItem,
     * getCount and getPageTitle all index them by the same position.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        /**
         * Holds, for each position, the fragment instance actually in use. super.instantiateItem
         * may return a fragment the FragmentManager already holds for that position instead of the
         * list entry.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        /**
         * Each call adds one fragment and one title, so index i of both lists describes tab i. All
         * calls must happen before the adapter is set on the pager.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) super.instantiateItem(container, position);
            // Records the instance by its position, replacing any earlier entry for that position.
            registeredFragments.append(position, fragment);
            return fragment;
        }
    }

    // Snackbar actions: 1 rejoins the pending room, 2 asks for another nickname, 3 reconnects
    private final SuperActivityToast.OnButtonClickListener actionListener = new SuperActivityToast.OnButtonClickListener() {
        @Override
        public void onClick(View v, int actionId) {
            // Action 1 starts with the account's own name from toDisplayName (for example
            // "user@server" gives "user"). It then replaces that with the stored nickname and the
            // password when some preference key contains "nick_<room>" or "password_<room>",
            // reading the exact key, and joins pendingRoom.
            if (actionId == 1) {
                SharedPreferences prefs = getSharedPreferences("com.MeloDyTalk.chatr", 0);

                String nick = toDisplayName(MelodyService.accountJid);
                String pass = "";
                for (String key : prefs.getAll().keySet()) {
                    if (key.contains("nick_" + pendingRoom)) {
                        nick = prefs.getString("nick_" + pendingRoom, "");
                    }
                    if (key.contains("password_" + pendingRoom)) {
                        pass = prefs.getString("password_" + pendingRoom, "");
                    }
                }
                new JoinRoomTask(pendingRoom, nick, pass).execute();
            } else if (actionId == 2) {
                // Action 2 reuses the add-room dialog layout, hiding the password, room and
                // auto-join fields so that only a new nickname is asked for.
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.add_room_dialog, MainActivity.this.findViewById(R.id.bookmarks_dialog_linear));

                final EditText passEdtv = dialogView.findViewById(R.id.pass);
                final EditText roomEdtv = dialogView.findViewById(R.id.room_name);
                final EditText nickEdtv = dialogView.findViewById(R.id.nick_name);
                TextView title = dialogView.findViewById(R.id.title);
                final CheckBox autojoin = dialogView.findViewById(R.id.auto_join);
                title.setText(getString(R.string.Reentertheroom));
                // Nicknames are capped at 100 characters.
                nickEdtv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

                Button buttonAdd = dialogView.findViewById(R.id.positive_button);
                Button btnCancel = dialogView.findViewById(R.id.close_button);
                dialogBuilder.setView(dialogView);
                final AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                passEdtv.setVisibility(View.GONE);
                autojoin.setVisibility(View.GONE);
                roomEdtv.setVisibility(View.GONE);
                buttonAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty nickname sets an error on the field and keeps the dialog open.
                        if (nickEdtv.getText().toString().length() < 1) {
                            nickEdtv.setError("ادخلت اسم خاطئ");
                            nickEdtv.setHintTextColor(Color.parseColor("#110F10"));
                        } else {

                            alertDialog.cancel();
                            // Rejoins currentRoom, the room of the failed join, with the new
                            // nickname and an empty password.
                            new JoinRoomTask(currentRoom, nickEdtv.getText().toString(), "").execute();
                            SharedPreferences prefs = getSharedPreferences("com.MeloDyTalk.chatr", 0);
                            // The new nickname is saved as "nick_<room>" only when some key
                            // contains "room_<room>", which is how a saved room is recognised. The
                            // same value is written once for each matching key.
                            for (String key : prefs.getAll().keySet()) {
                                if (key.contains("room_" + currentRoom)) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("nick_" + currentRoom, nickEdtv.getText().toString());
                                    editor.apply();

                                }
                            }

                        }
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                    }
                });
                alertDialog.show();
            } else if (actionId == 3) {
                // Action 3 is offered after a "not connected" failure and asks the service to
                // reconnect.
                melodyService.connect();
            }
        }
    };

    /**
     * A jid without "conference" returns the part before the first "@", so "user@server/res" gives
     * "user". A conference jid is either cut at "@" as well, or has its fixed conference-domain
     * prefix plus slash replaced by "_", so "room@<that domain>/nick" gives "room_nick". A null
     * jid throws NullPointerException at the first contains call.
     */
    public static String toDisplayName(String jid) {
        if (!jid.contains("conference")) {
            return jid.split("\\@")[0];
        } else if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
            return jid.split("\\@")[0];
        } else {
            return jid.replaceAll("@conference.messenger.example/", "_");
        }
    }

    /**
     * Adds up unreadCount over AppState.memberCache.items, skipping zero and negative counts. For
     * counts 2, 0 and 5 the result is 7. A NullPointerException during the scan returns 0.
     * updateReceiver catches ConcurrentModificationException around its calls to this method.
     */
    public static int totalUnreadCount() {
        try {
            int unread = 0;
            for (ChatEntry data : AppState.memberCache.items) {
                if (data.unreadCount > 0) {
                    unread += data.unreadCount;
                }
            }
            return unread;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Shows the spinner. refreshStatusIcon and showSnackbar hide it again. It does nothing before
     * onCreate.
     */
    public static void showProgress() {
        if (progressBar != null) {
            try {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    // Copies the bundled emoticons from the assets into the smiles directory
    private class EmotionCopyTask extends AsyncTask<Integer, Integer, Integer> {

        protected void onPreExecute() {

        }

        /**
         * Copies every file under the "emotion" assets folder to smilesDir/default under the same
         * name. Any exception stops the loop at that file and is ignored, so files copied before
         * it remain. The result is always 0.
         */
        protected Integer doInBackground(Integer... params) {
            File dir = new File(StoragePaths.smilesDir + "/default");
            // Creates the directory and any missing parents. If the directory already exists,
            // mkdirs returns false, which is ignored.
            dir.mkdirs();

            AssetManager assets = getAssets();
            try {
                for (String emotion : assets.list("emotion")) {
                    InputStream input = assets.open("emotion/" + emotion);
                    // The buffer is sized by available() and filled with a single read call before
                    // the whole buffer is written out.
                    byte[] buffer = new byte[input.available()];
                    input.read(buffer);
                    input.close();
                    FileOutputStream output = new FileOutputStream(StoragePaths.smilesDir + "/default/" + emotion);
                    output.write(buffer);
                    output.close();
                }
            } catch (Exception e) {
            }

            return 0;
        }

        protected void onPostExecute(Integer result) {

        }
    }
    /**
     * Acts only once both the menu item and the progress bar exist. When connected, it re-reads
     * the mode and status from the default preferences, resends the status through updateStatus,
     * broadcasts UPDATE, and picks the icon for the mode. When not connected, it shows the offline
     * icon. Both paths hide the progress bar.
     */
    public static void refreshStatusIcon() {
        MelodyService melodyService = MelodyService.getInstance();
        if (statusMenuItem != null && MainActivity.progressBar != null) {
            if (melodyService.isConnected()) {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(melodyService);
                currentMode = prefs.getString("currentMode", "available");
                melodyService.updateStatus(prefs.getString(
                        "currentStatus", null));
                // UPDATE is one of the actions updateReceiver listens for, so this also refreshes
                // the launcher badge.
                melodyService.sendBroadcast(new Intent("org.alvenex.android.UPDATE"));
                if (currentMode.equals("available")) {
                    statusMenuItem.setIcon(R.drawable.status_online);

                } else if (currentMode.equals("chat")) {
                    statusMenuItem.setIcon(R.drawable.status_chat);

                } else if (currentMode.equals("away")) {
                    statusMenuItem.setIcon(R.drawable.status_away);

                } else if (currentMode.equals("xa")) {
                    statusMenuItem.setIcon(R.drawable.status_xa);

                } else if (currentMode.equals("dnd")) {
                    statusMenuItem.setIcon(R.drawable.status_dnd);
                }
                MainActivity.progressBar.setVisibility(View.GONE);
            } else {
                MainActivity.progressBar.setVisibility(View.GONE);
                statusMenuItem.setIcon(R.drawable.status_ofline);
            }
        }
    }


    /**
     * Message dialog limited to 100 characters. Empty input sets an error and keeps the dialog
     * open. Otherwise the dialog closes, the text goes to melodyService.sendSupportMessage, and
     * the success toast follows that call directly.
     */
    public void showSupportDialog(final Activity activity) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.activity_contact_page, activity.findViewById(R.id.bookmarks_dialog_linear));
        final EditText editText = dialogView.findViewById(R.id.help_description_tv);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        editText.setLineSpacing(2, 1);
        dialogBuilder.setView(dialogView);
        Button button = dialogView.findViewById(R.id.help_description_button);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (editText.getText().toString().length() < 1) {
                    editText.setError(getString(R.string.Iforgottowritethemessage));
                    editText.setHintTextColor(Color.parseColor("#110F10"));
                } else {


                    alertDialog.cancel();
                    melodyService.sendSupportMessage(editText.getText().toString());
                    Toast.makeText(activity, getString(R.string.Messagesentsuccessfully), Toast.LENGTH_LONG).show();

                }
            }
        });

        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        if (panelOpen) {
            panelOpen = false;
            ChatListAdapter.selectionPanel.setVisibility(View.GONE);
        } else {
            // The superclass handles the back key first, then finish closes this activity
            // explicitly.
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MeloDyTalkApp) getApplication();
        // Installs CrashHandler as the default handler for uncaught exceptions on every thread of
        // the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        chatPrefs = getSharedPreferences("com.MeloDyTalk.chatr", 0);

        // Starts the service before its instance is fetched on the next step.
        startService(new Intent(this, MelodyService.class));

        melodyService = MelodyService.getInstance();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_main);

        // These static handles are written on every onCreate, so the static helpers always point
        // at the most recently created instance of this screen.
        progressBar = findViewById(R.id.progressBar1x1);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFF96332, PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(ProgressBar.GONE);

        snackbarLayout = findViewById(R.id.snackbarPosition);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        viewPager = findViewById(R.id.viewpagerx);
        // The adapter is set before setupWithViewPager, so the tabs are built from the adapter's
        // titles.
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabsx);
        // Opens on position 1, the chats tab.
        viewPager.setCurrentItem(1);
        tabLayout.setSelectedTabIndicatorHeight(3);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(0xFFFFFCFA);

        // Emoticons are copied only when neither table.xml nor icondef.xml exists. If either file
        // exists, the copy is skipped.
        File tableFile = new File(StoragePaths.smilesDir + "/default/table.xml");
        File iconDefFile = new File(StoragePaths.smilesDir + "/default/icondef.xml");
        if (!tableFile.exists() && !iconDefFile.exists()) {
            new EmotionCopyTask().execute();
        }
    }

    /**
     * Assigns the static statusMenuItem and wires up search. The admin item is shown only when the
     * local part of the account jid is "admin", "owner" or "moderator", so "owner@server" shows it
     * and "user@server" hides it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar2, menu);
        searchView = (SearchView) menu.findItem(R.id.action_searchv).getActionView();
        statusMenuItem = menu.findItem(R.id.statuszx);

        MenuItem admin = menu.findItem(R.id.admin);

        String jid = MelodyService.accountJid;
        // Index 0 holds the text before the first "@". A jid with no "@" yields the whole string.
        String jidParts[] = jid.split("\\@");

        if (jidParts[0].equals("admin") || jidParts[0].equals("owner") || jidParts[0].equals("moderator")) {
            admin.setVisible(true);
        } else {
            admin.setVisible(false);
        }

        // Repeats the connected branch of refreshStatusIcon inline. The offline branch here only
        // sets the icon and leaves the progress bar as it is.
        if (melodyService.isConnected()) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(melodyService);
            currentMode = prefs.getString("currentMode", "available");
            String currentStatus = prefs.getString(
                    "currentStatus", null);
            melodyService.updateStatus(currentStatus);
            melodyService.sendBroadcast(new Intent("org.alvenex.android.UPDATE"));
            if (currentMode.equals("available")) {
                statusMenuItem.setIcon(R.drawable.status_online);
            } else if (currentMode.equals("chat")) {
                statusMenuItem.setIcon(R.drawable.status_chat);
            } else if (currentMode.equals("away")) {
                statusMenuItem.setIcon(R.drawable.status_away);
            } else if (currentMode.equals("xa")) {
                statusMenuItem.setIcon(R.drawable.status_xa);
            } else if (currentMode.equals("dnd")) {
                statusMenuItem.setIcon(R.drawable.status_dnd);
            }
            MainActivity.progressBar.setVisibility(View.GONE);
        } else
            statusMenuItem.setIcon(R.drawable.status_ofline);
        if (searchView != null) {
            // Each text change is queued through melodyService.post. It filters the roster
            // adapter, the room adapter and the chat list adapter with the new text. Returning
            // true marks the change as handled; returning false on submit leaves submit to the
            // SearchView's default behaviour.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String newText) {
                    melodyService.post(new Runnable() {
                        public void run() {
                            RosterFragment.query = newText;
                            RosterFragment.adapter.getFilter().filter(newText);
                            // When the room adapter is missing or the text is null, event 7 is
                            // dispatched with empty arguments instead of filtering rooms.
                            if (RoomListFragment.roomAdapter != null && newText != null) {
                                RoomListFragment.roomAdapter.setFilter(newText);
                            } else {
                                Bundle args = new Bundle();
                                AppState.eventDispatcher.dispatch(7, "", args, null);
                            }
                            ChatListFragment.adapter.filter(newText);
                        }
                    });
                    return true;
                }
            });

        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            case R.id.prefs:
                // The preferences screen opens with request code 3. The user search and the "mtgr"
                // screen use codes 5 and 10.
                Intent prefsIntent = new Intent(this, Preferences.class);
                startActivityForResult(prefsIntent, 3);
                return true;

            case R.id.mProfile:
                intent = new Intent(this, ProfailActivitynew.class);
                startActivity(intent);
                return true;
            case R.id.add:
                RosterFragment.showAddDialog(this, null);
                return true;
            case R.id.add_rooms:
                RoomDialogHelper.showAddRoomDialog(this);
                return true;

            case R.id.support:
                showSupportDialog(this);
                return true;
            case R.id.admin:
                intent = new Intent(this, SDiscovery.class);
                startActivity(intent);
                return true;
            case R.id.frinds_search:
                intent = new Intent(this, SerashUsers.class);
                startActivityForResult(intent, 5);
                return true;
            case R.id.mtgr:
                intent = new Intent(this, service.class);
                startActivityForResult(intent, 10);
                return true;

            case R.id.accounts:
                // Switching accounts disconnects, deletes every row at ACCOUNTS_URI, and opens
                // rxsem. The next onResume finds no enabled account and exits unless one is added.
                melodyService.disconnect();
                getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, null, null);
                startActivity(new Intent(this, rxsem.class));
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                return true;
            case R.id.share:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
                sendIntent.setType("text/plain");
                // The shared text is the share string followed by a store page address built from
                // this package's name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share) + "\nhttps://play.google.com/store/apps/details?id=" + this.getPackageName());
                Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.share));
                startActivity(shareIntent);
                return true;
            case R.id.home:
                finish();
                return true;
            case R.id.exit:
                // Chat history is deleted only when the DeleteHistory preference is true. Then the
                // helper prepares the exit, the service stops, and System.exit ends the process,
                // so the following return is never reached.
                if (defaultPrefs.getBoolean("DeleteHistory", false))
                    getContentResolver().delete(MelodyProvider.MESSAGES_URI, null, null);

                AppExitHelper.prepareExit(this);
                stopService(new Intent(this, MelodyService.class));
                finish();
                System.exit(0);
                return true;
            case R.id.statuszx:
                android.support.v7.app.AlertDialog dialog;
                // Disconnected: the dialog's OK button connects. Connected: a different layout
                // asks to disconnect, and its OK button also sets the offline icon at once,
                // without waiting for a broadcast.
                if (!melodyService.isConnected()) {
                    //custom alertdialog
                    android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
                    View alertDialogView = getLayoutInflater().inflate(R.layout.alertdialog_custom_view, null);
                    alertDialog.setView(alertDialogView);
                    final Button okButton = alertDialogView.findViewById(R.id.positive_button);
                    final Button cancelButton = alertDialogView.findViewById(R.id.close_button);

                    dialog = alertDialog.create();
                    // A final copy, because the anonymous listeners can only capture effectively
                    // final locals.
                    final android.support.v7.app.AlertDialog finalDialog = dialog;
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finalDialog.cancel();
                            melodyService.connect();
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finalDialog.cancel();
                        }
                    });
                    dialog.show();

                } else {
                    android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
                    View alertDialogView = getLayoutInflater().inflate(R.layout.alertdialog_custom_cancel, null);
                    alertDialog.setView(alertDialogView);

                    final Button okButton = alertDialogView.findViewById(R.id.positive_button);
                    final Button cancelButton = alertDialogView.findViewById(R.id.close_button);

                    dialog = alertDialog.create();
                    final android.support.v7.app.AlertDialog finalDialog = dialog;

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finalDialog.cancel();
                            melodyService.disconnect();
                            statusMenuItem.setIcon(R.drawable.status_ofline);
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finalDialog.cancel();
                        }
                    });
                    dialog.show();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters the four receivers that onResume registered. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so these calls depend on
        // onResume having run first.
        unregisterReceiver(connectionReceiver);
        unregisterReceiver(callReceiver);
        unregisterReceiver(errorReceiver);
        unregisterReceiver(updateReceiver);

    }

    @Override
    public void onResume() {

        super.onResume();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        // Looks for an enabled account. A null cursor or zero rows shuts the app down the same way
        // as the exit menu item, but without the history deletion.
        Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
        if (cursor == null || cursor.getCount() < 1) {
            {
                if (cursor != null)
                    cursor.close();
                AppExitHelper.prepareExit(this);
                stopService(new Intent(this, MelodyService.class));
                finish();
                System.exit(0);
            }
        } else
            cursor.close();

        // Re-send the stored presence when the service flagged it
        if (melodyService.presencePending) {
            // The flag is cleared before setStatus so that a later resume does not resend. It
            // resends the stored presence's status and mode name, with 0 as the third argument.
            melodyService.presencePending = false;
            melodyService.setStatus(melodyService.lastPresence
                            .getStatus(), melodyService.lastPresence.getMode().name(),
                    0);
        }

        // Colours come from the default preferences, with built-in defaults. The status bar colour
        // is applied only on Lollipop and later.
        int toolbarColor = defaultPrefs.getInt("tollb_arcolorb", 0xFF3146BD);
        int tabsColor = defaultPrefs.getInt("taplyot_arcolorbm", 0xFF3146BD);
        int statusBarColor = defaultPrefs.getInt("tollb_timebm", 0xFF1B31A8);
        toolbar.setBackgroundColor(toolbarColor);
        tabLayout.setBackgroundColor(tabsColor);
        int textColor = defaultPrefs.getInt("tollb_textbm", Color.WHITE);
        toolbar.setTitleTextColor(textColor);
        final TextView oneText = findViewById(R.id.namez);
        final TextView twoText = findViewById(R.id.namex);
        // Repeats forever, linearly, over 3000 ms. Each frame, oneText moves down by height ×
        // value and twoText sits one height above it. With height 40 and value 0.5, they sit at 20
        // and −20. As the value falls from 1 to 0, oneText slides up into place while twoText
        // moves out above.
        nameAnimator.setRepeatCount(ValueAnimator.INFINITE);
        nameAnimator.setInterpolator(new LinearInterpolator());
        nameAnimator.setDuration(3000);

        nameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                float height = oneText.getHeight();
                float translationY = height * progress;
                oneText.setTranslationY(translationY);
                twoText.setTranslationY(translationY - height);
            }
        });

        nameAnimator.start();
        tabLayout.setTabTextColors(ColorStateList.valueOf(textColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect while the window draws the system bar
            // backgrounds, so this flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }


        // Shows the intent's "error" extra in a long snackbar.
        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Snackbar.make(snackbarLayout, intent.getExtras().getString("error"), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

            }
        };
        // Receive of shutting down the connection
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Goes through showSnackbar, which also switches the status icon to offline and
                // hides the progress bar.
                showSnackbar(intent.getStringExtra("msg"));
            }
        };

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Refreshes the launcher badge from totalUnreadCount. A total of 7 sets the badge
                // to 7; 0 removes it. A ConcurrentModificationException leaves the badge as it
                // was.
                melodyService = MelodyService.getInstance();
                try {
                    if (totalUnreadCount() > 0)
                        ShortcutBadger.applyCount(MainActivity.this, totalUnreadCount());
                    else
                        ShortcutBadger.removeCount(MainActivity.this);
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }
        };

        // Does nothing on receipt, but it is registered here so that its unregister call in
        // onPause is matched.
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
            }
        };

        // updateReceiver is registered once for each of three actions: UPDATE, NEW_MESSAGE and
        // PRESENCE_CHANGED.
        registerReceiver(updateReceiver, new IntentFilter("org.alvenex.android.UPDATE"));
        registerReceiver(updateReceiver, new IntentFilter("org.alvenex.android.NEW_MESSAGE"));
        registerReceiver(updateReceiver, new IntentFilter("org.alvenex.android.PRESENCE_CHANGED"));
        registerReceiver(errorReceiver, new IntentFilter("org.alvenex.android.ERROR"));
        registerReceiver(connectionReceiver, new IntentFilter("org.alvenex.android.CONNECTION_CLOSED"));
        registerReceiver(callReceiver, new IntentFilter("org.alvenex.android.INCOMING_CALL"));

        melodyService = MelodyService.getInstance();
        // Sets the service's current chat to "me" while the main screen is in front.
        melodyService.setCurrentChat("me");

        if (melodyService != null)
            melodyService.onActivityResumed();

        // Runs after the receivers are registered, so the UPDATE broadcast it sends when connected
        // reaches updateReceiver.
        refreshStatusIcon();

        Bundle bundle = new Bundle();
        // Event 266, "CONTACT_UPDATED", is dispatched with an empty jid.
        bundle.putString("jid", "");
        AppState.eventDispatcher.dispatch(
                266, "CONTACT_UPDATED", bundle, null);

    }

    /**
     * doInBackground runs on a worker thread and returns null on success, or a message to show on
     * failure. onPostExecute runs on the main thread and either opens the room chat or shows an
     * error toast whose button leads back to actionListener.
     */
    public class JoinRoomTask extends AsyncTask<Void, Void, String> {

        private String roomJid;
        private String nickname = "";
        private String password;

        public JoinRoomTask(String roomJid, String nick, String pass) {
            this.roomJid = roomJid;
            this.nickname = nick;
            this.password = pass;
        }

        @Override
        protected String doInBackground(Void... params) {


            String account = MelodyService.accountJid;

            XMPPConnection connection = melodyService.getConnection(
                    account);
            // With no connection for the account, the task returns the "not connected" string,
            // which onPostExecute answers with reconnect action 3.
            if (connection != null) {

                // Removes any earlier chat object for this room from the account's room map. A new
                // MultiUserChat with a participant listener is then stored before the join, so the
                // map holds it even if the join fails.
                while (melodyService.getRoomChats(account).containsKey(roomJid))
                    melodyService.getRoomChats(account).remove(roomJid);

                DiscussionHistory history = new DiscussionHistory();
                // Zero stanzas asks the room to send no past messages on join.
                history.setMaxStanzas(0);

                MultiUserChat muc = new MultiUserChat(connection, roomJid);
                muc.addParticipantStatusListener(new RoomParticipantListener(account, roomJid));

                melodyService.getRoomChats(account).put(roomJid, muc);

                // Presence sent along with the join request
                Presence presencePacket = new Presence(
                        Presence.Type.available);
                // The stored mode string must be the name of a Presence.Mode constant for valueOf;
                // the default is "available".
                presencePacket.setStatus(defaultPrefs.getString("currentStatus",""));
                presencePacket.setMode(Presence.Mode.valueOf(defaultPrefs.getString("currentMode","available")));
                try {
                    // Joins with a 10000 ms timeout. A RoomSession is recorded only if the room is
                    // not already in the joined map, so an existing session keeps its nickname and
                    // password.
                    muc.join(nickname, password, history, 10000, presencePacket, defaultPrefs);
                    if (!melodyService.getJoinedRooms(
                            account).containsKey(roomJid)) {
                        RoomSession roomSession = new RoomSession(
                                roomJid, nickname, password);
                        melodyService.getJoinedRooms(account).put(
                                roomJid, roomSession);
                    }

                    return null;
                } catch (Exception e) {
                    // Error texts containing "400" map to the invalid-name message, and those
                    // containing "409" map to the name-in-use message. Otherwise the exception's
                    // own message is returned, or its toString when that message is null.
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("400"))
                        return getString(R.string.Yournameisnotvalidforlogin);
                    else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("409"))
                        return getString(R.string.Thisnameisintheroom);
                    else
                        return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                }
            } else
                return getString(R.string.notconnectedtotheprogram);
        }

        /**
         * Sets currentRoom whatever the result, dismisses the joining toast, then opens
         * ActivityChatDetails for the room on success. A "not connected" failure shows an 8500 ms
         * toast with action 3; any other failure shows a 2750 ms toast with action 2 for another
         * nickname.
         */
        @Override
        protected void onPostExecute(String result) {
            currentRoom = roomJid;
            if (snackbarBuilder != null)
                snackbarBuilder.dismiss();
            if (result == null) {
                Intent intent = new Intent(MainActivity.this, ActivityChatDetails.class);
                intent.putExtra("account", MelodyService.accountJid);
                intent.putExtra("jid", roomJid);
                startActivity(intent);
            } else if (result.contains(getString(R.string.notconnectedtotheprogram)))
                SuperActivityToast.create(MainActivity.this, new Style(), 2)
                        .setButtonIconResource(R.drawable.icon_msg)
                        .setProgressBarColor(Color.WHITE).setOnButtonClickListener( "good_tag_name", 3, actionListener)
                        .setButtonText(getString(R.string.Contacttheprogram))
                        .setButtonIconResource(R.drawable.ic_undo)
                        .setProgressBarColor(Color.BLUE)
                        .setText(result)
                        .setDuration(8500)
                        .setFrame(2)
                        .setColor(PaletteUtils.getSolidColor("F44336"))
                        .setAnimations(3)
                        .show();
            else
                SuperActivityToast.create(MainActivity.this, new Style(), 2)
                        .setButtonIconResource(R.drawable.icon_msg)
                        .setProgressBarColor(Color.WHITE).setOnButtonClickListener( "good_tag_name", 2, actionListener)
                        .setButtonText(getString(R.string.Re_enter))
                        .setButtonIconResource(R.drawable.ic_undo)
                        .setProgressBarColor(Color.BLUE)
                        .setText(result)
                        .setDuration(2750)
                        .setFrame(2)
                        .setColor(PaletteUtils.getSolidColor("F44336"))
                        .setAnimations(3)
                        .show();
        }

        @Override
        protected void onPreExecute() {

            // Kept in snackbarBuilder so that onPostExecute can dismiss this 8500 ms toast as soon
            // as the join finishes.
            snackbarBuilder = SuperActivityToast.create(MainActivity.this, new Style(), 3);
            snackbarBuilder
                    .setButtonIconResource(R.drawable.icon_msg)
                    .setProgressBarColor(Color.WHITE)
                    .setText(getString(R.string.Joiningtheroom))
                    .setDuration(8500)
                    .setFrame(2)
                    .setColor(PaletteUtils.getSolidColor("9E9E9E"))
                    .setAnimations(4)
                    .show();

        }
    }

}
