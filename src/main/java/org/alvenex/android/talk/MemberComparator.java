/*
 * Orders members for the list: higher score first, then nickname ignoring case. Invite members
 * score 2000 and adfrind members 1000, and when byPriority is set a presence status adds 20 to 23,
 * so member type always outweighs presence.
 */
package org.alvenex.android.talk;

import java.util.Comparator;

import org.alvenex.android.MemberAdapter.Member;

class MemberComparator implements Comparator {
    public boolean byStatus = true;
    public boolean byPriority = true;

    public int compareMembers(Member a, Member b) {
        int scoreA = 0;
        int scoreB = 0;
        if (a.type == Member.MemberType.adfrind)
            scoreA += 1000;
        if (b.type == Member.MemberType.adfrind)
            scoreB += 1000;
        if (a.type == Member.MemberType.invite)
            scoreA += 2000;
        if (b.type == Member.MemberType.invite)
            scoreB += 2000;
        // Statuses 1 and 4 rank highest (23), then 2 (22), 5 (21) and 3 (20); any other status
        // adds nothing and sorts last within its type.
        if (byPriority) {
            scoreA += 0;
            scoreB += 0;
            switch (a.presenceStatus) {
                case 1:
                case 4:
                    scoreA += 23;
                    break;
                case 2:
                    scoreA += 22;
                    break;
                case 3:
                    scoreA += 20;
                    break;
                case 5:
                    scoreA += 21;
                    break;
            }
            switch (b.presenceStatus) {
                case 1:
                case 4:
                    scoreB += 23;
                    break;
                case 2:
                    scoreB += 22;
                    break;
                case 3:
                    scoreB += 20;
                    break;
                case 5:
                    scoreB += 21;
                    break;
            }
        }
        // B minus A puts the larger score first: an invite at 2023 against another member at 23
        // gives 23 - 2023 = -2000, so the invite sorts before it.
        int r = scoreB - scoreA;
        if (r != 0)
            return r;

        // Equal scores fall back to nickname, which must not be null for either member.
        return a.nickname.compareToIgnoreCase(b.nickname);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareMembers((Member) o1, (Member) o2);
    }
}
