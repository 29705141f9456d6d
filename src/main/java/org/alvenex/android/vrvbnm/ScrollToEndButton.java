/*
 * A round image button that lies over the activity's content in its bottom end corner. Only the
 * Builder can create one and add it to the layout. show and hide animate its scale, and a `hidden`
 * flag keeps the two consistent when one interrupts the other.
 */
package org.alvenex.android.vrvbnm;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Round floating button laid over the activity's content at its bottom end; starts hidden.
 */
public class ScrollToEndButton extends ImageView {
	private final ShapeDrawable circle = new ShapeDrawable(new OvalShape());
	/**
	 * Starts true to match the GONE set in the constructor.
	 */
	private boolean hidden = true;

	private ScrollToEndButton(Activity activity) {
		super(activity);
		setBackgroundDrawable(circle);
		setScaleType(ScaleType.CENTER);
		setVisibility(View.GONE);
	}

	public void setFloatingActionButtonColor(int color) {
		circle.getPaint().setColor(color);
		invalidate();
	}

	public boolean isHidden() {
		return hidden;
	}

	public void hide() {
		if (!hidden) {
			// The flag is set before the animation starts, so a show() during the shrink sees the
			// button as hidden and brings it back.
			hidden = true;
			animate().scaleX(0f).scaleY(0f).setDuration(150).withEndAction(new Runnable() {
				@Override
				public void run() {
					// Skips the GONE if a show() ran while the shrink was in progress.
					if (hidden) {
						setVisibility(View.GONE);
					}
				}
			});
		}
	}

	public void show() {
		if (hidden) {
			hidden = false;
			setVisibility(View.VISIBLE);
			animate().scaleX(1f).scaleY(1f).setDuration(150);
		}
	}

	public static class Builder {
		private final Activity activity;
		private Drawable icon;
		private int left, top, right, bottom;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setIcon(Drawable icon) {
			this.icon = icon;
			return this;
		}

		// margins in dp
		public Builder setMargins(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			return this;
		}

		public ScrollToEndButton build() {
			ScrollToEndButton button = new ScrollToEndButton(activity);
			button.setImageDrawable(icon);
			float density = activity.getResources().getDisplayMetrics().density;
			// A fixed 56 dp square: 112 pixels at density 2.
			int size = (int) (56 * density);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
			// Margins are given in dp and converted here: 16 becomes 32 pixels at density 2.
			params.setMargins((int) (left * density), (int) (top * density), (int) (right * density), (int) (bottom * density));
			((ViewGroup) activity.findViewById(android.R.id.content)).addView(button, params);
			return button;
		}
	}
}
