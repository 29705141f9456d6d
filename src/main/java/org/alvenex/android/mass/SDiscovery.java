/*
 * Lists, in one activity, the ad-hoc commands of a target entity and, at the top level only, the
 * items the server advertises through service discovery. Both queries run on a worker thread;
 * their results are collected in local lists and then appended on the UI thread to three parallel
 * lists that stay the same length. A tap opens the command form, or opens this screen again for
 * the chosen service, where only commands are queried.
 */
package org.alvenex.android.mass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.alvenex.R;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverItems;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Server admin tools: the ad-hoc commands of the server (or of the service in extra "jid") and its
 * services. A command opens DataFormActivity; a service lists its own commands.
 */
public class SDiscovery extends AppCompatActivity {
	/**
	 * items, isCommand and labels are indexed together; row i of the list is items[i], its kind is
	 * isCommand[i] and its text is labels[i]. They are only changed on the UI thread.
	 */
	private final List<DiscoverItems.Item> items = new ArrayList<DiscoverItems.Item>();
	private final List<Boolean> isCommand = new ArrayList<Boolean>();
	private final List<String> labels = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Connection connection = DataFormActivity.connection(MelodyService.currentAccount);
		// Without an authenticated connection nothing can be queried, so the screen closes at once
		// with a notice.
		if (connection == null || !connection.isAuthenticated()) {
			Toast.makeText(this, R.string.form_offline, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// With no "jid" extra this is the top level and the target is the server's own domain.
		final String target = getIntent().getStringExtra("jid") != null ? getIntent().getStringExtra("jid") : connection.getServiceName();
		setTitle(target);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DiscoverItems.Item item = items.get(position);
				Intent intent;
				if (isCommand.get(position)) {
					intent = new Intent(SDiscovery.this, DataFormActivity.class);
					intent.putExtra("account", MelodyService.currentAccount);
					// These extras ask the form screen to run the command at this node of this
					// entity; the title reuses the row's label.
					intent.putExtra("comndx", true);
					intent.putExtra("jid", item.getEntityID());
					intent.putExtra("node", item.getNode());
					intent.putExtra("title", labels.get(position));
				} else {
					// A service row opens a nested copy of this screen; since that copy has a
					// "jid" extra, it lists only that service's commands.
					intent = new Intent(SDiscovery.this, SDiscovery.class);
					intent.putExtra("jid", item.getEntityID());
				}
				startActivity(intent);
			}
		});
		setContentView(list);
		new Thread() {
			@Override
			public void run() {
				final List<DiscoverItems.Item> found = new ArrayList<DiscoverItems.Item>();
				final List<Boolean> commands = new ArrayList<Boolean>();
				String error = null;
				try {
					// Commands come first, so they always sit above the services in the list.
					for (Iterator<DiscoverItems.Item> it = DataFormActivity.commands(connection).discoverCommands(target).getItems(); it.hasNext(); ) {
						found.add(it.next());
						commands.add(true);
					}
					// Services are listed only at the top level, which keeps nested screens from
					// repeating the server's item list.
					if (getIntent().getStringExtra("jid") == null) {
						for (Iterator<DiscoverItems.Item> it = ServiceDiscoveryManager.getInstanceFor(connection)
								.discoverItems(target).getItems(); it.hasNext(); ) {
							found.add(it.next());
							commands.add(false);
						}
					}
				} catch (Exception e) {
					error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
				}
				final String shownError = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < found.size(); i++) {
							DiscoverItems.Item item = found.get(i);
							items.add(item);
							isCommand.add(commands.get(i));
							// A nameless item is shown by its entity id.
							labels.add(item.getName() != null ? item.getName() : item.getEntityID());
						}
						adapter.notifyDataSetChanged();
						if (shownError != null) {
							Toast.makeText(SDiscovery.this, shownError, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}
}
