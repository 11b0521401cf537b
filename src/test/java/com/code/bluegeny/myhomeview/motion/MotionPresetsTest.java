/*
 * Checks what MotionPresets.applyPreset stores in AppPrefs for each preset id. Presets 0 and 2
 * write a fixed sensitivity and threshold pair, and preset 3 copies the user's own sensitivity,
 * falling back to defaults when none is saved.
 */
package com.code.bluegeny.myhomeview.motion;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A remote "motion detection on" picks a sensitivity preset; the detector reads what it stores. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MotionPresetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Read as Mat_Motion_Detect_Video_Connect_Activity reads them. */
    private String read(String key) {
        // Returns unset when the key is absent, so a preset that writes nothing fails the
        // comparison.
        return new AppPrefs(context).getString(key, "unset");
    }

    @Test
    public void presetsSetTheSensitivityAndThresholdTheDetectorReads() {
        new MotionPresets().applyPreset(context, "0");
        assertEquals("1", read("motion_SENSITIVITY_VAL"));
        assertEquals("10", read("motion_THRESHOLD_VAL"));

        new MotionPresets().applyPreset(context, "2");
        assertEquals("60", read("motion_SENSITIVITY_VAL"));
        assertEquals("15", read("motion_THRESHOLD_VAL"));
    }

    @Test
    public void theUserPresetCopiesTheUsersOwnValuesOrTheirDefaults() {
        // With no user values saved, preset 3 gives sensitivity 40 and threshold 10; once a user
        // sensitivity of 75 is stored, that value is copied instead.
        new MotionPresets().applyPreset(context, "3");
        assertEquals("40", read("motion_SENSITIVITY_VAL"));
        assertEquals("10", read("motion_THRESHOLD_VAL"));

        new AppPrefs(context).putString("motion_USER_SENSITIVITY_VAL", "75");
        new MotionPresets().applyPreset(context, "3");
        assertEquals("75", read("motion_SENSITIVITY_VAL"));
    }
}
