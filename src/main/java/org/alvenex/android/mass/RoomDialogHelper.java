/*
 * Lets a user create a chat room from a custom dialog. The typed name is checked and turned into a
 * room JID under a fixed conference domain. That JID is then registered with the app's room
 * manager and member list, announced through the event dispatcher and reported to the server as a
 * fixed chat message. Creation depends on the funds value kept by PacketHandler, and below 10000 a
 * low-credit dialog offers to buy points instead. The dialog uses its own layout buttons rather
 * than AlertDialog buttons, so it stays open on invalid input until the code cancels it.
 */
package org.alvenex.android.mass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.alvenex.R;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.listeners.PacketHandler;
import org.alvenex.android.room.RoomInfo;
import org.alvenex.android.talk.AppState;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;

/*
 *  contains method for creating a room
 */

public class RoomDialogHelper {
    public static void showAddRoomDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(
                R.layout.add_room_dialog,
                activity.findViewById(R.id.bookmarks_dialog_linear));
        final EditText roomName = view
                .findViewById(R.id.room_name);
        // Caps the room name at 100 characters while it is typed, so the click handler needs no
        // length check.
        InputFilter lengthFilter = new InputFilter.LengthFilter(100);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = lengthFilter;
        roomName.setFilters(filters);
        roomName.setLineSpacing(2, 1);
        builder.setView(view);

        Button positiveButton = view
                .findViewById(R.id.positive_button);
        Button closeButton = view.findViewById(R.id.close_button);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.windowAnimations = R.style.DialogAnimation;
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // fundsValue is parsed on every click. For example, 9999 leads to the low-credit
               // dialog, while 10000 or more goes on to name validation.
               int inni = Integer.valueOf(PacketHandler.fundsValue).intValue();
               if(inni >=10000) {
                   // Each validation failure sets an error on the field and returns, which leaves
                   // the dialog open so the name can be corrected.
                   if (roomName.getText().toString().length() < 1) {
                       roomName.setError("رجاء اضف اسم الغرفة");
                       roomName.setHintTextColor(Color.parseColor("#110F10"));
                       return;
                   }

                   // The name becomes the local part of a JID ahead of the fixed conference
                   // suffix, and XMPP does not allow an '@' inside a local part.
                   if (roomName.getText().toString().contains("@")) {
                       roomName.setError("اسم غرفة خاطئ");
                       roomName.setHintTextColor(Color.parseColor("#110F10"));

                       return;
                   }
                   // The dialog closes only after both checks have passed.
                   dialog.cancel();
                   String name = roomName.getText().toString();
                   if (name.length() > 0) {

                       // The same name-plus-suffix JID is the key in roomManager, in members and
                       // in the dispatched bundle, so a name such as lobby maps to one room and
                       // one member entry. If roomManager already has that JID, nothing is added
                       // and a toast reports it.
                       RoomInfo roomInfo = AppState.roomManager.findRoom(name + "@conference.messenger.example");
                       if (roomInfo == null) {
                           roomInfo = new RoomInfo();
                           roomInfo.jid = name + "@conference.messenger.example";
                           roomInfo.name = name;
                           AppState.roomManager.addRoom(roomInfo);
                           Member member = AppState.members.getMember(name + "@conference.messenger.example");
                           // A member for the room JID is created only when absent, so an existing
                           // member record is kept unchanged; a new one gets the full JID as its
                           // nickname.
                           if (member == null) {
                               member = new Member();
                               member.jid = name + "@conference.messenger.example";
                               member.type = Member.MemberType.room;
                               member.nickname = name + "@conference.messenger.example";
                               AppState.members.addMember(member);
                           }

                           // The new JID travels under the key jid in the bundle dispatched here,
                           // and this happens before the create message is sent to the server.
                           Bundle args = new Bundle();
                           args.putString("jid", name + "@conference.messenger.example");
                           AppState.eventDispatcher.dispatch(924, "CONTACT_REMOVED", args, null);
                           sendCreateRoomMessage(activity);
                       } else
                           Toast.makeText(activity, "هذه الغرفة موجودة مسبقا", Toast.LENGTH_LONG).show();
                   } else {
                       return;
                   }
               }else {

                   // Shown instead of room creation when funds are below 10000. Buy points starts
                   // the service activity for result with request code 11, and Cancel only closes
                   // the dialog.
                   new AlertDialog.Builder(activity).setIcon(R.drawable.ic_send_cancel_dnd)
                           .setTitle(activity.getString(R.string.Lowcredit))
                           .setMessage(activity.getString(R.string.reditpointsPleasebuypointstocontinue))
                           .setPositiveButton(activity.getString(R.string.Buypoints), null).setNegativeButton(activity.getString(R.string.cancel_a), null)
                           .setPositiveButton(activity.getString(R.string.Buypoints), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface creditDialog, int which) {
                                   activity.startActivityForResult((new Intent(activity, service.class)), 11);
                               }
                           }).setNegativeButton(activity.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface creditDialog, int which) {
                       }
                   }).show();
               }
            }


        });
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Sends a chat message with a fixed body and subject to the server's bare domain address, over
     * the connection that MelodyService.accountKey selects. If there is no connection, or it has
     * no logged-in user yet, the message is dropped without notice.
     */
    private static void sendCreateRoomMessage(final Activity activity) {
        XMPPConnection connection = MelodyService.getInstance().getConnection(MelodyService.accountKey);
        Message message = new Message("messenger.example", Message.Type.chat);
        if (connection != null) {
            message.setBody("creadroom");
            message.setSubject("NutRoom");
            if (connection == null || connection.getUser() == null) {
            } else {
                connection.sendPacket(message);
            }
        }
    }


}
