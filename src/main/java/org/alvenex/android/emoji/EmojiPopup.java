/*
 * Builds and runs a smiley panel that takes the soft keyboard's place at the bottom of the screen.
 * The Builder collects optional listeners, and its setEditText creates the popup, which keeps the
 * builder and reads the listeners from it at each event. The panel is a grid of the EmojiItem.ALL
 * smileys, whose taps type into the EmojiEditText, and a key row with a keyboard key and a
 * backspace key. toggle either hides the keyboard, pads the root view and shows the panel, or
 * dismisses the panel and brings the keyboard back. The dismiss listener undoes the padding.
 */
package org.alvenex.android.emoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.alvenex.android.emoji.listeners.OnEmojiBackspaceClickListener;
import org.alvenex.android.emoji.listeners.OnEmojiClickListener;
import org.alvenex.android.emoji.listeners.OnEmojiPageChangeListener;
import org.alvenex.android.emoji.listeners.OnKeyboardCloseListener;
import org.alvenex.android.emoji.listeners.OnKeyboardOpenListener;
import org.alvenex.android.emoji.listeners.OnKeyboardRequestListener;
import org.alvenex.android.emoji.model.EmojiItem;
import org.alvenex.android.emojis.EmojiFormatter;

/**
 * Smiley panel shown in place of the soft keyboard at the bottom of the root view. The keyboard
 * open/close listeners hear when the panel opens and closes; the request listener hears when the
 * user asks for the soft keyboard back.
 */
public class EmojiPopup {
	private final View rootView;
	private final EmojiEditText editText;
	private final Builder builder;
	private final PopupWindow popup;
	/**
	 * Panel height in pixels; the same amount is added to the root view's bottom padding while the
	 * panel shows.
	 */
	private final int height;
	/**
	 * The root view's bottom padding from before the panel opened. toggle saves it and the dismiss
	 * listener puts it back.
	 */
	private int rootPadding;

	private EmojiPopup(Builder builder, EmojiEditText editText) {
		this.builder = builder;
		this.rootView = builder.rootView;
		this.editText = editText;
		final Context context = rootView.getContext();
		// 250 dp and 40 dp converted to pixels, e.g. at density 2.0 the panel is 500 px high and
		// each cell 80 px wide.
		height = (int) (250 * context.getResources().getDisplayMetrics().density);
		final int cell = (int) (40 * context.getResources().getDisplayMetrics().density);

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		GridView grid = new GridView(context);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth(cell);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return EmojiItem.ALL.length;
			}

			@Override
			public Object getItem(int position) {
				return EmojiItem.ALL[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells are reused, but each one gets its drawable and text set again, so
				// no old smiley is left on it.
				TextView cellView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
				cellView.setGravity(Gravity.CENTER);
				cellView.setMinHeight(cell);
				// Icons are three quarters of the cell, e.g. 60 px in an 80 px cell.
				Drawable d = EmojiFormatter.getInstance(context).getDrawable(EmojiItem.ALL[position].code, cell * 3 / 4);
				cellView.setCompoundDrawables(null, d, null, null);
				// When the pack has no picture for a smiley, its text code is shown in the cell
				// instead.
				cellView.setText(d == null ? EmojiItem.ALL[position].code : "");
				return cellView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The smiley is typed into the field first, and only then is the listener told.
				EmojiPopup.this.editText.input(EmojiItem.ALL[position]);
				if (EmojiPopup.this.builder.emojiClickListener != null) {
					EmojiPopup.this.builder.emojiClickListener.onEmojiClick(EmojiItem.ALL[position]);
				}
			}
		});
		// Height 0 with weight 1 gives the grid all the space above the key row.
		panel.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout keys = new LinearLayout(context);
		Button keyboard = new Button(context);
		keyboard.setText("ABC");
		keyboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ABC key takes the same path as an outside call to toggle, so listeners and
				// padding behave the same.
				toggle();
			}
		});
		Button backspace = new Button(context);
		backspace.setText("\u232b");
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Erases the selection, or the char before the cursor, and then tells the
				// listener.
				EmojiPopup.this.editText.backspace();
				if (EmojiPopup.this.builder.backspaceClickListener != null) {
					EmojiPopup.this.builder.backspaceClickListener.onEmojiBackspaceClick(v);
				}
			}
		});
		keys.addView(keyboard, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		keys.addView(backspace, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		panel.addView(keys);

		popup = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT, height);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Each dismissal, from toggle or from elsewhere, passes here, so the saved padding
				// is put back and the close listener is told.
				rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootPadding);
				if (EmojiPopup.this.builder.keyboardCloseListener != null) {
					EmojiPopup.this.builder.keyboardCloseListener.onKeyboardClose();
				}
			}
		});
	}

	public void toggle() {
		InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The panel is open, so control goes back to the keyboard. The request listener hears
		// first, then dismiss fires the close listener through the dismiss callback.
		if (popup.isShowing()) {
			if (builder.keyboardRequestListener != null) {
				builder.keyboardRequestListener.onKeyboardRequest();
			}
			dismiss();
			// Focus comes first because showSoftInput acts on the focused field.
			editText.requestFocus();
			if (imm != null) {
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
			return;
		}
		if (imm != null) {
			// The keyboard is hidden before the panel is shown, so the two are not on screen
			// together.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
		// The padding is saved before height is added, so the dismiss listener can restore it
		// exactly. E.g. 8 px becomes 508 px with a 500 px panel and goes back to 8.
		rootPadding = rootView.getPaddingBottom();
		rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootPadding + height);
		popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
		if (builder.keyboardOpenListener != null) {
			builder.keyboardOpenListener.onKeyboardOpen();
		}
		if (builder.pageChangeListener != null) {
			// The panel has a single grid page, so page 0 is reported.
			builder.pageChangeListener.onEmojiPageChange(0);
		}
	}

	public void dismiss() {
		// The check makes dismiss do nothing while the panel is closed, so the close listener
		// fires only for a real close.
		if (popup.isShowing()) {
			popup.dismiss();
		}
	}

	/**
	 * Holds the root view and the listeners; each listener may stay null and is checked before
	 * use.
	 */
	public static final class Builder {
		private final View rootView;
		private OnEmojiBackspaceClickListener backspaceClickListener;
		private OnEmojiClickListener emojiClickListener;
		private OnKeyboardOpenListener keyboardOpenListener;
		private OnEmojiPageChangeListener pageChangeListener;
		private OnKeyboardCloseListener keyboardCloseListener;
		private OnKeyboardRequestListener keyboardRequestListener;

		private Builder(View rootView) {
			this.rootView = rootView;
		}

		public static Builder create(View rootView) {
			return new Builder(rootView);
		}

		public Builder setOnEmojiBackspaceClickListener(OnEmojiBackspaceClickListener listener) {
			backspaceClickListener = listener;
			return this;
		}

		public Builder setOnEmojiClickListener(OnEmojiClickListener listener) {
			emojiClickListener = listener;
			return this;
		}

		public Builder setOnKeyboardOpenListener(OnKeyboardOpenListener listener) {
			keyboardOpenListener = listener;
			return this;
		}

		public Builder setOnEmojiPageChangeListener(OnEmojiPageChangeListener listener) {
			pageChangeListener = listener;
			return this;
		}

		public Builder setOnKeyboardCloseListener(OnKeyboardCloseListener listener) {
			keyboardCloseListener = listener;
			return this;
		}

		public Builder setOnKeyboardRequestListener(OnKeyboardRequestListener listener) {
			keyboardRequestListener = listener;
			return this;
		}

		/**
		 * Ends the builder chain by creating the popup. The popup keeps this builder, so listeners
		 * set on it afterwards still take effect.
		 */
		public EmojiPopup setEditText(EmojiEditText editText) {
			return new EmojiPopup(this, editText);
		}
	}
}
