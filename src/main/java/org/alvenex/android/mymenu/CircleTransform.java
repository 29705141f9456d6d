/*
 * A Picasso transformation that cuts out the centred square of the image, draws it as a circle on
 * a new bitmap, and recycles the bitmaps it no longer needs.
 */
package org.alvenex.android.mymenu;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the image to a centred circle.
 */
public class CircleTransform implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		// Centres the square: a 300×200 source gives size 200, x = 50 and y = 0.
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;
		Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
		// createBitmap can return the source itself when the square covers the whole source, and
		// that bitmap is still needed as `square`.
		if (square != source)
			source.recycle();

		// getConfig may return null for some bitmap formats; ARGB_8888 keeps the transparent
		// corners outside the circle.
		Bitmap.Config config = square.getConfig() != null ? square.getConfig() : Bitmap.Config.ARGB_8888;
		Bitmap bitmap = Bitmap.createBitmap(size, size, config);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		paint.setAntiAlias(true);
		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);
		// The circle now holds its own copy of the pixels, so the square can be freed; when square
		// is the source, this frees the source as Picasso expects.
		square.recycle();
		return bitmap;
	}

	@Override
	public String key() {
		// Picasso's cache key; the result never depends on anything but the input.
		return "circle";
	}
}
