/*
 * Keeps the known members both in a map keyed by jid for lookup and in a list ordered by
 * MemberComparator. addMember and updateMember place each member with a binary search instead of
 * re-sorting, so the list must already be sorted when they run; sortMembers restores full order.
 */
package org.alvenex.android.talk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alvenex.android.MemberAdapter.Member;
import org.alvenex.android.mass.MelodyService;

public class MemberStore {
	public Map<String, Member> membersByJid;
	public List<Member> members;
	public MemberComparator sorter;
	private MelodyService service;

	public MemberStore() {
		membersByJid = new HashMap();
		members = new ArrayList();
		sorter = new MemberComparator();
	}

	public void setService(MelodyService service) {
		this.service = service;
	}

	public Member getMember(String jid) {
		return membersByJid.get(jid);
	}
	/**
	 * The jid is not checked first: adding the same jid twice replaces the map entry but leaves
	 * two entries in the list.
	 */
	public void addMember(Member member) {
		membersByJid.put(member.jid, member);
		members.add(findInsertIndex(member), member);
		Bundle b = new Bundle();
		b.putString("jid",member.jid );
	}
	public void removeUsers(MelodyService melodyService) {
			try {
				// Walks backwards so that removing an entry does not shift the indices still to be
				// visited.
				for (int i = members.size() - 1; i >= 0; i--)
					if(members.get(i).type==Member.MemberType.user) {
						removeMember(members.get(i));
					}
			}catch (NullPointerException e){e.printStackTrace();}
	}

	public void sortMembers(boolean updateUI) {
		sorter.byStatus = true;
		try {
			Collections.sort(members, sorter);
		}catch(ConcurrentModificationException e){e.printStackTrace();}
				catch (NullPointerException e){e.printStackTrace();}
		catch (ArrayIndexOutOfBoundsException e){e.printStackTrace();}

			Bundle b = new Bundle();
			b.putString("jid", "");
	}

	public void removeMember(Member member) {
		membersByJid.remove(member.jid);
		members.remove(member);
		Bundle b = new Bundle();
		b.putString("jid",member.jid );
	}

	public void updateMember(Member member) {
		membersByJid.put(member.jid, member);
		// Removing before reinserting lets a changed score or nickname move the member to its new
		// place. The removal relies on Member's equals.
		members.remove(member);
		members.add(findInsertIndex(member), member);
		Bundle b = new Bundle();
		b.putString("jid",member.jid );
	}

	// binary search for the position that keeps the list sorted
	public int findInsertIndex(Member member) {
		int first = 0;
		int last = members.size();

		if (last == 0)
			return 0;

		// Narrows the range until first and last are adjacent, the insertion point lying after
		// first. With 4 members: first 0, last 4, middle 2, then middle 1 or 3.
		while (Math.abs(first - last) > 1) {
			int middle = (first + last) / 2;
			Member m = members.get(middle);
			if ((m != null) && (sorter.compareMembers(member, m) < 0))
				last = middle;
			else
				first = middle;
		}

		// The last comparison decides between placing the member before first or right after it. A
		// member that compares equal goes after the existing equal ones, and index 0 is only ever
		// checked here.
		Member m = members.get(first);
		if ((m != null) && (sorter.compareMembers(member, m) < 0))
			return first;
		else
			return first + 1;
	}
}
