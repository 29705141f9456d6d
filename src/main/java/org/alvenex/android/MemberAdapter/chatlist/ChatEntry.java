package org.alvenex.android.MemberAdapter.chatlist;

/**
 * One row of the chat list: the conversation's jid and kind, its name, last message, time and
 * unread count.
 */
public class ChatEntry {
    public enum ChatItemType {
        user, room, chatroom
    }

    public ChatItemType type = ChatItemType.user;
    public String jid;
    public String displayName;
    public String body;
    public String time;
    public int unreadCount;
    public String avatarPath;
}
