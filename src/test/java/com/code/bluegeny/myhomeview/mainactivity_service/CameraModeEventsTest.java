/*
 * Runs camera mode on a signed-in phone and replays system events against it: boot, package
 * replacement, shutdown, Wi-Fi loss and return, an uncaught crash, and the app's repeating alarms.
 * Each test reaches the app as Android would, by resolving a broadcast to the manifest's receivers
 * or by firing a scheduled alarm. It then follows the started services and activities off the
 * shadow application's queues through the service and activity helpers. Those helpers register
 * teardown steps in cleanup, and close runs them in reverse before signing out, so the components
 * created last are destroyed first.
 */
package com.code.bluegeny.myhomeview.mainactivity_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.code.bluegeny.myhomeview.CustomBranchApp;
import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.activity.network_error.Network_Error_Dialog;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.keep_connect_manager.Firebase_IceServer_IntentService;
import com.code.bluegeny.myhomeview.firebase.keep_connect_manager.Firebase_Keep_IntentService;
import com.code.bluegeny.myhomeview.gcm.RegistrationIntentService;
import com.code.bluegeny.myhomeview.reboot_cameramode.RebootCameraMode_Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.ServerRule;
import standin.SignedInPhone;

/**
 * Camera mode and what the system does to the phone: boot, the app's upgrade, shutdown, losing the
 * network, a crash, and the alarms of a long wait. System broadcasts reach the manifest's receivers
 * as Android delivers them (a new receiver per broadcast); the viewer ("view1") is stood in for by
 * its push queue.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraModeEventsTest {
    @Rule public ServerRule server = new ServerRule();

    private SignedInPhone phone;
    private Application app;
    private final List<Runnable> cleanup = new ArrayList<>();

    @Before
    public void signedInPhone() throws Exception {
        // Resets LocalBroadcastManager's static instance so that receivers registered by an
        // earlier test do not carry over.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        phone = new SignedInPhone(server);
        app = phone.app;
        // Adds the viewer device view1, to which shutdown notices are sent.
        phone.addPhone("view1", "viewer");
        // Runs GCM registration in each test so the phone is set up to receive pushes.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class)).create().handleIntent();
    }

    @After
    public void close() {
        // Runs teardown in the reverse order of registration, so the last activity or service
        // started is closed first.
        for (int i = cleanup.size() - 1; i >= 0; i--) cleanup.get(i).run();
        phone.signOut();
    }

    @Test
    public void bootRestartsCameraMode() throws Exception {
        // The boot path restarts camera mode only when this preference is on.
        new AppPrefs(app).putBoolean("REBOOT_CAMERA_MODE", true);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot hands off to RebootCameraMode_Service; running it is expected to open
        // Restart_CameraMode_Activity.
        service(RebootCameraMode_Service.class, shadowOf(app).getNextStartedService());
        cameraModeRestarts();
    }

    @Test
    public void upgradeRestartsCameraMode() throws Exception {
        // The upgrade path restarts camera mode when it was on before the replacement;
        // EXTRA_REPLACING marks an update rather than a fresh install.
        new AppPrefs(app).putBoolean("is_camera_mode", true);
        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())).putExtra(Intent.EXTRA_REPLACING, true));
        cameraModeRestarts();
    }

    @Test
    public void shutdownTellsTheViewerPoweredOff() throws Exception {
        cameraMode();
        // The shutdown notice goes to this saved viewer token, so the token must be set before the
        // broadcast.
        new AppPrefs(app).putString("sender_GCM_reg_id", "standin-gcm-view1");
        deliver(new Intent(Intent.ACTION_SHUTDOWN));
        // The queue is read as a string, so these contains checks find HEADER_SLEEPUSER and
        // Powered off wherever they sit in the map.
        SignedInPhone.await(() -> String.valueOf(phone.db("push_queue/standin-gcm-view1")).contains("HEADER_SLEEPUSER,"));
        assertTrue(String.valueOf(phone.db("push_queue/standin-gcm-view1")).contains(",Powered off"));
        SignedInPhone.await(() -> Boolean.TRUE.equals(phone.db(phone.devicePath("phone-1") + "/Shutdown")));
    }

    @Test
    public void networkLossOpensAndClosesTheErrorScreen() throws Exception {
        cameraMode();
        network(false);
        // Losing the network opens Network_Error_Dialog; getting it back must make that dialog
        // finish.
        Network_Error_Dialog dialog = activity(Network_Error_Dialog.class);
        assertTrue(Network_Error_Dialog.isDialogVisible());
        network(true);
        SignedInPhone.await(dialog::isFinishing);
    }

    @Test
    public void crashInCameraModeComesBackInCameraMode() throws Exception {
        cameraMode();
        // As on a device, the handler the app hands a crash on to ends the process at once.
        CustomBranchApp.defaultExceptionHandler = (t, e) -> System.exit(10);
        // The app ends its process 5 s after the crash, once its restart alarm is set: here the exit is refused.
        List<Integer> exits = java.util.Collections.synchronizedList(new ArrayList<>());
        // Turns System.exit into an exception that records the status, so the crash path runs
        // without ending the test JVM; checkPermission is left empty so every other action stays
        // allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("the process ends here");
            }
        });
        try {
            // The crash is thrown on its own thread so it reaches the app's default
            // uncaught-exception handler rather than JUnit.
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("a crash in camera mode");
            });
            crash.start();
            crash.join();
            // Status 0 comes from the app's restart task after it sets its alarm; the wait ends
            // once that exit is recorded.
            SignedInPhone.await(() -> exits.contains(0));   // the restart task, once its alarm is set
        } finally {
            // Restores the security manager and the handler even if the wait times out, so later
            // tests can exit normally.
            System.setSecurityManager(null);
            CustomBranchApp.defaultExceptionHandler = null;
        }
        // A list holding only 0 shows that the handler, which exits with 10, was not reached
        // before the restart task.
        assertEquals(java.util.Arrays.asList(0), exits);   // not at once by the handler before it
        // The next process: started by the alarm, it puts the phone in camera mode again.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first scheduled alarm must be the restart, and it must point at
        // Restart_CameraMode_Activity.
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getScheduledAlarms().get(0);
        assertEquals(Restart_CameraMode_Activity.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        // Runs and removes the first teardown step, which destroys the camera-mode service from
        // before the crash, so the alarm starts camera mode afresh as a new process would.
        cleanup.remove(0).run();
        alarms.fireAlarm(restart);
        cameraModeRestarts();
    }

    @Test
    public void alarmsOfALongWaitSendHeartbeatKeepAliveAndRenewIceServers() throws Exception {
        cameraMode();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        // Sorted by trigger time, the three alarms match 10 minutes, 50 minutes and 23 hours (1380
        // minutes) from now.
        set.sort((a, b) -> Long.compare(a.getTriggerAtMs(), b.getTriggerAtMs()));
        assertEquals(3, set.size());
        long now = System.currentTimeMillis();
        long[] minutes = {10, 50, 23 * 60};
        // Rounding to whole minutes absorbs the setup time: a trigger 10 minutes and 200 ms ahead
        // gives 10.003, which rounds to 10.
        for (int i = 0; i < 3; i++) assertEquals(minutes[i], Math.round((set.get(i).getTriggerAtMs() - now) / 60000.0));

        alarms.fireAlarm(set.get(0));   // the 10-minute heartbeat
        // Gives background work 100 ms to send the heartbeat broadcast before it is checked.
        SignedInPhone.work(100);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.google.android.intent.action.MCS_HEARTBEAT".equals(i.getAction())));
        alarms.fireAlarm(set.get(1));   // the 50-minute keep-alive
        alarms.fireAlarm(set.get(2));   // the 23-hour ICE server renewal
        SignedInPhone.work(100);
        List<String> started = new ArrayList<>();
        for (Intent i : shadowOf(app).getAllStartedServices()) started.add(i.getComponent().getClassName());
        assertTrue(started.contains(Firebase_Keep_IntentService.class.getName()));
        assertTrue(started.contains(Firebase_IceServer_IntentService.class.getName()));
        // Each fired alarm sets itself again, so the count is back to three.
        assertEquals(3, alarms.getScheduledAlarms().size());   // each one set again
    }

    // ---------------------------------------------------------------- helpers

    /** A system broadcast, as Android delivers it to the manifest's receivers: a new receiver each. */
    private void deliver(Intent intent) throws Exception {
        // Resolves the intent against the manifest as Android would; an empty result fails the
        // test instead of delivering nothing.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertTrue("no receiver for " + intent, !receivers.isEmpty());
        for (ResolveInfo r : receivers) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        // Lets the background work started by the receivers run for 100 ms.
        SignedInPhone.work(100);
    }

    /** Camera mode runs on this phone, started as the app starts it. */
    private void cameraMode() {
        Intent intent = new Intent(app, MainActivity_Service.class);
        // Records the start on the shadow app as the app's own start would; the helper then builds
        // and runs the service with the same intent.
        app.startService(intent);
        service(MainActivity_Service.class, intent);
        assertTrue(MainActivity_Service.isRunning);
    }

    /** Restart_CameraMode_Activity opens, starts camera mode and closes. */
    private void cameraModeRestarts() throws Exception {
        Restart_CameraMode_Activity restart = activity(Restart_CameraMode_Activity.class);
        SignedInPhone.await(restart::isFinishing);
        Intent[] next = {null};
        // Polls the queue of started services, dropping entries until a MainActivity_Service start
        // appears, since other services may be started before it.
        SignedInPhone.await(() -> (next[0] = shadowOf(app).getNextStartedService()) != null
                && next[0].getComponent().getClassName().equals(MainActivity_Service.class.getName()));
        service(MainActivity_Service.class, next[0]);
        assertTrue(MainActivity_Service.isRunning);
        // Camera mode is recorded both in the is_camera_mode preference and in the device's
        // Camera_mode field.
        assertTrue(new AppPrefs(app).getBoolean("is_camera_mode", false));
        SignedInPhone.await(() -> Boolean.TRUE.equals(phone.db(phone.devicePath("phone-1") + "/Camera_mode")));
    }

    private <T extends Service> void service(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Runs onCreate and onStartCommand with the given intent and registers the service's
        // destroy for teardown.
        ServiceController<T> s = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        cleanup.add(s::destroy);
    }

    private <T extends Activity> T activity(Class<T> cls) throws Exception {
        Intent[] next = {null};
        // Waits for the next started activity, checks that it is the expected class, then runs
        // setup so it is created, started and resumed.
        SignedInPhone.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(cls, next[0]).setup();
        // Teardown takes the activity back through pause, stop and destroy.
        cleanup.add(() -> screen.pause().stop().destroy());
        return screen.get();
    }

    /** The network goes away or comes back (Wi-Fi): the active network and the system's broadcasts. */
    private void network(boolean on) throws Exception {
        // Builds a Wi-Fi NetworkInfo in the matching state; when off, the active network is set to
        // null, while the broadcast still carries the disconnected info.
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? info : null);
        // A sticky broadcast also reaches receivers registered later; EXTRA_NO_CONNECTIVITY is
        // true only when going offline.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        SignedInPhone.work(100);
    }
}
