/*
 * Shows the member list of the room named by Owner.accountJid and Owner.roomJid. onCreateView
 * finds that room's MultiUserChat and attaches an AffiliateAdapter. Each resume registers a
 * receiver for the UPDATE broadcast and refreshes once, and the receiver refreshes again when the
 * broadcast's "updatex" extra is true. refreshMembers fetches the members off the main thread and
 * hands them to the adapter on it.
 */
package org.alvenex.android.room;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Collection;

import org.alvenex.android.mass.MelodyService;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;

public class RoomMembersFragment extends android.support.v4.app.Fragment {

    private MelodyService melody;
    private ListView membersList;
    private MultiUserChat roomChat;
    private BroadcastReceiver updateReceiver;

    private void refreshMembers() {
        Thread refreshThread = new Thread() {
            public void run() {
                // getMembers runs on the started thread; only its result or error goes to the UI
                // thread, through runOnUiThread.
                final Activity activity = getActivity();
                // When there is no chat for this room, nothing is fetched and the list keeps its
                // current contents.
                if (roomChat != null) {
                    try {
                        final Collection<Affiliate> members = roomChat.getMembers();
                        // The adapter must be an AffiliateAdapter, because the cast below relies
                        // on what onCreateView set.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ((AffiliateAdapter) membersList.getAdapter()).setAffiliates(members);
                            }
                        });
                    } catch (final XMPPException e) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "Members: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };
        refreshThread.start();
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        melody=MelodyService.getInstance();
        // Owner's static account and room jids must be set before this view is created. Otherwise
        // the lookup finds no chat.
        roomChat = MelodyService.getInstance().getRoomChats(Owner.accountJid).get(Owner.roomJid);
        View view = inflater.inflate(org.alvenex.R.layout.listmuc_admin, null);
        membersList = view.findViewById(org.alvenex.R.id.muc);
        membersList.setDividerHeight(3);
        membersList.setAdapter(new AffiliateAdapter(getActivity(), roomChat));
                return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      }

    public void onResume() {
        super.onResume();
        updateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Broadcasts with the extra missing or false are ignored.
                if (intent.getBooleanExtra("updatex", false)) {
                    refreshMembers();
                }
            };
        };
        // Registered here and unregistered in onPause(). Keep the two paired, or unregisterReceiver
        // throws for a receiver that was never registered.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("org.alvenex.android.UPDATE"));
        // Refreshing on every resume shows changes made while the fragment was paused, when no
        // receiver was registered.
        refreshMembers();
    }

    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }
}
