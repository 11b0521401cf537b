/*
 * Drives push commands through a signed-in phone whose id is "phone-1", with "view1" registered as
 * a second device of the same account. The push helper queues a message for this phone's token
 * with PushQueue, waits for the app to start MyGcmListenerService for it, and runs that start
 * through a Robolectric ServiceController. The delivered counter says which start of that service
 * belongs to the next message. Results are read from the device nodes in the database, the
 * activities and services the app starts or stops, the notifications it posts, and view1's push
 * queue. Each screen or service a test brings up adds a teardown to cleanup, and these run in
 * reverse order after the test.
 */
package com.code.bluegeny.myhomeview.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.code.bluegeny.myhomeview.activity.CCTV_Standby_Full_Activity;
import com.code.bluegeny.myhomeview.activity.RtcTransportManager;
import com.code.bluegeny.myhomeview.activity.motion_detection.Mat_Motion_Detect_Video_Connect_Activity;
import com.code.bluegeny.myhomeview.activity.prd_monitoring.Prd_Monitoring_Activity;
import com.code.bluegeny.myhomeview.drive.DriveImageHandler;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.QuickConnect_Service;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import standin.PushQueue;
import standin.ServerRule;
import standin.SignedInPhone;
import standin.VideoCodec;
import standin.Windows;

/**
 * The push commands a viewer sends to a camera phone, and the notices a camera sends back to the
 * viewers. Each message is queued by the push relay for this phone ("phone-1") as the other phone
 * ("view1", stood in for by its messages) sends it, reaches MyGcmListenerService, and runs through
 * the app's code on this phone; what this phone sends the viewer lands in the viewer's push queue.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCommandsTest {
    @Rule public ServerRule server = new ServerRule();
    /**
     * The standin.drive system property points at this folder, so pictures and clips the app
     * uploads can be found as files.
     */
    @Rule public TemporaryFolder drive = new TemporaryFolder();

    private SignedInPhone phone;
    private Context app;
    /**
     * Services started are all kept, so this count of starts already handled is the index of the
     * MyGcmListenerService start for the next message.
     */
    private int delivered;
    /**
     * Teardowns are added in start order and run last-first, so later screens and services stop
     * before the ones they depend on.
     */
    private final List<Runnable> cleanup = new ArrayList<>();

    @Before
    public void signedInPhone() throws Exception {
        System.setProperty("standin.drive", drive.getRoot().getPath());
        // Each test is a new start of the phone's process: no LocalBroadcastManager of an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        phone = new SignedInPhone(server);
        app = phone.app;
        // view1 is registered as a viewer, so what this phone sends to viewers lands in the
        // push_queue/standin-gcm-view1 node read by messagesToViewer.
        phone.addPhone("view1", "viewer");
        GoogleSignIn.signIn(app);
        // The phone registers for GCM as on each entry to the main screen; from then on it gets its pushes.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class)).create().handleIntent();
    }

    @After
    public void close() {
        // Reverse order: the most recently started screen or service is torn down first.
        for (int i = cleanup.size() - 1; i >= 0; i--) cleanup.get(i).run();
        System.clearProperty("standin.drive");
        // Sign-out comes after every teardown has run.
        phone.signOut();
    }

    @Test
    public void motionDetectionOnSendsAPictureToTheViewers() throws Exception {
        cameraMode();
        push("HEADER_MOTIONDETECT_ON,1,3,1");
        // started fails unless the next activity the app opened is the motion-detection screen,
        // then brings that screen up and shows it.
        started(Mat_Motion_Detect_Video_Connect_Activity.class);

        String pic = awaitMessageToViewer("HEADER_MOTION_PIC,");   // the camera's first frame, in Drive
        // A picture message ends with the sending camera's device id.
        assertTrue(pic.endsWith(",phone-1"));
        try (Stream<Path> files = Files.walk(drive.getRoot().toPath())) {
            assertTrue(files.anyMatch(f -> f.toString().endsWith(".jpeg")));
        }
        // The device node's Motion_Detect flag records that detection is on.
        assertEquals(true, phone.db(phone.devicePath("phone-1") + "/Motion_Detect"));
        assertTrue(Mat_Motion_Detect_Video_Connect_Activity.isRunning());
        // Besides the picture, the camera sends the viewer a state reply.
        assertTrue(messagesToViewer().contains("RETURN_MOTION_STATE,Motion detection is on (back camera)."));
    }

    @Test
    public void motionIsRecordedUploadedAndReported() throws Exception {
        VideoCodec.install();
        System.setProperty("standin.camera.flip", "3");   // something moves in front of the camera every other 3 s
        // The property is cleared in teardown so that later tests see a still camera.
        cleanup.add(() -> System.clearProperty("standin.camera.flip"));
        cameraMode();
        push("HEADER_MOTIONDETECT_ON,1,1,1");   // sensitivity preset 1: the app's defaults (40, threshold 10)
        started(Mat_Motion_Detect_Video_Connect_Activity.class);

        // The 5 s countdown, the motion, 2 s quiet: the clip is encoded, uploaded and reported.
        String detected = awaitMessageToViewerInRealTime("RETURN_MDETECTED,");
        assertTrue(detected.endsWith(",phone-1"));
        try (Stream<Path> files = Files.walk(drive.getRoot().toPath())) {
            assertTrue(files.anyMatch(f -> f.toString().endsWith(".mp4") && f.toFile().length() > 0));
        }
        // Pushing the camera's report back to this same phone plays the viewer's side of the
        // message.
        push(detected);   // on a viewer, the message becomes a notice
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The motion notice is posted with id 110.
        SignedInPhone.await(() -> shadowOf(manager).getNotification(110) != null);
        assertEquals(app.getString(com.code.bluegeny.myhomeview.R.string.MainActivity_Service_Broadcast_1),
                shadowOf(manager).getNotification(110).extras.getString(Notification.EXTRA_TITLE));
        // The notice names the camera and the time of the clip.
        String time = detected.split(",")[2];
        assertTrue(time, time.matches("\\d{4}\\.\\d{2}\\.\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals(detected.split(",")[1] + " " + time,
                String.valueOf(shadowOf(manager).getNotification(110).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void motionDetectionOffEndsIt() throws Exception {
        cameraMode();
        push("HEADER_MOTIONDETECT_ON,1,3,1");
        // The screen's teardown is the last entry in cleanup, which the off step below takes out
        // and runs.
        Mat_Motion_Detect_Video_Connect_Activity motion = started(Mat_Motion_Detect_Video_Connect_Activity.class);
        SignedInPhone.await(() -> Boolean.TRUE.equals(phone.db(phone.devicePath("phone-1") + "/Motion_Detect")));

        push("HEADER_MOTIONDETECT_OFF");
        SignedInPhone.await(motion::isFinishing);
        cleanup.remove(cleanup.size() - 1).run();   // the system destroys the finished screen
        SignedInPhone.await(() -> Boolean.FALSE.equals(phone.db(phone.devicePath("phone-1") + "/Motion_Detect")));
        awaitMessageToViewer("RETURN_MOTION_STATE,Motion detection is off.");
        // After detection ends, the next activity the app opens is the standby screen.
        assertEquals(CCTV_Standby_Full_Activity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void periodicPhotoOnTakesAndReportsAPicture() throws Exception {
        cameraMode();
        push("HEADER_PERIODIC_ON,1");
        started(Prd_Monitoring_Activity.class);

        String pic = awaitMessageToViewer("HEADER_PERIODIC_PIC,");   // the first picture comes after a 5 s test countdown
        assertTrue(pic.endsWith(",phone-1"));
        // Report_PIC_Enable on the device node records that photo reports are on.
        assertEquals(true, phone.db(phone.devicePath("phone-1") + "/Report_PIC_Enable"));
        assertTrue(messagesToViewer().contains("RETURN_PERIOD_STATE,Photo report is on."));
    }

    @Test
    public void periodicPhotoOnAgainRestartsItAndTakesAnotherPicture() throws Exception {
        cameraMode();
        push("HEADER_PERIODIC_ON,1");
        started(Prd_Monitoring_Activity.class);
        awaitMessageToViewer("HEADER_PERIODIC_PIC,");

        push("HEADER_PERIODIC_ON,1");   // on again while it runs: it starts over with the test countdown
        // Both pictures stay in view1's queue under separate keys, so a count of two or more shows
        // a second picture after the restart.
        SignedInPhone.await(() -> messagesToViewer().stream().filter(m -> m.startsWith("HEADER_PERIODIC_PIC,")).count() >= 2);
    }

    @Test
    public void turnOffEndsCameraMode() throws Exception {
        cameraMode();
        // Camera_mode starts as true, so the check below shows that the turn-off itself wrote
        // false.
        server.server().db().set(phone.devicePath("phone-1") + "/Camera_mode", true);
        push("HEADER_TURNOFF");

        awaitMessageToViewer("RETURN_TURNOFF_CAM,");
        // Turning off must stop the camera-mode service.
        assertEquals(MainActivity_Service.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        assertEquals(false, phone.db(phone.devicePath("phone-1") + "/Camera_mode"));
    }

    @Test
    public void dozeWakeUpIsRecorded() throws Exception {
        // The device reports idle (doze) mode when the wake-up arrives; the test then waits for
        // doze_on to be written.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        cameraMode();
        push("HEADER_DOZEWAKEUP");
        SignedInPhone.await(() -> phone.db(phone.devicePath("phone-1") + "/doze_on") != null);
    }

    @Test
    public void quickConnectOffersTheViewerALiveView() throws Exception {
        // No camera mode is set up: the quick-connect message itself makes the app start
        // QuickConnect_Service, naming view1 as the requesting viewer.
        push("HEADER_THUNDERCONN,view1");
        SignedInPhone.await(() -> startedService(QuickConnect_Service.class, 0) != null);
        // The service is built from the exact intent the app started it with and then given one
        // start command.
        ServiceController<QuickConnect_Service> quick = Robolectric.buildService(QuickConnect_Service.class, startedService(QuickConnect_Service.class, 0)).create().startCommand(0, 1);
        // The transport manager is destroyed before the service, and the teardown waits until the
        // manager reports it is no longer running, so no transport outlives the test.
        cleanup.add(() -> {
            RtcTransportManager.getInstance().destroy(app);
            quick.destroy();
            await(() -> !RtcTransportManager.isRunning());
        });
        // Each write to view1's signaling node replaces the last one, so the wait accepts either
        // an offer or a candidate as a sign that signaling began.
        SignedInPhone.await(() -> String.valueOf(phone.db(phone.devicePath("view1") + "/signaling")).contains("candidate")
                || String.valueOf(phone.db(phone.devicePath("view1") + "/signaling")).contains("offer"));
        assertTrue(RtcTransportManager.isRunning());
    }

    @Test
    public void aMotionPictureIsShownOnTheViewer() throws Exception {
        // The picture is uploaded first, so the push can carry a Drive id that the viewer side is
        // able to fetch.
        String driveId = uploadedPicture();
        // The message fields are header, title, Drive id and camera id; "cam" must become the
        // notice's title.
        push("HEADER_MOTION_PIC,cam," + driveId + ",cam1");
        Notification shown = awaitNotification();
        assertEquals("cam", shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void aPeriodicPictureIsShownOnTheViewer() throws Exception {
        String driveId = uploadedPicture();
        // Same fields as the motion picture: header, title, Drive id, camera id.
        push("HEADER_PERIODIC_PIC,cam," + driveId + ",cam1");
        Notification shown = awaitNotification();
        assertEquals("cam", shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void aSleepingCameraIsShownOnTheViewer() throws Exception {
        // The fields after the header become the notice's title and text.
        push("HEADER_SLEEPUSER,cam,Power is off.");
        Notification shown = awaitNotification();
        assertEquals("cam", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Power is off.", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    // ---------------------------------------------------------------- helpers

    /** Camera mode runs on this phone, started as the app starts it. */
    private void cameraMode() {
        // startService records the intent as a real start, so a later stopService matches it; the
        // controller then creates the service and runs one start command.
        Intent intent = new Intent(app, MainActivity_Service.class);
        app.startService(intent);
        ServiceController<MainActivity_Service> service = Robolectric.buildService(MainActivity_Service.class, intent).create().startCommand(0, 1);
        cleanup.add(service::destroy);
    }

    /** The viewer's message reaches this phone: the push relay queues it, the phone fetches it. */
    private void push(String message) throws Exception {
        // The data carries the message, the viewer's token as senderid, the account uid, a device
        // PIN and is_share false, and "from" is the sender id the app expects.
        PushQueue.add(server.server().db(), "standin-gcm-phone-1", Map.of("from", standin.StandIn.gcmSenderId(), "data", Map.of(
                "message", message, "senderid", "standin-gcm-view1", "uid", phone.uid, "DEVICE_PIN", "1234", "is_share", false)));
        // The wait ends once the app has started MyGcmListenerService for this message, at index
        // delivered.
        SignedInPhone.await(() -> startedService(MyGcmListenerService.class, delivered) != null);
        // delivered is advanced after use, so the next push waits for the following start.
        Robolectric.buildService(MyGcmListenerService.class, startedService(MyGcmListenerService.class, delivered++)).create().startCommand(0, 1);
    }

    /** The n-th start of a service of the class (services started are kept, so stopService answers as on a device). */
    private Intent startedService(Class<?> cls, int n) {
        // n counts down over matching intents only, so with n of 1 the first match returns null in
        // the check, takes n to 0, and the second match is returned.
        for (Intent i : shadowOf(phone.app).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()) && n-- == 0) return i;
        }
        return null;
    }

    /** The screen the app opens, shown in its window. */
    private <T extends Activity> T started(Class<T> cls) throws Exception {
        Intent[] next = {null};
        // The one-element array lets the lambda keep the intent it took, since
        // getNextStartedActivity hands out each intent only once.
        SignedInPhone.await(() -> (next[0] = shadowOf(phone.app).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        // setup takes the activity through create, start and resume, and Windows.show then places
        // it in a window.
        ActivityController<T> screen = Robolectric.buildActivity(cls, next[0]).setup();
        Windows.show(screen.get());
        // The screen's teardown runs it through pause, stop and destroy.
        cleanup.add(() -> screen.pause().stop().destroy());
        return screen.get();
    }

    /**
     * Rethrows an interrupted wait unchecked, so the wait can run inside Runnable teardowns.
     */
    private static void await(java.util.function.BooleanSupplier condition) {
        try {
            SignedInPhone.await(condition);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> messagesToViewer() {
        List<String> messages = new ArrayList<>();
        // A missing queue, or a value that is not a map, yields an empty list.
        Object queue = phone.db("push_queue/standin-gcm-view1");
        if (queue instanceof Map) {
            for (Object m : ((Map<?, ?>) queue).values()) messages.add(String.valueOf(((Map<?, ?>) ((Map<?, ?>) m).get("data")).get("message")));
        }
        return messages;
    }

    private String awaitMessageToViewer(String start) throws Exception {
        String[] found = {null};
        SignedInPhone.await(() -> {
            // The loop does not stop at the first match, so the last matching message in the map's
            // order is the one returned.
            for (String m : messagesToViewer()) if (m.startsWith(start)) found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    /** As awaitMessageToViewer, the device clock moving at the wall clock's pace: the motion detector times by the wall clock. */
    private String awaitMessageToViewerInRealTime(String start) throws Exception {
        // Gives up after 40 s of wall time. Each round checks the queue, then moves the main
        // looper 100 ms ahead and sleeps 100 ms, so the device clock keeps pace with real time.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (String m : messagesToViewer()) if (m.startsWith(start)) return m;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("timed out");
    }

    /** A camera's picture in the account's Drive, as the camera uploads it. */
    private String uploadedPicture() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 32x24 bitmap compressed at quality 90 gives a small, valid JPEG.
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String[] id = {null};
        // The upload uses the Drive clients for the last signed-in account, as the app does, and
        // the callback gives back the new file's Drive id.
        new DriveImageHandler(DeviceUtils.getDriveClient(app, DeviceUtils.getLastAccount(app)),
                DeviceUtils.getDriveResourceClient(app, DeviceUtils.getLastAccount(app)))
                .setCallback(driveId -> id[0] = driveId).upload(jpeg.toByteArray(), "20261216_120000.jpeg");
        SignedInPhone.await(() -> id[0] != null);
        return id[0];
    }

    private Notification awaitNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SignedInPhone.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // The first notification posted is the one returned.
        return shadowOf(manager).getAllNotifications().get(0);
    }
}
