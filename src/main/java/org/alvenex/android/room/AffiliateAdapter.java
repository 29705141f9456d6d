/*
 * Holds a copy of the room's affiliates and shows one jid per row in the stock single-line layout.
 * The list starts empty and is filled by setAffiliates.
 */
package org.alvenex.android.room;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * One room affiliation list (owners, members or outcasts), one jid per row.
 */
public class AffiliateAdapter extends BaseAdapter {
	private Context context;
	private List<Affiliate> affiliates = new ArrayList<Affiliate>();

	public AffiliateAdapter(Context context, MultiUserChat muc) {
		this.context = context;
	}

	public void setAffiliates(Collection<Affiliate> affiliates) {
		// The old rows are replaced rather than extended, and the rows are copied, so later
		// changes to the caller's collection do not show up.
		this.affiliates.clear();
		this.affiliates.addAll(affiliates);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return affiliates.size();
	}

	@Override
	public Affiliate getItem(int position) {
		return affiliates.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is its position, so ids are not stable across setAffiliates calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are reused where possible; the stock layout's root is a TextView, which the
			// cast relies on.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(getItem(position).getJid());
		return convertView;
	}
}
