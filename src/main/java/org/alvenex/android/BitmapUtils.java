package org.alvenex.android;

import android.graphics.BitmapFactory;

/**
 * Bitmap decoding helper.
 */
public class BitmapUtils {

	/** Largest power of two that keeps both decoded sides at least the requested size. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
