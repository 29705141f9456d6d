// Stand-in for a window helper of the FPSAnimator sample app (not part of the library; named here for what it
// gives): window height, width, status bar height.
package com.daasuu.library.util;

import android.content.Context;

public class WindowSize {
	public static int height(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int width(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int statusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
	}
}
