/*
 * Sends viewer commands straight into a camera-side MessageHandler, with an RtcSession whose
 * sendData is overridden to collect the replies in the sent list. The flash test gives the session
 * a started back-camera capturer and reads the flash mode from its Camera parameters. The speech
 * test listens for the local ACTION_TTS broadcast, and the sound test advances the main looper
 * until playback reports its end.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera phone's side of the live view's flash and sound buttons: the viewer's commands reach
 * the camera's MessageHandler over the data channel, and its answers go back the same way (here
 * they are kept as the session sends them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveViewCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();
    /**
     * The overridden sendData keeps the replies in order instead of sending them, so each test
     * compares the exact sequence.
     */
    private final RtcSession session = new RtcSession() {
        @Override
        public void sendData(String data) {
            sent.add(data);
        }
    };
    private final MessageHandler camera = new MessageHandler();

    @Test
    public void theFlashButtonTurnsTheTorchOnAndOff() {
        // No events handler is passed, since only the capturer's Camera parameters are read.
        CameraVideoCapturer capturer = new Camera1Enumerator(false)
                .createCapturer(CameraEnumerationAndroid.getNameOfBackFacingDevice(), null);
        capturer.startCapture(320, 240, 15);
        // The handler reaches the camera through the session, so the capturer must be set before
        // any flash command.
        session.setVideoCapturer(capturer);

        camera.handleMessage(app, "flash_send_flash_on", session);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, capturer.getCamera().getParameters().getFlashMode());
        // Sending the same on command a second time turns the torch off, so the command toggles,
        // and the replies record on and then off.
        camera.handleMessage(app, "flash_send_flash_on", session);

        assertEquals(Arrays.asList("flash_recieve_flash_on", "flash_recieve_flash_off"), sent);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, capturer.getCamera().getParameters().getFlashMode());
        capturer.dispose();
    }

    @Test
    public void theSpokenTextKeepsItsCommas() {
        List<String> spoken = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                spoken.add(intent.getStringExtra("tts"));
            }
        }, new IntentFilter("ACTION_TTS"));

        // Everything after the first comma is spoken as one text with its own commas, so only the
        // first comma splits command from text.
        camera.handleMessage(app, "tts_send_speak_tts,Hello, who is there?", session);
        // The local broadcast is delivered on the main looper, so it is idled before the
        // receiver's list is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Hello, who is there?"), spoken);
        assertEquals(Arrays.asList("tts_recieve_success"), sent);
    }

    @Test
    public void theSoundButtonPlaysTheSoundToItsEnd() {
        camera.handleMessage(app, "snd_send_play,10", session);
        // The play reply goes out at once, before any looper time passes.
        assertEquals(Arrays.asList("snd_recieve_play"), sent);

        // One second of looper time lets the sound finish, and the finish reply then follows the
        // play reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("snd_recieve_play", "snd_recieve_finish"), sent);
    }
}
