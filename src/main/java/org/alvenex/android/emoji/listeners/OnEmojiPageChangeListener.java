/*
 * Callback given the panel page shown; EmojiPopup reports only page 0.
 */
package org.alvenex.android.emoji.listeners;

public interface OnEmojiPageChangeListener {
	void onEmojiPageChange(int position);
}
