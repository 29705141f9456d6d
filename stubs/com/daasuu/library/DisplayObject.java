// Stand-in for the FPSAnimator library's DisplayObject: a particle drawn by a drawer that either stays where it
// is put (tween()) or flies on a parabola (parabolic()), optionally rebounding at the bottom.
package com.daasuu.library;

import android.graphics.Canvas;

import com.daasuu.library.callback.AnimCallBack;
import com.daasuu.library.drawer.BaseDrawer;

public class DisplayObject {
	private BaseDrawer drawer;
	private float x, y, vx, vy;
	private boolean parabolic, rebound = true, landed;
	private AnimCallBack onBottom;

	public DisplayObject with(BaseDrawer drawer) {
		this.drawer = drawer;
		return this;
	}

	public Motion tween() {
		return new Motion();
	}

	public Motion parabolic() {
		parabolic = true;
		return new Motion();
	}

	void step(int bottom) {
		if (!parabolic || landed) return;
		vy += 2f;
		x += vx;
		y += vy;
		if (y < bottom || vy < 0) return;
		if (rebound && vy > 4f) {
			y = bottom;
			vy = -vy * 0.6f;
		} else {
			landed = true;
			if (onBottom != null) onBottom.call();
		}
	}

	void draw(Canvas canvas) {
		if (drawer != null) drawer.draw(canvas, x, y);
	}

	public class Motion {
		public Motion transform(float toX, float toY) {
			x = toX;
			y = toY;
			return this;
		}

		public Motion reboundBottom(boolean reboundBottom) {
			rebound = reboundBottom;
			return this;
		}

		public Motion accelerationX(float speedX) {
			vx = speedX;
			return this;
		}

		public Motion initialVelocityY(float speedY) {
			vy = speedY;
			return this;
		}

		public Motion bottomHitCallback(AnimCallBack callback) {
			onBottom = callback;
			return this;
		}

		public void end() {
		}
	}
}
