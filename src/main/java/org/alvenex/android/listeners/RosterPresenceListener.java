/*
 * Keeps the shared AppState.members list in step with one account's roster and presence. Roster
 * additions, deletions and updates only broadcast an UPDATE intent, and presenceChanged does the
 * real work. A subscription request creates a member, or marks an existing one, as a pending
 * friend request and dispatches code 128. Any other presence either updates the member's rank,
 * status text, caps, nickname and subscription, or adds a new member, then dispatches 266 with the
 * bare jid.
 */
package org.alvenex.android.listeners;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.alvenex.R;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.NotificationHelper;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.talk.AppState;
import org.alvenex.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.RosterListener;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;

public class RosterPresenceListener implements RosterListener {

    public static Map<String, String> statusCache = new HashMap<String, String>();
    private String accountJid;
    /**
     * Written only when an unknown member is added in presenceChanged. Because it is a field, it
     * keeps the last entry looked up between calls.
     */
    private RosterEntry rosterEntry = null;
    private MelodyService melodyService;

    public RosterPresenceListener(String account) {
        this.accountJid = account;
        melodyService = MelodyService.getInstance();
    }

    /**
     * Maps a presence mode to the presenceStatus number stored on members: available 1, xa 2, away
     * 3, chat 4, dnd 5, and 6 for anything else, including null. The value 6 is also used below
     * for unavailable contacts.
     */
    public int toModeRank(Presence.Mode mode) {
        if (mode == Presence.Mode.chat)
            return 4;
        if (mode == Presence.Mode.away)
            return 3;
        if (mode == Presence.Mode.xa)
            return 2;
        if (mode == Presence.Mode.dnd)
            return 5;
        if (mode == Presence.Mode.available)
            return 1;

        return 6;
    }

    @Override
    public void entriesAdded(Collection<String> entries) {
        // All three roster callbacks ignore which entries changed and broadcast the same UPDATE
        // intent.
        melodyService.sendBroadcast(new Intent("org.alvenex.android.UPDATE"));
    }

    @Override
    public void entriesDeleted(Collection<String> entries) {
        melodyService.sendBroadcast(new Intent("org.alvenex.android.UPDATE"));
    }

    @Override
    public void entriesUpdated(Collection<String> entries) {

        melodyService.sendBroadcast(new Intent("org.alvenex.android.UPDATE"));

    }

    public void presenceChanged(Presence presence) {
        Member member;
        Log.e("presencepresence", presence.toXML());
        // Subscription requests are handled separately and return early, so they never reach the
        // rank and status logic below.
        if(presence.getType()== Presence.Type.subscribe)
        {
            NotificationHelper.handleSubscribeRequest(melodyService, accountJid, presence.getFrom());
            // The bare address drops any resource, so bob@host/phone becomes bob@host. It is used
            // as both jid and nickname, with rank 1 and the friend request text.
            String requesterJid = StringUtils.parseBareAddress(presence.getFrom());
            member = AppState.members.getMember(requesterJid);
            if (member != null) {
                member.jid = requesterJid;
                member.nickname = requesterJid;
                member.presenceStatus = 1;
                member.statusText = MeloDyTalkApp.getAppString(R.string.friendrequest);
                member.type = Member.MemberType.adfrind;
                AppState.members.updateMember(member);

            } else {
                member = new Member();
                member.jid = requesterJid;
                member.nickname = requesterJid;
                member.presenceStatus = 1;
                member.statusText = MeloDyTalkApp.getAppString(R.string.friendrequest);
                member.type = Member.MemberType.adfrind;
                AppState.members.addMember(member);


            }
            // Uses code 128 with an empty bundle, not the 266 with a jid used for ordinary
            // presence.
            AppState.eventDispatcher.dispatch(128, "CONTACT_UPDATED",  new Bundle(), null);
            return;
        }
        String jid = StringUtils.parseBareAddress(presence.getFrom());

        RosterEntry entry = melodyService.getRoster(accountJid).getEntry(jid);
        String nickname = null;

        // Uses the roster name when there is one, and the bare jid otherwise.
        if (entry != null && entry.getName() != null) {

            nickname = entry.getName();

        } else {
            nickname = jid;
        }

        Presence.Mode mode = presence.getMode();
        // A presence with no mode counts as available, which is rank 1.
        if (mode == null)
            mode = Presence.Mode.available;
        String statusMsg = presence.getStatus();
        String statusText = "";
        // A status such as "Busy" is stored as "(Busy)". A missing or empty status gives an empty
        // string.
        if (statusMsg != null && statusMsg.length() > 0)
            statusText = "("+statusMsg+")";

        member = AppState.members.getMember(jid);

        String caps = melodyService.getCapsNode(accountJid, jid);

        if (member != null) {
            if (presence.isAvailable()) {
                member.jid = jid;
                member.presenceStatus = toModeRank(mode);
                member.statusText = statusText;
                member.caps = caps;
                member.nickname = nickname;
                if (entry != null) {
                    member.subscription = entry.getType().name();

                }
            } else {
                // An unavailable presence only sets rank 6 and clears the text. Nickname, caps and
                // subscription are kept.
                member.presenceStatus = 6;
                member.statusText = "";
            }

            AppState.members.updateMember(member);

        } else {
            try
            {
                // The roster is queried again here, and any exception counts as no entry.
                rosterEntry = melodyService.getRoster(accountJid).getEntry(jid);
            }catch(Exception e)
            {
                rosterEntry = null;
            }
            member = new Member();
            member.jid = jid;
            member.nickname = nickname;
            if(rosterEntry!=null)
                member.subscription = rosterEntry.getType().name();
            member.caps = caps;
            member.presenceStatus = presence.isAvailable() ? toModeRank(mode) : 6;
            member.statusText = statusText;
            // Only jids containing "conference" can become the room or adfrind type. All other
            // jids are added as users.
            if (jid.contains("conference")&&StringUtils.parseResource(jid)=="") {
                member.type = Member.MemberType.room;

            }else if (jid.contains("conference")&&StringUtils.parseResource(jid)!="") {
                member.type = Member.MemberType.adfrind;
            } else
                member.type = Member.MemberType.user;
            AppState.members.addMember(member);

        }
        Bundle b = new Bundle();
        // The bare jid goes under the key "jid", unlike the empty bundles sent elsewhere.
        b.putString("jid", jid);
        AppState.eventDispatcher.dispatch(266, "CONTACT_UPDATED",  b, null);

    }



}
