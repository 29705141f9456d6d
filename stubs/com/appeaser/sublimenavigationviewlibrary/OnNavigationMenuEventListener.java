// Stand-in for the SublimeNavigationView library's OnNavigationMenuEventListener.
package com.appeaser.sublimenavigationviewlibrary;

public interface OnNavigationMenuEventListener {
	enum Event {
		CLICKED
	}

	boolean onNavigationMenuEvent(Event event, SublimeBaseMenuItem item);
}
