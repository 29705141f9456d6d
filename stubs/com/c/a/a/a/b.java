// Stand-in for the SuperToasts library's SuperActivityToast (obfuscated name): a toast at the bottom of the
// activity with an optional progress indicator (type 3 circle, 4 bar) or action button (type 2).
package com.c.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class b extends c {
	public interface a_2 {
		void onClick(View view, int token);
	}

	private final int type;
	private int icon, accent = 0xFFFFFFFF, token;
	private String buttonText = "";
	private a_2 listener;
	private View view;
	private final Runnable dismiss = new Runnable() {
		public void run() {
			o();
		}
	};

	private b(Context context, int type) {
		super(context);
		this.type = type;
	}

	public static b a(Context context, com.c.a.a.a.a_2 style, int type) {
		return new b(context, type);
	}

	public static void a(Bundle state) {
	}

	public b a(int icon) {
		this.icon = icon;
		return this;
	}

	public b b(int color) {
		accent = color;
		return this;
	}

	public b a(String buttonText) {
		this.buttonText = buttonText;
		return this;
	}

	public b a(String tag, int token, a_2 listener) {
		this.token = token;
		this.listener = listener;
		return this;
	}

	@Override
	protected LinearLayout build() {
		LinearLayout layout = super.build();
		if (type == 3 || type == 4) {
			ProgressBar progress = type == 3 ? new ProgressBar(context)
					: new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			progress.setIndeterminate(true);
			progress.getIndeterminateDrawable().setColorFilter(accent, PorterDuff.Mode.SRC_IN);
			layout.addView(progress, type == 3 ? 0 : 1, new LinearLayout.LayoutParams(dp(type == 3 ? 32 : 64), -2));
		} else if (type == 2) {
			Button button = new Button(context);
			button.setText(buttonText);
			button.setTextColor(accent);
			button.setBackgroundColor(0);
			button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) listener.onClick(v, token);
					o();
				}
			});
			layout.addView(button);
		} else {
			((TextView) layout.getChildAt(0)).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		}
		return layout;
	}

	@Override
	public void n() {
		if (postedToMainThread()) return;
		if (!(context instanceof Activity)) {
			super.n();
			return;
		}
		ViewGroup root = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
		view = build();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frame == 2 ? -1 : -2, -2,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		if (frame != 2) params.bottomMargin = dp(24);
		root.addView(view, params);
		view.setAlpha(0f);
		if (animation == 2) view.setTranslationY(dp(64));
		if (animation >= 3) {
			view.setScaleX(animation == 3 ? 0.8f : 0.3f);
			view.setScaleY(animation == 3 ? 0.8f : 0.3f);
		}
		view.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setDuration(250);
		view.postDelayed(dismiss, duration);
	}

	@Override
	public void o() {
		if (view == null) {
			super.o();
			return;
		}
		view.removeCallbacks(dismiss);
		if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
		view = null;
	}
}
