// Stand-in for the SpinKit library's Circle style: here a turning ring arc.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Circle extends Sprite {
	@Override
	protected void frame(Canvas canvas, Rect r, float t, float radius) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 5f);
		RectF oval = new RectF(r.exactCenterX() - radius * 0.8f, r.exactCenterY() - radius * 0.8f,
				r.exactCenterX() + radius * 0.8f, r.exactCenterY() + radius * 0.8f);
		// This stub draws one turning arc, while SpinKit's Circle animates a ring of twelve dots.
		canvas.drawArc(oval, 360f * t, 90f + 180f * (float) Math.abs(Math.sin(Math.PI * t)), false, paint);
		paint.setStyle(Paint.Style.FILL);
	}
}
