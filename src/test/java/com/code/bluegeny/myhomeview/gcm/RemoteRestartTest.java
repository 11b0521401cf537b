/*
 * Drives a remote restart from end to end under Robolectric. The test seeds a signed-in user's
 * device record and queues a restart message in the push relay for that device's token. It then
 * runs each Android component by hand, in the order the app hands off to them: GCM registration
 * lets the queued push arrive as a started MyGcmListenerService, that service opens
 * Restart_CameraMode_Activity, and the activity starts MainActivity_Service before finishing. Each
 * hop is read from the shadow application's queues of started intents, so each await must follow
 * the component before it. The checks then read the device record and the viewer's push queue in
 * the server database.
 */
package com.code.bluegeny.myhomeview.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

import standin.Db;
import standin.Providers;
import standin.PushQueue;
import standin.ServerRule;

/**
 * Camera mode started remotely: a viewer's restart command, queued by the push relay for this
 * phone's token, reaches MyGcmListenerService, opens Restart_CameraMode_Activity, which starts
 * camera mode (MainActivity_Service), marks the device in camera mode and answers the viewer with
 * RETURN_RESTARTED_CAM. The viewer phone is stood in for by its message in the push queue.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteRestartTest {
    /**
     * Supplies the server whose database holds the device record, the push queue and the reply.
     */
    @Rule public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the latest intent taken off the shadow queues; it is a field because the await lambdas
     * assign it.
     */
    private Intent started;

    @Test
    public void restartCommandPutsThisPhoneInCameraMode() throws Exception {
        // Sets ANDROID_ID to cam1, the same id used in the device path seeded below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "cam1");
        Providers.install(app);
        // Signing in with a null credential gives a current user here; its uid keys both the saved
        // user_id preference and the device path.
        FirebaseAuth.getInstance().signInWithCredential(null);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        new AppPrefs(app).putString("user_id", uid);
        Db db = server.server().db();
        String device = "users/" + uid + "/devices/cam1";
        // Camera_mode and OnConnect start false, so reading true later shows the restart changed
        // them; GCM_RegID matches the token the push is queued for.
        db.set(device, Map.of("DeviceName", "cam", "Camera_mode", false, "OnConnect", false, "GCM_RegID", "standin-gcm-cam1"));

        // Queues the viewer's restart command for this phone's token; senderid names the viewer
        // token that the reply must go back to.
        PushQueue.add(db, "standin-gcm-cam1", Map.of("from", standin.StandIn.gcmSenderId(), "data", Map.of(
                "message", "HEADER_RESTART", "senderid", "standin-gcm-view1", "uid", uid, "DEVICE_PIN", "1234", "is_share", false)));
        // The phone registers for GCM as on each entry to the main screen; from then on it gets its pushes.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class)).create().handleIntent();

        // After registration, the next started service is handed the queued push, so it is built
        // and started with that intent.
        ServerRule.await(() -> (started = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildService(MyGcmListenerService.class, started).create().startCommand(0, 1);
        ServerRule.await(() -> (started = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Restart_CameraMode_Activity.class.getName(), started.getComponent().getClassName());

        ActivityController<Restart_CameraMode_Activity> restart = Robolectric.buildActivity(Restart_CameraMode_Activity.class, started).setup();
        // Waits until the restart activity finishes, then takes the service it started, which must
        // be camera mode.
        ServerRule.await(() -> restart.get().isFinishing());
        started = shadowOf(app).getNextStartedService();
        assertEquals(MainActivity_Service.class.getName(), started.getComponent().getClassName());
        ServiceController<MainActivity_Service> cameraMode = Robolectric.buildService(MainActivity_Service.class, started).create().startCommand(0, 1);
        assertTrue(MainActivity_Service.isRunning);

        // Both flags have turned true once camera mode is up.
        assertEquals(true, db.get(device + "/Camera_mode"));
        assertEquals(true, db.get(device + "/OnConnect"));
        // The reply goes to the viewer token given as senderid; only its RETURN_RESTARTED_CAM,
        // prefix is checked.
        ServerRule.await(() -> db.get("push_queue/standin-gcm-view1") != null);
        Map<?, ?> reply = (Map<?, ?>) ((Map<?, ?>) db.get("push_queue/standin-gcm-view1")).values().iterator().next();
        assertTrue(String.valueOf(((Map<?, ?>) reply.get("data")).get("message")).startsWith("RETURN_RESTARTED_CAM,"));
        // Destroys the camera-mode service so it does not keep running after the test.
        cameraMode.destroy();
    }
}
