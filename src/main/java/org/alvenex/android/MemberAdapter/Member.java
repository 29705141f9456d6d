/*
 * Serializable row data for the member list, tagged with one MemberType; every String starts empty
 * and presenceStatus starts at 6, the value the adapter shows as offline.
 */
package org.alvenex.android.MemberAdapter;

public class Member implements java.io.Serializable{


    public enum MemberType {
        user,
        invite,
        adfrind,
        room,
        chatroom
    }

    public MemberType type = MemberType.user;
    public String caps = "";
    public String jid;
    public String nickname;
    public String avatarPath;
    public int presenceStatus;
    public String subscription;
    public String statusText;




    public Member() {
        this.jid ="";
        this.nickname = "";
        this.subscription ="";
        this.statusText ="" ;

        this.presenceStatus = 6;
        this.avatarPath = "";
    }





}
