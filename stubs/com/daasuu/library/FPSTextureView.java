// Stand-in for the FPSAnimator library's FPSTextureView: an overlay that moves and draws its containers'
// particles about 30 times a second between tickStart() and tickStop() (stop and clear).
package com.daasuu.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain View whose ticks are posted to its own handler every 33 ms and drawn in onDraw, unlike
 * the library's FPSTextureView, which is a TextureView.
 */
public class FPSTextureView extends View implements Runnable {
	private final List<Container> containers = new CopyOnWriteArrayList<Container>();
	private volatile boolean running;

	public FPSTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FPSTextureView addChild(Container container) {
		containers.add(container);
		return this;
	}

	public FPSTextureView removeChild(Container container) {
		containers.remove(container);
		return this;
	}

	public void tickStart() {
		running = true;
		removeCallbacks(this);
		post(this);
	}

	public void tickStop() {
		running = false;
		removeCallbacks(this);
		postInvalidate();
	}

	public void run() {
		if (!running) return;
		for (Container container : containers)
			for (DisplayObject child : container.children) child.step(getHeight());
		invalidate();
		postDelayed(this, 33);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!running) return;
		for (Container container : containers)
			for (DisplayObject child : container.children) child.draw(canvas);
	}
}
