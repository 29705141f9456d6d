// Stand-in for the SpinKit library's DoubleBounce style: two circles growing and shrinking in turn.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class DoubleBounce extends Sprite {
	@Override
	protected void frame(Canvas canvas, Rect r, float t, float radius) {
		float s = (float) Math.abs(Math.sin(Math.PI * t));
		paint.setAlpha(150);
		canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius * s, paint);
		canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius * (1f - s), paint);
	}
}
