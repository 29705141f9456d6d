// Stand-in for the SublimeNavigationView library's SublimeMenu: finds items by id.
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.view.Menu;

public class SublimeMenu {
	private final Context context;
	private final Menu menu;

	SublimeMenu(Context context, Menu menu) {
		this.context = context;
		this.menu = menu;
	}

	public SublimeBaseMenuItem getMenuItem(int id) {
		return new SublimeBaseMenuItem(context, menu.findItem(id));
	}
}
