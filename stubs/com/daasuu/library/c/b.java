// Stand-in for the FPSAnimator library's BitmapDrawer (obfuscated name): draws a bitmap, sized in dp after a(Context).
package com.daasuu.library.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class b extends Drawer {
	private final Bitmap bitmap;
	private float scale = 1f;

	public b(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public b a(Context context) {
		scale = context.getResources().getDisplayMetrics().density;
		return this;
	}

	@Override
	public void draw(Canvas canvas, float x, float y) {
		if (bitmap != null)
			canvas.drawBitmap(bitmap, null, new RectF(x, y, x + bitmap.getWidth() * scale, y + bitmap.getHeight() * scale), null);
	}
}
