// Stand-in for the FPSAnimator library's BaseDrawer: what draws a particle at its place.
package com.daasuu.library.drawer;

import android.graphics.Canvas;

public abstract class BaseDrawer {
	public abstract void draw(Canvas canvas, float x, float y);
}
