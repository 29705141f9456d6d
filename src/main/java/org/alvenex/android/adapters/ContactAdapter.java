package org.alvenex.android.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alvenex.android.ContactListItem;
import org.alvenex.android.MemberAdapter.chatlist.ChatEntry;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.MeloDyTalkApp;

/**
 * The chats with unread messages, one "name (count)" per row. Each item's status is the chat's
 * jid.
 */
public class ContactAdapter extends BaseAdapter {
    private Activity activity;
    private List<ContactListItem> items = new ArrayList<ContactListItem>();

    public ContactAdapter(Activity activity) {
        this.activity = activity;
        for (ChatEntry entry : AppState.memberCache.items) {
            if (entry.unreadCount > 0) {
                ContactListItem item = new ContactListItem(ContactListItem.ItemType.entry, null);
                item.setStatus(entry.jid);
                item.setNickname(MeloDyTalkApp.buildDisplayName(entry, entry.jid) + " (" + entry.unreadCount + ")");
                items.add(item);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).getDisplayName());
        return convertView;
    }
}
