/*
 * Routes the message packets received for one account. processPacket first reports errors,
 * forwards chat states and handles delivery receipts, then sends read markers, group messages,
 * profile queries and chat messages to the private handlers. Those handlers build or reuse a
 * Member, save a ChatMessage through MessageStore and raise notifications. State is shared through
 * AppState (members, block lists, event dispatcher), the MelodyService singleton and three public
 * static profile strings. Outgoing replies are sent on new threads, profile-page updates run on
 * the main looper, and sounds run through notificationQueue.
 */
package org.alvenex.android.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.alvenex.R;
import org.alvenex.android.AppExitHelper.NotifyType;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.Chats.ChatMessage.DeliveryStatus;
import org.alvenex.android.Chats.ChatSource;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.MemberAdapter.Member.MemberType;
import org.alvenex.android.MemberAdapter.profail.PageProfailShow;
import org.alvenex.android.MessageStore;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.AppExitHelper;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.LooperThread;
import org.alvenex.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.PacketListener;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.ReceiptExtension;

public class PacketHandler implements PacketListener {

    private Context context;
    private XMPPConnection connection;
    private SharedPreferences prefs;
    private String accountId;
    private MelodyService service;
    /**
     * Written by processChatMessage from service-JID messages and shared by every PacketHandler
     * instance; each keeps only the last value received.
     */
    public static String fundsValue = "0";
    public static String distinctionTitle = "";
    public static String registerDate = "";
    /**
     * Time the last sound started, used to drop requests that arrive within 100 ms of it.
     */
    private long lastSoundTime;
    private SoundPool soundPool;
    private int soundId;
    /**
     * Set when the sound load starts, so the resource is loaded at most once.
     */
    private boolean soundLoading;
    protected AudioManager audioManager;
    private LooperThread notificationQueue = new LooperThread("notificationsQueue");
    List<ChatMessage> chatItems = new ArrayList<ChatMessage>();

    /**
     * Preferences and the MelodyService singleton are fetched once here and reused for every later
     * packet.
     */
    public PacketHandler(Context context, XMPPConnection connection, String accountId) {

        this.context = context;
        this.connection = connection;
        this.accountId = accountId;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        service = MelodyService.getInstance();
    }

    /**
     * Handles a groupchat message with a non-empty body: the upload marker becomes an event, the
     * user's own echoes mark delivery, ignored occupants are dropped, and the rest is saved under
     * the room's Member with the sender's nickname.
     */
    private void processGroupMessage(Message packet) {

        String from = packet.getFrom();
        String body = packet.getBody();
        String id = packet.getPacketID();
        if (id == null || id.isEmpty()) id = "" + System.currentTimeMillis();
        int numericId;

        try {
            // Only the digits are kept, e.g. "m-42x7" gives 427; an id with no digits, or with
            // more digits than an int holds, throws and falls back to the current time cast to
            // int.
            numericId = Integer.parseInt(id.replaceAll("[\\D]", ""));
        } catch (NumberFormatException e) {
            numericId = (int) System.currentTimeMillis();
        }
        String msgId = "" + numericId;

        Log.e("vvvv",packet.toXML());
        String nick = StringUtils.parseResource(from);
        String jid = StringUtils.parseBareAddress(from);
        String thread=packet.getThread();
        String msgType=packet.getFileType();
        // The upload-room marker is dispatched as event 465 with the sender nick and room JID, and
        // is not stored.
        if (body != null && body.length() > 1) {
            if (body.equals("is Upload Room")) {
                Bundle data = new Bundle();
                data.putString("nick", nick);
                data.putString("jid", jid);
                AppState.eventDispatcher.dispatch(465, "shatstat", data, null);
                return;
            }
        }

        String meText = context.getResources().getString(R.string.Me);

        String msgCat = "msg";
        if (packet.getFileType() != null && (packet.getFileType().contains("audio") || packet.getFileType().contains("img")))
            msgCat = packet.getFileType();

        // The user's nickname in this room when it is joined, otherwise the localized "Me" string;
        // it drives both echo detection and mention alerts below.
        String myNick=meText;
        if (service.getJoinedRooms(accountId).containsKey(jid)) {
            MultiUserChat roomChat = service.getRoomChats(accountId).get(jid);
            myNick = roomChat.getNickname();
        }

        // A message from our own nickname is the room's echo of one we sent, so it marks that
        // message stlam by the raw packet id instead of being stored again.
        if (myNick.equals(nick)) {
            MessageStore.updateReceivedStatus(jid, id, DeliveryStatus.stlam);
            return;
        }
 if (isIgnored(from)) return;
   
 Member member;
		   // A room Member is created on its first message; the lookup after it fetches the stored
		   // entry in both cases.
		   if(AppState.members.getMember(jid) == null){
		   member = new Member();
		   member.jid = jid;
		   member.type = MemberType.room;
		   AppState.members.addMember(member);
		   }
		   member = AppState.members.getMember(jid);

	  // Group messages carry the numeric msgId, the sender nick, the thread and the file type,
	  // whereas one-to-one messages pass null for these.
	  ChatMessage msg = new ChatMessage(msgId, ChatSource.currentStamp(), member, body, false, msgCat, 
            DeliveryStatus.none,false,true,thread,nick, packet.getFile(),0, msgType);

			MessageStore.saveMessage(msg);

        // A body containing the user's nickname raises a Direct notification prefixed with the
        // sender nick.
        if (body.contains(myNick)) {
            AppExitHelper
                    .notifyMessage(accountId, from, NotifyType.Direct, nick + ":" + body, null, null, null, null, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Messages from this fixed nickname carry a nick to announce: "x:a bob8y" gives "a
            // bob8y" after ':', its second word "bob8y" splits on '8' to "bob", which is
            // dispatched with the room as event 8.
            if (nick.equals("التميز")) {
                if (body != null) {
                    String[] colonParts = body.split(":");
                    String[] words = colonParts.length > 1 ? colonParts[1].split(" ") : new String[0];
                    String[] nickParts = words.length > 1 ? words[1].split("8") : new String[0];
                    if (nickParts.length > 0) {
                        Bundle data = new Bundle();
                        data.putString("nick", nickParts[0]);
                        data.putString("room", jid);
                        AppState.eventDispatcher.dispatch(8, "TMAYZ", data, null);
                    }
                }
            }
        }
    }

    /**
     * Handles one-to-one messages, including private messages from room occupants; id is the
     * digits-only id from processPacket. Service-JID control texts update the static profile
     * fields and stop; otherwise blocking, invitation and room rules run before saving and
     * notifying.
     */
    private void processChatMessage(Message packet, String type, String id) {

        String from = packet.getFrom();
        String body = packet.getBody();
        String jid = StringUtils.parseBareAddress((from)).toLowerCase();
        PacketExtension imgExtension = packet.getExtension("img");
        PacketExtension vedExtension = packet.getExtension("ved");
        PacketExtension fileExtension = packet.getExtension("file");
        PacketExtension plyExtension = packet.getExtension("ply");
        // A bare JID that is a joined room means the sender is an occupant writing privately.
        boolean isRoom = service.getJoinedRooms(accountId).containsKey(jid);
        if (jid.equals("messenger.example") && body != null && body.length() > 1) {
            // Each marker phrase is removed and the remainder kept, e.g. "your funds 250" sets
            // fundsValue to "250"; the cread case keeps only the first ten characters.
            if (body.contains("your funds")) {
                fundsValue = body.replaceAll("your funds", "").trim();
                org.alvenex.android.mass.service.refreshPointsLabel();
                return;
            } else if (body.contains("tmez")) {
                distinctionTitle = body.replaceAll("tmez", "");
                Bundle data = new Bundle();
                AppState.eventDispatcher.dispatch(77, "TMYZ", data, null);
                return;
            } else if (body.contains("your cread")) {
                registerDate = body.replaceAll("your cread", "").substring(0, 10);
                Log.e("bodybodybodyddd",body);
                Bundle data = new Bundle();
                AppState.eventDispatcher.dispatch(57, "Creat", data, null);


                return;
            } else if (prefs.getBoolean("zngarmsg", false)) {
                if (type.equals("normal")) return;
            }
        }

        // The block list is checked only for senders that are neither the service JID nor room
        // occupants.
        if ((!from.equals("messenger.example")) && !isRoom) {
            if (isBlockedContact(jid)) return;
        }
        if (packet.getExtension("jabber:x:conference") != null) return;

        // onIncomingChat is called only when the sender differs from the service's current chat
        // JID.
        if (!service.getCurrentChatJid().equals(jid)) {
            service.onIncomingChat(accountId, jid);
        }


        if (isRoom) {
            if (isIgnored(from)) return;

            // With the nutmsgz preference on, occupants' private messages get a fixed notice in
            // reply and are dropped without being saved.
            if (prefs.getBoolean("nutmsgz", false)) {
                final Message reply = new Message(from, Message.Type.chat);
                String replyId = "" + System.currentTimeMillis();
                reply.setBody(MeloDyTalkApp.getAppString(R.string.pvvvvv));
                reply.setPacketID(replyId);
                reply.setSubject("تنبيه:");

                // The reply goes out on a new thread and is skipped when the connection is missing
                // or not logged in.
                new Thread() {
                    @Override
                    public void run() {

                        if (connection == null || connection.getUser() == null) return;
                        connection.sendPacket(reply);
                    }
                }.start();
                return;
            	
            }
     
		   Member member;
		   // Occupant Members are keyed by the full address including nickname, so each occupant's
		   // private chat is separate from the room.
		   if(AppState.members.getMember(from) == null){
			   member = new Member();
		       member.jid = from;
			   member.type = MemberType.chatroom;
		   AppState.members.addMember(member);
		   }
		   member = AppState.members.getMember(from);


            String msgCat = "msg";
            if (packet.getFileType() != null &&
                    (packet.getFileType().contains("audio") ||
                            packet.getFileType().contains("img")))
                msgCat = packet.getFileType();

            ChatMessage msg = new ChatMessage(id, ChatSource.currentStamp(), member, body, false, msgCat, DeliveryStatus.none,false,false,null,null, packet.getFile(),0, null);

			MessageStore.saveMessage(msg);

            AppExitHelper
                    .notifyMessage(accountId, from, NotifyType.Chat, body, imgExtension, vedExtension, fileExtension, plyExtension,member);

        } else {

   
	   Member member;
	   // Ordinary contacts are keyed by the lowercased bare JID and keep the Member's default
	   // type.
	   if(AppState.members.getMember(jid) == null){
		   member = new Member();
		   member.jid = jid;

		   AppState.members.addMember(member);
	   }
	   member = AppState.members.getMember(jid);


            String msgCat = "msg";

            if (packet.getFileType() != null &&
                    (packet.getFileType().contains("audio") ||
                            packet.getFileType().contains("img"))
                    )
                msgCat = packet.getFileType();

            ChatMessage msg = new ChatMessage(id, ChatSource.currentStamp(), member, body, false, msgCat, DeliveryStatus.none,false,false,null,null, packet.getFile(),0, null);


			MessageStore.saveMessage(msg);

            AppExitHelper
                    .notifyMessage(accountId, jid, NotifyType.Chat, body, imgExtension, vedExtension, fileExtension, plyExtension, member);
        }
    }

    /**
     * Matches by substring: conference occupants are compared by nickname (resource), other
     * addresses by local part, e.g. "bob@host" is blocked if any entry's jid contains "bob". An
     * empty list gives false.
     */
    static public boolean isBlockedContact(String user) {
        boolean status = false;
        String entryText;

        for (int i = 0; i < AppState.blockedUsers.entries.size(); i++) {
            if (user.contains("@conference.messenger.example")) {
                entryText = AppState.blockedUsers.entries.get(i).jid;
                if (entryText.contains(StringUtils.parseResource(user))) {
                    status = true;
                    break;
                }
            } else {
                entryText = AppState.blockedUsers.entries.get(i).jid;
                if (entryText.contains(StringUtils.parseName(user))) {
                    status = true;
                    break;
                }
            }
        }
        return status;
    }

    /**
     * True when any ignored occupant name contains the nickname part of from; an empty list gives
     * false.
     */
    static public boolean isIgnored(String from) {
        boolean status = false;
        String entryText;

        for (int i = 0; i < AppState.blockedOccupants.entries.size(); i++) {
            entryText = AppState.blockedOccupants.entries.get(i).name;
            if (entryText.contains(StringUtils.parseResource(from))) {
                status = true;
                break;
            }
        }

        return status;
    }


    /**
     * Plays the notification sound unless the ringer is silent, dropping repeats within 100 ms;
     * the pool and the sample are created lazily on first use.
     */
    public void playNotificationSound() {
        try {
            // If reading the ringer mode fails, the error is ignored and the sound still plays.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return;
        } catch (Exception e) {
        }

        notificationQueue.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // debounce sounds
                    if (Math.abs(System.currentTimeMillis() - lastSoundTime) <= 100) return;

                    lastSoundTime = System.currentTimeMillis();

                    // The first call creates the pool along with a listener that plays each sample
                    // as soon as its load succeeds, so the first sound is heard once loading ends.
                    if (soundPool == null) {
                        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                if (status == 0) {
                                    try {
                                        soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                    }
                    // soundLoading keeps the resource from loading twice while soundId is still 0.
                    if (soundId == 0 && !soundLoading) {
                        soundLoading = true;
                        soundId = soundPool.load(service, R.raw.sound_out, 1);
                    }
                    if (soundId != 0) {
                        soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * Every message on this connection enters here; receipts of received messages and the mael and
     * test property queries end processing early, while error packets continue through the
     * remaining checks.
     */
    @Override
    public void processPacket(Packet packet) {

        // The cast requires this listener to receive only Message packets.
        final Message message = (Message) packet;
        String from = message.getFrom();
        String packetId = message.getPacketID();


        String jid = StringUtils.parseBareAddress(from).toLowerCase();
        String type = message.getType().name();
        String body = message.getBody();

        Log.e("vvvvkkk55",message.toXML());


        final String id = (packetId == null || packetId.isEmpty()) ? "" + System.currentTimeMillis() : packetId;



        // rid keeps only the digits of the id, e.g. "ab12-c3" gives "123"; it is the id used for
        // receipts, status updates and saved chat messages.
        String rid = id.replaceAll("\\D+", "");

        // Error texts longer than one character are dispatched as event 64.
        if (type.equals("error")) {
            if (message.getError().getMessage() != null) {
                if (message.getError().getMessage().length() > 1) {
                    Bundle data = new Bundle();
                    data.putString("msg", message.getError().getMessage());
                    AppState.eventDispatcher.dispatch(64, "MSG_ERROR", data, null);
                }

            }
        }

        PacketExtension readExtension = message.getExtension("reding");
        PacketExtension chatStateExtension = message.getExtension("http://jabber.org/protocol/chatstates");
        if (chatStateExtension != null) {
            if (!type.equals("error")) {
                if (service.getJoinedRooms(accountId).containsKey(jid)) {

                } else {
                    ChatState state = null;


                    try {
                        // The element name must equal a ChatState constant name; if valueOf fails,
                        // state stays null and nothing is dispatched. Chat states from joined
                        // rooms are ignored.
                        state = ChatState.valueOf(chatStateExtension.getElementName());
                        service.getRoster(accountId).setChatState(jid, state);
                    } catch (Exception e) {
                    }

                    if (state != null) {
                        Bundle data = new Bundle();
                        data.putString("state", state.name());
                        data.putString("jid", jid);

                        AppState.eventDispatcher.dispatch(5, "shatstat", data, null);
                    }




                }
            }
        }
        ReceiptExtension receipt = (ReceiptExtension) message
                .getExtension("urn:xmpp:receipts");


        if (receipt != null) {
            if (!type.equals("error")) {
                // For conference senders, jid becomes the full address with nickname, so the
                // receipt or status update targets the occupant.
                if (from.contains("conference"))
                    if (StringUtils.parseResource(from) != "") {
                        jid = from;
                    }

                String receiptType = receipt.getElementName();


                // A receipt request is answered with rid.
                if (receiptType.equals("request")) {
                    service.sendReceipt(connection, jid, rid);


                } else if (receiptType.equals("received")) {

                    // A received receipt's own id, when present, replaces rid as the id of the
                    // message to mark.
                    String receiptId = receipt.getId();
                    if (receiptId != null && !receiptId.isEmpty()) {
                        rid = receiptId;
                    }

                    MessageStore.updateReceivedStatus(jid, rid, DeliveryStatus.stlam);


                    return;

                }
            }
        }
        // A reding extension plays the sound and marks the message red; such packets are not
        // stored.
        if (readExtension != null) {

            playNotificationSound();
            MessageStore.updateReceivedStatus(jid, rid, DeliveryStatus.red);

        } else {
            if (type.equals("groupchat")) {
                if (body != null) {
                    if (body.length() > 0) {
                        processGroupMessage(message);
                    }

                }
            } else if (type.equals("chat") || type.equals("normal") || type.equals("headline")) {


                // A mael property carries a friend count in its name, which is shown on the
                // profile page, with the thread stored as the pending JID.
                if (String.valueOf(message.getPropertyNames()).contains("mael")) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            if (message.getThread() != null) {
                                if (message.getThread().length() > 1)

                                    try {

                                        // The profile views are updated 900 ms later on the main
                                        // looper, and only when the thread is longer than one
                                        // character.
                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {

                                                PageProfailShow.friendCountView.setText(String.valueOf(message.getPropertyNames()).replaceAll("mael", ""));
                                                PageProfailShow.pendingJid = message.getThread();
                                                PageProfailShow.addFriendButton.setEnabled(true);
                                                PageProfailShow.loadingDrawable.stop();
                                                PageProfailShow.friendCountView.setCompoundDrawables(null, null, null, null);
                                            }
                                        }, 900);

                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }


                            }
                        }
                    });
                    return;

                } else if (String.valueOf(message.getPropertyNames()).contains("test")) {
                    final Message reply;
                    int friendCount = service.getRoster(MelodyService.friendsAccountId).getEntryCount();

                    reply = new Message(message.getFrom(), Message.Type.normal);
                    String replyId = "" + System.currentTimeMillis();
                    reply.setProperty("mael" + friendCount, 4);
                    reply.setThread(MelodyService.friendsAccountId);
                    reply.setPacketID(replyId);

                    // The reply is sent on a new thread and skipped when the friends connection is
                    // missing or not logged in.
                    new Thread() {
                        @Override
                        public void run() {

                            XMPPConnection friendsConnection = service.getConnection(MelodyService.friendsAccountId);

                            if (friendsConnection == null || friendsConnection.getUser() == null)
                                return;


                            friendsConnection.sendPacket(reply);

                        }
                    }.start();

                    return;

                } else if (message.getBody() != null) {
                    if (message.getBody().length() > 0) {
                        processChatMessage(message, type, rid);
                    }
                }

            }
        }

    }
}
