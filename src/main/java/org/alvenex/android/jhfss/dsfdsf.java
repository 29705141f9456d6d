/*
 * Sign-up screen that checks a name and a password typed twice, then registers a new account on a
 * fixed XMPP server in three steps. First, SignUpTask opens a connection in the background and
 * stores it in MelodyService under "tmp". Next, registerAccount sends a Registration IQ over that
 * connection on its own thread. Finally, a UI-thread handler either shows the error on the sign-up
 * button or replaces the enabled account row in the provider and restarts MelodyService. Views,
 * the spinner and the current activity sit in static fields, so the static onSignUpSuccess and
 * onSignUpError can reach them.
 */
package org.alvenex.android.jhfss;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.ybq.android.spinkit.style.ThreeBounce;

import org.alvenex.R;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mass.restpas;
import org.alvenex.android.mass.rxsem;
import org.alvenex.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Registration;
import other.melody.ejabberd.packet.XMPPError;

public class dsfdsf extends AccountAuthenticatorActivity {

	 /**
	  * Each onCreate overwrites these static view references, and the static callbacks below read
	  * them. They therefore always point at the views of the latest instance.
	  */
	 private static EditText nameInput;
	 private RelativeLayout layout;

	 private static EditText passwordInput;

	 private static EditText repasswordInput;

	 private static Button signUpButton;

	 private static Button restorePasswordButton;
	 private static Button loginButton;

	 /**
	  * Holds the latest created instance. onSignUpSuccess uses it to start MainActivity and finish
	  * this screen.
	  */
	 public static Activity activity;
  
	 /**
	  * Spinner drawn at the right edge of the sign-up button. It starts once a sign-up is
	  * submitted, and the result paths stop it.
	  */
	 private static ThreeBounce loadingDrawable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		// Opens restpas with a slide transition. This screen stays on the back stack, unlike the
		// rxsem link below, which finishes it.
		restorePasswordButton = findViewById(R.id.restpass);
		restorePasswordButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(dsfdsf.this.getApplicationContext(), restpas.class);

				dsfdsf.this.startActivity(intent);

				dsfdsf.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		layout = findViewById(R.id.relativeLayout);
		activity = this;

		nameInput = findViewById(R.id.input_name);
		passwordInput = findViewById(R.id.input_password);
		repasswordInput  = findViewById(R.id.input_repassword);
		signUpButton = findViewById(R.id.btn_signup);
		loginButton = findViewById(R.id.link_login);
	// Caps the account name at 100 characters as it is typed.
	nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		nameInput.setLineSpacing(2.0F, 1.0F);
		Animation zoomOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out_animation);
		Animation buttonAnimation = AnimationUtils.loadAnimation(this, R.anim.okbutton);
		Animation inTop2Animation = AnimationUtils.loadAnimation(this, R.anim.in_top2);
		Animation inTopAnimation = AnimationUtils.loadAnimation(this, R.anim.in_top);
		Animation outBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.out_bottom);
		loginButton.startAnimation(buttonAnimation);
		signUpButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dsfdsf.this.attemptSignUp();
			}
		});
		// Bounds must be set before setCompoundDrawables, which uses them as the drawable's size,
		// here a 100x100 square. A colour of -1 is 0xFFFFFFFF, which is opaque white.
		loadingDrawable = new ThreeBounce();
		loadingDrawable.setBounds(0, 0, 100, 100);
		loadingDrawable.setColor(-1);
		signUpButton.setCompoundDrawables(null, null, loadingDrawable, null);
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(dsfdsf.this.getApplicationContext(), rxsem.class);
				dsfdsf.this.startActivity(intent);
				dsfdsf.this.finish();
				dsfdsf.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		signUpButton.startAnimation(buttonAnimation);
		layout.startAnimation(outBottomAnimation);
		((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameInput.getWindowToken(), 0, null);
		((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordInput.getWindowToken(), 0, null);

	}




	/**
	 * Public and static, so it needs no instance. It shows the message on the button, then after
	 * 600 ms starts MainActivity from the stored activity and finishes it. new Handler() binds to
	 * the calling thread's looper, so this must run on the UI thread.
	 */
	public static void onSignUpSuccess(Context context, String message){
		    loadingDrawable.stop();
		    signUpButton.setText(message);
		    Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		      @Override
		      public void run() {
		        Intent goToMain = new Intent(activity,MainActivity.class);
		        activity.startActivity(goToMain);
		        activity.finish();
		      }
		    }, 600);
		  }

		  /**
		   * Shows the error on the button for 1.4 s, swapping any text that contains "401" for the
		   * incorrect-password string, then restores the sign-up label. It also removes the
		   * account named by MelodyService.accountJid from the service.
		   */
		  public static void onSignUpError(Context context, String error){
		    loadingDrawable.stop();
		    String message = error;
		    if(error.contains("401")) message = MeloDyTalkApp.getAppString(R.string.Thepasswordisincorrect);
		    signUpButton.setText(message);
		    Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		      @Override
		      public void run() {
		        signUpButton.setText(R.string.new_reg);
		      }
		    }, 1400);
				MelodyService.getInstance().removeAccount(MelodyService.accountJid);
		  }


	/**
	 * The checks run in order and stop at the first failure, each setting an error on its own
	 * field. The name needs at least 3 characters, no @ ^ & % $ and no space. The password needs
	 * at least 4 characters and must match the repeat. For example, "ab" fails the length check,
	 * while "a b" passes length and symbols but fails the space check.
	 */
	public void attemptSignUp() {
		String name = nameInput.getText().toString();
		String pass = passwordInput.getText().toString();
		String repass = repasswordInput.getText().toString();
		if (name.isEmpty() || name.length() < 3) {
			nameInput
					.setError(getString(R.string.Accountnameistooshortminimum));
			return;
		}
		if (name.contains("@") || name.contains("^") || name.contains("&")
				|| name.contains("%") || name.contains("$")) {
			nameInput.setError(getString(R.string.Donotusestrangesymbols));
			return;
		}
		if (name.contains(" ")){
			nameInput.setError(getString(R.string.Theaccountmustnotcontainanyspace));
			return;
		}
		nameInput.setError(null);
		if (pass.isEmpty() || pass.length() < 4) {
			passwordInput.setError(getString(R.string.Passwordcharacters));
			return;
		}
		if (!pass.equals(repass)) {
			repasswordInput.setError(getString(R.string.Thetwopasswordsdonotmatch));
			return;
		}
		passwordInput.setError(null);
		repasswordInput.setError(null);
		((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameInput.getWindowToken(), 0, null);
		((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordInput.getWindowToken(), 0, null);
		// The task gets no parameters; name and password travel in its fields. onPreExecute has
		// already set the connecting label on this thread by the time the spinner starts.
		new SignUpTask(name,pass).execute(new String[0]);
		loadingDrawable.start();

	}

	/**
	 * Runs connect off the UI thread, then continues with registerAccount from onPostExecute. Its
	 * Object type parameters are bridged to Void by casts.
	 */
	private class SignUpTask extends AsyncTask<Object, Object, Object>{

		private String username;
		private String password;

		public SignUpTask(String username, String password) {
			this.username = username;
			this.password = password;
		}

		/**
		 * Opens a new connection and stores it in MelodyService under "tmp", where registerAccount
		 * looks it up. On XMPPException it cancels the task without interrupting it, so AsyncTask
		 * calls onCancelled instead of onPostExecute and registration is never attempted. The UI
		 * thread then shows a toast, stops the spinner and resets the label after 1.4 s.
		 */
		protected Void connect(String... args) {
			XMPPConnection connection = new XMPPConnection("messenger.example");
			try {
				connection.connect();
			} catch (XMPPException e) {
				e.printStackTrace();
				cancel(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Toast.makeText(dsfdsf.this, getString(R.string.Unablelater),
									Toast.LENGTH_LONG).show();
							loadingDrawable.stop();
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									signUpButton.setText(getString(R.string.new_reg));
								}
							}, 1400);
						} catch (RuntimeException e2) {
							e2.printStackTrace();
						}
					}
				});
				return null;
			}
			MelodyService.getInstance().putConnection("tmp", connection);
			return null;
		}

		/**
		 * Reached only when connect did not cancel the task. It hands off to registerAccount,
		 * which does its network work on a separate thread.
		 */
		protected void handleResult( Void result) {
			super.onPostExecute(result);
			signUpButton
					.setText(getString(R.string.Accountisbeingcreated));
			registerAccount(username, password);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			signUpButton.setText(R.string.Connectingtoserver);
		}

		@Override
		protected Object doInBackground(Object[] params) {
				// The String[] cast holds because execute was given an empty String[], which
				// AsyncTask passes through as params.
				return connect((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
				this.handleResult((Void) result);
		}
	}
	/**
	 * Sends the Registration IQ on a plain thread and waits up to 5000 ms for a reply, then
	 * handles the outcome on the UI thread. If the "tmp" connection is missing or no reply comes,
	 * the spinner stops and the label resets. An error reply shows its message. Success replaces
	 * the stored account and restarts the service.
	 */
	public void registerAccount(final String username, final String password) {
		new Thread() {
			@Override
			public void run() {
				// The current time in milliseconds serves as the packet ID, so the PacketIDFilter
				// collector matches only the reply to this request.
				String id = System.currentTimeMillis() + "";
				Registration reg = new Registration();
				reg.setPacketID(id);
				reg.setType(IQ.Type.SET);
				reg.setTo("messenger.example");
				// Both values are escaped before being inlined, so characters such as < or & in
				// the password cannot break the XML fragment.
				reg.addRequiredFieldu("<username>" + escapeXml(username)
						+ "</username>" + "<password>" + escapeXml(password)
						+ "</password>");
				final XMPPConnection conn = melodyService.getConnection("tmp");
				IQ reply = null;
				if (conn != null) {
					// The collector is created before the packet is sent, so a fast reply is
					// already being collected when it arrives.
					final PacketCollector collector = conn
							.createPacketCollector(new PacketIDFilter(id));
					conn.sendPacket(reg);
					reply = (IQ) collector.nextResult(5000);
					collector.cancel();
				}
				final IQ result = reply;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (conn != null) {
							if (result == null) {
								loadingDrawable.stop();
								signUpButton.setText(getString(R.string.new_reg));
								return;
							}
							XMPPError error = result.getError();
							// error code 409 == account already registered
							if (error != null) {
								int errorCode = error.getCode();
								String errorType = error.getCondition();
								String message = error.getMessage();
								if (errorCode == 409) {
									message = getString(R.string.Thisnameisalreadyregistered);
								}
								loadingDrawable.stop();
								signUpButton.setText(message);
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										signUpButton.setText(getString(R.string.new_reg));
									}
								}, 1400);
								return;
							}
							// Success path: every enabled account row and all cache rows are
							// deleted before the insert, leaving the new account as the only
							// enabled row.
							getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, "enabled = '1'", null);
							getContentResolver().delete(MelodyProvider.CACHE_URI, null, null);
							ContentValues values = new ContentValues();
							// The JID is the name plus the same domain the registration was sent
							// to. The new row uses port 5222 with TLS and SASL on and compression
							// off.
							values.put("jid", username+"@messenger.example");
							values.put("password",password);
							values.put("resource", "new");
							values.put("server", "messenger.example");
							values.put("port", 5222);
							values.put("enabled", "1");
							values.put("tls", "1");
							values.put("sasl", "1");
							values.put("compression", "0");
							values.put("nick", "");
							getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);
							// Accounts are loaded when the service has none and reloaded
							// otherwise. After that the service is stopped and started again
							// before the connection starts.
							if(melodyService.hasNoAccounts()) melodyService.loadAccounts();
							else melodyService.reloadAccounts();

							stopService(new Intent(dsfdsf.this,MelodyService.class));
							startService(new Intent(dsfdsf.this,MelodyService.class));
							MelodyService.loginMode = 2;

							melodyService.startConnection() ;
						} else {
							loadingDrawable.stop();
							signUpButton.setText(getString(R.string.new_reg));
						}
					}
				});


			}
		}.start();
	}

	// escapes user input before it is embedded into the registration XML
	private static String escapeXml(String text) {
		// The & is replaced first so the entities added by the later replacements are not escaped
		// again. For example, a<b&c becomes a&lt;b&amp;c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}


	/**
	 * Hides the soft keyboard of the window that holds v. Its public void (View) signature fits an
	 * onClick handler.
	 */
	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	/**
	 * Runs at construction, before onCreate, so MelodyService.getInstance() is read at that point.
	 * registerAccount uses this field.
	 */
	private MelodyService melodyService = MelodyService.getInstance();
}
