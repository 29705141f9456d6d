/*
 * Shows the current account's contact roster as a swipe-to-refresh list and keeps it in step with
 * the shared AppState.members store. onCreateView builds the list, registers for dispatcher events
 * and starts a first load. onRefresh waits one second and then runs RosterLoadTask, which reads
 * roster entries, avatars and presence in the background and merges them into the store through a
 * posted runnable before the adapter is re-filtered. Add, edit and remove actions write to the
 * service and the store, then dispatch event 266 tagged CONTACT_UPDATED, which this fragment
 * handles by re-filtering. Most state is static, so the static dialogs and the static load task
 * share the service, adapter, query and refresh layout.
 */
package org.alvenex.android.MemberAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.alvenex.R;
import org.alvenex.android.AppExitHelper;
import org.alvenex.android.AvatarLoader;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.scroll.PagingScrollListener;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.EventListener;
import org.alvenex.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.packet.Presence;

public class RosterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, EventListener {
    /**
     * Static so the static RosterLoadTask can stop the spinner; every use checks it for null
     * first.
     */
    private static SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set in onCreateView and again in RosterLoadTask.doInBackground; onEvent and onResume post
     * their work through it.
     */
    private static MelodyService service;
    public static String rosterKey = "n";
    /**
     * Filter text applied on every re-filter; onCreateView resets it to empty, so a new view
     * starts unfiltered.
     */
    public static String query = "";
    /**
     * Built over AppState.members.members, the same list RosterLoadTask appends to, so a re-filter
     * picks up merged contacts.
     */
    public static MemberListAdapter adapter;
    private RecyclerView recyclerView;
    private SharedPreferences prefs;
    private PagingScrollListener scrollListener;
    private boolean pendingRefresh = false;
    public static ProgressBar progressBar;

    /**
     * Shows the add-contact dialog, with the JID field prefilled only when startJid is non-empty.
     * Pressing OK with an empty JID does nothing and leaves the dialog open.
     */
    public static void showAddDialog(final Activity activity, String startJid) {
        final MelodyService service = MelodyService.getInstance();
        final View dialogLayout = activity.getLayoutInflater().inflate(R.layout.add_user_dialog,
          activity.findViewById(R.id.bookmarks_dialog_linear));
        final EditText jidField = dialogLayout.findViewById(R.id.userjid);
        jidField.setVisibility(View.VISIBLE);

        if (startJid != null && startJid.length() > 0) {
            jidField.setText(startJid);
        }

        final TextView title = dialogLayout.findViewById(R.id.title);
        final EditText nicknameEdit = dialogLayout.findViewById(R.id.username);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setView(dialogLayout);

        final Button ok = dialogLayout.findViewById(R.id.positive_button);
        final Button cancel = dialogLayout.findViewById(R.id.close_button);

        final AlertDialog createdDialog = dialog.create();
        createdDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        title.setText(R.string.add_friend);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = nicknameEdit.getText().toString();
                String jid = jidField.getText().toString();
                if (jid.length() > 0) {
                    // A bare name without "@" gets the fixed domain appended, so a typed name
                    // becomes a full JID. An empty nickname then falls back to that JID.
                    if (!jid.contains("@")) {
                        jid += "@messenger.example";
                    }
                    if (nickname.length() <= 0) nickname = jid;
                    // The dialog closes before the connection check, so when the service is not
                    // connected it still closes and nothing is added.
                    createdDialog.cancel();
                    if (service.isConnected()) {
                        final String finalJid = jid;
                        final String finalNickname = nickname;
                        service.post(new Runnable() {
                            @Override
                            public void run() {
                                service.addContact(MelodyService.currentAccount, finalJid, finalNickname, "");
                                // A member already in the store is updated in place rather than
                                // duplicated. A new one starts with subscription "none" and its
                                // JID as nickname. Both get presence status 6 and the new-addition
                                // status text.
                                Member member = AppState.members.getMember(finalJid);
                                if (member != null) {
                                    member.jid = finalJid;
                                    member.presenceStatus = 6;
                                    member.statusText = MeloDyTalkApp.getAppString(R.string.Newaddition);
                                    member.type = Member.MemberType.user;
                                    AppState.members.updateMember(member);
                                } else {
                                    member = new Member();
                                    member.jid = finalJid;
                                    member.subscription = "none";
                                    member.nickname = finalJid;
                                    member.presenceStatus = 6;
                                    member.type = Member.MemberType.user;
                                    member.statusText = MeloDyTalkApp.getAppString(R.string.Newaddition);
                                    AppState.members.addMember(member);
                                }
                                Bundle args = new Bundle();
                                args.putString("jid", finalJid);
                                // Event 266 reaches the 266 case in onEvent, which re-filters the
                                // adapter with the current query.
                                AppState.eventDispatcher.dispatch(266, "CONTACT_UPDATED", args, null);
                            }
                        });
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createdDialog.cancel();
            }
        });
        createdDialog.show();
    }

    /**
     * Shows the rename dialog with the JID in the title. Saving calls addContact with the new
     * nickname and updates the stored member, but only while the given account is connected. The
     * dialog closes either way, and an empty nickname falls back to the JID.
     */
    private static void showEditDialog(final Activity activity, final String account, final String jid, String nickname, final String group) {
        final MelodyService service = MelodyService.getInstance();
        final View dialogLayout = activity.getLayoutInflater().inflate(R.layout.add_user_dialog,
          activity.findViewById(R.id.bookmarks_dialog_linear));
        final EditText nicknameEdit = dialogLayout.findViewById(R.id.username);
        nicknameEdit.setText(nickname);

        TextView title = dialogLayout.findViewById(R.id.title);
        if (jid != null) title.setText("          " + jid);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setView(dialogLayout);

        Button ok = dialogLayout.findViewById(R.id.positive_button);
        Button cancel = dialogLayout.findViewById(R.id.close_button);

        final AlertDialog createdDialog = dialog.create();
        createdDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = nicknameEdit.getText().toString();
                if (nickname.length() <= 0) nickname = jid;
                if (service.isAccountConnected(account)) {
                    MelodyService.getInstance().addContact(account, jid, nickname, "");
                    Member member = AppState.members.getMember(jid);
                    member.nickname = nickname;
                    AppState.members.updateMember(member);
                    Bundle args = new Bundle();
                    args.putString("jid", jid);
                    AppState.eventDispatcher.dispatch(266, "CONTACT_UPDATED", args, null);
                }
                createdDialog.cancel();
            }
        });
        // Runs once while the dialog is being built, not when it is saved.
        AppExitHelper.refresh();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createdDialog.cancel();
            }
        });
        createdDialog.show();
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        service = MelodyService.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        adapter = new MemberListAdapter(getActivity(), AppState.members.members);
        query = "";
        final View rootView = inflater.inflate(R.layout.roster, null);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(R.color.blue, R.color.blue2,R.color.blue3,R.color.primary);
        progressBar=rootView.findViewById(R.id.secondBar);

        recyclerView.setAdapter(adapter);

        scrollListener = new PagingScrollListener();
        recyclerView.setOnScrollListener(scrollListener);
        // The scroll listener is told to act when 4 items remain below the visible ones.
        scrollListener.setVisibleThreshold(4);

        // onResume registers again and onPause removes the listener, so events arrive only while
        // the fragment is active.
        AppState.eventDispatcher.addListener(this, 1230);
        // Event 7 may have come before this tab existed (login during the splash).
        onRefresh();
        // Edit opens showEditDialog with an empty group. Remove deletes the entry from the server
        // roster, and drops the stored copy only when it exists and has a JID.
        adapter.setMenuListener((view, member, menuItem) -> {
            // when clicked on a context menu
            switch (menuItem) {
                case R.id.action_edit:
                    showEditDialog(getActivity(), MelodyService.currentAccount, member.jid, member.nickname, "");
                    break;
                case R.id.action_remove:
                    service.removeRosterEntry(MelodyService.currentAccount, member.jid);
                    Member storedMember = AppState.members.getMember(member.jid);
                    if (storedMember != null && storedMember.jid != null)
                        AppState.members.removeMember(storedMember);
                    AppExitHelper.refresh();
                    Bundle args = new Bundle();
                    // Unlike the add and edit paths, this dispatch carries no "jid" argument.
                    AppState.eventDispatcher.dispatch(266, "CONTACT_UPDATED", args, null);
                    break;
            }
        });
        // Tapping a row opens the chat screen, passing both the member object and its JID.
        adapter.setOnItemClickListener(new MemberListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, Member member, int position) {
                android.content.Intent intent = new android.content.Intent(getActivity(), ActivityChatDetails.class);
                intent.putExtra(ActivityChatDetails.contactKey, member);
                intent.putExtra("jid", member.jid);
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void onEvent(int eventId, final String tag, Bundle args, ChatMessage newMessage) {
        Log.e("yuio",tag);
        // cases fall through on purpose
        switch (eventId) {
            // Because of the fall-through, event 7 or 32 posts a filter, a refresh and another
            // filter; 128 posts a refresh and a filter; 2 and 266 post one filter; any other id is
            // ignored.
            case 7:
            case 32:
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.getFilter().filter(query);
                    }
                });
            case 128:
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                });
            case 2:
            case 266:
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.getFilter().filter(query);
                    }
                });
                break;
        }
    }


    @Override
    public void onRefresh() {
        // The load starts one second later. The spinner is cleared before the task starts and
        // again in onPostExecute.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeRefreshLayout != null ) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        new RosterLoadTask().execute();
                    }
                }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-filters on return so changes made to the store while paused show up.
        service.post(new Runnable() {
            @Override
            public void run() {
                adapter.getFilter().filter(query);
            }
        });
        AppState.eventDispatcher.addListener(this, 1230);
    }

    /**
     * Static, so it keeps no reference to the fragment and works only through the static fields
     * above.
     */
    public static class RosterLoadTask extends AsyncTask<String, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.members.setService(service);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Re-reads the instance so the task uses the current service even if the static field
            // was never set.
            service = MelodyService.getInstance();
            final List<Member> members = new ArrayList<>();
            Roster roster = service.getRoster(MelodyService.currentAccount);
            // With no roster nothing is merged, but onPostExecute still stops the spinner and
            // re-filters.
            if (roster != null) {
                for (RosterEntry rosterEntry : roster.getEntries()) {
                    final String caps = service.getCapsNode(MelodyService.currentAccount, rosterEntry.getUser());
                    Member contact = new Member();
                    contact.jid = rosterEntry.getUser();
                    // The cache file name is the cache directory, "/", then the JID with every "/"
                    // replaced by "%". For example "a@b/phone" becomes "<dir>/a@b%phone", so a
                    // resource part does not create a subdirectory. If the file is missing, the
                    // path is left empty and a fetch is scheduled.
                    String avatarFilename = StoragePaths.imageCacheDir + "/" + rosterEntry.getUser().replace("/", "%");
                    File file = new File(avatarFilename);
                    if (file.exists()) {
                        contact.avatarPath = avatarFilename;
                    } else {
                        contact.avatarPath = "";
                        AvatarLoader.scheduleAvatarFetch(rosterEntry.getUser());
                    }
                    Presence presence = service.getPresence(MelodyService.currentAccount, contact.jid);
                    contact.caps = caps;
                    contact.subscription = rosterEntry.getType().name();
                    // A roster entry without a name shows its JID as nickname.
                    contact.nickname = rosterEntry.getName() != null ? rosterEntry.getName() : contact.jid;
                    contact.presenceStatus = MelodyService.getStatusCode(presence);
                    contact.type = Member.MemberType.user;
                    contact.statusText = service.getStatusMessage(MelodyService.currentAccount, contact.jid);
                    members.add(contact);

                }
                // The merge is posted through the service rather than run here. Existing members
                // only get nickname and subscription updated, keeping their presence, status and
                // avatar. New members go into both the list and the JID map so the two stay
                // consistent.
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Member contact : members) {
                            if (AppState.members.membersByJid.containsKey(contact.jid)) {
                                Member existingContact = AppState.members.membersByJid.get(contact.jid);
                                existingContact.nickname = contact.nickname;
                                existingContact.subscription = contact.subscription;
                            } else {
                                AppState.members.members.add(contact);
                                AppState.members.membersByJid.put(contact.jid, contact);
                            }
                        }
                        // Sorting errors are caught and printed, so the members already merged
                        // stay in the store.
                        try {
                            AppState.members.sortMembers(false);
                        } catch (ConcurrentModificationException | NullPointerException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner is stopped here too, in case a refresh was started by the swipe gesture
            // during the load.
            if (mSwipeRefreshLayout != null ) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            try {
                // Guarded because the static adapter is only created once a view has been built.
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // While paused the fragment receives no events; onResume registers it again.
        AppState.eventDispatcher.removeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }
}
