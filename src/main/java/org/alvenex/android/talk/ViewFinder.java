/*
 * Finds a view by id anywhere under a root, first through findViewById and then by searching each
 * child in turn. It returns null for a null root or when nothing matches.
 */
package org.alvenex.android.talk;

import android.view.View;
import android.view.ViewGroup;

public class ViewFinder {

	public static View findViewRecursive(View view,int id) {
		if (view == null)
			return null;
		View found = view.findViewById(id);
		if (found != null)
			return found;
		
		if (view instanceof ViewGroup) {
			for(int i=0;i<((ViewGroup)view).getChildCount();i++) {
				found = findViewRecursive(((ViewGroup)view).getChildAt(i),id);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
