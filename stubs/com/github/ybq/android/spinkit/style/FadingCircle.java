// Stand-in for the SpinKit library's FadingCircle style: a circle of dots fading in turn.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class FadingCircle extends Sprite {
	@Override
	protected void frame(Canvas canvas, Rect r, float t, float radius) {
		int alpha = paint.getAlpha();
		for (int i = 0; i < 8; i++) {
			double angle = Math.PI * 2 * i / 8;
			paint.setAlpha((int) (alpha * (((i / 8f - t) % 1f + 1f) % 1f)));
			canvas.drawCircle(r.exactCenterX() + (float) Math.cos(angle) * radius * 0.75f,
					r.exactCenterY() + (float) Math.sin(angle) * radius * 0.75f, radius / 6f, paint);
		}
	}
}
