// Stand-in for the SublimeNavigationView library's SublimeBaseMenuItem: visibility, title, a hint shown at the
// row's end, and the item id.
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

public class SublimeBaseMenuItem {
	private final Context context;
	private final MenuItem item;

	SublimeBaseMenuItem(Context context, MenuItem item) {
		this.context = context;
		this.item = item;
	}

	public void setVisible(boolean visible) {
		item.setVisible(visible);
	}

	public void setTitle(CharSequence title) {
		item.setTitle(title);
	}

	public void setHint(CharSequence hint) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setText(hint);
		item.setActionView(view);
	}

	public int getItemId() {
		return item.getItemId();
	}
}
