// Stand-in for a toast helper library that is not identified, under the names the app calls (its real names are
// not known): error, info and success toasts.
package com.e;

import android.content.Context;

public class b {
	public static void a(Context context, String text) {
		show(context, text, 0xFFD32F2F);
	}

	public static void b(Context context, String text) {
		show(context, text, 0xFF1976D2);
	}

	public static void c(Context context, String text) {
		show(context, text, 0xFF388E3C);
	}

	private static void show(Context context, String text, int color) {
		a_2 toast = new a_2(context);
		toast.a(text);
		toast.a(-1);
		toast.background(color);
		toast.a();
	}
}
