// Stand-in for the HTextView library's RainbowTextView: a text view painted with a moving rainbow gradient.
package com.hanks.htextview.rainbow;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

public class RainbowTextView extends TextView {
	private final Matrix matrix = new Matrix();
	private LinearGradient gradient;
	private float offset;

	/**
	 * Ignores the library's colorSpace and colorSpeed attributes; here the gradient's width and
	 * speed follow the view width instead.
	 */
	public RainbowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		gradient = new LinearGradient(0, 0, Math.max(w, 1), 0, new int[] {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00,
				0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000}, null, Shader.TileMode.MIRROR);
		getPaint().setShader(gradient);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (gradient != null) {
			offset += getWidth() / 50f;
			matrix.setTranslate(offset, 0);
			gradient.setLocalMatrix(matrix);
			postInvalidateDelayed(50);
		}
		super.onDraw(canvas);
	}
}
