/*
 * Firebase model of eight connection-type counters, split into local and remote sets of p2p, turn,
 * turn_TW and turn_AP; counters that are not set read as 0. toMap lists them in a different order
 * from the fields, which has no effect because HashMap keeps no order, and the keys still equal
 * the field names.
 */
package com.code.bluegeny.myhomeview.firebase.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class IceUsageCounts {
    public int local_p2p_count;
    public int local_turn_count;
    public int local_turn_TW_count;
    public int local_turn_AP_count;
    public int remote_p2p_count;
    public int remote_turn_count;
    public int remote_turn_TW_count;
    public int remote_turn_AP_count;

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("local_turn_AP_count", local_turn_AP_count);
        result.put("local_turn_TW_count", local_turn_TW_count);
        result.put("local_turn_count", local_turn_count);
        result.put("local_p2p_count", local_p2p_count);

        result.put("remote_turn_AP_count", remote_turn_AP_count);
        result.put("remote_turn_TW_count", remote_turn_TW_count);
        result.put("remote_turn_count", remote_turn_count);
        result.put("remote_p2p_count", remote_p2p_count);

        return result;
    }
}
