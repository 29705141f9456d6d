// Stand-in for the SpinKit library's Wave style: five bars rising and falling as a wave.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Wave extends Sprite {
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
