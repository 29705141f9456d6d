package org.alvenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.MeloDyTalkApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start job: the Application starts and drops purchased items whose date has passed. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void applicationStartsAndExpiresPurchasesAfterTheirDay() {
		MeloDyTalkApp app = (MeloDyTalkApp) RuntimeEnvironment.getApplication();
		assertNotNull(AppState.eventDispatcher);
		assertNotNull(AppState.members);
		assertNotNull(AppState.connectionManager);
		System.out.println("Reached: " + app.getClass().getName() + " started");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		String today = new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(new Date());
		String yesterday = new SimpleDateFormat("MM:dd:yyyy", Locale.US)
				.format(new Date(System.currentTimeMillis() - 86400000L));
		prefs.edit().putString("msgcolornew", "#ff0000/" + yesterday)
				.putString("nawrsimage", "star/" + today).commit();
		app.resetMsgColorIfExpired();
		app.resetNawrsImageIfExpired();
		assertEquals("@", prefs.getString("msgcolornew", null));
		assertEquals("star/" + today, prefs.getString("nawrsimage", null));
	}
}
