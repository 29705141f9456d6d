/*
 * Draws its image through a circular clip centred in the view, whose radius is half the shorter
 * side.
 */
package org.alvenex.android.vrvbnm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round photo: an ImageView clipped to the circle inside its bounds.
 */
public class img extends ImageView {
	private final Path clip = new Path();

	public img(Context context) {
		super(context);
	}

	public img(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The same Path is reset and rebuilt on every draw, so it follows size changes without a
		// new allocation.
		clip.reset();
		// A 100×60 view gets a circle at (50, 30) with radius 30.
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// save and restore keep the clip from applying to anything drawn on the canvas after this
		// view.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
