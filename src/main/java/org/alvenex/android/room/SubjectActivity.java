/*
 * A single text field and a button that set the subject of the room named by the "jid" extra. The
 * connection is looked up once and checked on each tap. The request runs on a worker thread, and
 * the screen closes only when it succeeds.
 */
package org.alvenex.android.room;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.alvenex.R;
import org.alvenex.android.mass.DataFormActivity;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Changes the subject of room "jid" over the connection of "account".
 */
public class SubjectActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String room = getIntent().getStringExtra("jid");
		// The connection may be null here; the button checks for that on each tap instead of
		// closing the screen.
		final Connection connection = DataFormActivity.connection(getIntent().getStringExtra("account"));
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		page.setPadding(pad, pad, pad, pad);
		final EditText subject = new EditText(this);
		subject.setHint(R.string.subject_hint);
		page.addView(subject);
		final Button save = new Button(this);
		save.setText(R.string.form_submit);
		page.addView(save);
		setContentView(page);
		setTitle(room);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked on each tap, since the connection can drop or come back while the screen
				// is open.
				if (connection == null || !connection.isAuthenticated()) {
					Toast.makeText(SubjectActivity.this, R.string.form_offline, Toast.LENGTH_LONG).show();
					return;
				}
				final String text = subject.getText().toString();
				// Disabled while the request is running, so repeated taps cannot send it twice.
				save.setEnabled(false);
				new Thread() {
					@Override
					public void run() {
						String error = null;
						try {
							// Blocks until the server answers or the request fails, so it must
							// stay off the UI thread.
							new MultiUserChat(connection, room).changeSubject(text);
						} catch (Exception e) {
							error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
						}
						final String shownError = error;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (shownError != null) {
									Toast.makeText(SubjectActivity.this, shownError, Toast.LENGTH_LONG).show();
									// The button is re-enabled only after a failure, so the user
									// can edit the text and retry.
									save.setEnabled(true);
								} else {
									finish();
								}
							}
						});
					}
				}.start();
			}
		});
	}
}
