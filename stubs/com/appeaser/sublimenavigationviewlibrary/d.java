// Stand-in for the SublimeNavigationView library's menu item (obfuscated name): visibility, title, a hint shown
// at the row's end, and the item id.
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

public class d {
	private final Context context;
	private final MenuItem item;

	d(Context context, MenuItem item) {
		this.context = context;
		this.item = item;
	}

	public void h(boolean visible) {
		item.setVisible(visible);
	}

	public void a(CharSequence title) {
		item.setTitle(title);
	}

	public void b(CharSequence hint) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setText(hint);
		item.setActionView(view);
	}

	public int f() {
		return item.getItemId();
	}
}
