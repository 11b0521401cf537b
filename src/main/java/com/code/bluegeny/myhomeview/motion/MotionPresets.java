/*
 * Turns a preset code into the sensitivity and threshold strings stored in AppPrefs.
 */
package com.code.bluegeny.myhomeview.motion;

import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;

public class MotionPresets {

    /**
     * "0" stores 1 and 10, "1" stores 40 and 10, "2" stores 60 and 15, and "3" copies the user's
     * saved values, falling back to 40 and 10. Any other string leaves the prefs unchanged, and
     * null throws NullPointerException.
     */
    public void applyPreset(Context context, String motioneye_sensitivity_default_val) {
        // Sensitivity
        if(motioneye_sensitivity_default_val.equals("0")) {
            new AppPrefs(context).putString("motion_SENSITIVITY_VAL", "1");
            new AppPrefs(context).putString("motion_THRESHOLD_VAL", "10");
        } else if(motioneye_sensitivity_default_val.equals("1")) {
            new AppPrefs(context).putString("motion_SENSITIVITY_VAL", "40");
            new AppPrefs(context).putString("motion_THRESHOLD_VAL", "10");
        } else if(motioneye_sensitivity_default_val.equals("2")) {
            new AppPrefs(context).putString("motion_SENSITIVITY_VAL", "60");
            new AppPrefs(context).putString("motion_THRESHOLD_VAL", "15");
        } else if(motioneye_sensitivity_default_val.equals("3")) {
            String sensitivity_val = new AppPrefs(context).getString("motion_USER_SENSITIVITY_VAL", "40");
            String threshold_val = new AppPrefs(context).getString("motion_USER_THRESHOLD_VAL", "10");
            new AppPrefs(context).putString("motion_SENSITIVITY_VAL", sensitivity_val);
            new AppPrefs(context).putString("motion_THRESHOLD_VAL", threshold_val);
        }
    }

}
