// Stand-in for the FPSAnimator library's Util (obfuscated name): dp to pixels.
package com.daasuu.library.f;

import android.content.Context;

public class b {
	public static float a(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
