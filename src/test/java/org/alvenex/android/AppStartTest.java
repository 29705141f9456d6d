/*
 * Runs the whole start against a live server, in two tests. In the first, with permissions granted
 * the splash leads to dsfdsf, and a new name signs up and reaches MainActivity connected as
 * name@DOMAIN. After TestSupport.reset(), a new splash then goes straight to MainActivity. The
 * second test checks the application's static state and that dated preferences are reset once
 * their day has passed.
 */
package org.alvenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.alvenex.R;
import org.alvenex.android.jhfss.dsfdsf;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mass.WelcomeActivity;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.MeloDyTalkApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher's screen leads to sign-up, then to the main screen connected; purchased items expire. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void launcherReachesSignUpThenMainScreenConnected() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TestSupport.PERMISSIONS);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Activity signUp = reached();
		assertEquals(dsfdsf.class, signUp.getClass());

		// A clock-based name keeps the account new on each run, so sign-up is not refused.
		String name = "start" + System.currentTimeMillis() % 100000000;
		((EditText) signUp.findViewById(R.id.input_name)).setText(name);
		((EditText) signUp.findViewById(R.id.input_password)).setText(TestSupport.PASSWORD);
		((EditText) signUp.findViewById(R.id.input_repassword)).setText(TestSupport.PASSWORD);
		signUp.findViewById(R.id.btn_signup).performClick();
		assertEquals(MainActivity.class, reached().getClass());
		assertEquals(name + "@" + TestSupport.DOMAIN, MelodyService.accountJid);

		// The second launch reaching MainActivity without sign-up shows that what sign-up stored
		// outlives TestSupport.reset().
		TestSupport.reset();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertEquals(MainActivity.class, reached().getClass());
	}

	/** The next screen; the main screen counts once its account is connected. */
	private static Activity reached() {
		Activity screen = TestSupport.nextScreen();
		// Only MainActivity waits for the connection, so checks of accountJid made after reached()
		// see it set.
		if (screen instanceof MainActivity)
			TestSupport.waitFor(() -> MelodyService.getInstance().isConnected());
		System.out.println("Reached: " + screen.getClass().getName()
				+ (screen instanceof MainActivity ? " (connected as " + MelodyService.accountJid + ")" : ""));
		return screen;
	}

	@Test
	public void applicationStartsAndExpiresPurchasesAfterTheirDay() {
		MeloDyTalkApp app = (MeloDyTalkApp) RuntimeEnvironment.getApplication();
		assertNotNull(AppState.eventDispatcher);
		assertNotNull(AppState.members);
		assertNotNull(AppState.avatarLoader);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Stored values are "value/MM:dd:yyyy"; yesterday is now minus 86,400,000 ms, that is 24
		// hours.
		String today = new SimpleDateFormat("MM:dd:yyyy", Locale.US).format(new Date());
		String yesterday = new SimpleDateFormat("MM:dd:yyyy", Locale.US)
				.format(new Date(System.currentTimeMillis() - 86400000L));
		prefs.edit().putString("msgcolornew", "#ff0000/" + yesterday)
				.putString("nawrsimage", "star/" + today).commit();
		// The colour dated yesterday must go back to "@", while the image dated today must be kept
		// as it was.
		app.resetMsgColorIfExpired();
		app.resetNawrsImageIfExpired();
		assertEquals("@", prefs.getString("msgcolornew", null));
		assertEquals("star/" + today, prefs.getString("nawrsimage", null));
	}
}
