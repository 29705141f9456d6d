/*
 * Records an incoming group-chat invitation as an invite-type Member keyed by the room's local
 * name, then signals the contact list and raises an invitation notification for the account given
 * at construction.
 */
package org.alvenex.android.listeners;

import android.os.Bundle;

import org.alvenex.android.AppExitHelper;
import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.MemberAdapter.Member.MemberType;
import org.alvenex.android.talk.AppState;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.packet.Message;
import other.melody.xmpp.muc.InvitationListener;

public class InvitationHandler implements InvitationListener {
	String account;

	public InvitationHandler(String account) {
		this.account = account;
	}

	@Override
	public void invitationReceived(Connection connection, String room,
			String inviter, String reason, String password, Message message) {
		Member member;


		String roomName = room.split("\\@")[0];
		if(AppState.members.getMember(roomName) == null){
			member = new Member();
			member.jid = roomName;
			member.type = MemberType.invite;
			member.nickname = roomName;
			member.statusText = inviter;
			member.presenceStatus = 1;
			AppState.members.addMember(member);
		}else{
			member = AppState.members.getMember(roomName);
			member.type = MemberType.invite;
			member.presenceStatus = 1;
			member.nickname = roomName;
			member.statusText = inviter;
			AppState.members.updateMember(member);
		}

		AppState.eventDispatcher.dispatch(128, "CONTACT_UPDATED", new Bundle(), null);
		AppExitHelper.notifyInvitation(account, room, inviter, reason, password);
	}

}
