// Stand-in for the SpinKit library's Pulse style: a circle growing and fading out.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Pulse extends Sprite {
	@Override
	protected void frame(Canvas canvas, Rect r, float t, float radius) {
		paint.setAlpha((int) (paint.getAlpha() * (1f - t)));
		canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius * t, paint);
	}
}
