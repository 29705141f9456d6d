/*
 * Shows a list dialog of role actions for one room occupant and handles the chosen item.
 * showAffiliationMenu reads the current user's own affiliation in the room and offers two, six or
 * ten items. onClick receives the tapped item's index and calls the matching MultiUserChat
 * operation on the occupant. The order of menu items must stay in step with the switch cases,
 * because only the index links them.
 */
package org.alvenex.android.room;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import org.alvenex.R;
import org.alvenex.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.muc.Occupant;

public class AffiliationDialogListener implements DialogInterface.OnClickListener {
	private Activity activity;
	private MultiUserChat chat;
	private String nick;
	/**
	 * Taken from chat.getRoom() at construction and joined with the nick to look up the occupant
	 * later.
	 */
	private String roomJid;

	public AffiliationDialogListener(Activity activity, MultiUserChat chat, String nick) {
		this.activity = activity;
		this.chat = chat;
		this.nick = nick;
		this.roomJid = chat.getRoom();
	}

	public void showAffiliationMenu() {

		String  ownAffiliation="none";
		// Any exception from this lookup, including one thrown when no occupant comes back for the
		// user's own nick, leaves the affiliation at "none".
		try {
			 ownAffiliation = chat.getOccupant(chat.getRoom() + "/" + chat.getNickname()).getAffiliation();
		} catch (Exception e) {
		}

		CharSequence menuItems[]=new CharSequence[2];
		
		  // The array size sets how many items appear: an owner gets 10, an admin gets 6, and
		  // anyone else gets 2.
		  if(ownAffiliation.equals("owner")){
			menuItems=new CharSequence[10];
		 }else if(ownAffiliation.equals("admin")){menuItems=new CharSequence[6];}
		 // Every role sees indices 0 and 1, which map to onClick cases 0 and 1 (voice).
		 menuItems[0]=MeloDyTalkApp.getAppString(R.string.Granttherighttospeak);
		 menuItems[1]=MeloDyTalkApp.getAppString(R.string.Pulltherighttospeak);
		 if(ownAffiliation.equals("owner")){
		 // Indices 2 to 9 line up with switch cases 2 to 9. Reordering these lines without
		 // changing the cases would make a tap run a different action.
		 menuItems[2]=MeloDyTalkApp.getAppString(R.string.Grantmember);
		 menuItems[3]=MeloDyTalkApp.getAppString(R.string.Membershipwithdrawal);
		 menuItems[4]=MeloDyTalkApp.getAppString(R.string.Grantingofficial);
		 menuItems[5]=MeloDyTalkApp.getAppString(R.string.Withdrawalofficial);
		 menuItems[6]=MeloDyTalkApp.getAppString(R.string.Grantadmin);
		 menuItems[7]=MeloDyTalkApp.getAppString(R.string.Pulladmin);
		 menuItems[8]=MeloDyTalkApp.getAppString(R.string.Grantowner);
		 menuItems[9]=MeloDyTalkApp.getAppString(R.string.PullOnwer);
		 }else if(ownAffiliation.equals("admin")){
			 menuItems[2]=MeloDyTalkApp.getAppString(R.string.Grantmember);
			 menuItems[3]=MeloDyTalkApp.getAppString(R.string.Membershipwithdrawal);
			 menuItems[4]=MeloDyTalkApp.getAppString(R.string.Grantingofficial);
			 menuItems[5]=MeloDyTalkApp.getAppString(R.string.Withdrawalofficial);
		        }

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
       
		// Passing this as the listener makes a tap arrive in onClick, with the item's array index
		// as which.
		builder.setItems(menuItems, this);
		builder.create().show();
	}

	/**
	 * Voice and moderator cases act on the nick. Membership, admin and owner cases need the
	 * occupant's real jid and do nothing without it.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// Only XMPPException is caught below. Any other exception thrown by a chat call leaves
		// this method uncaught.
		try {
			String jid;
			switch (which) {
			case 0:
				chat.grantVoice(nick);
				break;
			case 1:
				chat.revokeVoice(nick);
				break;
			case 2:
				jid = occupantJid();
				if (jid != null) {
					chat.grantMembership(jid);
				}
				break;
			case 3:
				jid = occupantJid();
				if (jid != null) {
					chat.revokeMembership(jid);
				}
				break;
			case 4:
				chat.grantModerator(nick);
				break;
			case 5:
				chat.revokeModerator(nick);
				break;
			case 6:
				jid = occupantJid();
				if (jid != null) {
					chat.grantAdmin(jid);
				}
				break;
			case 7:
				jid = occupantJid();
				if (jid != null) {
					chat.revokeAdmin(jid);
				}
				break;
			case 8:
				jid = occupantJid();
				if (jid != null) {
					chat.grantOwnership(jid);
				}
				break;
			case 9:
				jid = occupantJid();
				if (jid != null) {
					chat.revokeOwnership(jid);
				}
				break;
		
			}
		} catch (XMPPException e) {
			// The server's error text is shown to the user. The dialog itself has already closed
			// after the tap.
			Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/** The occupant's real jid; null when the room hides it or the occupant has left since the menu opened. */
	private String occupantJid() {
		// Uses the same room/nick form as the own-affiliation lookup in showAffiliationMenu.
		Occupant occupant = chat.getOccupant(roomJid + "/" + nick);
		return occupant == null ? null : occupant.getJid();
	}
}
