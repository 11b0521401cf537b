/*
 * Builds a WebRTC back-camera capturer whose events go to a CameraEventsForwarder, and records
 * every call the forwarder makes on RtcEventListener through a dynamic proxy. Starting capture
 * must record nothing right away. After 500 ms of main looper time the list must hold onConnected
 * followed by onStatus with camera_start, in that order.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraEventsForwarderTest {

    @Test
    public void theCamerasFirstFrameReportsTheCallConnectedAndTheCameraStarted() {
        List<String> events = new ArrayList<>();
        RtcEventListener listener = (RtcEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RtcEventListener.class}, (proxy, method, args) -> {
                    // Each call is stored as the method name plus its arguments, so
                    // onStatus("camera_start") becomes onStatus[camera_start]; returning null
                    // answers the listener's calls without a value.
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        CameraVideoCapturer capturer = new Camera1Enumerator(false).createCapturer(
                CameraEnumerationAndroid.getNameOfBackFacingDevice(), new CameraEventsForwarder(listener));
        capturer.startCapture(320, 240, 15);
        // Nothing is recorded before the main looper runs, so both events arrive only through
        // posted work.
        assertTrue(events.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(Arrays.asList("onConnected", "onStatus[camera_start]"), events);
        capturer.dispose();
    }
}
