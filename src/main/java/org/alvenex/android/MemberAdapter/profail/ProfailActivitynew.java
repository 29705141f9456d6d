/*
 * Shows and edits the signed-in account's XMPP vCard profile and presence status. onCreate binds
 * the views, fills a five-entry status spinner and starts LoadProfileTask, which fetches the vCard
 * off the main thread and then fills the views from it and from saved preferences. Row taps in
 * buyClick open small editors that change only the on-screen text, and a picked image is decoded,
 * shown, cached and re-encoded into scaledAvatar. The save menu item stores the presence and
 * preferences, copies the view text and avatar into profileCard on a worker thread, and closes the
 * screen.
 */
package org.alvenex.android.MemberAdapter.profail;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.alvenex.R;
import org.alvenex.android.Chats.BlockedUser;
import org.alvenex.android.Chats.ChatSource;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.BitmapUtils;
import org.alvenex.android.adapter.BlockedListAdapter;
import org.alvenex.android.mass.DataFormActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mass.SpinnerItemAdapter;
import org.alvenex.android.mass.StatusItem;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.MeloDyTalkApp;
import org.alvenex.android.vrvbnm.img;

import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.IQ;
import other.melody.xmpp.packet.VCard;

public class ProfailActivitynew extends AppCompatActivity {
	
	/**
	 * Static so the static DatePickerFragment and the dialogs share one reference with the
	 * activity; holds the home e-mail text that the save copies into the card.
	 */
	static TextView emailView;
	private LinearLayout emailRow, blockedRow;
	private LinearLayout passwordRow;
	private LinearLayout countryRow;
	private LinearLayout genderRow;
	private LinearLayout statusRow;
	
	private LinearLayout allowBackgroundRow;
	private LinearLayout nameRow;
	private LinearLayout birthdayRow;

	/**
	 * Loaded by LoadProfileTask and written back by the save thread; null after a failed load.
	 */
	private VCard profileCard;

	private MelodyService service;

	/**
	 * Raw image bytes, from the loaded card or from the picked image before scaling.
	 */
	private byte[] avatarBytes = null;
	/**
	 * 170-pixel JPEG made by compressAvatar from a picked image; when set, the save uses it as the
	 * card's avatar.
	 */
	private byte[] scaledAvatar = null;
	private String selectedImagePath;

	SharedPreferences prefs;

	/**
	 * Holds blocked contacts under keys of the form "jid_" plus the contact's JID, edited in
	 * showBlockedList.
	 */
	static public SharedPreferences blockedPrefs;

	/**
	 * Static and shared across tasks: created in onPreExecute and dismissed in onPostExecute.
	 */
	private static ProgressDialog progressDialog;
	
	img avatarView;
	ImageView avatarChangeButton;
	TextView nameView, countryView,  statusView,genderView;
	TextView usernameView;
	/**
	 * Static so DatePickerFragment, a static nested class with no activity reference, can write
	 * the chosen date.
	 */
	static TextView birthdayView;
	
	Switch allowPmSwitch;

	Spinner statusSpinner;
	SpinnerItemAdapter statusAdapter;

	DialogFragment datePickerFragment = new DatePickerFragment();

	/**
	 * Maps a spinner position to a presence mode string; positions 0 to 4 match the order of the
	 * spinner items built in onCreate, and any value outside 0 to 5 gives null.
	 */
	private static String presenceMode(
			int selection) {
		switch (selection) {
		case 0:
			return "available";
		case 1:
			return "away";
		case 2:
			return "xa";
		case 3:
			return "dnd";
		case 4:
			return "chat";
			
		case 5:
			return "unavailable";

		}

		return null;
	}

	/**
	 * Gives the decimal text of the string resource id for a position, not the resolved label;
	 * null outside 0 to 5.
	 */
	private static String presenceLabel(
			int selection) {
		switch (selection) {
		case 0:
			return String.valueOf(R.string.online);
		case 1:
			return String.valueOf(R.string.away);
		case 2:
			return String.valueOf(R.string.not_available);
		case 3:
			return String.valueOf(R.string.do_not_disturb);
		case 4:
			return String.valueOf(R.string.Available);
			
		case 5:
			return String.valueOf(R.string.ofline);

		}

		return null;
	}

	/**
	 * Loads the account's vCard in the background and fills the form on the main thread, with a
	 * progress dialog shown for the whole run.
	 */
	private class LoadProfileTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... args) {
			// A failed load leaves no card, so the form stays empty and the save sends no empty
			// card over the stored one.
			profileCard = new VCard();
			try {
				profileCard.load(service.getConnection(MelodyService.accountJid),
						MelodyService.accountJid);
			} catch (Exception e) {
				profileCard = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The status text and spinner position come from preferences written by the save menu
			// item, not from the vCard.
			statusView.setText(prefs.getString("currentStatus", ""));

			// Reads the flag that allowPmClickListener stores, so the switch shows the last saved
			// choice.
			if (prefs.getBoolean("nutmsgz", false)) {

				allowPmSwitch.setChecked(true);
			} else {

				allowPmSwitch.setChecked(false);

			}

			// Defaults to 0, the first spinner entry, when nothing has been saved.
			int selection = prefs.getInt("currentSelection",
					0);

			statusSpinner.setSelection(selection);

			if (profileCard != null)

			{

				nameView.setText(profileCard
						.getNickName());
				// Birthday is kept as free text in the BDAY field, in the day:month:year form that
				// DatePickerFragment writes.
				birthdayView.setText(profileCard
						.getField("BDAY"));

				// The gender text travels in the card's organization field; the save writes it
				// back the same way.
				genderView.setText(profileCard
						.getOrganization());

				emailView.setText(profileCard
						.getEmailHome());

				// The country shown here is written back into the home address "CTRY" field on
				// save.
				countryView
						.setText(profileCard
								.getAddressHomex());
				// A card avatar is only shown and cached, not re-encoded, so scaledAvatar stays
				// null unless the user picks a new image.
				avatarBytes = profileCard.getAvatar();
				if (avatarBytes != null) {
					applyAvatar(avatarBytes);
				}

			}
			// Reached on both success and failure, so the dialog never stays up after the task
			// ends.
			progressDialog.dismiss();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ProfailActivitynew.this,
					R.style.AppTheme_Dark_Dialog);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.Loading));
			progressDialog.show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 65 is the request code used when the avatar chooser is started in buyClick.
		if (requestCode == 65) {
			if (data != null && data != null && data.getData() != null) {
				Uri avatarUri = data.getData();
				ContentResolver resolver = this.getContentResolver();
				selectedImagePath = ChatSource.toPath(
						ChatSource.resolveUri(this, avatarUri), this);
				try {
					AssetFileDescriptor albumDescriptor = resolver
							.openAssetFileDescriptor(avatarUri, "r");
					FileInputStream albumStream = albumDescriptor
							.createInputStream();
					// The stream is read to its end. Only a non-empty result is decoded.
					ByteArrayOutputStream albumBytes = new ByteArrayOutputStream();
					byte[] chunk = new byte[8192];
					// read returns -1 at the end of the stream, which ends the loop.
					for (int n; (n = albumStream.read(chunk)) > 0;)
						albumBytes.write(chunk, 0, n);
					avatarBytes = albumBytes.toByteArray();
					if (avatarBytes.length > 0) {
						loadAvatar(avatarBytes);
					}

					// An IOException while opening or reading skips the rest, so the shown avatar
					// and scaledAvatar keep their earlier values.
					albumStream.close();

				} catch (IOException e) {

				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default preferences hold the status, spinner position and message flag read back by
		// LoadProfileTask.
		prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		blockedPrefs = getSharedPreferences(
				"com.MeloDyTalk.block", Context.MODE_PRIVATE);

		// The shared service supplies the XMPP connection, sets presence and stores preferences.
		service = MelodyService.getInstance();
		setContentView(R.layout.activity_my_profile);

		Toolbar toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setTitle(MeloDyTalkApp.getAppString(R.string.Edit_profile));

		avatarView = findViewById(R.id.profile_picture_view);
		avatarChangeButton = findViewById(R.id.avatar_change_button);
		usernameView = findViewById(R.id.profile_settings_username);
		nameView = findViewById(R.id.profile_settings_name_value);
		countryView = findViewById(R.id.profile_settings_country_value);
		birthdayView = findViewById(R.id.profile_settings_birthday_value);
		statusView = findViewById(R.id.profile_settings_status_message_value);
		genderView = findViewById(R.id.profile_settings_gender_value);
		 allowPmSwitch = findViewById( R.id.profile_settings_allow_pm_switch);
		 statusRow = findViewById(R.id.profile_settings_status_row);
		 blockedRow = findViewById(R.id.profile_settings_showblockedd);	
		 emailRow = findViewById(R.id.profile_settings_mail);	
		 emailView = findViewById(R.id.profile_settings_mail_value);	
		 countryRow = findViewById(R.id.profile_settings_country_row);	
		 passwordRow = findViewById(R.id.profile_settings_password_row);	
		 genderRow = findViewById(R.id.profile_settings_gender_row);	
		allowBackgroundRow = findViewById(R.id.profile_settings_allow_background);
		nameRow = findViewById(R.id.profile_settings_name_row);
		birthdayRow = findViewById(R.id.profile_settings_birthday_row);
		
		
		statusSpinner = findViewById(R.id.statuss);


		statusSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener () {
		

		    public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
		    	presenceLabel(position);
		    }



		    public void onNothingSelected (AdapterView<?> arg0) {
		
		    }
		});
		
		
		 allowPmSwitch.setOnClickListener(allowPmClickListener);
		
		// Shows the part before "@": "name@host" gives "name"; a JID with no "@" is shown whole.
		String[] jidParts = MelodyService.accountJid.split("\\@");
		usernameView.setText(jidParts[0]);
		// Item order must match presenceMode, where position 0 is "available" through 4 is "chat".
		ArrayList<StatusItem> statusItems = new ArrayList<StatusItem>();
		statusItems.add(new StatusItem(getString(R.string.online),
				android.R.drawable.presence_online));
		statusItems.add(new StatusItem(getString(R.string.away),
				android.R.drawable.presence_away));
		statusItems.add(new StatusItem(getString(R.string.not_available),
				R.drawable.ic_status_xa_18dp));
		statusItems.add(new StatusItem(getString(R.string.do_not_disturb),
				android.R.drawable.presence_busy));
		statusItems.add(new StatusItem(getString(R.string.Available),
				R.drawable.ic_status_chat_18dp));

		statusAdapter = new SpinnerItemAdapter(
				getApplicationContext(), statusItems);

		statusSpinner.setDrawingCacheBackgroundColor(Color.WHITE);

		statusSpinner.setAdapter(statusAdapter);

		// Started after the adapter is set, so the setSelection call in onPostExecute has items to
		// select.
		new LoadProfileTask().execute(new String[0]);

	}

	// add the action bar buttons

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.backz, menu);

		// Returning true makes the inflated menu visible.
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// switch based on the menu item

		switch (item.getItemId()) {

		// Leaves without saving anything.
		case R.id.home: {

			finish();

			return true;

		}

		// Saves presence first, then the profile, then closes the screen.
		case R.id.statuszx: {

			final String status = statusView.getText().toString();

			// Position -1 when nothing is selected gives a null mode from presenceMode.
			final int selection = statusSpinner.getSelectedItemPosition();

			final String mode = presenceMode(selection);

			service.setStatus(status, mode, 0);
			
			service.setPreference("currentSelection", Integer.valueOf(selection));

			service.setPreference("currentMode", mode);

			service.setPreference("currentStatus", status);

			// Keeps the last message per mode, for example under "lastStatusaway" for the away
			// mode.
			service.setPreference("lastStatus" + mode, status);

			// The vCard save runs on its own thread so the network call stays off the main thread.
			new Thread() {
				public void run() {
					try {
						try {

							// Only text longer than one character replaces the loaded value, so an
							// empty or one-character field leaves the card's field as it was.
							if (nameView.getText().length()>1)
								profileCard.setNickName(nameView.getText()
										.toString());
							if (birthdayView.getText().length()>1)
								profileCard.setField("BDAY", birthdayView
										.getText().toString());
							if (genderView.getText().length()>1)
								profileCard.setOrganization(genderView.getText()
										.toString());
							if (emailView.getText().length()>1)
								profileCard.setEmailHome(emailView.getText()
										.toString());
							if(countryView.getText().length()>1)
								
								profileCard.setAddressFieldHome("CTRY",
									countryView.getText().toString());

							// Set only when an image was picked on this screen; otherwise the card
							// keeps the avatar it was loaded with.
							if (scaledAvatar != null)
								profileCard.setAvatar(scaledAvatar);

							if (profileCard.getAvatar() != null)
								profileCard.setAvatar(profileCard.getAvatar());

							// Marks the packet as an IQ of type set, so the server stores it
							// instead of returning it.
							profileCard.setType(IQ.Type.SET);

							// The save uses the account's own connection from the service.
							profileCard.save(service
									.getConnection(MelodyService.accountJid));

						} catch (XMPPException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}.start();

			// Runs right after the thread starts; the screen closes without waiting for the save
			// to finish.
			finish();

			return true;

		}

		}

		return false;

	}

	/**
	 * Stores the switch's checked state under "nutmsgz" on each tap.
	 */
	View.OnClickListener allowPmClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == allowPmSwitch) {

				// The expression equals isChecked(): checked gives true and unchecked gives false.
				service.setPreference("nutmsgz",
						Boolean.valueOf(!allowPmSwitch.isChecked() ? false : true));

			}

		}
	};

	/**
	 * Decodes a newly picked image, shows it, caches the raw bytes and then builds scaledAvatar
	 * from the shown bitmap.
	 */
	private void loadAvatar(byte[] data) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		// First pass reads only the image size, so the full bitmap is not allocated before the
		// sample size is known.
		decodeOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
		// The screen size and the measured bounds decide the sample size for the second, real
		// decode.
		int sampleSize = BitmapUtils.calculateInSampleSize(decodeOptions, width,
				height);
		decodeOptions.inSampleSize = sampleSize;
		decodeOptions.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
				decodeOptions);

		if (bitmap != null) {

			int bitmapWidth = bitmap.getWidth();
			// An image wider than the screen becomes a width×width square; a narrower one is
			// enlarged by screen density, so 200×100 at density 2.0 becomes 400×200.
			if (bitmapWidth > width) {
				int bitmapHeight = bitmap.getHeight();

				bitmap = Bitmap.createScaledBitmap(bitmap, width, width,

				true);
			} else {
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmapWidth

				* getResources().getDisplayMetrics().density),

						(int) (bitmap.getHeight()
								* getResources().getDisplayMetrics().density),

						true);
			}

			try {
				avatarView.setImageBitmap(bitmap);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// The cache file is named after the account JID and is overwritten each time; any
			// failure while writing is ignored.
			try {
				File avatarDir = new File(StoragePaths.imageCacheDir);
				avatarDir.mkdirs();
				FileOutputStream out = new FileOutputStream(
						StoragePaths.imageCacheDir + "/"
								+ MelodyService.accountJid);
				out.write(data);
				out.close();
			} catch (Exception e1) {

			}
		}

		// With a bitmap that failed to decode, compressAvatar sets scaledAvatar to null, so the
		// save keeps the card's avatar.
		compressAvatar(bitmap);
	}

	/**
	 * Same decode, scale and cache steps as loadAvatar, used for the avatar that comes with the
	 * loaded card; it does not touch scaledAvatar.
	 */
	private void applyAvatar(byte[] data) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
		int sampleSize = BitmapUtils.calculateInSampleSize(decodeOptions, width,
				height);
		decodeOptions.inSampleSize = sampleSize;
		decodeOptions.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
				decodeOptions);
		if (bitmap != null) {
			int bitmapWidth = bitmap.getWidth();
			if (bitmapWidth > width) {
				int bitmapHeight = bitmap.getHeight();
				bitmap = Bitmap.createScaledBitmap(bitmap, width, width,
						true);
			} else {
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmapWidth
						* getResources().getDisplayMetrics().density), (int) (bitmap
						.getHeight() * getResources().getDisplayMetrics().density), true);
			}

			avatarView.setImageBitmap(bitmap);

			try {
				File avatarDir = new File(StoragePaths.imageCacheDir);
				avatarDir.mkdirs();
				FileOutputStream out = new FileOutputStream(
						StoragePaths.imageCacheDir + "/"
								+ MelodyService.accountJid);
				out.write(data);
				out.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Turns a bitmap into a 170×170 JPEG in scaledAvatar, or sets scaledAvatar to null for a null
	 * bitmap or a failed encode.
	 */
	public void compressAvatar(Bitmap bitmap) {
		if (bitmap != null) {
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();
			// The division is between ints, so 300×200 gives 1.0 and 500×200 gives 2.0.
			double ratio = Math.max(width, height) / Math.min(width, height);
			// Both sides use the same ratio, so the scaled bitmap is always square, 170×170 for a
			// ratio of 1.
			int scaledWidth = (int) Math.ceil((170 * ratio));
			int scaledHeight = (int) Math.ceil((170 * ratio));
			// scale
			bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth,
					scaledHeight, false);
			// crop
			if (bitmap != null && ratio != 1.0) {
				// With ratio 2 the square is 340×340. The crop then starts at (85, 85) and keeps
				// the middle 170×170.
				int cropLeft = (170 < scaledWidth) ? (scaledWidth - 170) / 2
						: 0;
				// For a ratio of 1 the bitmap is already 170×170 and the crop step is skipped.
				int cropTop = (170 < scaledHeight) ? (scaledHeight - 170) / 2
						: 0;
				bitmap = Bitmap.createBitmap(
						bitmap,
						cropLeft,
						cropTop,
						(170 < scaledWidth) ? 170 : scaledWidth,
						(170 < scaledHeight) ? 170 : scaledHeight);
			}
		}

		byte[] bytes = null;
		if (bitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// Quality 90 JPEG; if compress returns false, scaledAvatar becomes null.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
				bytes = stream.toByteArray();
			}

			try {
				stream.close();
			} catch (Throwable ignored) {
			}
		}

		// Read by the save thread started from the menu item.
		scaledAvatar = bytes;
	}

	/**
	 * Date dialog whose result is written straight into the static birthdayView as day:month:year.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Use the current date as the default date in the picker

			final Calendar c = Calendar.getInstance();

			// The picker opens on today's date, not on the stored birthday.
			int year = c.get(Calendar.YEAR);

			int month = c.get(Calendar.MONTH);

			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it

			DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
					DatePickerDialog.THEME_HOLO_LIGHT, this, year, month,

					day);

			return datePickerDialog;

		}

		public void onDateSet(DatePicker view, int year, int month, int day) {

			// Calendar months count from 0, so month index 2 is shown as 3; numbers are not
			// zero-padded.
			birthdayView.setText(day + ":" + (month + 1) + ":" + year);

		}

	}

	// row click

	public void buyClick(View v) {

		// Each branch compares the tapped view with one row; the edits only change the text on
		// screen until the save menu item is used.
		if (v == blockedRow) {
			showBlockedList();

		}
		// The typed text replaces the e-mail only on OK; cancel leaves it as it was.
		if (v == emailRow) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();

			View dialogView = inflater.inflate(R.layout.custom_dialog, null);

			builder.setView(dialogView);

			final EditText input = dialogView.findViewById(R.id.edit1);

			builder.setTitle(R.string.email_text);

			builder.setPositiveButton(getString(R.string.ok_a),

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

					emailView.setText(input.getText().toString());

				}

			});

			builder.setNegativeButton(getString(R.string.cancel_a),

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}

			});

			AlertDialog dialog = builder.create();

			dialog.show();

		}
		// Edits only the status text; the presence mode still comes from the spinner at save time.
		if (v == statusRow) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();

			View dialogView = inflater.inflate(R.layout.custom_dialog, null);

			builder.setView(dialogView);

			final EditText input = dialogView.findViewById(R.id.edit1);

			builder.setTitle(R.string.Status_text);

			builder.setPositiveButton(getString(R.string.ok_a),

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

					statusView.setText(input.getText().toString());

				}

			});

			builder.setNegativeButton(getString(R.string.cancel_a),

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}

			});

			AlertDialog dialog = builder.create();

			dialog.show();

		}
		if (v == nameRow) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();

			View dialogView = inflater.inflate(R.layout.custom_dialog, null);

			builder.setView(dialogView);

			final EditText input = dialogView.findViewById(R.id.edit1);

			builder.setTitle(R.string.name);

			builder.setPositiveButton(getString(R.string.ok_a),

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

					nameView.setText(input.getText().toString());

				}

			});

			builder.setNegativeButton(getString(R.string.cancel_a),

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}

			});

			AlertDialog dialog = builder.create();

			dialog.show();

		}
		if (v == birthdayRow) {
			// Shows the date dialog, which writes the chosen date into the birthday text.
			datePickerFragment.show(getFragmentManager(), "Theme 3");

		}
		// The dialog has no buttons; tapping either radio button sets the text and closes it.
		if (v == genderRow) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();

			View dialogView = inflater.inflate(R.layout.changecolor,
					findViewById(R.id.bookmarks_dialog_linear));

			builder.setView(dialogView);

			RadioButton male = dialogView.findViewById(R.id.z1);

			RadioButton female = dialogView.findViewById(R.id.z2);

			// Created before the listeners are set so that each listener can dismiss it.
			final AlertDialog dialog = builder.create();

			male.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					genderView.setText(R.string.Male);
					dialog.dismiss();

				}

			});

			female.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					genderView.setText(R.string.female);
					dialog.dismiss();

				}

			});

			dialog.show();

		}
		if (v == countryRow) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();

			View dialogView = inflater.inflate(R.layout.custom_dialog, null);

			builder.setView(dialogView);

			final EditText input = dialogView.findViewById(R.id.edit1);

			builder.setTitle(R.string.Country);

			builder.setPositiveButton(getString(R.string.ok_a),

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

					countryView.setText(input.getText().toString());

				}

			});

			builder.setNegativeButton(getString(R.string.cancel_a),

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}

			});

			AlertDialog dialog = builder.create();

			dialog.show();

		}
		// Opens DataFormActivity for the password change command node with the account, target,
		// title resource and node passed as extras.
		if (v == passwordRow) {

			Intent intent = new Intent(this,
					DataFormActivity.class);

			intent.putExtra("account", MelodyService.accountJid);

			intent.putExtra("comndx", true);

			intent.putExtra("jid", "messenger.example");

			intent.putExtra("name", R.string.change_Password);

			intent.putExtra("node",

			"http://jabber.org/protocol/admin#repassword");

			startActivity(intent);
		}

		// Opens a chooser for any image type; the picked image returns in onActivityResult with
		// request code 65.
		if (v == avatarChangeButton) {

			// change avatar

			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

			intent.setType("image/*");

			startActivityForResult(Intent.createChooser(intent,
					null), 65);

		}

	}

	// shows the blocked list and removes the selected entries

	public void showBlockedList() {

		// Lists blocked contacts; the positive button removes every entry marked as selected.
		BlockedListAdapter blockedListAdapter = new BlockedListAdapter(
				this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.list_blocke);
		builder.setSingleChoiceItems(blockedListAdapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}

				});
		builder.setAdapter(blockedListAdapter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}

				});

		builder.setPositiveButton(getString(R.string.Removeselected),

		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Walks from the end so that index i still points at the right entry if remove
				// shrinks the list.
				for (int i = AppState.blockedUsers.entries.size() - 1; i >= 0; i--) {
					if (AppState.blockedUsers.entries.get(i).isSelected()) {

						// The same "jid_" key is removed once per key in blockedPrefs, so it is
						// removed only when the store has at least one key.
						for (@SuppressWarnings("unused")
						final String key : blockedPrefs.getAll().keySet()) {

							final SharedPreferences.Editor editor = blockedPrefs
									.edit();
							editor.remove("jid_"
									+ AppState.blockedUsers.entries.get(i).jid);
							editor.apply();
						}

						// The entry is looked up by JID before removal, while index i is still
						// valid.
						BlockedUser chat = AppState.blockedUsers
								.find(AppState.blockedUsers.entries.get(i).jid);

						AppState.blockedUsers.remove(chat);

					}
				}

			}

		});

		builder.create().show();
	}

}
