package org.alvenex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.alvenex.R;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mass.Preferences;
import org.alvenex.android.mass.WelcomeActivity;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** Shared by the tests: accounts on the local ejabberd, a second client, the app signed in, waiting. */
public final class TestSupport {
	public static final String DOMAIN = "messenger.example", PASSWORD = "secret1";
	/** What the splash asks for at the first start. */
	public static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
	private static final AtomicInteger count = new AtomicInteger();

	/** Registers a new account on the local ejabberd (in-band registration) and returns its bare JID. */
	public static String newAccount(String prefix) throws Exception {
		String name = prefix + (System.currentTimeMillis() % 100000000) + count.incrementAndGet();
		XMPPConnection c = connection();
		c.connect();
		c.getAccountManager().createAccount(name, PASSWORD);
		c.disconnect();
		return name + "@" + DOMAIN;
	}

	/** The server's admin account (fixed name: the admin check and the support recipient need it). */
	public static String admin() throws Exception {
		XMPPConnection c = connection();
		c.connect();
		try {
			c.getAccountManager().createAccount("admin", PASSWORD);
		} catch (Exception alreadyThere) {
		}
		c.disconnect();
		return "admin@" + DOMAIN;
	}

	/** Another client (the other phone), logged in as jid. */
	public static XMPPConnection peer(String jid) throws Exception {
		return peer(jid, PASSWORD);
	}

	/** The same with another password. */
	public static XMPPConnection peer(String jid, String password) throws Exception {
		XMPPConnection c = connection();
		c.connect();
		c.login(jid.split("@")[0], password, "peer");
		return c;
	}

	/** The server's bot (not rebuilt here) speaking from the bare domain to jid, sent as the server admin does. */
	public static void botSays(String jid, String body) throws Exception {
		Process p = new ProcessBuilder("ejabberdctl", "-c", "/tmp/alvenex-ejabberd/ejabberdctl.cfg", "send_message",
				"chat", DOMAIN, jid, "", body).inheritIO().start();
		if (p.waitFor() != 0)
			fail("ejabberdctl send_message failed");
	}

	private static XMPPConnection connection() {
		ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222, DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		return new XMPPConnection(config);
	}

	/** The app signed in as jid: the enabled accounts row that the login screen writes, then the service connects. */
	public static MelodyService signIn(String jid) {
		addAccount(jid, PASSWORD);
		final MelodyService service = MelodyService.getInstance();
		service.connect();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.isConnected();
			}
		});
		return service;
	}

	/** The enabled accounts row that the login screen writes. */
	public static void addAccount(String jid, String password) {
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("password", password);
		values.put("resource", "Android");
		values.put("server", DOMAIN);
		values.put("port", 5222);
		values.put("enabled", "1");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);
	}

	/** Like waitFor, also letting the app's delayed posts and animations run. */
	public static void until(Callable<Boolean> condition) {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return condition.call();
		});
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					fail("condition not met in 20 s");
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The screen the app opens next, made as Android makes it, after the services it started; the clock runs meanwhile. */
	public static Activity nextScreen() {
		return nextController().get();
	}

	/** The same, with its lifecycle left to the test (leaving the app, coming back). */
	public static ActivityController<? extends Activity> nextController() {
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		final Intent[] started = new Intent[1];
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			startServices();
			return (started[0] = app.getNextStartedActivity()) != null;
		});
		try {
			return Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName())
					.asSubclass(Activity.class), started[0]).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The app launched with the enabled account of jid, as a phone does: the splash, whose service signs in meanwhile, then the main screen. */
	@SuppressWarnings("unchecked")
	public static ActivityController<MainActivity> launch(String jid) {
		addAccount(jid, PASSWORD);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		waitFor(() -> {
			startServices();
			return MelodyService.getInstance().isConnected();
		});
		return (ActivityController<MainActivity>) nextController();
	}

	/** Settings opened from the main screen's menu: the preference of key tapped (a text one answered with value), then back. */
	public static void setting(ActivityController<MainActivity> main, String key, String value) {
		shadowOf(main.get()).clickMenuItem(R.id.prefs);
		main.pause();
		ActivityController<Preferences> settings = Robolectric
				.buildActivity(Preferences.class, shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
		main.stop();
		ListView list = settings.get().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
		if (value != null) {
			((EditTextPreference) settings.get().findPreference(key)).getEditText().setText(value);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		settings.pause();
		main.restart().resume();
		settings.stop().destroy();
	}

	/** Creates and starts the services the app asked for, as Android does. */
	public static void startServices() throws ClassNotFoundException {
		for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s)
					.create().startCommand(0, 1);
	}

	/** Ends the previous test's app: closes its connections, forgets the process-wide service and the bot's balance. */
	public static void reset() throws Exception {
		Field instance = MelodyService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		MelodyService old = (MelodyService) instance.get(null);
		if (old != null)
			old.disconnect();
		instance.set(null, null);
		Field running = MelodyService.class.getDeclaredField("running");
		running.setAccessible(true);
		running.set(null, false);
		org.alvenex.android.listeners.PacketHandler.fundsValue = "0";
	}

	/** The views of the screen in order, or those whose text starts with the given one. */
	public static List<View> views(Activity screen, String text) {
		List<View> all = new ArrayList<View>();
		add(screen.getWindow().getDecorView(), all);
		if (text != null)
			all.removeIf(v -> !(v instanceof TextView) || !((TextView) v).getText().toString().startsWith(text));
		return all;
	}

	private static void add(View v, List<View> all) {
		all.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				add(((ViewGroup) v).getChildAt(i), all);
	}

	/** The input after the label that starts with the text. */
	public static View after(Activity screen, String label) {
		List<View> all = views(screen, null);
		for (int i = 0; i + 1 < all.size(); i++)
			if (all.get(i).getClass() == TextView.class && ((TextView) all.get(i)).getText().toString().startsWith(label))
				return all.get(i + 1);
		return null;
	}
}
