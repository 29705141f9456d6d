// Stand-in for the SublimeNavigationView library's view: a design NavigationView (menu from app:menu, header
// from app:headerLayout) that reports a tapped item to the navigation menu event listener.
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

public class SublimeNavigationView extends FrameLayout {
	private final NavigationView navigation;

	public SublimeNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		navigation = new NavigationView(context, attrs);
		navigation.setId(View.NO_ID);
		addView(navigation, new LayoutParams(-1, -1));
	}

	public SublimeMenu getMenu() {
		return new SublimeMenu(getContext(), navigation.getMenu());
	}

	public View getHeaderView() {
		return navigation.getHeaderView(0);
	}

	public void setNavigationMenuEventListener(final OnNavigationMenuEventListener listener) {
		navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			public boolean onNavigationItemSelected(MenuItem item) {
				return listener.onNavigationMenuEvent(OnNavigationMenuEventListener.Event.CLICKED,
						new SublimeBaseMenuItem(getContext(), item));
			}
		});
	}
}
