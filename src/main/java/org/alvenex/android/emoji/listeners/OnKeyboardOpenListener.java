/*
 * Callback told after the smiley panel has been shown.
 */
package org.alvenex.android.emoji.listeners;

public interface OnKeyboardOpenListener {
	void onKeyboardOpen();
}
