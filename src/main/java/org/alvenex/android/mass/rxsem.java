/*
 * Login screen that saves the entered account as a row in MelodyProvider's accounts table and asks
 * MelodyService to connect with it. attemptLogin checks the fields and adds the fixed server
 * domain to bare user names. It then replaces the enabled account row, wiping stored messages,
 * chats and roster when the account changes, and connects or reconnects the service. The views and
 * the current activity are kept in static fields, so the static showSuccess and showError can
 * animate the outcome without an activity reference. onResume refills the fields from a stored
 * enabled account, and ConnectTask opens a raw connection to start registration.
 */
package org.alvenex.android.mass;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daasuu.library.Container;
import com.dd.CircularProgressButton;

import java.security.MessageDigest;
import java.util.Timer;

import org.alvenex.R;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.ThemeColors;
import org.alvenex.android.jhfss.dsfdsf;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;

public class rxsem extends AccountAuthenticatorActivity {
    /**
     * Static so showSuccess and showError can reach it; each onCreate points these static view
     * fields at the views of the newest instance.
     */
    static CircularProgressButton loginButton;
    public static EditText jidField;
    private static Button okButton;
    /**
     * Set in onCreate; showSuccess uses it to start MainActivity and then finish this screen.
     */
    public static Activity currentActivity;
    private static Button restorePasswordButton;
    private RelativeLayout rootLayout;
    private Button registerButton;
    private EditText passwordField;
    private static ProgressBar progressBar;
    private static Timer timer = new Timer();
    /**
     * Refreshed in onCreate and onResume, and used there to post the entry animations;
     * attemptLogin looks the service up again into a local variable of its own.
     */
    private static MelodyService melodyService;
    private Container particleGroup = new Container();
    /**
     * First eight hex characters of the MD5 of the device's ANDROID_ID, set in onCreate and
     * appended to the resource string stored with the account.
     */
    public static String deviceId;


    /**
     * Hashes the string's platform-default bytes and writes each digest byte as lowercase hex
     * through Integer.toHexString without padding, so a byte 0x0A adds only "a" and the result can
     * be shorter than 32 characters; any exception returns an empty string.
     */
    public  static  String md5(String string){
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte byteData : messageDigest)
                hexString.append(Integer.toHexString(0xFF & byteData));
            return hexString.toString();
        } catch (Throwable e) {

        }
        return "";
    }

    /**
     * The body is empty, so status messages passed here are not shown on this screen.
     */
    static public void showStatus(final Context context, final String message) {

            }


    /**
     * Resets the progress button, swaps it for okButton showing the message after 400 ms, then
     * after 600 ms opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the login screen.
     * new Handler() binds to the calling thread's looper, so the caller must be on a thread that
     * has one, normally the main thread.
     */
    static public void showSuccess(final Context context, final String message) {
        loginButton.setProgress(0);
        loginButton.setText("");
        final Handler textHandler = new Handler();
        textHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loginButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                okButton.setText(message);
            }
        }, 400);
        final Handler openHandler = new Handler();
        openHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                currentActivity.startActivity(new Intent(currentActivity,
                        MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                currentActivity.finish();
            }
        }, 600);


    }

    /**
     * Any error text containing 401 is replaced by the localized wrong-password string; for
     * example, "401 not-authorized" becomes that message. okButton shows the error from 400 ms and
     * the login label again at 1400 ms. MelodyService is also asked to remove the account held in
     * MelodyService.accountJid.
     */
    static public void showError(Context context, final String error) {
        String shownError = error;
        if (shownError.contains("401")) {
            shownError = loginButton.getContext().getString(R.string.Thepasswordisincorrect);
        }
        loginButton.setProgress(0);
        loginButton.setText("");
        final Handler textHandler = new Handler();
        // Copied into a final local because the Runnable can capture only effectively final
        // variables, and shownError is reassigned above.
        final String errorCopy = shownError;
        textHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                loginButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                okButton.setText(errorCopy);
            }
        }, 400);
        final Handler labelHandler = new Handler();
        labelHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                okButton.setText(R.string.login_a);
            }
        }, 1400);
        MelodyService.getInstance().removeAccount(MelodyService.accountJid);

    }

    /**
     * Joins column 1 of every enabled account row with no separator, so with one row the result is
     * that row's value and with none it is empty. Callers test its length and compare it with a
     * jid. Column 1 is read by position, so the result depends on the provider's column order.
     */
    public String loadEnabledAccounts() {
        String jids = "";
        Cursor cursor;

        cursor = getContentResolver().query(
                MelodyProvider.ACCOUNTS_URI,
                null,
                "enabled = '1'",
                null, null);
        StringBuffer sb = new StringBuffer();

        while (cursor.moveToNext()) {
            sb.append(cursor.getString(1));

        }
        cursor.close();
        jids = sb.toString();
        return jids;

    }

    /**
     * The enabled accounts are read before any row changes, because the branch taken below depends
     * on whether an account was already enabled.
     */
    public void attemptLogin() {
        final MelodyService melodyService = MelodyService.getInstance();

        Intent intent = new Intent(rxsem.this, MelodyService.class);
        startService(intent);
        String enabledAccounts = loadEnabledAccounts();
        final String username = jidField.getText().toString();
        String password = passwordField.getText().toString();
        // Limits both fields to 100 characters for later typing; username and password were read
        // above, so this attempt uses the full text.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(100);
        jidField.setFilters(filters);
        passwordField.setFilters(filters);
        jidField.setLineSpacing(2, 1);
        passwordField.setLineSpacing(2, 1);

        EditText focusView = null;

            // User names shorter than two characters flag the jid field; an empty password falls
            // through to the last branch and flags the password field instead.
            if (username.length() < 2) {
                jidField.setError(getString(R.string.Pleaseaddyouraccount));
                focusView = jidField;
                focusView.setHintTextColor(Color.parseColor("#110F10"));
            } else if (password.length() >= 1) {

                String jid = username;
                // A bare name such as "user1" gets the fixed domain appended; a name that already
                // contains @ is kept as typed.
                if(!jid.contains("@")){
                    jid+="@messenger.example";
                }

                // Only jids containing the fixed domain go on; any other server shows the
                // wrong-account toast and nothing is stored.
                if (jid.contains("messenger.example")) {

                        // Starts the spinner only from the idle state at 0, so a repeated tap
                        // while it is in progress does not restart it.
                        if(loginButton.getProgress() == 0) {
                            loginButton.setVisibility(View.VISIBLE);
                            okButton.setVisibility(View.GONE);
                            loginButton.setProgress(50);
                        }
                    // Row for the account: fixed host, port 5222, the tls, sasl and compression
                    // flags set to 1, enabled set to 1, and a resource string ending in deviceId.
                    ContentValues values = new ContentValues();
                    values.put("jid", jid);
                    values.put("password", password);
                    values.put("resource", "Messenger App_[1.1.1]_"+deviceId);
                    values.put("server", "messenger.example");
                    values.put("port", 5222);
                    values.put("enabled", "1");
                    values.put("tls", "1");
                    values.put("sasl", "1");
                    values.put("compression", "1");
                    values.put("nick", "");

                        // Fewer than two characters means no enabled account is stored. If a row
                        // for this jid already exists, for example a disabled one, messages and
                        // enabled rows are cleared before the insert. Otherwise the row is
                        // inserted and the service is told an account was created.
                        if (enabledAccounts.length() < 2) {
                            Cursor cur = getContentResolver().query(
                                    MelodyProvider.ACCOUNTS_URI,
                                    null,
                                    "jid = ?",
                                    new String[]{jid}, null);
                            if (cur != null) {
                                if (cur.getCount() != 0) {
                                    cur.close();

                                    getContentResolver().delete(MelodyProvider.MESSAGES_URI, null, null);
                                    getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, "enabled = '1'", null);
                                    getContentResolver().insert(
                                            MelodyProvider.ACCOUNTS_URI, values);
                                }

                                else {

                                    getContentResolver().insert(
                                            MelodyProvider.ACCOUNTS_URI, values);

                                    MelodyService.getInstance().onAccountCreated(jid);
                                    MelodyService.loginState=1;
                                }
                            } else {

                                getContentResolver().insert(
                                        MelodyProvider.ACCOUNTS_URI, values);
                                MelodyService.getInstance().onAccountCreated(jid);
                                MelodyService.loginState=1;
                            }

                        } else {
                            // An enabled account already exists. Switching to a different jid
                            // first wipes messages, chats and roster; logging in again as the same
                            // jid keeps them. In both cases the enabled row is replaced with the
                            // new values, so a changed password is saved.
                            if (!enabledAccounts.equals(jid)) {
                                getContentResolver().delete(MelodyProvider.MESSAGES_URI, null, null);
                                getContentResolver().delete(MelodyProvider.CHATS_URI, null, null);
                                getContentResolver().delete(MelodyProvider.ROSTER_URI, null, null);
                            }
                            getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, "enabled = '1'", null);
                            getContentResolver().insert(
                                    MelodyProvider.ACCOUNTS_URI, values);

                        }


                    InputMethodManager passwordFieldImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    passwordFieldImm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0, null);

                    InputMethodManager jidFieldImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    jidFieldImm.hideSoftInputFromWindow(jidField.getWindowToken(), 0, null);

                    // loginState is set to 1 on every path that reaches here. An already connected
                    // service is reconnected, and otherwise a first connection is started.
                    MelodyService.loginState = 1;
                    if(melodyService.isConnected())
                    melodyService.reconnect();
                    else
                    melodyService.connect();

                } else {
                    Toast.makeText(rxsem.this, getString(R.string.Youenteredthewrongaccount), Toast.LENGTH_LONG).show();
                }
            } else {
                passwordField.setError(getString(R.string.Enterthepassword));
                focusView = passwordField;
                focusView.setHintTextColor(Color.parseColor("#110F10"));
            }

    }

    /**
     * Has the View parameter of a click handler; it starts ConnectTask against the fixed server to
     * begin registering a new account.
     */
    public void natooooz3(View v) {
        new ConnectTask("messenger.example").execute();
    }

    /**
     * Plays the back transition and finishes the activity; every branch of the cursor check ends
     * in finish(), closing the cursor when one was returned.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);//back
        Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
        if (cursor != null) {
            if (cursor.getCount() >= 1) {
                cursor.close();
                finish();

            } else {
                cursor.close();
                finish();
            }

        }else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        melodyService = MelodyService.getInstance();

        String androidId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
       // deviceId is set here so attemptLogin can build the resource string; substring(0, 8) needs
       // md5 to return at least eight characters.
       rxsem.deviceId=md5(androidId).substring(0, 8);
        currentActivity = this;
        final boolean lightTheme;
        // setTheme is called before setContentView so the layout is inflated with that style.
        if (lightTheme = ThemeColors.isLightTheme) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppTheme);
        }

        setContentView(R.layout.account);

        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
        alphaAnimation.setDuration(5000);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setFillAfter(true);
        final Animation okAnim = AnimationUtils.loadAnimation(this, R.anim.out_bottom);
        final Animation firstAnim = AnimationUtils.loadAnimation(this, R.anim.in_top2);
        rootLayout = findViewById(R.id.hh);
        okButton = findViewById(R.id.account_ok);
        registerButton=findViewById(R.id.reg);
        jidField = findViewById(R.id.account_jid);
        passwordField = findViewById(R.id.account_password);
        loginButton = findViewById(R.id.login);
        loginButton.setIndeterminateProgressMode(true);
        // okButton is the button shown while the screen is idle, so tapping it runs a login
        // attempt.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });


        // Cycles the progress button through its states: idle (0) starts the spinner at 50,
        // complete (100) returns to idle with "ok" on okButton, and any other value, such as 50
        // while spinning, jumps to 100 and shows the login label.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (loginButton.getProgress() == 0) {
                    loginButton.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.GONE);
                    loginButton.setProgress(50);
                } else if (loginButton.getProgress() == 100) {
                    loginButton.setProgress(0);
                    loginButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setText("ok");
                } else {
                    loginButton.setProgress(100);
                    loginButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setText(R.string.login_a);

                }

            }
        });
        // Opens restpas on top of this screen, which stays on the back stack so the user can
        // return to log in.
        restorePasswordButton = findViewById(R.id.restpass);
        restorePasswordButton.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(),
                                restpas.class);
                        rxsem.this.startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                    }
                });

        melodyService.post( new Runnable() {
            @Override
            public void run() {
                rootLayout.startAnimation(firstAnim);
                okButton.startAnimation(okAnim);
                registerButton.startAnimation(okAnim);

            }
        });

        // Opens the registration screen and finishes this one, unlike the restore-password button,
        // which keeps the login screen on the back stack.
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        dsfdsf.class);
                rxsem.this.startActivity(intent);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

            }
        });



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.back, menu);
        return true;
    }

    /**
     * Both the back and home items finish the activity and report the item as handled; any other
     * item gets the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Cursor cursor;
        int id = item.getItemId();

        if (id == R.id.back) {
            cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
            if (cursor != null) {
                if (cursor.getCount() >= 1) {
                }
                cursor.close();
            }finish();
            return true;

        }
        else  if(id==R.id.home) {
            cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
            if (cursor != null) {
                if (cursor.getCount() >= 1) {
                }
                cursor.close();
            }finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A stored enabled jid longer than five characters fills both fields with the jid and
        // password of the first enabled row, read by column name.
        if (loadEnabledAccounts().length() > 5) {
            this.setTitle("diiitttt");
            Cursor cursor;
            String jid = "";
            String password = "";

            cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI,
                    null,
                    "enabled = '1'",
                    null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    jid = cursor.getString(cursor.getColumnIndex("jid"));
                    password = cursor.getString(cursor.getColumnIndex("password"));
                }
                cursor.close();

            }
            jidField.setText(jid);
            passwordField.setText(password);
        }
        // Refreshes the static service reference each time the screen comes back to the
        // foreground.
        melodyService = MelodyService.getInstance();


    }

    /**
     * Opens a connection to the given server off the main thread. On success it stores the
     * connection in MelodyService under the key "tmp" and opens DataFormActivity for a new
     * registration with request code 10. On XMPPException the error toast is posted to the UI
     * thread and nothing else happens.
     */
    private class ConnectTask extends AsyncTask<String, Void, Void> {

        private String address;

        public ConnectTask(String address) {
            this.address = address;
        }

        @Override
        protected Void doInBackground(String... params) {
            XMPPConnection connection = new XMPPConnection(address);
            try {
                connection.connect();

            } catch (XMPPException e) {
                rxsem.this
                        .runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(rxsem.this, "لا يمكن الاتصال بلخادم حاليا", Toast.LENGTH_LONG).show();

                            }
                        });


                return null;
            }
            // The same "tmp" key is passed below as the account extra, which links the stored
            // connection to the form screen.
            MelodyService.getInstance().putConnection("tmp", connection);
            Intent intent = new Intent(rxsem.this,
                    DataFormActivity.class);
            intent.putExtra("account", "tmp");
            intent.putExtra("regnew", true);
            intent.putExtra("jid", address);
            rxsem.this.startActivityForResult(intent, 10);
            return null;
        }

        /**
         * Both callbacks only call the superclass; all of the work happens in doInBackground.
         */
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }
}
