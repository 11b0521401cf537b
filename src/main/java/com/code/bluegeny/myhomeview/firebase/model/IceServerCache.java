/*
 * Firebase model of a cached ICE server list with two renew times and an option number. toMap
 * returns all four fields under their own names, and @Exclude keeps it out of the mapping.
 */
package com.code.bluegeny.myhomeview.firebase.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class IceServerCache {

    public String server_list;
    public String last_renew_time;
    /**
     * Typed as Object, so toMap passes on whatever value is set, without conversion.
     */
    public Object fb_last_renew_time;
    public int ice_option;


    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("server_list", server_list);
        result.put("last_renew_time", last_renew_time);
        result.put("fb_last_renew_time", fb_last_renew_time);
        result.put("ice_option", ice_option);

        return result;
    }

}
