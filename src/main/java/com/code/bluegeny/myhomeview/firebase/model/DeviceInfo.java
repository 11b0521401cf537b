/*
 * Firebase model of a device's last connection date, language, connection total and hardware/OS
 * description. Public fields map by name, and strings that are not set stay null. toMap returns
 * all seven fields under identical keys, and @Exclude stops Firebase from treating it as data.
 */
package com.code.bluegeny.myhomeview.firebase.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {

    public String Last_connectDate;
    public String local_lang;
    public int total_connect;

    public String os_version;
    public String manufacture;
    public String model_number;
    public String model_name;

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("Last_connectDate", Last_connectDate);
        result.put("local_lang", local_lang);
        result.put("total_connect", total_connect);
        result.put("os_version", os_version);
        result.put("manufacture", manufacture);
        result.put("model_number", model_number);
        result.put("model_name", model_name);

        return result;
    }


}
