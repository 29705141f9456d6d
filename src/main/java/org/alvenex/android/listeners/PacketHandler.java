package org.alvenex.android.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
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
    public static String fundsValue = "0";
    public static String tmezValue = "";
    public static String creatValue = "";
    private long lastSoundTime;
    private SoundPool soundPool;
    private int soundId;
    private boolean soundLoading;
    protected AudioManager audioManager;
    private LooperThread notificationQueue = new LooperThread("notificationsQueue");
    List<ChatMessage> chatItems = new ArrayList<ChatMessage>();

    public PacketHandler(Context context, XMPPConnection connection, String accountId) {

        this.context = context;
        this.connection = connection;
        this.accountId = accountId;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        service = MelodyService.getInstance();
    }

    private void processGroupMessage(Message packet) {

        String from = packet.getFrom();
        String body = packet.getBody();
        String id = packet.getPacketID();
        if (id == null || id.isEmpty()) id = "" + System.currentTimeMillis();
        int numericId;

        try {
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
        if (body != null && body.length() > 1) {
            if (body.equals("is Upload Room")) {
                Bundle data = new Bundle();
                data.putString("nick", nick);
                data.putString("jid", jid);
                AppState.eventDispatcher.dispatch(465, "shatstat", data, null);
                return;
            }
        }

        String nutmsgz = context.getResources().getString(R.string.Me);

        String msgCat = "msg";
        if (packet.getFileType() != null && (packet.getFileType().contains("audio") || packet.getFileType().contains("img")))
            msgCat = packet.getFileType();

        String msgusz=nutmsgz;
        if (service.getJoinedRooms(accountId).containsKey(jid)) {
            MultiUserChat mc = (MultiUserChat) service.getRoomChats(accountId).get(jid);
            msgusz = mc.getNickname();
        }

        if (msgusz.equals(nick)) {
            MessageStore.updateReceivedStatus(jid, id, DeliveryStatus.stlam);
            return;
        }
 if (isIgnored(from)) return;
   
 Member member;
		   if(AppState.members.getMember(jid) == null){
		   member = new Member();
		   member.jid = jid;
		   member.type = MemberType.room;
		   AppState.members.addMember(member);
		   }
		   member = AppState.members.getMember(jid);

	  ChatMessage msg = new ChatMessage(msgId, ChatSource.currentStamp(), member, body, false, msgCat, 
            DeliveryStatus.none,false,true,thread,nick, packet.getFile(),0, msgType);

			MessageStore.saveMessage(msg);

        if (body.contains(msgusz)) {
            AppExitHelper
                    .notifyMessage(accountId, from, NotifyType.Direct, nick + ":" + body, null, null, null, null, null);
        }

        if (android.os.Build.VERSION.SDK_INT >= 16) {
            if (nick.equals("التميز")) {
                Intent intent = new Intent("org.alvenex.android.CONNECTION_RECONNECT");
                if (body != null) {
                    String[] ress = body.split(":");
                    String[] ressreem = ress.length > 1 ? ress[1].split(" ") : new String[0];
                    String[] ressreemny = ressreem.length > 1 ? ressreem[1].split("8") : new String[0];
                    if (ressreemny.length > 0) {
                        Bundle data = new Bundle();
                        data.putString("nick", ressreemny[0]);
                        data.putString("room", jid);
                        AppState.eventDispatcher.dispatch(8, "TMAYZ", data, null);
                    }
                }
            }
        }
    }

    private void processChatMessage(Message packet, String type, String id) {

        String from = packet.getFrom();
        String body = packet.getBody();
        String jid = StringUtils.parseBareAddress((from)).toLowerCase();
        PacketExtension extraExtension = packet.getExtension("img");
        PacketExtension extraExtensionh = packet.getExtension("ved");
        PacketExtension extraExtensionrtt = packet.getExtension("file");
        PacketExtension extraExtensionply = packet.getExtension("ply");
        boolean isRoom = service.getJoinedRooms(accountId).containsKey(jid);
        if (jid.equals("messenger.example") && body != null && body.length() > 1) {
            if (body.contains("your funds")) {
                fundsValue = body.replaceAll("your funds", "").trim();
                org.alvenex.android.mass.service.refreshPointsLabel();
                return;
            } else if (body.contains("tmez")) {
                tmezValue = body.replaceAll("tmez", "");
                Bundle data = new Bundle();
                AppState.eventDispatcher.dispatch(77, "TMYZ", data, null);
                return;
            } else if (body.contains("your cread")) {
                creatValue = body.replaceAll("your cread", "").substring(0, 10);
                Log.e("bodybodybodyddd",body);
                Bundle data = new Bundle();
                AppState.eventDispatcher.dispatch(57, "Creat", data, null);


                return;
            } else if (prefs.getBoolean("zngarmsg", false)) {
                if (type.equals("normal")) return;
            }
        }

        if ((!from.equals("messenger.example")) && !isRoom) {
            if (isKnownContact(jid)) return;
        }
        if (packet.getExtension("jabber:x:conference") != null) return;

        if (!service.getCurrentChatJid().equals(jid)) {
            service.onIncomingChat(accountId, jid);
        }


        if (isRoom) {
            if (isIgnored(from)) return;

            if (prefs.getBoolean("nutmsgz", false)) {
                final Message xmsg = new Message(from, Message.Type.chat);
                String xid = "" + System.currentTimeMillis();
                xmsg.setBody(MeloDyTalkApp.getString2(R.string.pvvvvv));
                xmsg.setPacketID(xid);
                xmsg.setSubject("تنبيه:");

                new Thread() {
                    @Override
                    public void run() {

                        if (connection == null || connection.getUser() == null) return;
                        connection.sendPacket(xmsg);
                    }
                }.start();
                return;
            	
            }
     
		   Member member;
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
                    .notifyMessage(accountId, from, NotifyType.Chat, body, extraExtension, extraExtensionh, extraExtensionrtt, extraExtensionply,member);

        } else {

   
	   Member member;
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
                    .notifyMessage(accountId, jid, NotifyType.Chat, body, extraExtension, extraExtensionh, extraExtensionrtt, extraExtensionply, member);
        }
    }

    static public boolean isKnownContact(String muser) {
        boolean status = false;
        String entryText;

        String user = muser;
        for (int i = 0; i < AppState.chatStore.entries.size(); i++) {
            if (user.contains("@conference.messenger.example")) {
                entryText = AppState.chatStore.entries.get(i).jid;
                if (entryText.contains(StringUtils.parseResource(user))) {
                    status = true;
                    break;
                }
            } else {
                entryText = AppState.chatStore.entries.get(i).jid;
                if (entryText.contains(StringUtils.parseName(user))) {
                    status = true;
                    break;
                }
            }
        }
        return status;
    }

    static public boolean isIgnored(String muser) {
        boolean status = false;
        String entryText;

        for (int i = 0; i < AppState.chatList.entries.size(); i++) {
            entryText = AppState.chatList.entries.get(i).name;
            if (entryText.contains(StringUtils.parseResource(muser))) {
                status = true;
                break;
            }
        }

        return status;
    }


    public void playNotificationSound() {
        try {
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


    @Override
    public void processPacket(Packet packet) {

        final Message message = (Message) packet;
        String from = message.getFrom();
        String idm = message.getPacketID();


        String jid = StringUtils.parseBareAddress(from).toLowerCase();
        String type = message.getType().name();
        String body = message.getBody();

        Log.e("vvvvkkk55",message.toXML());


        final String id = (idm == null || idm.isEmpty()) ? "" + System.currentTimeMillis() : idm;



        String rid = id;
        rid = rid.replaceAll("\\D+", "");

        if (type.equals("error")) {
            if (message.getError().getMessage() != null) {
                if (message.getError().getMessage().length() > 1) {
                    Bundle data = new Bundle();
                    data.putString("msg", message.getError().getMessage());
                    AppState.eventDispatcher.dispatch(64, "MSG_ERROR", data, null);
                }

            }
        }

        PacketExtension urn = message.getExtension("reding");
        PacketExtension nnn = message.getExtension("http://jabber.org/protocol/chatstates");
        if (nnn != null) {
            if (!type.equals("error")) {
                if (service.getJoinedRooms(accountId).containsKey(jid)) {

                } else {
                    ChatState state = null;


                    try {
                        state = ChatState.valueOf(nnn.getElementName());
                        service.getRoster(accountId).setChatState(jid, state);
                    } catch (Exception e) {
                    }

                    if (state != null) {
                        Bundle data = new Bundle();
                        data.putString("state", state.name());
                        data.putString("jid", jid);

                        AppState.eventDispatcher.dispatch(5, "shatstat", data, null);
                    }


                    ChatState cs = ChatState.active;


                }
            }
        }
        ReceiptExtension urn2 = (ReceiptExtension) message
                .getExtension("urn:xmpp:receipts");


        if (urn2 != null) {
            if (!type.equals("error")) {
                if (from.contains("conference"))
                    if (StringUtils.parseResource(from) != "") {
                        jid = from;
                    }

                String nm = urn2.getElementName();


                if (nm.equals("request")) {
                    service.sendReceipt(connection, jid, rid);


                } else if (nm.equals("received")) {

                    String receiptId = urn2.getId();
                    if (receiptId != null && !receiptId.isEmpty()) {
                        rid = receiptId;
                    }

                    MessageStore.updateReceivedStatus(jid, rid, DeliveryStatus.stlam);


                    return;

                }
            }
        }
        if (urn != null) {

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


                if (String.valueOf(message.getPropertyNames()).contains("mael")) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (message.getThread() != null) {
                                if (message.getThread().length() > 1)

                                    try {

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
                    final Message xmsg;
                    int s = service.getRoster(MelodyService.friendsAccountId).getEntryCount();

                    xmsg = new Message(message.getFrom(), Message.Type.normal);
                    String xrid = "" + System.currentTimeMillis();
                    xmsg.setProperty("mael" + s, 4);
                    xmsg.setThread(MelodyService.friendsAccountId);
                    xmsg.setPacketID(xrid);

                    new Thread() {
                        @Override
                        public void run() {

                            XMPPConnection friendsconnection = service.getConnection(MelodyService.friendsAccountId);

                            if (friendsconnection == null || friendsconnection.getUser() == null)
                                return;


                            friendsconnection.sendPacket(xmsg);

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
