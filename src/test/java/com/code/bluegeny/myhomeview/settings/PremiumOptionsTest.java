/*
 * Opens More_Setting_Activity for a mode and works its preference fragment as a user would: tap a
 * preference, wait a frame for the dialog, pick a row or type text and confirm, then wait again
 * for the dialog to close. With no purchase, choosing a premium row leaves the stored value
 * unchanged and shows the premium_warning2 toast, and the motion recording time preference is
 * disabled outright. The photo report interval accepts only 30 to 1440 minutes; an entry outside
 * that range keeps the earlier value and shows a toast.
 */
package com.code.bluegeny.myhomeview.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.More_Setting_Activity;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Prefs;
import standin.ServerRule;

/** The detail settings pages keep their premium choices and their bounds (the store is unpaid). */
@RunWith(RobolectricTestRunner.class)
public class PremiumOptionsTest {
    @Rule public ServerRule server = new ServerRule();

    private static PreferenceFragment page(String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), More_Setting_Activity.class).putExtra("MODE_SELECT", mode);
        More_Setting_Activity activity = Robolectric.buildActivity(More_Setting_Activity.class, intent).setup().get();
        // Idles the main looper so the fragment added by the activity is in the container before
        // it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Lets a frame pass: a preference dialog is shown, or closed (DialogPreference.postDismiss), on the next one. */
    private static void settle() {
        // Advancing the main looper by 100 ms covers the frame on which a preference dialog
        // appears or is dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Picks a row of a list preference's dialog. */
    private static void choose(PreferenceFragment page, int key, int row) {
        Prefs.tap(page, key(key));
        settle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks through the list's item-click path with a row view from its adapter, as a tap on
        // that row would; the row index also serves as the id.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        settle();
    }

    private static void type(PreferenceFragment page, int key, String text) {
        Prefs.tap(page, key(key));
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void aFreeUserKeepsThePremiumChoicesOff() {
        String premiumOnly = key(R.string.premium_warning2);
        PreferenceFragment camera = page("CAMERA_MODE");
        ListPreference resolution = (ListPreference) camera.findPreference(key(R.string.SET_CAMERA_RESOL_KEY));
        // Rows 0 and 1 are premium resolutions: each is refused with the toast and the value stays
        // 640x480, while row 3 is free and is stored as 320x240.
        for (int row = 0; row < 2; row++) {
            choose(camera, R.string.SET_CAMERA_RESOL_KEY, row);
            assertEquals(premiumOnly, ShadowToast.getTextOfLatestToast());
            assertEquals("640x480", resolution.getValue());
        }
        choose(camera, R.string.SET_CAMERA_RESOL_KEY, 3);
        assertEquals("320x240", resolution.getValue());

        PreferenceFragment periodic = page("PERIODIC_MODE");
        ListPreference photos = (ListPreference) periodic.findPreference(key(R.string.SET_TIMELAPSE_PHOTOCOUNT_KEY));
        // Row 2 of the photo count is premium, so the value stays at 1.
        choose(periodic, R.string.SET_TIMELAPSE_PHOTOCOUNT_KEY, 2);
        assertEquals(premiumOnly, ShadowToast.getTextOfLatestToast());
        assertEquals("1", photos.getValue());

        // The motion recording time is not refused on choice; for a free user the preference is
        // disabled instead.
        assertFalse(page("MOTION_MODE").findPreference(key(R.string.SET_MOTION_RECORDINGTIME_KEY)).isEnabled());
    }

    @Test
    public void thePhotoReportIntervalStaysWithin30To1440Minutes() {
        PreferenceFragment periodic = page("PERIODIC_MODE");
        EditTextPreference interval = (EditTextPreference) periodic.findPreference(key(R.string.SET_PHOTOREPORT_TIME_KEY));
        // 29 and 1441 lie just outside the bounds and are refused, keeping 60; 30 is the lowest
        // value accepted and also updates the summary.
        for (String refused : new String[] {"29", "1441"}) {
            type(periodic, R.string.SET_PHOTOREPORT_TIME_KEY, refused);
            assertEquals("60", interval.getText());
            assertEquals("Enter 30 to 1440 minutes.", ShadowToast.getTextOfLatestToast());
        }
        type(periodic, R.string.SET_PHOTOREPORT_TIME_KEY, "30");
        assertEquals("30", interval.getText());
        assertEquals("Every 30 minutes", interval.getSummary().toString());
    }
}
