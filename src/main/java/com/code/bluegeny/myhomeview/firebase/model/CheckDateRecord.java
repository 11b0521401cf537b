package com.code.bluegeny.myhomeview.firebase.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * users/{uid}/check_date: when the daily connect count was last checked.
 */
public class CheckDateRecord {

    /** ServerValue.TIMESTAMP when written; read back as a Long of epoch ms. */
    public Object fb_last_date_check;
    /** Device time as "yyyy.MM.dd HH:mm:ss". */
    public String last_date_check;

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("fb_last_date_check", fb_last_date_check);
        result.put("last_date_check", last_date_check);
        return result;
    }

}
