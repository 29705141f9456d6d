/*
 * Posts the friend-request notification under AppExitHelper.ID_REQUEST, so onRequestHandled()
 * clears it and a newer request replaces it. Its text is the sender's bare address, and a tap
 * opens MainActivity.
 */
package org.alvenex.android;

import android.content.Intent;

import org.alvenex.R;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;

import other.melody.ejabberd.util.StringUtils;

/**
 * Notification of a friend (subscription) request.
 */
public class NotificationHelper {

	public static void handleSubscribeRequest(MelodyService service, String account, String fromJid) {
		AppExitHelper.show(AppExitHelper.ID_REQUEST, service.getString(R.string.friendrequest),
				StringUtils.parseBareAddress(fromJid), new Intent(service, MainActivity.class));
	}
}
