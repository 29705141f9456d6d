package org.alvenex.android.Chats;

/**
 * A blocked contact: the local part of its jid, and whether the unblock dialog has it ticked.
 */
public class BlockedUser {
	public String jid;
	private boolean selected;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
