// Stand-in for the SpinKit library's ThreeBounce style: three bouncing dots.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class ThreeBounce extends Sprite {
	@Override
	protected void frame(Canvas canvas, Rect r, float t, float radius) {
		for (int i = 0; i < 3; i++) {
			float s = (float) Math.abs(Math.sin(Math.PI * (t + i / 3f)));
			canvas.drawCircle(r.left + r.width() * (i * 2 + 1) / 6f, r.exactCenterY(), radius / 3f * s, paint);
		}
	}
}
