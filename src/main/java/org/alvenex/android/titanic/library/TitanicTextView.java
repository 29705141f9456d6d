/*
 * Draws the text with a horizontal gradient whose middle is a see-through band of the text colour;
 * the offset from TitanicAnimator slides that band from left to right.
 */
package org.alvenex.android.titanic.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text filled by a light band that TitanicAnimator moves across it like a wave.
 */
public class TitanicTextView extends TextView {
	private LinearGradient shader;
	private final Matrix matrix = new Matrix();
	private float offset;
	/**
	 * Package-private, so TitanicAnimator can read it and stop.
	 */
	boolean detached;

	public TitanicTextView(Context context) {
		super(context);
	}

	public TitanicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setWaveOffset(float offset) {
		this.offset = offset;
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		if (width > 0) {
			if (shader == null) {
				int color = getCurrentTextColor();
				// The mask keeps the RGB of the text colour and forces its alpha to 0x66, so
				// 0xFF202020 gives 0x66202020 as the band's centre.
				shader = new LinearGradient(0, 0, width / 2f, 0, new int[]{color, 0x66FFFFFF & color | 0x66000000, color},
						null, Shader.TileMode.CLAMP);
			}
			// Offset 0 puts the band at −width/2…0, fully off the left edge; 0.25 puts it at
			// 0…width/2; 1 puts it at 1.5 × width, off the right edge. CLAMP fills the rest with
			// the plain colour.
			matrix.setTranslate((offset * 2 - 0.5f) * width, 0);
			shader.setLocalMatrix(matrix);
			getPaint().setShader(shader);
		}
		super.onDraw(canvas);
	}
}
