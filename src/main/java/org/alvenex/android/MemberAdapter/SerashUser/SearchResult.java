package org.alvenex.android.MemberAdapter.SerashUser;

/**
 * One row of a user directory search.
 */
public class SearchResult {
    public String jid = "";
    public String country = "";
    public String nickname = "";
    public String gender = "";
    public String age = "";
}
