/*
 * Callback told when the panel's backspace key is pressed, with that key's view.
 */
package org.alvenex.android.emoji.listeners;

import android.view.View;

public interface OnEmojiBackspaceClickListener {
	void onEmojiBackspaceClick(View v);
}
