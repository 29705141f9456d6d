/*
 * Acts as the launch screen: it shows an animated title and an account button and makes sure the
 * runtime permissions are granted. It then routes to MainActivity when an enabled account exists,
 * or to the dsfdsf activity otherwise. onResume calls checkPermissions, which requests anything
 * missing, and the answer comes back in onRequestPermissionsResult. While a follow-up dialog is
 * open, permissionsDenied stops onResume from asking again. The account button and loader sit in
 * static fields, so the static status helpers, called from elsewhere, can update the screen of the
 * most recent instance once onCreate and onResume have run.
 */
package org.alvenex.android.mass;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.style.FadingCircle;
import com.github.ybq.android.spinkit.style.Wave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alvenex.R;
import org.alvenex.android.CrashHandler;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.jhfss.dsfdsf;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.EventListener;
import org.alvenex.android.titanic.library.TitanicAnimator;
import org.alvenex.android.titanic.library.TitanicTextView;

public class WelcomeActivity extends AppCompatActivity implements EventListener {

    /**
     * Static and replaced on each onCreate; the static helpers null-check it because they can run
     * before any instance has set it.
     */
    private static Button okButton;
    private static Wave loader;
    private static SharedPreferences prefs;
    private WelcomePrefs prefsHolder;
    /**
     * Assigned only in onResume, and only once every permission is granted.
     */
    private static MelodyService melodyService;

    private ProgressBar progressBar;
    private boolean started = false;
    /**
     * Set when a permission request was denied: the dialogs shown then ask again, not onResume.
     * Closing one of them with Back clears it, so the next resume asks as a fresh launch does.
     */
    private boolean permissionsDenied = false;
    private final DialogInterface.OnCancelListener askAgainOnResume = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            permissionsDenied = false;
        }
    };

    /**
     * The button text change goes through melodyService.post and the loader start is posted to the
     * main looper. A NullPointerException, such as one from melodyService not being set yet, is caught
     * and printed.
     */
    public static void showStatusText(final Context context, final String message) {
        // Until onResume has assigned melodyService, this post call throws. The loader start below
        // is then skipped as well, because it comes after the post in the same try.
        try {
            melodyService.post( new Runnable() {
                                  @Override
                                  public void run() {
                                      if (okButton != null) {
                                          okButton.setText(message);
                                      }
                                  }
                              }
            );
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { // show progress
                @Override
                public void run() {
                    if (loader != null) {
                        loader.start();
                    }
                }
            }, 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both buttons share buttonHandler, which tells them apart by which, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; leaving with Back runs askAgainOnResume instead.
     */
    private void showDialog(String message, DialogInterface.OnClickListener buttonHandler) {
        AlertDialog.Builder alert = new AlertDialog.Builder(WelcomeActivity.this);
        alert.setMessage(message).setPositiveButton("OK", buttonHandler)
                .setNegativeButton("Cancel", buttonHandler).setOnCancelListener(askAgainOnResume).create().show();
    }

    /**
     * Stops the loader, then on the main thread shows the account button with an error text after
     * 400 ms. After 1400 ms it restores the fixed label, so the error stays visible for about one
     * second. The account for username is reset at once, before either delayed step runs.
     */
    public static void showError(final String username, final String errorText) {
        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loader != null) {
                        loader.stop();
                    }
                }
            }, 0);
            // An errorText containing 401 is shown as the localized wrong-password string instead
            // of the raw text. A null errorText throws here and lands in the catch, skipping both
            // text steps and the account reset, though the loader stop has already been posted.
            final boolean wrongPassword = errorText.contains("401");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (okButton != null) {
                        okButton.setVisibility(View.VISIBLE);
                    }
                    if (okButton != null) {
                        if (wrongPassword) {
                            okButton.setText(R.string.Thepasswordisincorrect);
                        } else {
                            okButton.setText(errorText);
                        }
                    }
                }
            }, 400);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (okButton != null) {
                        okButton.setText("الحساب");
                    }
                }
            }, 1400);
            MelodyService.getInstance().resetAccount(username);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other helpers, this sets the button text directly on the calling thread, so it
     * has to be called on the main thread; only the loader stop is posted.
     */
    public static void setStatusTextAndStop(Context c, String text) {
        try {
            if (okButton != null) {
                okButton.setText(text);
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loader != null) {
                        loader.stop();
                    }
                }
            }, 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views, stores the account button and a Wave loader drawable in the static fields,
     * installs the crash handler and registers with the event dispatcher. The permission check and
     * routing are left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDeviceInfo();
        setContentView(R.layout.activity_welcomeend);

        prefs = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);

        started = true;
        okButton = findViewById(R.id.account_ok);
        progressBar = findViewById(R.id.progresso);
        final FadingCircle progressIndet = new FadingCircle();
progressBar.setIndeterminateDrawable(progressIndet);
okButton.setText("Chat All Plus");
final TitanicTextView titanicTextView = findViewById(R.id.ddd);

        titanicTextView.setText("all plus");

        final Animation in = AnimationUtils.loadAnimation(this, R.anim.in_top);

titanicTextView.startAnimation(in);

        TitanicAnimator animator = new TitanicAnimator();
animator.start(titanicTextView);
        // The bounds must be set because setCompoundDrawables, unlike its WithIntrinsicBounds
        // variant, draws each drawable with the bounds it already has.
        loader = new Wave(); // progress drawable at the right side of account button
        loader.setBounds(0, 0, 100, 100);
        loader.setColor(Color.WHITE);
        okButton.setCompoundDrawables(null, null, loader, null);
        // A tap leaves for rxsem and finishes this activity, so Back does not return here.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), rxsem.class);
startActivity(intent);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        // From here on, any uncaught exception in the process goes to a CrashHandler bound to this
        // activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        prefsHolder = new WelcomePrefs(this);

        // Registered here and removed in onPause, while onEvent below does nothing with what it
        // receives.
        AppState.eventDispatcher.addListener(this, 1089);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which is
            // added above. Both are Lollipop APIs, hence the version check.
            window.setStatusBarColor(0xfff45d17);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.eventDispatcher.removeListener(this);
    }

    @Override
    public void onEvent(int className, String action, final Bundle args, final ChatMessage message) {
    }

    private void logDeviceInfo() {
        // SUPPORTED_ABIS exists only from Lollipop, so older devices read the single CPU_ABI field
        // instead.
        String primaryAbi = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];
        Log.e("fuck", primaryAbi + "");
        Log.e("zxcxz", "zxcxzc");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // 0x58 is the request code that checkPermissions passes, so only its results are handled.
        case 0x58:
            Map<String, Integer> perms = new HashMap<String, Integer>();

            // Every tracked permission starts as granted because checkPermissions requests only
            // the missing ones, and the loop below overwrites exactly those entries. For example,
            // with RECORD_AUDIO already held and four others requested, RECORD_AUDIO keeps its
            // default while the four take their real results.
            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

            perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);

            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
perms.put(Manifest.permission.READ_EXTERNAL_STORAGE,
                        PackageManager.PERMISSION_GRANTED);
            }
            perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

            // An empty grantResults, which the system returns for an interrupted request, changes
            // nothing and asks nothing here; the next onResume checks again.
            if (grantResults.length > 0) {

                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // With all five granted, this goes straight to the dsfdsf activity without the
                    // account query in onResume.
                    Intent signupActivityIntent = new Intent(getApplicationContext(), dsfdsf.class);
startActivityForResult(signupActivityIntent, 0);
                    finish();
overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                } else {
                    Log.d("jjj", "Some permissions are not granted ask again ");
                    // Set before any dialog, so that the onResume which follows this result
                    // returns early instead of requesting again underneath the dialog.
                    permissionsDenied = true;

                    // shouldShowRequestPermissionRationale is true for a permission that was
                    // denied without never-ask-again, so a retry can still reach the system
                    // prompt. When all five are false, only the settings screen remains.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_PHONE_STATE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_NETWORK_STATE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.RECORD_AUDIO)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        //show dialog to explain why permissions are needed and launch permissions request
                        showDialog("Service Permissions are required for this app", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //retry request
                                    checkPermissions();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel ends the activity.
                                    finish();
                                    break;
                                }

                            }
                        });

                    } else {
                        showPermissionRationale();
                        //user his set permissions to never ask again explain to user all permissions are requires and need to be set
                    }
                }

            } 
            break;
        }
    }

    /**
     * Determines if permissions are already granted before obtaining user interaction
     * @return Status of permission granted
     */
    private boolean checkPermissions() {
        int resultPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int resultNetwork = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        int resultWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int resultReadStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        // Missing permissions are gathered into one list, so the system shows a single request
        // covering all of them.
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (resultMic != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (resultPhoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (resultNetwork != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (resultWriteStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // READ_EXTERNAL_STORAGE is requested only from Jelly Bean on, which matches the version
        // check in onRequestPermissionsResult.
        if (resultReadStorage != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // A false result means a request with code 0x58 is now pending, and its answer arrives
        // later in onRequestPermissionsResult.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    0x58);
            return false;
        }

        return true;
    }

    /**
     * Explains to user why we needed the permissions the dialog will switch to app settings for further permission
     * invocation
     */
    private void showPermissionRationale() {
        // Shown when no rationale applies, so the system prompt will not appear again. Yes opens
        // this package's app details settings, and Cancel ends the activity.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage("تصريح للتطبيق").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:org.alvenex"));
                // Cleared before leaving, so the onResume on return from settings checks the
                // permissions again.
                permissionsDenied = false;
                startActivity(settingsIntent);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setOnCancelListener(askAgainOnResume);
        builder.show();

    }

    /**
     * Once every permission is granted, counts the accounts whose enabled column is 1. With at
     * least one, it starts MelodyService if needed and opens MainActivity after 1900 ms; otherwise
     * it opens the dsfdsf activity after 1200 ms.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; after a denial, the return from the permission dialog asks nothing
        // again (the dialogs shown do). Routing below only happens once all permissions are granted.
        if (permissionsDenied || !checkPermissions()) {
            return;

        }
        melodyService = MelodyService.getInstance();
        Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
        // The cursor is needed only for its count, so both branches close it before scheduling the
        // delayed routing.
        if (cursor != null && cursor.getCount() >= 1) {
            cursor.close();
            // Started only when not already running, so repeated resumes send no further start
            // intents.
            if (!melodyService.isRunning()) {
                startService(new Intent(this, MelodyService.class));
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openMainActivity();
                }
            }, 1900);
        } else {
            cursor.close();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), dsfdsf.class);
startActivityForResult(intent, 0);
                    finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }, 1200);
        }
    }

    /**
     * Stops the shared loader, hands over to MainActivity and finishes, so Back from MainActivity
     * does not land here.
     */
    private void openMainActivity() {
        if (loader != null) {
            loader.stop();
        }
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
startActivity(mainActivityIntent);
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
