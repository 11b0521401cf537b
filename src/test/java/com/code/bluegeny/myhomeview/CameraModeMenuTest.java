package com.code.bluegeny.myhomeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.code.bluegeny.myhomeview.activity.CCTV_Standby_Full_Activity;
import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.google_login.google_login_Activity;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.ServerRule;
import standin.SignedInPhone;

/**
 * Camera mode on this phone from the main screen's menu: on goes through login (no ad, no intro)
 * back to the main screen with restartCameraModeKey, which starts camera mode through
 * Restart_CameraMode_Activity; the standby screen's close leaves it running and opens the main
 * screen, whose menu then turns it off (CCTVModeOffReceiver's CLOSE_CAMERA_MODE).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraModeMenuTest {
    @Rule public ServerRule server = new ServerRule();

    private SignedInPhone phone;
    private ServiceController<MainActivity_Service> cameraMode;

    @Before
    public void signedIn() throws Exception {
        phone = new SignedInPhone(server);
        GoogleSignIn.signIn(phone.app);
        // The phone is charging: camera mode keeps the screen on with its standby screen.
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
    }

    @After
    public void signOut() {
        if (MainActivity_Service.isRunning) cameraMode.destroy();
        phone.signOut();
    }

    @Test
    public void thisPhoneTurnsItselfIntoACameraAndBack() throws Exception {
        MainActivity main = phone.main();
        shadowOf(main).clickMenuItem(R.id.nav_camera_mode_on);
        Intent login = next(google_login_Activity.class);
        assertTrue(login.getBooleanExtra(MainActivity.IntentKeys.restartCameraModeKey, false));
        assertTrue(main.isFinishing());

        Robolectric.buildActivity(google_login_Activity.class, login).setup();
        Intent back = next(MainActivity.class);
        assertTrue(back.getBooleanExtra(MainActivity.IntentKeys.restartCameraModeKey, false));
        Robolectric.buildActivity(MainActivity.class, back).setup();
        Restart_CameraMode_Activity restart = Robolectric.buildActivity(Restart_CameraMode_Activity.class,
                next(Restart_CameraMode_Activity.class)).setup().get();
        SignedInPhone.await(restart::isFinishing);
        Intent service = null;
        for (Intent i; (i = shadowOf(phone.app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(MainActivity_Service.class.getName())) service = i;
        }
        cameraMode = Robolectric.buildService(MainActivity_Service.class, service).create().startCommand(0, 1);
        assertEquals(true, phone.db(phone.devicePath("phone-1") + "/Camera_mode"));

        // The standby screen's close: camera mode keeps running, the main screen opens.
        CCTV_Standby_Full_Activity standby = Robolectric.buildActivity(CCTV_Standby_Full_Activity.class,
                next(CCTV_Standby_Full_Activity.class)).setup().get();
        standby.findViewById(R.id.imageButton_standy_close).performClick();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
        assertTrue(MainActivity_Service.isRunning);
        assertTrue(MainActivity.cameraModeActive);

        shadowOf(again).clickMenuItem(R.id.nav_camera_mode_off);
        SignedInPhone.await(() -> Boolean.FALSE.equals(phone.db(phone.devicePath("phone-1") + "/Camera_mode")));
        assertEquals(MainActivity_Service.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        cameraMode.destroy();
        assertTrue(!MainActivity.cameraModeActive);
    }

    /** The next screen the app opens, of the class given (others opened before it are passed over). */
    private Intent next(Class<? extends Activity> screen) throws Exception {
        Intent[] found = {null};
        SignedInPhone.await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(phone.app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
