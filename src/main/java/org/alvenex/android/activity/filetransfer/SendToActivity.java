/*
 * Offers the account's contacts and joined rooms as targets for forwarding text. targets and
 * labels are filled together in onCreate, so a clicked position picks the matching member.
 * forward() sends to the room if the target is one the account has joined, and otherwise sends a
 * direct message. On success it opens that chat and finishes, so Back does not return here.
 */
package org.alvenex.android.activity.filetransfer;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.alvenex.android.Chats.ActivityChatDetails;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.Chats.ChatSource;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.talk.AppState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import other.melody.xmpp.muc.MultiUserChat;

/**
 * Forwards a text (extra android.intent.extra.TEXT) to a contact or joined room the user picks,
 * then opens that chat.
 */
public class SendToActivity extends AppCompatActivity {
	private final List<Member> targets = new ArrayList<Member>();
	private String account;
	private String text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		account = getIntent().getStringExtra("account");
		// Without an account extra, the service's current account is used.
		if (account == null) {
			account = MelodyService.currentAccount;
		}
		Map<String, MultiUserChat> rooms = MelodyService.getInstance().getRoomChats(account);
		List<String> labels = new ArrayList<String>();
		// Works on a copy of the member list. Users are always offered; other members only when
		// the account has joined their room.
		for (Member member : new ArrayList<Member>(AppState.members.members)) {
			if (member.type == Member.MemberType.user || rooms.containsKey(member.jid)) {
				targets.add(member);
				// Reads "Ann (ann@host)", or only the jid when the nickname is empty; nickname
				// must not be null.
				labels.add(member.nickname.length() > 0 ? member.nickname + " (" + member.jid + ")" : member.jid);
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				forward(targets.get(position));
			}
		});
		setContentView(list);
	}

	private void forward(Member member) {
		// With no text there is nothing to forward, so the screen closes without sending.
		if (text == null || text.length() == 0) {
			finish();
			return;
		}
		MelodyService service = MelodyService.getInstance();
		MultiUserChat room = service.getRoomChats(account).get(member.jid);
		try {
			if (room != null) {
				// A joined room gets the text under the nick we hold in that room.
				room.sendMessage(text, PreferenceManager.getDefaultSharedPreferences(this), member, room.getNickname());
			} else {
				// Any other target gets a new outgoing text message whose id is the current time
				// in milliseconds.
				service.sendMessage(new ChatMessage("" + System.currentTimeMillis(), ChatSource.currentStamp(), member, text, true,
						"msg", ChatMessage.DeliveryStatus.send, false, false, null, null, null, 0, null));
			}
		} catch (Exception e) {
			// On failure the error is shown and the picker stays open so another target can be
			// chosen.
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		Intent chat = new Intent(this, ActivityChatDetails.class);
		chat.putExtra("account", account);
		chat.putExtra("jid", member.jid);
		chat.putExtra(ActivityChatDetails.contactKey, member);
		startActivity(chat);
		finish();
	}
}
