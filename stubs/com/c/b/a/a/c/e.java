// Stand-in for a SpinKit sprite (obfuscated name): five bars rising and falling as a wave.
package com.c.b.a.a.c;

import android.graphics.Canvas;
import android.graphics.Rect;

public class e extends a_2 {
	@Override
	protected void frame(Canvas canvas, Rect r, float t, float radius) {
		float w = r.width() / 10f;
		for (int i = 0; i < 5; i++) {
			float h = r.height() * (0.3f + 0.7f * (float) Math.abs(Math.sin(Math.PI * (t + i / 10f))));
			float x = r.left + w * (i * 2 + 0.5f);
			canvas.drawRect(x, r.exactCenterY() - h / 2, x + w, r.exactCenterY() + h / 2, paint);
		}
	}
}
