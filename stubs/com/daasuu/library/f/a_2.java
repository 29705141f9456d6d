// Stand-in for the FPSAnimator sample's window helper (obfuscated name): window height, width, status bar height.
package com.daasuu.library.f;

import android.content.Context;

public class a_2 {
	public static int a(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int b(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int c(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
	}
}
