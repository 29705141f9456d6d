// Part of the stand-in for the FPSAnimator library: what draws a particle at its place.
package com.daasuu.library.c;

import android.graphics.Canvas;

public abstract class Drawer {
	public abstract void draw(Canvas canvas, float x, float y);
}
