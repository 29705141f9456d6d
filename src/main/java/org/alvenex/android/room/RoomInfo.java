/*
 * Holds one room's details as strings, each starting out empty.
 */
package org.alvenex.android.room;

public class RoomInfo {
    public String jid = "";
    public String name = "";
    public String topic = "";
    public String rank = "";
    public String occupantCount = "";
}
