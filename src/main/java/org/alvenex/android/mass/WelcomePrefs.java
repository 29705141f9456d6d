/*
 * Opens a private SharedPreferences file under a fixed name and keeps it along with an Editor for
 * it; edits made through that editor persist only after apply or commit.
 */
package org.alvenex.android.mass;

import android.content.Context;
import android.content.SharedPreferences;

public class WelcomePrefs {
    Context context;

    // Shared pref mode
    int mode = Context.MODE_PRIVATE;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public WelcomePrefs(Context context){
        this.context = context;
        prefs = this.context.getSharedPreferences(
                "androidhive-welcome", mode);
        editor = prefs.edit();
    }
}
