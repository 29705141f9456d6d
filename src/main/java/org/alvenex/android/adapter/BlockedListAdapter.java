/*
 * Reads AppState.blockedUsers.entries directly on every call. A change to that list shows up only
 * after notifyDataSetChanged(). Clicking a box writes its checked state back to that BlockedUser.
 */
package org.alvenex.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import org.alvenex.android.Chats.BlockedUser;
import org.alvenex.android.talk.AppState;

/**
 * The blocked contacts as check boxes; ticking one marks it selected for removal.
 */
public class BlockedListAdapter extends BaseAdapter {
    private Context context;

    public BlockedListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return AppState.blockedUsers.entries.size();
    }

    @Override
    public BlockedUser getItem(int position) {
        return AppState.blockedUsers.entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled box may still hold the previous row's text and check.
        CheckBox box = (CheckBox) convertView;
        if (box == null) {
            box = new CheckBox(context);
        }
        final BlockedUser contact = getItem(position);
        box.setText(contact.jid);
        // The check comes from the model, not the recycled view, so a scrolled row shows its own
        // state.
        box.setChecked(contact.isSelected());
        // The listener is replaced on every bind so that a click updates the contact now in this
        // row. It reads the new checked state after the toggle.
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contact.setSelected(((CheckBox) v).isChecked());
            }
        });
        return box;
    }
}
