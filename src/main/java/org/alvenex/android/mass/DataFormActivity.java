/*
 * Shows an XMPP data form, lets the user fill it in and sends the answer, for registration, room
 * configuration or an ad-hoc command depending on the intent extras. onCreate builds the page, and
 * while the connection is up loadForm fetches the form on a background thread and passes it to
 * showForm on the UI thread. showForm makes one input per editable field and keeps fields and
 * inputs in two parallel lists. submit reads them through answerForm and sends the result on
 * another thread. A command may reply with a further form, which is shown in turn, until
 * commandDone closes the screen or shows the result.
 */
package org.alvenex.android.mass;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.alvenex.R;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.commands.AdHocCommand;
import org.jivesoftware.smackx.commands.AdHocCommandManager;
import org.jivesoftware.smackx.commands.AdHocCommandNote;
import org.jivesoftware.smackx.commands.RemoteCommand;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Data form (XEP-0004) screen for three callers: in-band registration at "jid" over the connection
 * "account" (regnew, e.g. the temporary "tmp" connection), the configuration of room "group" (muc),
 * and the ad-hoc command "node" at "jid" (comndx, title string id "name" or text "title").
 */
public class DataFormActivity extends AppCompatActivity {
	/**
	 * Connection for the account extra; when it is null or disconnected, onCreate shows the
	 * offline message and loads nothing.
	 */
	private Connection connection;
	private String jid;
	private LinearLayout fieldsView;
	private TextView instructionsView;
	private Button submitButton;
	/**
	 * Form fetched by loadForm; failLater turns submit back on only when this is set.
	 */
	private Form form;
	/**
	 * Set when the server sent plain registration fields, so submit sends attributes rather than a
	 * data form.
	 */
	private boolean legacyRegistration;
	/**
	 * The remote command in the ad-hoc mode; null in the registration and room modes.
	 */
	private RemoteCommand command;
	/**
	 * Parallel to inputs: index i of both lists belongs to the same field. Fixed fields and result
	 * forms add nothing to either list.
	 */
	private final List<FormField> shownFields = new ArrayList<FormField>();
	/**
	 * For each field, the view to read on submit, or for a hidden field the list of values to send
	 * back unchanged.
	 */
	private final List<Object> inputs = new ArrayList<Object>();

	public static Connection connection(String account) {
		return MelodyService.getInstance().getConnection(account);
	}

	// Smack 3.2.1 fails on a command note without a type (info is the default) and drops the
	// connection, so command replies are read here.
	private static final IQProvider COMMAND_PROVIDER = new IQProvider() {
		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			// Builds the command reply by hand from the command element: its attributes first,
			// then its children.
			AdHocCommandData data = new AdHocCommandData();
			data.setSessionID(parser.getAttributeValue("", "sessionid"));
			data.setNode(parser.getAttributeValue("", "node"));
			if (parser.getAttributeValue("", "status") != null) {
				// Status and action names map straight onto enum constants, e.g. status executing
				// becomes Status.executing.
				data.setStatus(AdHocCommand.Status.valueOf(parser.getAttributeValue("", "status")));
			}
			// The loop ends at the closing command tag; tags not named below are skipped.
			for (int e = parser.next(); e != XmlPullParser.END_TAG || !"command".equals(parser.getName()); e = parser.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("actions") && parser.getAttributeValue("", "execute") != null) {
					data.setExecuteAction(AdHocCommand.Action.valueOf(parser.getAttributeValue("", "execute")));
				} else if (name.equals("next") || name.equals("prev") || name.equals("complete")) {
					data.addAction(AdHocCommand.Action.valueOf(name));
				} else if (name.equals("x") && "jabber:x:data".equals(parser.getNamespace())) {
					data.setForm((DataForm) new DataFormProvider().parseExtension(parser));
				} else if (name.equals("note")) {
					String type = parser.getAttributeValue("", "type");
					// nextText reads the note's text and moves the parser past the note's end tag.
					data.addNote(new AdHocCommandNote(AdHocCommandNote.Type.valueOf(type == null ? "info" : type), parser.nextText()));
				}
			}
			return data;
		}
	};

	static AdHocCommandManager commands(Connection connection) {
		// Registering on every call replaces any parser set for this element and namespace with
		// the one above, before a command is run.
		ProviderManager.getInstance().addIQProvider("command", "http://jabber.org/protocol/commands", COMMAND_PROVIDER);
		// A discovery manager is created for the connection when none exists yet, before the
		// command manager is fetched for it.
		if (ServiceDiscoveryManager.getInstanceFor(connection) == null) {
			new ServiceDiscoveryManager(connection);
		}
		return AdHocCommandManager.getAddHocCommandsManager(connection);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// account picks the connection and jid the target entity; regnew, muc and node choose the
		// mode in loadForm and submit.
		connection = connection(getIntent().getStringExtra("account"));
		jid = getIntent().getStringExtra("jid");
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		page.setPadding(pad, pad, pad, pad);
		TextView titleView = new TextView(this);
		titleView.setTextSize(20);
		page.addView(titleView);
		instructionsView = new TextView(this);
		page.addView(instructionsView);
		fieldsView = new LinearLayout(this);
		fieldsView.setOrientation(LinearLayout.VERTICAL);
		page.addView(fieldsView);
		submitButton = new Button(this);
		submitButton.setText(R.string.form_submit);
		// Disabled until a form has been shown.
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		page.addView(submitButton);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(page);
		setContentView(scroll);

		String title = getIntent().getStringExtra("title");
		int name = getIntent().getIntExtra("name", 0);
		// The room name is the title in muc mode; otherwise the title extra, then the string
		// resource named by name, then the jid. E.g. a command opened with only name set shows
		// that string.
		if (getIntent().getBooleanExtra("muc", false)) {
			title = getIntent().getStringExtra("group");
		} else if (title == null && name != 0) {
			title = getString(name);
		} else if (title == null) {
			title = jid;
		}
		titleView.setText(title);
		setTitle(title);
		if (connection == null || !connection.isConnected()) {
			fail(getString(R.string.form_offline));
			return;
		}
		loadForm();
	}

	private void loadForm() {
		// Network work runs off the UI thread; views are touched only inside runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				try {
					// Registration: a bare get asks jid for its form, and a reply without a data
					// form is turned into one from its plain fields.
					if (getIntent().getBooleanExtra("regnew", false)) {
						Registration get = new Registration();
						get.setTo(jid);
						Registration reply = (Registration) request(get);
						form = Form.getFormFrom(reply);
						if (form == null) {
							form = legacyForm(reply);
						}
					} else if (getIntent().getBooleanExtra("muc", false)) {
						form = new MultiUserChat(connection, getIntent().getStringExtra("group")).getConfigurationForm();
					} else {
						// Command: running node at jid gives its first stage, and that reply may
						// or may not carry a form.
						command = commands(connection).getRemoteCommand(jid, getIntent().getStringExtra("node"));
						command.execute();
						form = command.getForm();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// No form means nothing to fill in, so commandDone reports the notes
							// or closes the screen.
							if (form == null) {
								commandDone();
							} else {
								showForm(form);
							}
						}
					});
				} catch (Exception e) {
					// Any failure, including an error reply or a timeout in request, ends up as a
					// message on the UI thread.
					failLater(e);
				}
			}
		}.start();
	}

	private IQ request(IQ iq) throws XMPPException {
		// The collector exists before the packet is sent, so a reply that comes back at once is
		// not missed. It matches only the reply with the same packet id.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		connection.sendPacket(iq);
		// Waits up to Smack's reply timeout; null means no reply came in time.
		IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelled before the checks, so the collector is removed on every path past this point.
		collector.cancel();
		if (reply == null) {
			throw new XMPPException(getString(R.string.form_no_reply));
		}
		if (reply.getType() == IQ.Type.ERROR) {
			throw new XMPPException(reply.getError());
		}
		return reply;
	}

	// A server without a registration data form lists plain fields (username, password, ...).
	private Form legacyForm(Registration reply) {
		legacyRegistration = true;
		Form plain = new Form(Form.TYPE_FORM);
		plain.setInstructions(reply.getInstructions());
		Map<String, String> attributes = reply.getAttributes();
		for (String key : attributes.keySet()) {
			// registered and remove are flags rather than fields to fill in, so they are left out.
			if (key.equals("registered") || key.equals("remove")) {
				continue;
			}
			FormField field = new FormField(key);
			// Each other key becomes a required text field, and the password field is masked. E.g.
			// username, password and email give three fields.
			field.setType(key.equals("password") ? FormField.TYPE_TEXT_PRIVATE : FormField.TYPE_TEXT_SINGLE);
			field.setRequired(true);
			plain.addField(field);
		}
		return plain;
	}

	private void showForm(Form shown) {
		// showForm runs again for each command stage, so old views and both lists are cleared
		// first.
		fieldsView.removeAllViews();
		shownFields.clear();
		inputs.clear();
		instructionsView.setText(shown.getInstructions() == null ? "" : shown.getInstructions());
		// A result form is shown read-only and has no submit button.
		boolean result = Form.TYPE_RESULT.equals(shown.getType());
		for (Iterator<FormField> it = shown.getFields(); it.hasNext(); ) {
			FormField field = it.next();
			// A field without a type is treated as text-single.
			String type = field.getType() == null ? FormField.TYPE_TEXT_SINGLE : field.getType();
			List<String> values = new ArrayList<String>();
			for (Iterator<String> v = field.getValues(); v.hasNext(); ) {
				values.add(v.next());
			}
			Object input = null;
			if (type.equals(FormField.TYPE_HIDDEN)) {
				input = values;
			} else if (type.equals(FormField.TYPE_FIXED) || result) {
				TextView fixed = new TextView(this);
				String label = field.getLabel() != null ? field.getLabel() + ": " : "";
				fixed.setText(label + join(values, ", "));
				fieldsView.addView(fixed);
				// Fixed text and result values are shown but never added to the lists, so they are
				// never submitted.
				continue;
			} else {
				TextView label = new TextView(this);
				label.setText((field.getLabel() != null ? field.getLabel() : field.getVariable()) + (field.isRequired() ? " *" : ""));
				fieldsView.addView(label);
				List<String> optionValues = new ArrayList<String>();
				List<String> optionLabels = new ArrayList<String>();
				for (Iterator<FormField.Option> o = field.getOptions(); o.hasNext(); ) {
					FormField.Option option = o.next();
					optionValues.add(option.getValue());
					optionLabels.add(option.getLabel() != null ? option.getLabel() : option.getValue());
				}
				if (type.equals(FormField.TYPE_BOOLEAN)) {
					CheckBox box = new CheckBox(this);
					// A boolean may arrive as 1 or as true; either one ticks the box.
					box.setChecked(values.contains("1") || values.contains("true"));
					input = box;
				} else if (type.equals(FormField.TYPE_LIST_SINGLE)) {
					Spinner spinner = new Spinner(this);
					spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, optionLabels));
					// Selects the option whose value equals the field's first value; an unknown
					// value leaves the spinner on its first option.
					if (!values.isEmpty() && optionValues.indexOf(values.get(0)) >= 0) {
						spinner.setSelection(optionValues.indexOf(values.get(0)));
					}
					// The tag holds the option values in label order, so answerForm can map the
					// selected position back to a value.
					spinner.setTag(optionValues);
					input = spinner;
				} else if (type.equals(FormField.TYPE_LIST_MULTI)) {
					LinearLayout boxes = new LinearLayout(this);
					boxes.setOrientation(LinearLayout.VERTICAL);
					for (int i = 0; i < optionValues.size(); i++) {
						CheckBox box = new CheckBox(this);
						box.setText(optionLabels.get(i));
						box.setTag(optionValues.get(i));
						box.setChecked(values.contains(optionValues.get(i)));
						boxes.addView(box);
					}
					input = boxes;
				} else {
					EditText edit = new EditText(this);
					boolean multi = type.equals(FormField.TYPE_TEXT_MULTI) || type.equals(FormField.TYPE_JID_MULTI);
					// Multi-line types put one value per line; other types join their values with
					// a comma and a space.
					edit.setText(join(values, multi ? "\n" : ", "));
					if (type.equals(FormField.TYPE_TEXT_PRIVATE)) {
						edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else if (multi) {
						edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					}
					input = edit;
				}
				fieldsView.addView((View) input);
			}
			shownFields.add(field);
			inputs.add(input);
		}
		submitButton.setEnabled(!result);
		submitButton.setVisibility(result ? View.GONE : View.VISIBLE);
	}

	/**
	 * A separator goes in only once the text has content, e.g. [a, b] with ", " gives "a, b",
	 * while ["", x] gives just "x".
	 */
	private static String join(List<String> values, String separator) {
		StringBuilder text = new StringBuilder();
		for (String value : values) {
			text.append(text.length() > 0 ? separator : "").append(value);
		}
		return text.toString();
	}

	/**
	 * Builds the answer by walking shownFields and inputs together by index.
	 */
	private Form answerForm() {
		Form answer = new Form(Form.TYPE_SUBMIT);
		for (int i = 0; i < shownFields.size(); i++) {
			FormField field = shownFields.get(i);
			// A field without a variable name can't be answered, so it is skipped.
			if (field.getVariable() == null) {
				continue;
			}
			Object input = inputs.get(i);
			List<String> values = new ArrayList<String>();
			if (input instanceof List) {
				for (Object value : (List<?>) input) {
					values.add((String) value);
				}
			} else if (input instanceof CheckBox) {
				// Checkboxes answer 1 or 0.
				values.add(((CheckBox) input).isChecked() ? "1" : "0");
			} else if (input instanceof Spinner) {
				List<?> options = (List<?>) ((Spinner) input).getTag();
				int selected = ((Spinner) input).getSelectedItemPosition();
				// With no valid selection, e.g. a list with no options, the field gets no value.
				if (selected >= 0 && selected < options.size()) {
					values.add((String) options.get(selected));
				}
			} else if (input instanceof EditText) {
				String text = ((EditText) input).getText().toString();
				// Each non-empty line is a value, and an empty line counts only while nothing has
				// been added yet. E.g. "a\n\nb" gives a and b, while an empty field sends one
				// empty value.
				for (String line : text.split("\n")) {
					if (line.length() > 0 || values.isEmpty()) {
						values.add(line);
					}
				}
			} else {
				// The only input left is the list-multi column of checkboxes, and each ticked box
				// adds its tagged value.
				LinearLayout boxes = (LinearLayout) input;
				for (int b = 0; b < boxes.getChildCount(); b++) {
					CheckBox box = (CheckBox) boxes.getChildAt(b);
					if (box.isChecked()) {
						values.add((String) box.getTag());
					}
				}
			}
			FormField answerField = new FormField(field.getVariable());
			answerField.setType(field.getType());
			answerField.addValues(values);
			answer.addField(answerField);
		}
		return answer;
	}

	private void submit() {
		// The answer is read from the views here, on the UI thread, before the network thread
		// starts.
		final Form answer = answerForm();
		// Disabled while sending, so the form can't be sent twice; failLater turns it back on.
		submitButton.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				try {
					if (getIntent().getBooleanExtra("regnew", false)) {
						Registration set = new Registration();
						set.setType(IQ.Type.SET);
						set.setTo(jid);
						// Plain registration sends each field's first value as an attribute, or an
						// empty string when it has none.
						if (legacyRegistration) {
							Map<String, String> attributes = new HashMap<String, String>();
							for (Iterator<FormField> it = answer.getFields(); it.hasNext(); ) {
								FormField field = it.next();
								Iterator<String> v = field.getValues();
								attributes.put(field.getVariable(), v.hasNext() ? v.next() : "");
							}
							set.setAttributes(attributes);
						} else {
							set.addExtension(answer.getDataFormToSend());
						}
						request(set);
						finishLater(getString(R.string.form_registered));
					} else if (getIntent().getBooleanExtra("muc", false)) {
						new MultiUserChat(connection, getIntent().getStringExtra("group")).sendConfigurationForm(answer);
						finishLater(getString(R.string.form_saved));
					} else {
						// Sends the answer as the next step of the same command session.
						command.execute(answer);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A command that is still executing and carries a form wants
								// another stage, shown in place; otherwise the command is
								// finished.
								if (command.getStatus() == AdHocCommand.Status.executing && command.getForm() != null) {
									showForm(command.getForm());
								} else {
									commandDone();
								}
							}
						});
					}
				} catch (Exception e) {
					failLater(e);
				}
			}
		}.start();
	}

	// A finished command shows its result form and notes, or closes with "done".
	private void commandDone() {
		StringBuilder notes = new StringBuilder();
		// command is null in the registration and room modes, so those give no notes.
		if (command != null) {
			for (AdHocCommandNote note : command.getNotes()) {
				notes.append(note.getValue()).append('\n');
			}
		}
		if (command != null && command.getForm() != null && Form.TYPE_RESULT.equals(command.getForm().getType())) {
			showForm(command.getForm());
			// With a result form, the notes go under its instructions instead of into a toast.
			instructionsView.append("\n" + notes);
		} else {
			Toast.makeText(this, notes.length() > 0 ? notes.toString().trim() : getString(R.string.form_done), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void finishLater(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(DataFormActivity.this, text, Toast.LENGTH_LONG).show();
				// RESULT_OK tells the caller that the registration or configuration went through.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void failLater(final Exception e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Uses the exception's message, or its class and text when it has no message.
				fail(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
				// Submit comes back only when a form was loaded, so the user can try again.
				submitButton.setEnabled(form != null);
			}
		});
	}

	private void fail(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		// The message also replaces the instructions, so it stays on screen after the toast is
		// gone.
		instructionsView.setText(text);
	}
}
