/*
 * Firebase model of one registered device; ViewerDeviceFetcher reads it as a child of the device
 * list, and toMap produces its written form.
 */
package com.code.bluegeny.myhomeview.firebase.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * 장치 프로파일
 */
public class DeviceProfile {

    public String AppVersion;
    public String SDKVersion;
    public String DeviceName;
    public String MACaddress;
    public String Device_Model;
    public String Device_Manufacture;
    public String GCM_RegID;
    public String SDKCode;
    public String AppCode;
    public String Battery_level;
    /**
     * Fields given initial values keep them when the snapshot lacks that key, because Firebase
     * only sets the keys it finds. For example, a profile with no Camera_mode stays false and
     * passes the viewer filter.
     */
    public String Last_connectDate = "N/A";
    public boolean Motion_Detect = false;
    public boolean Sound_Detect = false;
    public boolean Power = false;
    public boolean Camera_mode = false;

    public boolean OnConnect = false;

    public int TotalIceServers = 0;
    public boolean Report_PIC_Enable = false;
    public boolean premium_device_state = false;
    public boolean Shutdown = false;

    public String NetworkType;
    public int isWifiSignalValue;
    public boolean isKeepScreenOn=false;

    /**
     * Returns 20 of the 23 fields under their own names; NetworkType, isWifiSignalValue and
     * isKeepScreenOn are not in the map.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("AppVersion", AppVersion);
        result.put("SDKVersion", SDKVersion);
        result.put("DeviceName", DeviceName);
        result.put("MACaddress", MACaddress);
        result.put("GCM_RegID", GCM_RegID);
        result.put("Battery_level", Battery_level);
        result.put("Last_connectDate", Last_connectDate);
        result.put("Motion_Detect", Motion_Detect);
        result.put("Sound_Detect", Sound_Detect);
        result.put("Power", Power);
        result.put("Camera_mode", Camera_mode);
        result.put("OnConnect", OnConnect);

        result.put("TotalIceServers", TotalIceServers);
        result.put("Report_PIC_Enable", Report_PIC_Enable);

        result.put("Device_Manufacture", Device_Manufacture);
        result.put("Device_Model", Device_Model);
        result.put("SDKCode", SDKCode);
        result.put("AppCode", AppCode);

        result.put("premium_device_state", premium_device_state);
        result.put("Shutdown", Shutdown);

        return result;
    }
}
