// Stand-in for the FPSAnimator library's TextDrawer: draws a text with a paint.
package com.daasuu.library.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;

public class TextDrawer extends BaseDrawer {
	private final String text;
	private final Paint paint;

	public TextDrawer(String text, Paint paint) {
		this.text = text;
		this.paint = paint;
	}

	@Override
	public void draw(Canvas canvas, float x, float y) {
		if (text != null) canvas.drawText(text, x, y, paint);
	}
}
