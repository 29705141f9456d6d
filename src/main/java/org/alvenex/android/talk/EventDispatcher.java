/*
 * Passes app events to registered listeners, each filtered by a bit mask chosen when it
 * registered.
 */
package org.alvenex.android.talk;

import android.os.Bundle;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

import org.alvenex.android.Chats.ChatMessage;

public class EventDispatcher {
	public Map<EventListener, Integer> listeners;

	public EventDispatcher() {
		listeners = new HashMap();
	}

	public void dispatch(int id, String tag, Bundle data,ChatMessage message) {
		try {
			for (Map.Entry<EventListener, Integer> entry : listeners.entrySet()) {
				// A listener gets an event when the id shares at least one bit with its mask: id 4
				// reaches mask 6 (4 & 6 = 4) but not mask 3 (4 & 3 = 0).
				if ((entry.getValue() & id) != 0)
					(entry.getKey()).onEvent(id, tag, data,message);
			}
		}catch (ConcurrentModificationException e){e.printStackTrace();}
	}

	public void removeListener(EventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Registering the same listener again replaces its mask instead of adding a second entry.
	 */
	public void addListener(EventListener listener, int mask) {
		listeners.put(listener, mask);
	}
}
