/*
 * Animates a text view's glyphs with a horizontal rainbow gradient that moves sideways. Every draw
 * shifts the gradient and schedules another draw 60 ms later, so the animation lasts as long as
 * the view keeps being drawn.
 */
package org.alvenex.android.mass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Nick drawn in moving rainbow colours (the bought "rainbow" name colour).
 */
public class RainbowTextViewz extends TextView {
	private static final int[] COLORS = {0xFFFF2B22, 0xFFFF7F22, 0xFFEDFF22, 0xFF22FF22, 0xFF22F4FF, 0xFF2239FF, 0xFF5400F7};
	private LinearGradient shader;
	private final Matrix matrix = new Matrix();
	private float shift;

	public RainbowTextViewz(Context context) {
		super(context);
	}

	public RainbowTextViewz(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The gradient spans six times the text size; with MIRROR tiling the pattern repeats every
		// 2 × width, so size 40 gives a 480-pixel period.
		float width = getTextSize() * 6;
		if (shader == null) {
			// Built on the first draw and kept, so its span follows the text size at that moment.
			shader = new LinearGradient(0, 0, width, 0, COLORS, null, Shader.TileMode.MIRROR);
		}
		// Moves 4 pixels per frame and wraps at one full mirror period: with width 240, 476 + 4
		// becomes 0, and the colours line up with no jump.
		shift = (shift + 4) % (width * 2);
		matrix.setTranslate(shift, 0);
		shader.setLocalMatrix(matrix);
		getPaint().setShader(shader);
		super.onDraw(canvas);
		// Schedules the next frame; about every 60 ms this gives roughly 66 pixels of movement per
		// second.
		postInvalidateDelayed(60);
	}
}
