// Stand-in for the SublimeNavigationView library's menu (obfuscated name): finds items by id.
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.view.Menu;

public class h {
	private final Context context;
	private final Menu menu;

	h(Context context, Menu menu) {
		this.context = context;
		this.menu = menu;
	}

	public d c(int id) {
		return new d(context, menu.findItem(id));
	}
}
