/*
 * Edit field that shows smiley placeholder chars as pictures and lets the smiley panel type and
 * erase them. After every change a text watcher scans the whole text and looks each char up in
 * EmojiItem. It attaches an image span from EmojiFormatter to each placeholder that has none yet.
 * input and backspace edit the text, which runs that scan again.
 */
package org.alvenex.android.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import org.alvenex.android.emoji.model.EmojiItem;
import org.alvenex.android.emojis.EmojiFormatter;

/**
 * Input field that holds smileys as placeholder characters and draws each with its picture.
 */
public class EmojiEditText extends EditText {
	public EmojiEditText(Context context) {
		super(context);
		init();
	}

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Pictures are 1.3 times the text size, e.g. 20 px text gives smileys 26 px high.
				int size = (int) (getTextSize() * 1.3f);
				for (int i = 0; i < s.length(); i++) {
					String code = EmojiItem.codeOf(s.charAt(i));
					// Placeholders that already carry a span are skipped. The scan covers the
					// whole text after every keystroke and would otherwise stack one more span on
					// each of them per edit.
					if (code == null || s.getSpans(i, i + 1, ImageSpan.class).length > 0) {
						continue;
					}
					Drawable d = EmojiFormatter.getInstance(getContext()).getDrawable(code, size);
					// Without a picture, because the pack is missing or a file can't be read, the
					// placeholder stays a plain char.
					if (d != null) {
						s.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		});
	}

	public void input(EmojiItem emoji) {
		// Selection positions are -1 when the field has no cursor, so they are clamped to 0. min
		// and max put a backward selection in order.
		int start = Math.max(getSelectionStart(), 0);
		int end = Math.max(getSelectionEnd(), 0);
		getText().replace(Math.min(start, end), Math.max(start, end), String.valueOf(emoji.glyph));
	}

	public void backspace() {
		int start = Math.max(getSelectionStart(), 0);
		int end = Math.max(getSelectionEnd(), 0);
		if (start != end) {
			getText().delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			// A smiley is a single placeholder char, so deleting one char removes it whole.
			getText().delete(start - 1, start);
		}
	}
}
