/*
 * Builds its rows once at construction from AppState.memberCache.items, keeping only chats with
 * unread messages, and passes them to the protected ContactListAdapter constructor. The order is
 * that of the cache list.
 */
package org.alvenex.android.adapters;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.alvenex.android.ContactListItem;
import org.alvenex.android.adapter.ContactListAdapter;
import org.alvenex.android.MemberAdapter.chatlist.ChatEntry;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.MeloDyTalkApp;

/**
 * The chats with unread messages, one "name (count)" per row. Each item's status is the chat's
 * jid.
 */
public class ContactAdapter extends ContactListAdapter {
    public ContactAdapter(Activity activity) {
        super(activity, unreadChats());
    }

    private static List<ContactListItem> unreadChats() {
        List<ContactListItem> items = new ArrayList<ContactListItem>();
        for (ChatEntry entry : AppState.memberCache.items) {
            if (entry.unreadCount > 0) {
                // No roster entry backs these rows, so the chat's jid is carried in the status
                // field.
                ContactListItem item = new ContactListItem(ContactListItem.ItemType.entry, null);
                item.setStatus(entry.jid);
                // With 2 unread messages the row reads "Ann (2)".
                item.setNickname(MeloDyTalkApp.buildDisplayName(entry, entry.jid) + " (" + entry.unreadCount + ")");
                items.add(item);
            }
        }
        return items;
    }
}
