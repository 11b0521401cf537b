/*
 * Firebase data model for app-wide settings. Firebase maps the public fields by name, and toMap
 * builds the same four keys for writes; its @Exclude keeps it from being mapped as a property.
 */
package com.code.bluegeny.myhomeview.firebase.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class AppSettings {

    public boolean force_close;
    public int renewal_sec;
    public long playtime;
    public String language;

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("force_close", force_close);
        result.put("renewal_sec", renewal_sec);
        result.put("playtime", playtime);
        result.put("language", language);

        return result;
    }

}
