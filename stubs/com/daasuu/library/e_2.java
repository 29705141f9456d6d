// Stand-in for the FPSAnimator library's DisplayObject (obfuscated name): a particle drawn by a drawer that
// either stays where it is put (a()) or flies on a parabola (b()), optionally rebounding at the bottom.
package com.daasuu.library;

import android.graphics.Canvas;

import com.daasuu.library.c.Drawer;

public class e_2 {
	private Drawer drawer;
	private float x, y, vx, vy;
	private boolean parabolic, rebound = true, landed;
	private com.daasuu.library.b.a_2 onBottom;

	public e_2 b(Drawer drawer) {
		this.drawer = drawer;
		return this;
	}

	public Motion a() {
		return new Motion();
	}

	public Motion b() {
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
			if (onBottom != null) onBottom.a();
		}
	}

	void draw(Canvas canvas) {
		if (drawer != null) drawer.draw(canvas, x, y);
	}

	public class Motion {
		public Motion a(float toX, float toY) {
			x = toX;
			y = toY;
			return this;
		}

		public Motion a(boolean reboundBottom) {
			rebound = reboundBottom;
			return this;
		}

		public Motion b(float speedX) {
			vx = speedX;
			return this;
		}

		public Motion a(float speedY) {
			vy = speedY;
			return this;
		}

		public Motion a(com.daasuu.library.b.a_2 callback) {
			onBottom = callback;
			return this;
		}

		public void a() {
		}
	}
}
