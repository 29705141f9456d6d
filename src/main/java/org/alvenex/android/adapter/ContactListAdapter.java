/*
 * Holds a fixed list of ContactListItem rows and shows each one's display name in a simple text
 * row. The public constructor fills the list once from the current account's roster entries. The
 * protected one takes a list prepared by a subclass, as ContactAdapter does.
 */
package org.alvenex.android.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alvenex.android.ContactListItem;
import org.alvenex.android.mass.MelodyService;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.RosterEntry;

/**
 * The roster contacts of the current account, one name per row; empty without a roster.
 */
public class ContactListAdapter extends BaseAdapter {
    private Activity activity;
    private List<ContactListItem> items;

    /** Rows given by a subclass. */
    protected ContactListAdapter(Activity activity, List<ContactListItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * The rows are a snapshot of the roster at construction; roster changes made later do not show
     * up here.
     */
    public ContactListAdapter(Activity activity) {
        this(activity, new ArrayList<ContactListItem>());
        Roster roster = MelodyService.getInstance().getRoster(MelodyService.currentAccount);
        // With no roster for the account, the list stays empty.
        if (roster != null) {
            for (RosterEntry entry : roster.getEntries()) {
                items.add(new ContactListItem(ContactListItem.ItemType.entry, entry));
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ContactListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // simple_list_item_1 has a TextView as its root, which is why the view is cast to
            // TextView when the name is set.
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).getDisplayName());
        return convertView;
    }
}
