/*
 * Receives events from EventDispatcher whose id matched this listener's mask.
 */
package org.alvenex.android.talk;

import android.os.Bundle;

import org.alvenex.android.Chats.ChatMessage;

public interface EventListener {
	public void onEvent(int id, String tag, Bundle data, ChatMessage message);

}
