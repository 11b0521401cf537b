/*
 * Firebase model of six connection counters. Firebase maps the public int fields by name, so a
 * counter missing from the snapshot reads as 0. toMap returns all six under the same key names for
 * updates, and @Exclude keeps it out of the mapping.
 */
package com.code.bluegeny.myhomeview.firebase.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class ConnectCounts {
    public int total_connect;
    public int today_connect;
    public int premium_connect;
    public int fail_connect;
    public int fb_connect;
    public int gcm_connect;

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("total_connect", total_connect);
        result.put("today_connect", today_connect);
        result.put("premium_connect", premium_connect);
        result.put("fail_connect", fail_connect);
        result.put("fb_connect", fb_connect);
        result.put("gcm_connect", gcm_connect);

        return result;
    }

}
