package org.alvenex.android.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Message bubble text; the adapter sets text already spanned by EmojiFormatter.
 */
public class EmojiTextViewz extends TextView {
	public EmojiTextViewz(Context context) {
		super(context);
	}

	public EmojiTextViewz(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
