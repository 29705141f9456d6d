/*
 * Callback told which smiley the panel just typed into the field.
 */
package org.alvenex.android.emoji.listeners;

import org.alvenex.android.emoji.model.EmojiItem;

public interface OnEmojiClickListener {
	void onEmojiClick(EmojiItem emoji);
}
