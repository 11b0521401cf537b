/*
 * Tests the settings page that MainActivity shows in its container. Setup signs in, selects the
 * settings menu item and waits until the container holds a SettingsFragment, and the tests tap its
 * preferences through Prefs.tap by key or title. They rename this phone and check both the
 * account's database entry and the header, follow each detail entry's intent into
 * More_Setting_Activity, and tap the version entry six times.
 */
package com.code.bluegeny.myhomeview.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.More_Setting_Activity;
import com.code.bluegeny.myhomeview.settings.AudioSettingsFragment;
import com.code.bluegeny.myhomeview.settings.CameraModeSettingsFragment;
import com.code.bluegeny.myhomeview.settings.MotionSettingsFragment;
import com.code.bluegeny.myhomeview.settings.PeriodicSettingsFragment;
import com.code.bluegeny.myhomeview.settings.ViewerSettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Prefs;
import standin.ServerRule;
import standin.SignedInPhone;

/** The settings page of the main screen: this phone's name, the detail pages, the version entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule public ServerRule server = new ServerRule();

    private SignedInPhone phone;
    private MainActivity main;
    private SettingsFragment page;

    @Before
    public void settingsPage() throws Exception {
        phone = new SignedInPhone(server);
        main = phone.main();
        main.selectMenuItem(R.id.nav_setting);
        // The fragment switch does not happen at once, so the page is fetched only after the
        // container holds a SettingsFragment; an earlier cast could fail.
        SignedInPhone.await(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        page = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void signOut() {
        phone.signOut();
    }

    @Test
    public void renamingThisPhoneRenamesItForTheAccountAndInTheHeader() throws Exception {
        // Tapping the device-name preference opens an AlertDialog whose android.R.id.edit field
        // takes the new name.
        Prefs.tap(page, main.getString(R.string.SET_DEVICE_NAME_KEY));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Hall");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The name must first reach phone-1's DeviceName path in the database; only then is the
        // drawer header checked for the same text.
        SignedInPhone.await(() -> "Hall".equals(phone.db(phone.devicePath("phone-1") + "/DeviceName")));
        assertEquals("Hall", ((TextView) main.findViewById(R.id.textView_device_name)).getText().toString());
    }

    @Test
    public void eachDetailEntryOpensItsSettingsPage() {
        // Each row holds a preference key's string resource, the MODE_SELECT extra its tap must
        // send, and the fragment class that More_Setting_Activity must show for that mode.
        Object[][] entries = {
                {R.string.SET_MOREAUDIO_SET_KEY, "AUDIO_FILTER", AudioSettingsFragment.class},
                {R.string.SET_VIEWER_DETAILSET_KEY, "VIEWER_MODE", ViewerSettingsFragment.class},
                {R.string.SET_CAMERAMODE_DETAILSET_KEY, "CAMERA_MODE", CameraModeSettingsFragment.class},
                {R.string.SET_MOTIONDETECT_DETAILSET_KEY, "MOTION_MODE", MotionSettingsFragment.class},
                {R.string.SET_PERIODIC_DETAILSET_KEY, "PERIODIC_MODE", PeriodicSettingsFragment.class}};
        for (Object[] entry : entries) {
            Prefs.tap(page, main.getString((Integer) entry[0]));
            // getNextStartedActivity takes the recorded intent off the queue, so each loop pass
            // sees only the intent from its own tap.
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(More_Setting_Activity.class.getName(), opened.getComponent().getClassName());
            assertEquals(entry[1], opened.getStringExtra("MODE_SELECT"));

            // The captured intent starts a real More_Setting_Activity, and idling the main looper
            // lets its fragment transaction finish before the container is read.
            More_Setting_Activity more = Robolectric.buildActivity(More_Setting_Activity.class, opened).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = more.getFragmentManager().findFragmentById(R.id.container);
            // The message names the mode and the fragment found, so a wrong mapping shows which
            // entry failed.
            assertTrue(entry[1] + " shows " + shown, ((Class<?>) entry[2]).isInstance(shown));
        }
    }

    /** The entry's own dialog opens and is closed at once (Preference.performClick shows it before the listener runs). */
    @Test
    public void everySixthTapOnVersionShowsTheVersionCode() {
        // Only the sixth tap may show this toast; on each of the first five taps the entry's own
        // dialog must already be closed.
        String versionCode = "Version Code=15";
        for (int tap = 1; tap <= 5; tap++) {
            Prefs.tap(page, "Version");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // Checked before the sixth tap, so the toast cannot have come from an earlier tap.
        assertFalse(versionCode.equals(ShadowToast.getTextOfLatestToast()));
        Prefs.tap(page, "Version");
        assertEquals(versionCode, ShadowToast.getTextOfLatestToast());
    }
}
