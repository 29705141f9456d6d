// Stand-in for a SpinKit sprite (obfuscated name): two circles growing and shrinking in turn.
package com.c.b.a.a.c;

import android.graphics.Canvas;
import android.graphics.Rect;

public class c extends a_2 {
	@Override
	protected void frame(Canvas canvas, Rect r, float t, float radius) {
		float s = (float) Math.abs(Math.sin(Math.PI * t));
		paint.setAlpha(150);
		canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius * s, paint);
		canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius * (1f - s), paint);
	}
}
