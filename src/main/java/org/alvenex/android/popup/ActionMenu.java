/*
 * Keeps an ordered list of items and builds a fresh popup from it on each show, so items added
 * later appear the next time. Menu ids are list positions, which lets a tap be mapped back to its
 * item and reported with that item's own id.
 */
package org.alvenex.android.popup;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu of ActionMenuItems shown at an anchor view; a tap reports the item's position and
 * id.
 */
public class ActionMenu {

    public interface OnItemClickListener {
        void onItemClick(ActionMenu source, int pos, int itemId);
    }

    private Activity activity;
    private List<ActionMenuItem> items = new ArrayList<ActionMenuItem>();
    private OnItemClickListener listener;

    public ActionMenu(Activity activity) {
        this.activity = activity;
    }

    public void addItem(ActionMenuItem item) {
        items.add(item);
    }

    public ActionMenuItem getItem(int pos) {
        return items.get(pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        for (int i = 0; i < items.size(); i++) {
            // The item id and the order are both the position i, so the menu keeps the list order
            // and a tap's id indexes the list.
            popup.getMenu().add(0, i, i, items.get(i).getTitle());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int pos = item.getItemId();
                // Without a listener the tap still closes the menu, but nobody is told.
                if (listener != null)
                    listener.onItemClick(ActionMenu.this, pos, items.get(pos).getId());
                return true;
            }
        });
        popup.show();
    }
}
