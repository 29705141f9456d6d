/*
 * Shows three tabs over a pager that hold the owners, members and banned-users fragments. The
 * account and room come from the intent into public statics, which the fragments read.
 */
package org.alvenex.android.room;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.alvenex.R;

/**
 * Room affiliation lists (owners, members, banned) in tabs. The fragments read the room from the
 * statics, set from the extras "account" and "group" before they build their views.
 */
public class Owner extends AppCompatActivity {
	public static String accountJid;
	public static String roomJid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, because on a recreation super.onCreate restores the pager's
		// fragments and they must find the room already set.
		accountJid = getIntent().getStringExtra("account");
		roomJid = getIntent().getStringExtra("group");
		super.onCreate(savedInstanceState);
		final int[] titles = {R.string.owner_tab_owners, R.string.owner_tab_members, R.string.owner_tab_outcasts};
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TabLayout tabs = new TabLayout(this);
		ViewPager pager = new ViewPager(this);
		// FragmentPagerAdapter names its fragments by the container id, so the pager needs a fixed
		// id to find them again after a recreation.
		pager.setId(R.id.owner_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0) {
					return new OwnersFragment();
				}
				// Position 1 is the members tab; every other position past 0 gives the banned
				// list, which matches the three titles.
				return position == 1 ? new RoomMembersFragment() : new OutcastsFragment();
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(titles[position]);
			}
		});
		tabs.setupWithViewPager(pager);
		root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Zero height with weight 1 lets the pager fill everything below the tab bar.
		root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
	}
}
