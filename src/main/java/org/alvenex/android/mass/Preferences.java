/*
 * Builds the settings screen in code and stores every choice in the default SharedPreferences.
 * Check boxes and text fields persist themselves through the stock preference classes. The four
 * colour entries are plain preferences that open a list dialog and write an int from COLORS. Each
 * text and colour entry shows its current value as its summary.
 */
package org.alvenex.android.mass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import org.alvenex.R;

/**
 * Settings screen (request 3 of MainActivity); writes the default preferences the lists, chat screen
 * and service read.
 */
public class Preferences extends PreferenceActivity {
	/**
	 * Parallel to the pref_color_names array: the name at index i is shown for the colour at index
	 * i, so both must have the same order and that array needs at least this many entries.
	 */
	private static final int[] COLORS = {0xFF3146BD, 0xFF1B31A8, 0xFF009688, 0xFF4CAF50, 0xFFFF9800, 0xFFF44336,
			0xFFE91E63, 0xFF9C27B0, 0xFF607D8B, 0xFF000000, 0xFFFFFFFF};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] names = getResources().getStringArray(R.array.pref_color_names);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		screen.addPreference(check("hideOffline", R.string.pref_hide_offline, false));
		screen.addPreference(check("LoadAvatar", R.string.pref_load_avatar, true));
		EditTextPreference fontSize = text("FontSize", R.string.pref_font_size, getString(R.string.DefaultFontSize));
		// A number-only keyboard for the font size; the value is still saved as a String, like
		// every EditTextPreference.
		fontSize.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		screen.addPreference(fontSize);
		screen.addPreference(text("nickSeparator", R.string.pref_nick_separator, ": "));
		screen.addPreference(check("statusawayq", R.string.pref_no_auto_away, false));
		screen.addPreference(check("zngarmsg", R.string.pref_hide_server_messages, false));
		screen.addPreference(check("DeleteHistory", R.string.pref_delete_history, false));
		// The last argument is the default, used both as the fallback for getInt and to pick the
		// summary when the key was never written.
		screen.addPreference(color(names, "tollb_arcolorb", R.string.pref_toolbar_color, 0xFF3146BD));
		screen.addPreference(color(names, "taplyot_arcolorbm", R.string.pref_tabs_color, 0xFF3146BD));
		screen.addPreference(color(names, "tollb_timebm", R.string.pref_statusbar_color, 0xFF1B31A8));
		screen.addPreference(color(names, "tollb_textbm", R.string.pref_text_color, 0xFFFFFFFF));
		setPreferenceScreen(screen);
		// The result is OK even when the user leaves without changing anything, so the caller gets
		// OK on every normal exit.
		setResult(RESULT_OK);
	}

	private CheckBoxPreference check(String key, int title, boolean def) {
		CheckBoxPreference pref = new CheckBoxPreference(this);
		pref.setKey(key);
		pref.setTitle(title);
		pref.setDefaultValue(def);
		return pref;
	}

	private EditTextPreference text(String key, int title, String def) {
		EditTextPreference pref = new EditTextPreference(this);
		pref.setKey(key);
		pref.setTitle(title);
		pref.setDefaultValue(def);
		// The summary starts from the stored value, or from the default while the key is unset,
		// because the listener below only fires on later edits.
		pref.setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString(key, def));
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				preference.setSummary((String) value);
				// Returning true lets the new value be saved; returning false would keep the old
				// value despite the new summary.
				return true;
			}
		});
		return pref;
	}

	// The colours are read with getInt, which no stock list preference writes.
	private Preference color(final String[] names, final String key, final int title, int def) {
		final Preference pref = new Preference(this);
		pref.setKey(key);
		pref.setTitle(title);
		// Not persistent: the dialog writes the int itself with putInt, so the framework never
		// stores anything under this key.
		pref.setPersistent(false);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(Preferences.this).setTitle(title).setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// `which` is the row in names and indexes COLORS directly, so picking the
						// third name stores COLORS[2].
						PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit().putInt(key, COLORS[which]).apply();
						pref.setSummary(names[which]);
					}
				}).show();
				return true;
			}
		});
		int current = PreferenceManager.getDefaultSharedPreferences(this).getInt(key, def);
		// Searches for the stored int among COLORS; a value not in the table leaves the summary
		// empty.
		for (int i = 0; i < COLORS.length; i++) {
			if (COLORS[i] == current) {
				pref.setSummary(names[i]);
			}
		}
		return pref;
	}
}
