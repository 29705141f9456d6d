/*
 * Callback told after the smiley panel has been dismissed.
 */
package org.alvenex.android.emoji.listeners;

public interface OnKeyboardCloseListener {
	void onKeyboardClose();
}
