// Stand-in for the SuperToasts library's palette helper (obfuscated name): hex text to a colour.
package com.c.a.a.a.a;

import android.graphics.Color;

public class d {
	public static int a(String hex) {
		return Color.parseColor("#" + hex);
	}
}
