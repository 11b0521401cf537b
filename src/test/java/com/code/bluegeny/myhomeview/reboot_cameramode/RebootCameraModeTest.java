/*
 * Checks the REBOOT_CAMERA_MODE switch on the camera-mode settings page. A boot broadcast to
 * PowerOnReceiver starts nothing while the switch is off. Once the switch is tapped on, the same
 * broadcast starts RebootCameraMode_Service, which opens Restart_CameraMode_Activity. The receiver
 * is called directly, and each started component is taken off the shadow application's queues in
 * turn.
 */
package com.code.bluegeny.myhomeview.reboot_cameramode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.More_Setting_Activity;
import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.Prefs;

/** The camera-mode settings page's reboot switch: with it on, a boot of the phone restarts camera mode. */
@RunWith(RobolectricTestRunner.class)
public class RebootCameraModeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withTheSwitchOnABootRestartsCameraMode() {
        new PowerOnReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the preference unset, the receiver starts no service.
        assertNull("switch off: nothing starts", shadowOf(app).getNextStartedService());

        More_Setting_Activity page = Robolectric.buildActivity(More_Setting_Activity.class,
                new Intent(app, More_Setting_Activity.class).putExtra("MODE_SELECT", "CAMERA_MODE")).setup().get();
        // Idles the main looper so the settings fragment is attached before it is looked up in the
        // container.
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the switch on the page stores the preference that the receiver reads on boot.
        Prefs.tap((PreferenceFragment) page.getFragmentManager().findFragmentById(R.id.container), "REBOOT_CAMERA_MODE");
        assertTrue(new AppPrefs(app).getBoolean("REBOOT_CAMERA_MODE", false));

        new PowerOnReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RebootCameraMode_Service.class.getName(), service.getComponent().getClassName());
        ServiceController<RebootCameraMode_Service> reboot = Robolectric.buildService(RebootCameraMode_Service.class, service).create().startCommand(0, 1);
        assertEquals(Restart_CameraMode_Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Destroys the reboot service so it does not outlive the test.
        reboot.destroy();
    }
}
