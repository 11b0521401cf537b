/*
 * Firebase model of the start-up settings node that StartupConfigLoader reads; toMap returns all
 * eight fields under their own names.
 */
package com.code.bluegeny.myhomeview.firebase.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfig {

    public int admob_perc;
    public boolean ice_share;
    public boolean ice_manual;
    public long ice_renewsec;
    public int ice_opt_premium;
    public int ice_opt_free;
    public String ice_manual_data;
    public String ads_option_json;

    /**
     * Firebase calls this no-arg constructor before setting the fields found in the snapshot, so
     * these values remain for any absent key. They equal the values
     * StartupConfigLoader.saveFallbackConfig writes. The null strings lead the loader to save
     * default ad options and to skip manual ICE parsing.
     */
    public RemoteConfig() {
        admob_perc = 100;
        ice_share = false;
        ice_manual = false;
        ice_renewsec = 82800;
        ice_opt_premium = 2;
        ice_opt_free = 2;
        ice_manual_data = null;
        ads_option_json = null;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("admob_perc", admob_perc);
        result.put("ice_share", ice_share);
        result.put("ice_manual", ice_manual);
        result.put("ice_renewsec", ice_renewsec);
        result.put("ice_opt_premium", ice_opt_premium);
        result.put("ice_opt_free", ice_opt_free);
        result.put("ice_manual_data", ice_manual_data);
        result.put("ads_option_json", ads_option_json);
        return result;
    }
}
