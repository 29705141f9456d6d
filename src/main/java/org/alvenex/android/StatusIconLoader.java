/*
 * Maps a presence to a status-dot drawable and keeps each decoded bitmap in a table keyed by the
 * resource id, so each icon is decoded at most once per loader.
 */
package org.alvenex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Hashtable;

import org.alvenex.R;

import other.melody.ejabberd.packet.Presence;

/**
 * Status dots for presences, decoded once per icon.
 */
public class StatusIconLoader
{
	private Context context;
	/**
	 * Keyed by drawable id, so this holds at most one bitmap for each status icon.
	 */
	private Hashtable<Integer, Bitmap> icons = new Hashtable<Integer, Bitmap>();

	public StatusIconLoader(Context context)
	{
		this.context = context;
	}

	/**
	 * No presence, or one that is not available, gets the offline dot.
	 */
	public Bitmap getStatusIcon(Presence presence)
	{
		int res = R.drawable.status_ofline;
		if (presence != null && presence.getType() == Presence.Type.available)
		{
			Presence.Mode mode = presence.getMode();
			// An available presence with a mode not tested below, such as none, gets the online
			// dot.
			if (mode == Presence.Mode.chat)
				res = R.drawable.status_chat;
			else if (mode == Presence.Mode.away)
				res = R.drawable.status_away;
			else if (mode == Presence.Mode.xa)
				res = R.drawable.status_xa;
			else if (mode == Presence.Mode.dnd)
				res = R.drawable.status_dnd;
			else
				res = R.drawable.status_online;
		}
		// The first request for an icon decodes it from resources and caches it; later requests
		// return the same bitmap.
		Bitmap icon = icons.get(res);
		if (icon == null)
		{
			icon = BitmapFactory.decodeResource(context.getResources(), res);
			icons.put(res, icon);
		}
		return icon;
	}
}
