/*
 * Shows the outcast list of one group-chat room in a ListView and keeps it current while the
 * fragment is resumed. onCreateView finds the room in MelodyService by the static Owner.accountJid
 * and Owner.roomJid and attaches an AffiliateAdapter over it. onResume registers a receiver for
 * the "org.alvenex.android.UPDATE" action and loads the list once. Each such broadcast with a true
 * "updatex" extra loads it again, until onPause removes the receiver. A load queries the room on a
 * new thread, then hands the outcasts to the adapter, or the error text to a toast, on the UI
 * thread.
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

import org.alvenex.R;
import org.alvenex.android.mass.MelodyService;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;

public class OutcastsFragment  extends android.support.v4.app.Fragment {
	private ListView listView;
	private MultiUserChat mucChat;
	private BroadcastReceiver receiver;
	private MelodyService service;

	private void refreshOutcasts() {
		new Thread() {
			@Override
			public void run() {
				// The query runs on this thread; only its result or error is shown on the UI thread.
				final Activity activity = getActivity();
				// When the room lookup found nothing, the thread ends with no query, no list
				// change and no toast.
				if (mucChat != null) {
					try {
						final Collection<Affiliate> outcasts = mucChat.getOutcasts();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((AffiliateAdapter) listView.getAdapter()).setAffiliates(outcasts);
							}
						});
					} catch (final XMPPException e) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "Outcasts: "+e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		service = MelodyService.getInstance();

		// Owner.accountJid and Owner.roomJid must be set before this view is created; the room
		// found here is shared by the adapter and every later refresh.
		mucChat = MelodyService.getInstance()
				.getRoomChats(Owner.accountJid)
				.get(Owner.roomJid);

		View contentView = inflater.inflate(R.layout.listmuc_none, null);

		listView = contentView.findViewById(R.id.muc);
		listView.setDividerHeight(3);

		listView.setAdapter(new AffiliateAdapter(getActivity(), mucChat));
		
		return contentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver on every onResume() call, paired with the unregister in onPause(). Adding a second
		// register without an unregister leaves one receiver registered.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts lacking the extra, or carrying it as false, start no query.
				if (intent.getBooleanExtra("updatex", false)) {
					refreshOutcasts();
				}

			}
		};
		getActivity().
		registerReceiver(receiver,new IntentFilter("org.alvenex.android.UPDATE"));

		refreshOutcasts();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().
		unregisterReceiver(receiver);
	}
}
