/*
 * Builds the AlertDialogs through which a user invites a roster contact into a multi-user chat
 * room, or kicks or bans an occupant, and sends each action through a MultiUserChat. Each action
 * has two steps: the target is picked in a dialog or passed in as an argument, and then a second
 * dialog built from the set_nick_dialog layout collects free text. That text becomes the
 * invitation message or the reason. Nothing is kept between calls, because each dialog captures
 * what it needs in final locals.
 */
package org.alvenex.android.mass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.alvenex.R;
import org.alvenex.android.adapter.ContactListAdapter;

import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.MultiUserChat;

/*
 *  invitation, banning and kicking
 */

public class MucDialogs {

    /**
     * Shows the contacts from a new ContactListAdapter as a list. A tap resolves that contact's
     * roster entry and opens the message dialog, but only if MelodyService holds a MultiUserChat
     * for roomJid under nick. When no chat is held for that room and nick, the tap just closes the
     * list and nothing else happens.
     */
    public static void showInviteDialog(final Activity activity, final String roomJid, final String nick) {
        final ContactListAdapter adapter = new ContactListAdapter(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Inviteafriend);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MelodyService melodyService = MelodyService.getInstance();
                // Resolved at tap time from adapter index which, so the roster entry is the row
                // the user actually picked.
                final RosterEntry rosterEntry = adapter.getItem(which).getRosterEntry();
                // getRoomChats(roomJid) is keyed by nickname.
                if (melodyService.getRoomChats(roomJid).containsKey(nick)) {
                    final MultiUserChat muc = melodyService.getRoomChats(roomJid).get(nick);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    // The nick_edit field of this shared layout is reused here as the invitation
                    // message box.
                    View view = inflater.inflate(R.layout.set_nick_dialog, activity.findViewById(R.id.set_nick_linear));
                    final EditText reasonEdit = view.findViewById(R.id.nick_edit);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setView(view);
                    dialogBuilder.setTitle(R.string.Message);
                    dialogBuilder.setPositiveButton(R.string.ok_a, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String reason = reasonEdit.getText().toString();
                            // The roster entry's user is the invitee, and the typed text goes
                            // along as the message; it may be an empty string.
                            muc.invite(rosterEntry.getUser(), reason);
                        }
                    });
                    dialogBuilder.setNegativeButton(R.string.cancel_a, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Asks for a reason and, on OK, kicks occupantNick from muc with it; an empty field sends an
     * empty reason string. A failing kick, reported as an XMPPException, appears as a long toast
     * with its localized message instead of escaping the click handler.
     */
    public static void showKickDialog(final Activity activity, final MultiUserChat muc, final String occupantNick) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.set_nick_dialog, activity.findViewById(R.id.set_nick_linear));
        final EditText reasonEdit = view.findViewById(R.id.nick_edit);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(view);
        dialogBuilder.setTitle(R.string.Reason_a);
        dialogBuilder.setPositiveButton(R.string.ok_a, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String reason = reasonEdit.getText().toString();
                    muc.kickParticipant(occupantNick, reason);
                } catch (XMPPException e) {
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel_a, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.create().show();
    }

    /**
     * Follows the kick dialog step for step, except that OK calls banUser with occupantNick and
     * the reason. Failures surface the same way, as a long toast.
     */
    public static void showBanDialog(final Activity activity, final MultiUserChat muc, final String occupantNick) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.set_nick_dialog, activity.findViewById(R.id.set_nick_linear));
        final EditText reasonEdit = view.findViewById(R.id.nick_edit);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(view);
        dialogBuilder.setTitle(R.string.Reason_a);
        dialogBuilder.setPositiveButton(R.string.ok_a, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String reason = reasonEdit.getText().toString();
                    muc.banUser(occupantNick, reason);
                } catch (XMPPException e) {
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel_a, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.create().show();
    }
}
