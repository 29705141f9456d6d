// Stand-in for the FPSAnimator library's BitmapDrawer: draws a bitmap, sized in dp after dpSize(Context).
package com.daasuu.library.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class BitmapDrawer extends BaseDrawer {
	private final Bitmap bitmap;
	private float scale = 1f;

	public BitmapDrawer(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public BitmapDrawer dpSize(Context context) {
		scale = context.getResources().getDisplayMetrics().density;
		return this;
	}

	@Override
	public void draw(Canvas canvas, float x, float y) {
		if (bitmap != null)
			canvas.drawBitmap(bitmap, null, new RectF(x, y, x + bitmap.getWidth() * scale, y + bitmap.getHeight() * scale), null);
	}
}
