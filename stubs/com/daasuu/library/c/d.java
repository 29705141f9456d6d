// Stand-in for the FPSAnimator library's TextDrawer (obfuscated name): draws a text with a paint.
package com.daasuu.library.c;

import android.graphics.Canvas;
import android.graphics.Paint;

public class d extends Drawer {
	private final String text;
	private final Paint paint;

	public d(String text, Paint paint) {
		this.text = text;
		this.paint = paint;
	}

	@Override
	public void draw(Canvas canvas, float x, float y) {
		if (text != null) canvas.drawText(text, x, y, paint);
	}
}
