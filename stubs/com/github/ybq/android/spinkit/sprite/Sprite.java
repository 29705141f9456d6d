// Stand-in for the SpinKit library's Sprite: the base of its styles, a self-animating loading drawable.
// Each style draws its frames over the same timing.
package com.github.ybq.android.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public abstract class Sprite extends Drawable implements Animatable, Runnable {
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile boolean running;
	private long startTime;

	public Sprite() {
		paint.setColor(0xFFFFFFFF);
	}

	public void setColor(int color) {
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
	protected abstract void frame(Canvas canvas, Rect r, float t, float radius);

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
