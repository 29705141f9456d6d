package org.alvenex.android.talk;

import android.view.View;
import android.view.ViewGroup;

public class ViewFinder {

	/**
	 * Returns the first match, or null when the view is null or nothing matches.
	 */
	public static View findViewRecursive(View view,int id) {
		if (view == null)
			return null;
		View r = view.findViewById(id);
		if (r != null)
			return r;
		
		if (view instanceof ViewGroup) {
			for(int i=0;i<((ViewGroup)view).getChildCount();i++) {
				r = findViewRecursive(((ViewGroup)view).getChildAt(i),id);
				if (r != null)
					return r;
			}
		}
		return null;
	}
}
