/*
 * Callback told when the user leaves the panel to get the soft keyboard back.
 */
package org.alvenex.android.emoji.listeners;

public interface OnKeyboardRequestListener {
	void onKeyboardRequest();
}
