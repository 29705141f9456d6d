// Stand-in for the FPSAnimator library's FPSTextureView: an overlay that moves and draws its containers'
// particles about 30 times a second between a() (start) and c() (stop and clear).
package com.daasuu.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FPSTextureView extends View implements Runnable {
	private final List<c_2> containers = new CopyOnWriteArrayList<c_2>();
	private volatile boolean running;

	public FPSTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FPSTextureView a(c_2 container) {
		containers.add(container);
		return this;
	}

	public FPSTextureView b(c_2 container) {
		containers.remove(container);
		return this;
	}

	public void a() {
		running = true;
		removeCallbacks(this);
		post(this);
	}

	public void c() {
		running = false;
		removeCallbacks(this);
		postInvalidate();
	}

	public void run() {
		if (!running) return;
		for (c_2 container : containers)
			for (e_2 child : container.children) child.step(getHeight());
		invalidate();
		postDelayed(this, 33);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!running) return;
		for (c_2 container : containers)
			for (e_2 child : container.children) child.draw(canvas);
	}
}
