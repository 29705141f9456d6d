/*
 * Lists the owners of one group-chat room and reloads them on demand. onCreateView resolves the
 * room through MelodyService from the static Owner.accountJid and Owner.roomJid and gives it to a
 * new AffiliateAdapter. Between onResume and onPause a receiver listens for
 * "org.alvenex.android.UPDATE"; a broadcast whose "updatex" extra is true triggers another load,
 * and onResume itself triggers one. A load fetches the owners on a background thread, then on the
 * UI thread either replaces the adapter's affiliates or shows the error message in a short toast.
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

public class OwnersFragment extends android.support.v4.app.Fragment {
	private ListView listView;
	private MultiUserChat mucChat;
	private BroadcastReceiver receiver;
	private MelodyService service;

	private void refreshOwners() {
		new Thread() {
			@Override
			public void run() {
				// The query runs on this thread; only its result or error is shown on the UI thread.
				final Activity activity = getActivity();
				// A null room skips the query entirely, so the list stays as the adapter left it
				// and no error is shown.
				if (mucChat != null) {
					try {
						final Collection<Affiliate> owners = mucChat.getOwners();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((AffiliateAdapter) listView.getAdapter()).setAffiliates(owners);
							}
						});
					} catch (final XMPPException e) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "Owners: "+e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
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

		// The room found here is shared by the adapter and every refresh; both static Owner values
		// must be set before the view is created.
		mucChat = MelodyService.getInstance()
				.getRoomChats(Owner.accountJid)
				.get(Owner.roomJid);

		View contentView = inflater.inflate(R.layout.fergment_listmuc, null);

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
		// Registered in onResume() and removed in onPause(). Each onResume() call replaces the field, so the two must
		// stay paired.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only a true "updatex" extra starts a reload; other broadcasts on the action are
				// ignored.
				if (intent.getBooleanExtra("updatex", false)) {
					refreshOwners();
				}

			}
		};
		getActivity().
		registerReceiver(receiver,new IntentFilter("org.alvenex.android.UPDATE"));

		refreshOwners();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().
		unregisterReceiver(receiver);
	}
}
