/*
 * Holds one promotion-code registration as four text fields and turns them into a map whose keys
 * are the field names.
 */
package com.code.bluegeny.myhomeview.firebase.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * promotion/promo_regid/{uid}/{code}: who registered a promotion code, and when.
 */
public class PromoRecord {

    public String email;
    public String language;
    public String user_name;
    public String purchase_date;

    @Exclude
    public Map<String, Object> toMap() {
        // Each key spells its field exactly, so a map write stores the same children as the
        // object; a null field is put as a null value.
        HashMap<String, Object> result = new HashMap<>();
        result.put("email", email);
        result.put("language", language);
        result.put("user_name", user_name);
        result.put("purchase_date", purchase_date);
        return result;
    }

}
