// Stand-in for the SuperToasts library's SuperToast: a coloured toast with text.
package com.github.johnpersano.supertoasts.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SuperToast {
	protected final Context context;
	protected String text = "";
	protected int duration = 2000, color = 0xFF9E9E9E, frame = 1, animation;
	private Toast toast;

	public SuperToast(Context context) {
		this.context = context;
	}

	public SuperToast setText(String text) {
		this.text = text;
		return this;
	}

	public SuperToast setDuration(int duration) {
		this.duration = duration;
		return this;
	}

	public SuperToast setColor(int color) {
		this.color = color;
		return this;
	}

	public SuperToast setFrame(int frame) {
		this.frame = frame;
		return this;
	}

	public SuperToast setAnimations(int animation) {
		this.animation = animation;
		return this;
	}

	protected LinearLayout build() {
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		int pad = dp(12);
		layout.setPadding(pad * 2, pad, pad, pad);
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		if (frame != 2) background.setCornerRadius(dp(24));
		layout.setBackground(background);
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		layout.addView(textView, new LinearLayout.LayoutParams(0, -2, 1f));
		return layout;
	}

	protected int dp(int value) {
		return (int) (value * context.getResources().getDisplayMetrics().density);
	}

	/** Off the main thread, posts show() to it and answers true: a toast may be shown from any thread. */
	protected boolean postedToMainThread() {
		if (Looper.myLooper() == Looper.getMainLooper()) return false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				show();
			}
		});
		return true;
	}

	public void show() {
		if (postedToMainThread()) return;
		toast = new Toast(context);
		toast.setView(build());
		// This stub can only use Android's two toast lengths, so any duration over 2000 ms becomes
		// the long one. SuperToasts keeps the toast up for the exact duration set.
		toast.setDuration(duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.show();
	}

	public void dismiss() {
		if (toast != null) toast.cancel();
	}
}
