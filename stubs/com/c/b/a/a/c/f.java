// Stand-in for a SpinKit sprite (obfuscated name): a circle growing and fading out.
package com.c.b.a.a.c;

import android.graphics.Canvas;
import android.graphics.Rect;

public class f extends a_2 {
	@Override
	protected void frame(Canvas canvas, Rect r, float t, float radius) {
		paint.setAlpha((int) (paint.getAlpha() * (1f - t)));
		canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius * t, paint);
	}
}
