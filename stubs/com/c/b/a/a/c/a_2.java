// Stand-in for the SpinKit library's sprites (obfuscated names): a self-animating loading drawable.
// This one draws three bouncing dots; b..f draw other styles over the same timing.
package com.c.b.a.a.c;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class a_2 extends Drawable implements Animatable, Runnable {
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile boolean running;
	private long startTime;

	public a_2() {
		paint.setColor(0xFFFFFFFF);
	}

	public void a(int color) {
		paint.setColor(color);
		invalidateSelf();
	}

	public void start() {
		if (running) return;
		running = true;
		startTime = SystemClock.uptimeMillis();
		run();
	}

	public void stop() {
		running = false;
		unscheduleSelf(this);
		invalidateSelf();
	}

	public boolean isRunning() {
		return running;
	}

	public void run() {
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		float t = running ? (SystemClock.uptimeMillis() - startTime) % 1200 / 1200f : 0f;
		Rect r = getBounds();
		int alpha = paint.getAlpha();
		frame(canvas, r, t, Math.min(r.width(), r.height()) / 2f);
		paint.setAlpha(alpha);
		if (running) {
			unscheduleSelf(this);
			scheduleSelf(this, SystemClock.uptimeMillis() + 16);
		}
	}

	/** Draws one frame at phase t (0..1) inside r; radius is half the shorter side. */
	protected void frame(Canvas canvas, Rect r, float t, float radius) {
		for (int i = 0; i < 3; i++) {
			float s = (float) Math.abs(Math.sin(Math.PI * (t + i / 3f)));
			canvas.drawCircle(r.left + r.width() * (i * 2 + 1) / 6f, r.exactCenterY(), radius / 3f * s, paint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		paint.setColorFilter(filter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
