/*
 * Drives the app's start and account flows under Robolectric. It covers the splash's
 * runtime-permission handling, splash login with a stored account, the sign-up form's checks,
 * registration through the server's form, login, password restore by vCard email, logging out
 * through the accounts menu, and adding an account through Android's authenticator. Each test
 * begins with TestSupport.reset() and follows screens through TestSupport.nextScreen(). Server
 * steps use TestSupport's accounts and peer connections on TestSupport.DOMAIN. The private helpers
 * at the end hold the shared steps: answering every permission at once, launching to sign-up,
 * following its link to login, filling the sign-up form and counting enabled accounts.
 */
package org.alvenex.android;

import static org.alvenex.android.TestSupport.after;
import static org.alvenex.android.TestSupport.until;
import static org.alvenex.android.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicBoolean;

import org.alvenex.R;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.jhfss.dsfdsf;
import org.alvenex.android.mass.AuthenticationService;
import org.alvenex.android.mass.DataFormActivity;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mass.WelcomeActivity;
import org.alvenex.android.mass.restpas;
import org.alvenex.android.mass.rxsem;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start and account jobs A1-A8, from the launcher through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Shared with TestSupport so the splash's request, the grants and results() all cover one
	 * permission list; results() sizes its array from it.
	 */
	private static final String[] PERMISSIONS = TestSupport.PERMISSIONS;

	@Before
	public void setUp() throws Exception {
		// After the reset, ANDROID_ID is set to a fixed value so any code that reads it sees the
		// same id in every run.
		TestSupport.reset();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"5d3c9a0e1f2b4c6d");
	}

	@Test
	public void a1PermissionsDeniedAreExplainedAndAskedAgainGrantedOpenSignUp() {
		// setup() runs create, start and resume, so the splash has already made its permission
		// request by the next line.
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		WelcomeActivity splash = controller.get();
		ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		// The first request must ask for every permission in PERMISSIONS at once.
		assertEquals(PERMISSIONS.length, asked.requestedPermissions.length);
		// Marking RECORD_AUDIO as needing a rationale is what sets this test apart from the next
		// one: here the splash's explanation is found as a framework AlertDialog, there as a
		// support AlertDialog through ShadowDialog.
		shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results(PackageManager.PERMISSION_DENIED));
		// A pause and resume alone must not ask again; the very same request object shows no new
		// request was made while the explanation is up.
		controller.pause().resume();
		assertTrue(shadowOf(splash).getLastRequestedPermission() == asked);
		// Backing out of the explanation and returning through Home is what must produce a new
		// request.
		asked = askedAgainAfterBack(controller, ShadowAlertDialog.getLatestAlertDialog(), asked);
		splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results(PackageManager.PERMISSION_DENIED));
		// After a second denial, the dialog's positive button must start a fresh request once the
		// main looper has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
		assertTrue(again != asked);

		// Permissions are granted in the shadow application before the answer arrives, so anything
		// the splash checks afterwards sees them granted; asked() consumes the queued starts up to
		// the first that is not a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		asked(splash);
		splash.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, results(PackageManager.PERMISSION_GRANTED));
		// With everything granted and no account stored, the splash goes on to dsfdsf.
		assertEquals(dsfdsf.class, TestSupport.nextScreen().getClass());
	}

	@Test
	public void a1PermissionsDeniedForGoodLeadToTheAppSettings() {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		WelcomeActivity splash = controller.get();
		ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		// No rationale flag here, so the denial takes the path where the permissions are treated
		// as refused for good.
		splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results(PackageManager.PERMISSION_DENIED));
		controller.pause().resume();
		assertTrue(shadowOf(splash).getLastRequestedPermission() == asked);
		asked = askedAgainAfterBack(controller, ShadowDialog.getLatestDialog(), asked);
		// The second denial leads to a support AlertDialog whose positive button must send the
		// user to the system settings.
		splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results(PackageManager.PERMISSION_DENIED));
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The started intent must be the app's details page: action
		// ACTION_APPLICATION_DETAILS_SETTINGS with data "package:" followed by the app's package
		// name.
		Intent settings = asked(splash);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + splash.getPackageName(), settings.getDataString());

		// Any further queued start is dropped and the permissions are granted as if done in
		// settings; coming back through stop, restart and resume must carry the splash on to
		// dsfdsf without another permission answer.
		asked(splash);
		grantPermissions();
		controller.pause().stop().restart().resume();
		assertEquals(dsfdsf.class, TestSupport.nextScreen().getClass());
	}

	@Test
	public void a2SplashShowsAWrongPasswordOnItsButtonKeepsTheAccountAndOpensMain() throws Exception {
		// The account is stored with the password "wrong", so the login the splash starts fails.
		TestSupport.addAccount(TestSupport.newAccount("splash"), "wrong");
		grantPermissions();
		WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The services the splash asked for are started here, so the stored account really tries
		// to log in.
		TestSupport.startServices();
		Button ok = (Button) splash.findViewById(R.id.account_ok);
		// The failure is shown as the text of the splash's account_ok button.
		shows(ok, splash.getString(R.string.Thepasswordisincorrect));
		Activity main = TestSupport.nextScreen();
		assertEquals(MainActivity.class, main.getClass());
		// Three seconds of main-looper time later, the main screen must still be open and the
		// account still stored and enabled.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertFalse(main.isFinishing());
		assertEquals(1, accounts());

		ok.performClick();
		// The button that shows the error leads to rxsem; it is checked by class name from the
		// started intent.
		assertEquals(rxsem.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void a3SignUpChecksItsFieldsAndRefusesATakenName() throws Exception {
		Activity signUp = launch();
		EditText name = (EditText) signUp.findViewById(R.id.input_name);
		EditText password = (EditText) signUp.findViewById(R.id.input_password);
		EditText again = (EditText) signUp.findViewById(R.id.input_repassword);
		// Each row is {name, password, repeat} with a single fault: a two-letter name, a "$", a
		// space, a three-character password, and repeats that differ; fields[i] and errors[i] give
		// where and what row i must show.
		String[][] mistakes = { { "ab", "secret1", "secret1" }, { "ab$cd", "secret1", "secret1" },
				{ "ab cd", "secret1", "secret1" }, { "abcd", "123", "123" }, { "abcd", "secret1", "secret2" } };
		EditText[] fields = { name, name, name, password, again };
		int[] errors = { R.string.Accountnameistooshortminimum, R.string.Donotusestrangesymbols,
				R.string.Theaccountmustnotcontainanyspace, R.string.Passwordcharacters, R.string.Thetwopasswordsdonotmatch };
		for (int i = 0; i < mistakes.length; i++) {
			fill(signUp, mistakes[i]);
			// String.valueOf turns a CharSequence error into a String and turns a missing error
			// into "null", so a missing message fails the comparison instead of throwing.
			assertEquals(signUp.getString(errors[i]), String.valueOf(fields[i].getError()));
		}

		// The local part of a JID from TestSupport.newAccount is entered, so the server already
		// knows the name.
		String taken = TestSupport.newAccount("taken").split("@")[0];
		fill(signUp, taken, TestSupport.PASSWORD, TestSupport.PASSWORD);
		// Waits up to 400 × 50 ms = 20 s for the service's "tmp" connection; the next line would
		// throw a NullPointerException if it never appears.
		for (int i = 0; i < 400 && MelodyService.getInstance().getConnection("tmp") == null; i++)
			Thread.sleep(50);
		AtomicBoolean sentOnMain = new AtomicBoolean();
		// The interceptor records whether any outgoing packet is sent on the main thread; the
		// later assertion requires the sign-up traffic to stay off the UI thread.
		MelodyService.getInstance().getConnection("tmp").addPacketInterceptor(p -> {
			if (Looper.myLooper() == Looper.getMainLooper())
				sentOnMain.set(true);
		}, null);
		shows((Button) signUp.findViewById(R.id.btn_signup), signUp.getString(R.string.Thisnameisalreadyregistered));
		assertFalse(sentOnMain.get());
		// A refused name must leave no enabled account behind.
		assertEquals(0, accounts());
	}

	@Test
	public void a4SignUpWithTheServersFormRegistersTheAccount() throws Exception {
		Activity login = openLogin();
		View restore = login.findViewById(R.id.restpass);
		ViewGroup buttons = (ViewGroup) restore.getParent();
		// The control for the server's form has no id used here, so it is found as the sibling
		// right after the restpass view in the same parent.
		buttons.getChildAt(buttons.indexOfChild(restore) + 1).performClick();
		Activity form = TestSupport.nextScreen();
		assertEquals(DataFormActivity.class, form.getClass());
		// The "regnew" extra marks the opened form as a new registration.
		assertTrue(form.getIntent().getBooleanExtra("regnew", false));

		// A clock-based name avoids clashes between runs: a time of 1700000123456 ms gives
		// 1700000123456 % 100000000 = 123456, so the name is "form123456".
		String name = "form" + System.currentTimeMillis() % 100000000;
		// The form's fields arrive from the server after the screen opens, so the test waits until
		// a "username" field can be found.
		until(() -> after(form, "username") != null);
		((EditText) after(form, "username")).setText(name);
		((EditText) after(form, "password")).setText(TestSupport.PASSWORD);
		views(form, form.getString(R.string.form_submit)).get(0).performClick();
		// Success is reported only as the form_registered toast, so the test waits for that text.
		until(() -> form.getString(R.string.form_registered).equals(ShadowToast.getTextOfLatestToast()));
		// A peer connection for the new JID is opened and closed at once.
		TestSupport.peer(name + "@" + TestSupport.DOMAIN).disconnect();
	}

	@Test
	public void a5LoginRefusesAWrongPasswordThenLogsIn() throws Exception {
		Activity login = openLogin();
		String jid = TestSupport.newAccount("login");
		EditText password = (EditText) login.findViewById(R.id.account_password);
		Button ok = (Button) login.findViewById(R.id.account_ok);
		((EditText) login.findViewById(R.id.account_jid)).setText(jid.split("@")[0]);
		password.setText("wrong");
		ok.performClick();
		// A wrong password is shown on the ok button and stores no account.
		shows(ok, login.getString(R.string.Thepasswordisincorrect));
		assertEquals(0, accounts());

		password.setText(TestSupport.PASSWORD);
		ok.performClick();
		assertEquals(MainActivity.class, TestSupport.nextScreen().getClass());
		assertTrue(MelodyService.getInstance().isConnected());
		// After the right password, the service must be connected with the full JID as its
		// account.
		assertEquals(jid, MelodyService.accountJid);
	}

	@Test
	public void a5LoginChecksItsFieldsAndTheServer() {
		Activity login = openLogin();
		EditText name = (EditText) login.findViewById(R.id.account_jid);
		EditText password = (EditText) login.findViewById(R.id.account_password);
		Button ok = (Button) login.findViewById(R.id.account_ok);
		// Each click clears one fault: an empty name errors on the name field, a missing password
		// errors on the password field, and a JID on another domain gives a toast and stores
		// nothing.
		ok.performClick();
		assertEquals(login.getString(R.string.Pleaseaddyouraccount), String.valueOf(name.getError()));
		name.setText("someone");
		ok.performClick();
		assertEquals(login.getString(R.string.Enterthepassword), String.valueOf(password.getError()));
		name.setText("someone@other.example");
		password.setText(TestSupport.PASSWORD);
		ok.performClick();
		assertEquals(login.getString(R.string.Youenteredthewrongaccount), ShadowToast.getTextOfLatestToast());
		assertEquals(0, accounts());
	}

	@Test
	public void a6RestorePasswordFindsTheAccountByItsVCardEmail() throws Exception {
		String name = TestSupport.newAccount("lost").split("@")[0];
		XMPPConnection owner = TestSupport.peer(name + "@" + TestSupport.DOMAIN);
		VCard card = new VCard();
		card.setEmailHome(name + "@mail.example");
		card.save(owner);
		owner.disconnect();
		Activity login = openLogin();
		login.findViewById(R.id.restpass).performClick();
		Activity restore = TestSupport.nextScreen();
		assertEquals(restpas.class, restore.getClass());
		Button send = (Button) restore.findViewById(R.id.send_pin_button);
		send.performClick();
		// An empty email field is refused at once with the "Error" toast.
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		EditText email = (EditText) restore.findViewById(R.id.pin_email_tv);
		email.setText(name + "@mail.example");
		send.performClick();
		// The lookup answers later, so the test waits for the toast to change; trim() ignores
		// surrounding whitespace in the message.
		until(() -> !"Error".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("A new password for " + name + " will be sent to " + name + "@mail.example",
				ShadowToast.getTextOfLatestToast().trim());
		// Putting "nobody" in front keeps the mail domain but matches no vCard, so the "No
		// account" toast must come back.
		email.setText("nobody" + name + "@mail.example");
		send.performClick();
		until(() -> ShadowToast.getTextOfLatestToast().startsWith("No account"));
		assertEquals("No account has the address nobody" + name + "@mail.example", ShadowToast.getTextOfLatestToast().trim());
	}

	@Test
	public void a7AccountsMenuLogsOutAndOpensLogin() throws Exception {
		// The signed-in account must reach MainActivity from the splash before the menu is used.
		TestSupport.signIn(TestSupport.newAccount("switch"));
		grantPermissions();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Activity main = TestSupport.nextScreen();
		assertEquals(MainActivity.class, main.getClass());
		shadowOf(main).clickMenuItem(R.id.accounts);
		assertFalse(MelodyService.getInstance().isConnected());
		// The query has no selection, so it counts disabled accounts as well; the menu must leave
		// no account row at all.
		Cursor all = main.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, null, null, null);
		assertEquals(0, all.getCount());
		all.close();
		assertEquals(rxsem.class, TestSupport.nextScreen().getClass());
	}

	@Test
	public void a8AddingAnAccountInAndroidSettingsOpensLogin() throws Exception {
		// The test calls the authenticator itself, so the ACCOUNT_MANAGER permission is granted to
		// the app first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
		// Binding AuthenticationService with the authenticator action and wrapping the returned
		// binder gives the same IAccountAuthenticator interface AccountManager talks to.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(AuthenticationService.class, bind).create().get().onBind(bind));
		// A one-element array lets the anonymous callback hand back its bundle; result[0] is read
		// right after the call, so addAccount must answer before it returns.
		final Bundle[] result = new Bundle[1];
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle b) {
				result[0] = b;
			}

			public void onRequestContinued() {
			}

			public void onError(int code, String message) {
			}
		}, "org.alvenex", null, null, new Bundle());
		// The reply's KEY_INTENT is the screen to open; started as rxsem, it must keep the
		// authenticator response extra and show the JID field.
		Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
		Activity login = Robolectric.buildActivity(rxsem.class, intent).setup().get();
		assertNotNull(login.getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
		assertNotNull(login.findViewById(R.id.account_jid));
	}

	/** The first screen the activity opened after Android's permission requests. */
	private static Intent asked(Activity activity) {
		// Robolectric records ACTION_REQUEST_PERMISSIONS starts in the same queue, so they are
		// skipped; the result is null once the queue is empty.
		Intent i;
		while ((i = shadowOf(activity).getNextStartedActivity()) != null
				&& PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()))
			;
		return i;
	}

	/** Back on the splash's permission dialog, then Home and return: the splash asks again. */
	private static ShadowActivity.PermissionsRequest askedAgainAfterBack(ActivityController<WelcomeActivity> controller,
			android.app.Dialog dialog, ShadowActivity.PermissionsRequest before) {
		// Idling the main looper lets the dialog's dismissal callbacks run before the lifecycle
		// moves on.
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().restart().resume();
		ShadowActivity.PermissionsRequest again = shadowOf(controller.get()).getLastRequestedPermission();
		assertTrue(again != before);
		return again;
	}

	private static void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
	}

	private static int[] results(int result) {
		// Gives one copy of the result per permission, matching the length of
		// requestedPermissions.
		int[] r = new int[PERMISSIONS.length];
		java.util.Arrays.fill(r, result);
		return r;
	}

	/** The launcher with permissions granted and no account: the sign-up screen. */
	private static Activity launch() {
		grantPermissions();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		return TestSupport.nextScreen();
	}

	/** Sign-up's link to the login screen. */
	private static Activity openLogin() {
		launch().findViewById(R.id.link_login).performClick();
		Activity login = TestSupport.nextScreen();
		assertEquals(rxsem.class, login.getClass());
		return login;
	}

	private static void fill(Activity signUp, String... values) {
		((EditText) signUp.findViewById(R.id.input_name)).setText(values[0]);
		((EditText) signUp.findViewById(R.id.input_password)).setText(values[1]);
		((EditText) signUp.findViewById(R.id.input_repassword)).setText(values[2]);
		signUp.findViewById(R.id.btn_signup).performClick();
	}

	private static int accounts() {
		// Only rows with enabled = '1' count, so an account kept but disabled is not counted.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null,
				"enabled = '1'", null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Waits until the button shows the text (it shows it for about a second). */
	private static void shows(Button button, String text) {
		// The text must be caught while the button still shows it; contentEquals compares against
		// the CharSequence directly.
		until(() -> text.contentEquals(button.getText()));
	}
}
