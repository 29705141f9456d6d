/*
 * Turns occupant events in one multi-user chat room of one account into status messages, saved
 * through MessageStore under the room's member entry. Every role and affiliation grant or revoke
 * goes through announceOccupantRole. That method reads the occupant's current presence from the
 * room's MultiUserChat, picks a label, saves a message and dispatches CONTACT_UPDATED. Join
 * messages depend on the static joinedRooms table, which all instances share. A room is added
 * there when a join under our own nickname arrives, and only joins seen after that are stored. A
 * nickname change also renames the occupant's cached image inside the image cache directory.
 */
package org.alvenex.android.listeners;

import android.content.res.Resources;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.alvenex.R;
import org.alvenex.android.Chats.ChatMessage;
import org.alvenex.android.Chats.ChatSource;
import org.alvenex.android.MessageStore;
import org.alvenex.android.StoragePaths;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.muc.ParticipantStatusListener;
import other.melody.xmpp.packet.MUCUser;

public class RoomParticipantListener implements ParticipantStatusListener {

    private String accountJid;
    private String roomJid;
    // Rooms in which our own join has been seen; only then are other joins announced
    static public Hashtable<String, String> joinedRooms = new Hashtable<String, String>();
    private MelodyService melodyService;

    /**
     * Takes the service singleton once here, and every handler reads room state through it
     * afterwards.
     */
    public RoomParticipantListener(String account, String room) {
        accountJid = account;
        roomJid = room;
        melodyService = MelodyService.getInstance();
    }

    public void adminGranted(String occupant) {
        announceOccupantRole(occupant);
    }

    public void adminRevoked(String occupant) {
        announceOccupantRole(occupant);
    }

    public void banned(String occupant, String actor, String reason) {
        // Occupant addresses have the form room@service/nick, so parseResource leaves just the
        // nick. It is used in the text and as the message's sender name.
        String nick = StringUtils.parseResource(occupant);
        MessageStore.saveMessage(new ChatMessage("" + System.currentTimeMillis(), ChatSource.currentStamp(), AppState.members.getMember(roomJid), nick + " " + MeloDyTalkApp.getAppString(R.string.Hasblocked) + "(" + reason + ")", false, "status", ChatMessage.DeliveryStatus.none, false, true, null, nick , null, 0, null));
    }

    public void joined(String occupant) {

        String nick = StringUtils.parseResource(occupant);

        Resources res = melodyService.getResources();

        // Starts as the localized "Me" string and becomes the room's own nickname when the account
        // has a MultiUserChat for this room. The self check at the end compares against whichever
        // value results.
        String me = res.getString(R.string.Me);
        if(melodyService.getRoomChats(accountJid).containsKey(roomJid))
            me = melodyService.getRoomChats(accountJid).get(roomJid).getNickname();

        // Joins are saved only after our own join in this room has been recorded, so occupants
        // reported before that point are not announced.
        if (joinedRooms.containsKey(roomJid))
        {

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date now = new Date();
            String timeStr = sdf.format(now);
            MultiUserChat muc = melodyService.getRoomChats(accountJid).get(roomJid);
            Presence presence = muc.getOccupantPresence(occupant);
            String allMsg = timeStr + " " + occupant;

            String affiliationStr = null;
            MUCUser userExtension = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
            if (userExtension != null) {
                MUCUser.Item item = userExtension.getItem();

                String affiliation = item.getAffiliation();
                String role = item.getRole();

                // Affiliation is tested before role, so an owner who is also a moderator gets the
                // owner label. Unmatched pairs fall back to participant.
                if (affiliation != null && role != null) {

                    if (affiliation.equals("owner")) affiliationStr = MeloDyTalkApp.getAppString(R.string.owner);
                    else if (affiliation.equals("admin")) affiliationStr = MeloDyTalkApp.getAppString(R.string.admin);
                    else if (affiliation.equals("member")) affiliationStr = MeloDyTalkApp.getAppString(R.string.member);
                    else if (role.equals("participant")) affiliationStr =MeloDyTalkApp.getAppString(R.string.participant);
                    else if (role.equals("visitor")) affiliationStr =  MeloDyTalkApp.getAppString(R.string.visitor);
                    else if (role.equals("moderator")) affiliationStr =  MeloDyTalkApp.getAppString(R.string.moderator);
                    else affiliationStr = MeloDyTalkApp.getAppString(R.string.participant);
                }

                String realJid = item.getJid();

                // A real JID of three characters or fewer is not appended.
                if (realJid != null && realJid.length() > 3) {
                    allMsg += "\n" + realJid;
                }
            }



            // The saved line holds the nickname and the localized join text, with the nickname
            // also given as sender.
            MessageStore.saveMessage(new ChatMessage("" + System.currentTimeMillis(), ChatSource.currentStamp(),  AppState.members.getMember(roomJid), (nick+" "+melodyService.getString(R.string.join_a)), false, "status", ChatMessage.DeliveryStatus.none, false, true, null, nick, null, 0, null));

        }
        // This test runs after the announcement step. Our own first join therefore marks the room
        // without being saved itself, while any later join by us in that room is saved like any
        // other.
        if(me.equals(nick))
        {
            joinedRooms.put(roomJid, "");
            return;
        }

    }

    public void kicked(String occupant, String actor, String reason) {
        String nick = StringUtils.parseResource(occupant);
        MessageStore.saveMessage(new ChatMessage("" + System.currentTimeMillis(), ChatSource.currentStamp(), AppState.members.getMember(roomJid), nick + " " + MeloDyTalkApp.getAppString(R.string.Hekicked) + "(" + reason + ")", false, "status", ChatMessage.DeliveryStatus.none, false, true, null, nick, null, 0, null));

    }

    /**
     * Unlike joined, this does not consult joinedRooms, so a leave is saved whether or not our
     * join was seen.
     */
    public void left(String occupant) {
        String nick = StringUtils.parseResource(occupant);
        MessageStore.saveMessage(new ChatMessage("" + System.currentTimeMillis(), ChatSource.currentStamp(), AppState.members.getMember(roomJid), nick + " " + melodyService.getString(R.string.Leave_a), false, "status", ChatMessage.DeliveryStatus.none, false, true, null, nick, null, 0, null));

    }

    public void membershipGranted(String occupant) {
        announceOccupantRole(occupant);
    }

    public void membershipRevoked(String occupant) {
        announceOccupantRole(occupant);
    }

    public void moderatorGranted(String occupant) {
        announceOccupantRole(occupant);
    }

    public void moderatorRevoked(String occupant) {
        announceOccupantRole(occupant);
    }

    public void nicknameChanged(String occupant, String newNick) {
        String oldNick = StringUtils.parseResource(occupant);

        // The old nick is given as sender and the new nick appears in the text.
        MessageStore.saveMessage(new ChatMessage("" + System.currentTimeMillis(), ChatSource.currentStamp(),AppState.members.getMember(roomJid), "\n" + MeloDyTalkApp.getAppString(R.string.R_Changed_Am_to_a) + ":" + newNick, false, "status", ChatMessage.DeliveryStatus.none, false, true, null, oldNick, null, 0, null));
        // Move the cached occupant image to the new nickname
        try
        {
            File cacheDir = new File(StoragePaths.imageCacheDir+"/");
            // Cached images are named by the occupant address with each '/' turned into '%'. For
            // example, room@host/alice becomes room@host%alice.
            File oldfile = new File(StoragePaths.imageCacheDir+"/"+occupant.replaceAll("/", "%"));

            // Both paths are resolved canonically and must lie under the cache directory. A nick
            // holding segments such as '..' therefore cannot move a file outside it.
            if (oldfile.exists() && isInsideDir(cacheDir, oldfile)) {
                // Built the same way from the room and the new nick, for example room@host%bob.
                File newfile = new File(StoragePaths.imageCacheDir+"/"+roomJid+"%"+newNick);
                if (isInsideDir(cacheDir, newfile))
                    oldfile.renameTo(newfile);
            }



        }
        catch(Exception e)
        {

        }

    }

    public void ownershipGranted(String occupant) {
        announceOccupantRole(occupant);
    }

    public void ownershipRevoked(String occupant) {
        announceOccupantRole(occupant);
    }

    /**
     * Saves no message. It only dispatches CONTACT_UPDATED with code 266 and an empty bundle.
     */
    public void statusChanged(String occupant) {

        AppState.eventDispatcher.dispatch(266, "CONTACT_UPDATED",  new Bundle(), null);


    }

    public void voiceGranted(String occupant) {
        announceOccupantRole(occupant);
    }

    public void voiceRevoked(String occupant) {
        announceOccupantRole(occupant);
    }

    /**
     * Compares canonical paths, so '..' and links are resolved first. The base gets a trailing
     * separator, so /data/cacheX/a is not taken as inside /data/cache, because the prefix tested
     * is /data/cache/. Throws IOException when a path cannot be resolved.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private void announceOccupantRole(String occupant) {

        String nick = StringUtils.parseResource(occupant);
        MultiUserChat muc = melodyService.getRoomChats(accountJid).get(roomJid);
        Presence presence = muc.getOccupantPresence(occupant);

        MUCUser userExtension = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
        // Without a muc#user extension, nothing is saved or dispatched.
        if (userExtension != null) {
            MUCUser.Item item = userExtension.getItem();
            String role = item.getRole();
            String affiliation = item.getAffiliation();
            Resources res = melodyService.getResources();
            // When getIdentifier finds a resource (id > 0), the raw value is replaced by that
            // resource's string. Otherwise the raw role or affiliation is kept.
            int id = res.getIdentifier(role, null, null);
            if(id>0)
                role = res.getString(id);
            id = res.getIdentifier(affiliation, null, null);
            if(id>0)
                affiliation = res.getString(id);
            String affMsg=null;

            // Labels follow the same priority as in joined, with affiliation before role. For
            // example, affiliation "none" with role "visitor" gives the visitor label, and
            // anything unmatched falls back to participant.
            if (affiliation.equals("owner")) affMsg = MeloDyTalkApp.getAppString(R.string.owner);
            else if (affiliation.equals("admin")) affMsg = MeloDyTalkApp.getAppString(R.string.admin);
            else if (affiliation.equals("member")) affMsg = MeloDyTalkApp.getAppString(R.string.member);
            else if (role.equals("participant")) affMsg = MeloDyTalkApp.getAppString(R.string.participant);
            else if (role.equals("visitor")) affMsg = MeloDyTalkApp.getAppString(R.string.visitor);
            else if (role.equals("moderator")) affMsg = MeloDyTalkApp.getAppString(R.string.moderator);
            else affMsg = MeloDyTalkApp.getAppString(R.string.participant);
            MessageStore.saveMessage(new ChatMessage("" + System.currentTimeMillis(), ChatSource.currentStamp(), AppState.members.getMember(roomJid), nick+" "+melodyService.getString(R.string.nowitis)+"\n"+affMsg, false, "status", ChatMessage.DeliveryStatus.none, false, true, null, nick, null, 0, null));

            // Uses the same code 266 as statusChanged, sent after the message is saved.
            AppState.eventDispatcher.dispatch(266, "CONTACT_UPDATED",  new Bundle(), null);


        }
    }

}
