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


		String nic = room.split("\\@")[0];
		if(AppState.members.getMember(nic) == null){
			member = new Member();
			member.jid = nic;
			member.type = MemberType.invite;
			member.nickname = nic;
			member.statusText = inviter;
			member.presenceStatus = 1;
			AppState.members.addMember(member);
		}else{
			member = AppState.members.getMember(nic);
			member.type = MemberType.invite;
			member.presenceStatus = 1;
			member.nickname = nic;
			member.statusText = inviter;
			AppState.members.updateMember(member);
		}

		Bundle data = new Bundle();

		AppState.eventDispatcher.dispatch(128, "CONTACT_UPDATED", data, null);
		AppExitHelper.notifyInvitation(account, room, inviter, reason, password);
	}

}
