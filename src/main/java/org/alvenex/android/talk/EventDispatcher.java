package org.alvenex.android.talk;

import android.os.Bundle;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

import org.alvenex.android.Chats.ChatMessage;

public class EventDispatcher {
	/**
	 * The value is a bitmask of the event ids the listener subscribes to.
	 */
	public Map<EventListener, Integer> listeners;

	public EventDispatcher() {
		listeners = new HashMap();
	}

	public void dispatch(int id, String jid, Bundle data,ChatMessage presence) {
		try {
			for (Map.Entry<EventListener, Integer> entry : listeners.entrySet()) {
				// A listener is called when its mask shares any bit with id.
				if ((entry.getValue() & id) != 0)
					(entry.getKey()).onEvent(id, jid, data,presence);
			}
		}catch (ConcurrentModificationException e){e.printStackTrace();}
	}

	public void removeListener(EventListener l) {
		listeners.remove(l);
	}

	public void addListener(EventListener l, int subscription) {
		// Adding the same listener again replaces its mask.
		listeners.put(l, subscription);
	}
}
