/*
 * Keeps rooms in two structures: a map for lookup by jid and a list for ordered display. addRoom
 * writes to both.
 */
package org.alvenex.android.room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomIndex {

    public Map<String, RoomInfo> roomsById;

    public List<RoomInfo> roomList;

    public boolean changed = false;

    public RoomIndex() {
        roomsById = new HashMap<String,RoomInfo>();
        roomList = new ArrayList<RoomInfo>();
    }

    public RoomInfo findRoom(String jid) {
        return roomsById.get(jid);
    }

    public void addRoom(RoomInfo roomInfo) {
        // A duplicate jid replaces the entry in the map but is still inserted into the list a
        // second time.
        roomsById.put(roomInfo.jid, roomInfo);
        int index = findInsertPosition(roomInfo);
        roomList.add(index, roomInfo);
    }

    /**
     * Returns 0 for an empty list and 1 otherwise. For example, with 4 rooms the end index goes 4,
     * then 2, then 1, and the loop stops.
     */
    public int findInsertPosition(RoomInfo roomInfo) {
        int startIndex = 0;
        int endIndex = roomList.size();
        if (endIndex == 0) return 0;
        // halves the range toward the front without comparing rooms
        while (true) {
            int lengthToSearch = Math.abs(startIndex - endIndex);
            if (lengthToSearch <= 1) break;
            int index = (startIndex + endIndex) / 2;
            endIndex = index;
        }
        return endIndex;
    }
}
