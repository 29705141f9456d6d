package org.alvenex.android.vrvbnm;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's font (assets/cambriai.ttf); keeps the default font if the file is missing.
 */
public class CustomTextView extends TextView {
	public CustomTextView(Context context) {
		super(context);
		init(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		try {
			setTypeface(Typeface.createFromAsset(context.getAssets(), "cambriai.ttf"));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
