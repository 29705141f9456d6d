/*
 * Switches the account's presence to an automatic away state when the app's UI leaves the
 * foreground, and restores the previous presence when an activity resumes. The lifecycle callbacks
 * keep the static resumedState at 1 after a resume and 0 after a pause or a UI-hidden trim.
 * Resume, trim, stop and destroy events then call updatePresence, which reads that flag; stop and
 * destroy do so only outside configuration changes. The instance flag wasPaused records that the
 * background branch ran, so the next foreground pass knows whether to undo an auto-away.
 */
package org.alvenex.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

import org.alvenex.R;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.packet.Presence;

/**
 * Both callback interfaces implemented here exist from API level 14.
 */
@TargetApi(14)
public class ActivityPresenceManager implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Static, so every callback and any instance see the same foreground flag: 1 means an activity
     * has resumed since the last pause, 0 means none is in front.
     */
    public static int resumedState = 0;
    public boolean wasPaused = false;

    private static final String logTag = "a";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI has gone out of view, so it is
        // handled like a final pause followed by the away check.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            resumedState = 0;
            updatePresence(null);
        }
    }

    /**
     * Chooses one of two branches from resumedState. In the foreground branch it undoes an
     * auto-away once. In the background branch it sends the auto-away presence unless the service
     * is disconnected, the statusawayq preference is set, or the service already reports away.
     * Callers must set resumedState before calling, since the branch depends on it.
     */
    public void updatePresence(Activity act) {
        try {
            MelodyService melodyService = MelodyService.getInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);

            // "@" is the default for both preferences and marks that nothing is stored; color is
            // applied only if it contains no "@", and badge only if it differs from "@".
            String color = "@";
            String badge = "@";
            if (prefs != null)
                color = prefs.getString("msgcolornew", "@");
            if (prefs != null)
                badge = prefs.getString("nawrsimage", "@");

            // Moving from activity A to B: A pauses (0), then B resumes (1) and runs this branch.
            // A then stops while the flag is still 1 and also lands here, so moving between
            // screens inside the app never triggers away.
            if (ActivityPresenceManager.resumedState != 0) {
                if (wasPaused) {
                    // The last presence is restored only when the service's autoAway flag is set;
                    // the flag is cleared first, so a second resume does nothing.
                    if (melodyService.autoAway) {
                        melodyService.autoAway = false;
                        melodyService.setStatus(melodyService.lastPresence.getStatus(), melodyService.lastPresence.getMode().name(), 0);
                    }
                }
                wasPaused = false;

                return;
            }

            wasPaused = true;

            if (!melodyService.isConnected())
                return;

            if (prefs.getBoolean("statusawayq", false))
                return;

            if (melodyService.isAway())
                return;

            String currentModeInSettings = prefs.getString("currentMode", "available");
            String currentStatusInSettings = prefs.getString("currentStatus", "");

            // The presence sent is "available" with the saved status, the saved mode and priority
            // 0; the stored mode string must equal a Presence.Mode constant name, for example
            // "available".
            Presence presence = new Presence(Presence.Type.available);
            presence.setStatus(currentStatusInSettings);
            presence.setMode(Presence.Mode.valueOf(currentModeInSettings));
            presence.setPriority(0);
            if (!color.contains("@"))
                presence.setLanguage(color); // set newMsgColor
            if (!badge.equals("@"))
                presence.setnato(badge);
            melodyService.sendPresence(presence);
            melodyService.setAutoAway(true);

            Date now = new Date();
            now.setTime(Long.parseLong("" + System.currentTimeMillis()));
            // The away status text is a localized prefix followed by the current time in the
            // device's 12- or 24-hour format.
            String lastTimeAppeared = DateFormat.getTimeFormat(melodyService).format(now).toString();
            melodyService.setStatus(MeloDyTalkApp.getAppString(R.string.Thelasttimetheclockappeared) + lastTimeAppeared, Presence.Mode.away.name(), 0);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Activity act, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity act) {
        // Destroy and stop re-evaluate presence, except while the activity is only remade for a
        // configuration change (rotation); a pause only clears the flag, because a resume may
        // follow at once.
        if (!act.isChangingConfigurations())
            updatePresence(act);
    }

    @Override
    public void onActivityPaused(Activity act) {
        Log.i(logTag, act.getLocalClassName());
        ActivityPresenceManager.resumedState = 0;
    }

    @Override
    public void onActivityResumed(Activity act) {
        Log.i(logTag, act.getLocalClassName());
        ActivityPresenceManager.resumedState = 1;
        updatePresence(act);
    }

    @Override
    public void onActivitySaveInstanceState(Activity act, Bundle outState) {
        Log.i(logTag, act.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity act) {
    }

    @Override
    public void onActivityStopped(Activity act) {
        // isChangingConfigurations is true while the activity is torn down for rotation or another
        // configuration change, so a recreate does not count as leaving the app.
        if (!act.isChangingConfigurations())
            updatePresence(act);
    }

}
