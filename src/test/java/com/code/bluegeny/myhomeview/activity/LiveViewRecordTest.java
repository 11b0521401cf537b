/*
 * Builds a real WebRTC call on loopback, hands the viewer's side to EzRtcManager2 as a session,
 * and presses CCTV_view_Activity's record button with touch events. The test waits at each
 * hand-off: first for both remote tracks to arrive, then for a frame drawn in the remote renderer,
 * then for the play-back dialog. Resources the test creates are disposed in tearDown through the
 * cleanup list. After that, tearDown releases the EzRtcManager2 singleton and signs the phone out.
 */
package com.code.bluegeny.myhomeview.activity;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.camera.VideoPlayDialog;
import com.code.bluegeny.myhomeview.ezRTC.EzRtcManager2;
import com.code.bluegeny.myhomeview.ezRTC.RtcSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import standin.Loopback;
import standin.ServerRule;
import standin.SignedInPhone;
import standin.VideoCodec;

/**
 * Record and play back in the live view: a camera's peer connection sends its camera and sound to
 * the viewer's on loopback, the viewer's CCTV_view_Activity shows it, and holding the record
 * button records the clip (the recorder draws each frame onto the encoder's input surface), saves
 * it and opens its play-back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewRecordTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private SignedInPhone phone;
    /**
     * Filled during the test and run first in tearDown, so the connections, capturer and factory
     * are disposed even when an assertion fails midway.
     */
    private final List<Runnable> cleanup = new ArrayList<>();

    @After
    public void tearDown() {
        for (Runnable r : cleanup) r.run();
        EzRtcManager2.getInstance().release();
        if (phone != null) phone.signOut();
    }

    @Test
    public void holdingRecordSavesTheClipAndOpensItsPlayBack() throws Exception {
        phone = new SignedInPhone(server);
        VideoCodec.install();
        PeerConnectionFactory factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        Loopback peers = new Loopback(factory);
        PeerConnection camera = peers.camera, viewer = peers.viewer;
        AtomicReference<MediaStream> received = peers.received;
        // Camera1Enumerator(false) captures into byte buffers rather than textures, and the
        // back-facing camera's name picks the device.
        CameraVideoCapturer capturer = new Camera1Enumerator(false)
                .createCapturer(CameraEnumerationAndroid.getNameOfBackFacingDevice(), null);
        MediaStream stream = factory.createLocalMediaStream("ARDAMS");
        stream.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints())));
        stream.addTrack(factory.createVideoTrack("ARDAMSv0", factory.createVideoSource(capturer)));
        // Captures at 320x240 and 15 frames a second; the size check at the end is computed from
        // this frame size.
        capturer.startCapture(320, 240, 15);
        camera.addStream(stream);
        MediaStream talk = factory.createLocalMediaStream("ARDAMS");   // the viewer's microphone
        talk.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints())));
        viewer.addStream(talk);
        AtomicBoolean closed = new AtomicBoolean();   // closing the live view disposes the viewer's connection
        cleanup.add(() -> {
            camera.dispose();
            // The viewer's connection is skipped once the activity has been destroyed, since the
            // live view has then disposed it. If the test stops before that point, it is disposed
            // here.
            if (!closed.get()) viewer.dispose();
            capturer.dispose();
            factory.dispose();
        });

        peers.connect();
        // Both tracks must be present, because the session below reads element 0 of each track
        // list.
        SignedInPhone.await(() -> received.get() != null
                && received.get().videoTracks.size() == 1 && received.get().audioTracks.size() == 1);

        // The viewer's session as EzRtcManager leaves it when the camera's stream arrives.
        RtcSession session = new RtcSession();
        session.setPeerConnection(viewer);
        session.setLocalStream(talk);
        session.setRemoteStream(received.get());
        session.setRemoteVideoTrack(received.get().videoTracks.get(0));
        session.setRemoteAudioTrack(received.get().audioTracks.get(0));
        EzRtcManager2.getInstance().setSession(session);

        // setup() takes the activity through create, start and resume.
        ActivityController<CCTV_view_Activity> controller = Robolectric.buildActivity(CCTV_view_Activity.class).setup();
        controller.windowFocusChanged(true);   // attaches the renderer to the remote track
        CCTV_view_Activity view = controller.get();
        AtomicBoolean shown = new AtomicBoolean();
        SurfaceViewRenderer remote = view.findViewById(R.id.remote_surface_view);
        // The listener fires on a rendered frame at full scale, so the record button is pressed
        // only once video is on screen.
        remote.addFrameListener(frame -> shown.set(true), 1f);
        SignedInPhone.await(shown::get);

        android.view.View record = view.findViewById(R.id.imageButton_record_viewflipper_start_record);
        long down = SystemClock.uptimeMillis();
        // Down and up share the same down time, forming one press held for about 3000 ms. At 15
        // frames a second that allows up to about 45 captured frames.
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        SignedInPhone.work(3000);
        record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        SignedInPhone.await(() -> ShadowDialog.getLatestDialog() instanceof VideoPlayDialog);

        Dialog playBack = ShadowDialog.getLatestDialog();
        assertTrue(playBack.isShowing());
        // The dialog's file-location text holds the saved clip's path.
        String path = ((TextView) playBack.findViewById(R.id.textView_videoplay_specfilelocation)).getText().toString();
        File clip = new File(path);
        // At least a few frames of 320x240 (YUV 4:2:0) and the sound went into the file.
        assertTrue(path + ": " + clip.length(), clip.length() > 3 * 320 * 240 * 3 / 2);
        controller.pause().stop().destroy();
        closed.set(true);
    }
}
