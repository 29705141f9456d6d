// Stand-in for the FPSAnimator library's Util: dp to pixels.
package com.daasuu.library.util;

import android.content.Context;

public class Util {
	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
