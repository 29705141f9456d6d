// Stand-in for the builder of a toast helper library that is not identified, under the names the app calls
// (its real names are not known): a toast with text, icon, colours, background, font, duration and position.
package com.e;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

public class a_2 {
	private final Context context;
	private final TextView view;
	private int duration = Toast.LENGTH_SHORT, gravity = -1, x, y, iconColor;
	private Drawable icon;
	private String iconPosition = "left";

	public a_2(Context context) {
		this.context = context;
		view = new TextView(context);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		view.setPadding(pad * 2, pad, pad * 2, pad);
		view.setCompoundDrawablePadding(pad);
		background(0xFF616161);
	}

	public void a(String text) {
		view.setText(text);
	}

	public void a(float sizeSp) {
		view.setTextSize(sizeSp);
	}

	public void a(int color) {
		view.setTextColor(color);
	}

	public void a(int iconRes, String position) {
		icon = context.getResources().getDrawable(iconRes).mutate();
		iconPosition = position;
	}

	public void b(int color) {
		iconColor = color;
	}

	public void c(int backgroundRes) {
		view.setBackgroundResource(backgroundRes);
	}

	void background(int color) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		background.setCornerRadius(view.getPaddingTop() * 2);
		view.setBackground(background);
	}

	public void b(String fontAsset) {
		try {
			view.setTypeface(Typeface.createFromAsset(context.getAssets(), fontAsset));
		} catch (RuntimeException missing) {
		}
	}

	private Drawable at(String position) {
		return position.equals(iconPosition) ? icon : null;
	}

	public void d(int duration) {
		this.duration = duration;
	}

	public void a(int gravity, int x, int y) {
		this.gravity = gravity;
		this.x = x;
		this.y = y;
	}

	public void a() {
		if (icon != null) {
			if (iconColor != 0) icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			view.setCompoundDrawablesWithIntrinsicBounds(at("left"), at("top"), at("right"), at("bottom"));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast toast = new Toast(context);
				toast.setView(view);
				toast.setDuration(duration);
				if (gravity != -1) toast.setGravity(gravity, x, y);
				toast.show();
			}
		});
	}
}
