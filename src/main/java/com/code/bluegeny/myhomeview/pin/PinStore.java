/*
 * Keeps PINs in two private SharedPreferences files. MyPIN holds this device's own PIN under a
 * single key, and Device_Pins maps each device's MAC address to the PIN saved for it. Each call
 * opens its file through the held Context and writes with apply, so changes are committed
 * asynchronously. removeUnlistedDevices prunes Device_Pins against a list of device profiles.
 */
package com.code.bluegeny.myhomeview.pin;

import android.content.Context;
import android.content.SharedPreferences;

import com.code.bluegeny.myhomeview.firebase.model.DeviceProfile;

import java.util.ArrayList;

public class PinStore {

    private Context context;

    public PinStore(Context context) { this.context = context; }

    public boolean checkPin(String _pin) {
        SharedPreferences sp = context.getSharedPreferences("MyPIN", Context.MODE_PRIVATE);
        // With nothing stored, the expected PIN is "1234".
        String pin = sp.getString("MyPIN", "1234");

        // A null or empty input never matches, so after setPin("") no input passes.
        if (_pin != null && !_pin.isEmpty() && _pin.equals(pin))
            return true;
        return false;
    }

    public String getPin() {
        SharedPreferences sp = context.getSharedPreferences("MyPIN", Context.MODE_PRIVATE);
        return sp.getString("MyPIN", "1234");
    }

    public void setPin(String newPin) {
        SharedPreferences sp = context.getSharedPreferences("MyPIN", Context.MODE_PRIVATE);
        sp.edit().putString("MyPIN", newPin).apply();
    }

    public void savePinForDevice(String mac, String pin) {
        SharedPreferences deviceSp = context.getSharedPreferences("Device_Pins", Context.MODE_PRIVATE);
        deviceSp.edit().putString(mac, pin).apply();
    }

    /**
     * Returns defaultPin when no PIN has been saved for this MAC.
     */
    public String getDevicePin(String mac, String defaultPin) {
        SharedPreferences deviceSp = context.getSharedPreferences("Device_Pins", Context.MODE_PRIVATE);
        return deviceSp.getString(mac, defaultPin);
    }

    public void removeDevicePin(String mac) {
        SharedPreferences deviceSp = context.getSharedPreferences("Device_Pins", Context.MODE_PRIVATE);
        deviceSp.edit().remove(mac).apply();
    }

    public Object[] getDeviceKeys() {
        SharedPreferences deviceSp = context.getSharedPreferences("Device_Pins", Context.MODE_PRIVATE);
        // toArray copies the keys, so removeUnlistedDevices can delete entries while looping over
        // this array.
        return deviceSp.getAll().keySet().toArray();
    }

    /**
     * Removes and counts each stored MAC that has no matching profile. For example, stored keys A,
     * B and C checked against profiles [A, null, C] skip the null, remove B and return 1.
     */
    public int removeUnlistedDevices(ArrayList<DeviceProfile> devices) {
        int cnt = 0;
        Object[] keys = getDeviceKeys();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                String deviceMac = keys[i].toString();
                boolean exist = false;

                for (int j = 0; j < devices.size(); j++) {
                    DeviceProfile dev = devices.get(j);

                    // Null profiles are skipped, so they never keep a stored key alive.
                    if (dev != null) {
                        if (dev.MACaddress.equals(deviceMac)) {
                            exist = true;
                            break;
                        }
                    }
                }
                if (!exist) {
                    removeDevicePin(deviceMac);
                    cnt++;
                }
            }
        }
        // The count covers removals only; an empty device list removes every stored key.
        return cnt;
    }
}
