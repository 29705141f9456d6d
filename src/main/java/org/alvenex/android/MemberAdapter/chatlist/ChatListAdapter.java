/*
 * Shows the conversation rows and filters them for display. items is the caller's list kept by
 * reference, and shown is rebuilt from it on every notifyDataSetChanged(). filter() stores
 * lower-cased text and posts the rebuild to the UI thread. getView() builds each row in code the
 * first time and fills recycled rows again for the current entry.
 */
package org.alvenex.android.MemberAdapter.chatlist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.alvenex.R;
import org.alvenex.android.mymenu.CircleTransform;
import org.alvenex.android.talk.MeloDyTalkApp;

/**
 * The conversation list: avatar, name with the unread count, time and last message. Rows are the
 * shared list narrowed by the filter, copied on each notifyDataSetChanged so that the list view
 * only sees changes it was told about.
 */
public class ChatListAdapter extends BaseAdapter {
    public static View selectionPanel;
    /**
     * The caller's list, not a copy; edits to it reach the screen only at the next
     * notifyDataSetChanged().
     */
    private List<ChatEntry> items;
    private List<ChatEntry> shown = new ArrayList<ChatEntry>();
    private Activity activity;
    private String filterText = "";

    /**
     * The last two flags are not read. Building shown here fills the rows before the list view
     * first asks for getCount().
     */
    public ChatListAdapter(List<ChatEntry> items, Activity activity, boolean first, boolean second) {
        this.items = items;
        this.activity = activity;
        notifyDataSetChanged();
    }

    /**
     * Keeps the rows whose name or jid contains the text, ignoring case; null or empty shows all.
     */
    public void filter(String text) {
        // Lower-casing here and on both sides of contains() makes the match ignore case, so "Ann"
        // becomes "ann" and matches "Anna".
        filterText = text == null ? "" : text.toLowerCase();
        // shown is what the list view reads, so the rebuild runs on the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void notifyDataSetChanged() {
        shown.clear();
        for (ChatEntry entry : items) {
            // The display name and the jid are both matched, so every entry needs a non-null jid.
            if (filterText.length() == 0
                    || MeloDyTalkApp.buildDisplayName(entry, entry.jid).toLowerCase().contains(filterText)
                    || entry.jid.toLowerCase().contains(filterText))
                shown.add(entry);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public ChatEntry getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so it changes when the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            // Avatar side is 48 dp and left padding a sixth of it; at density 2 that is 96 px and
            // 16 px.
            int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(size / 6, 0, 0, 0);
            ImageView avatar = new ImageView(activity);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(size, size);
            avatarParams.gravity = android.view.Gravity.CENTER_VERTICAL;
            row.addView(avatar, avatarParams);
            View texts = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, row, false);
            // Zero width with weight 1 lets the two text lines fill the space right of the avatar.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        ChatEntry entry = getItem(position);
        ImageView avatar = (ImageView) row.getChildAt(0);
        TextView title = row.findViewById(android.R.id.text1);
        TextView subtitle = row.findViewById(android.R.id.text2);

        int placeholder = entry.type == ChatEntry.ChatItemType.user ? R.drawable.avatar_contact : R.drawable.avatar_group;
        if (entry.avatarPath != null) {
            Picasso.with(activity).load(new File(entry.avatarPath)).placeholder(placeholder)
                    .transform(new CircleTransform()).into(avatar);
        } else {
            // A recycled row may still have a pending load for the previous entry; cancelling it
            // stops that image from replacing the placeholder.
            Picasso.with(activity).cancelRequest(avatar);
            avatar.setImageResource(placeholder);
        }
        String name = MeloDyTalkApp.buildDisplayName(entry, entry.jid);
        // With 3 unread messages the title reads "Ann (3)"; with none it is just the name.
        title.setText(entry.unreadCount > 0 ? name + " (" + entry.unreadCount + ")" : name);
        // The time and the body are separated by two spaces, and either one is dropped when null.
        subtitle.setText((entry.time != null ? entry.time + "  " : "") + (entry.body != null ? entry.body : ""));
        return row;
    }
}
