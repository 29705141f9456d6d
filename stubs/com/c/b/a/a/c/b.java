// Stand-in for a SpinKit sprite (obfuscated name): a turning ring arc.
package com.c.b.a.a.c;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class b extends a_2 {
	@Override
	protected void frame(Canvas canvas, Rect r, float t, float radius) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 5f);
		RectF oval = new RectF(r.exactCenterX() - radius * 0.8f, r.exactCenterY() - radius * 0.8f,
				r.exactCenterX() + radius * 0.8f, r.exactCenterY() + radius * 0.8f);
		canvas.drawArc(oval, 360f * t, 90f + 180f * (float) Math.abs(Math.sin(Math.PI * t)), false, paint);
		paint.setStyle(Paint.Style.FILL);
	}
}
