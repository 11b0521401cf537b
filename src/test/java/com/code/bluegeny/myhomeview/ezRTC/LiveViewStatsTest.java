/*
 * Runs a real WebRTC call between two peer connections joined by Loopback: one side sends a
 * back-camera video track captured at 320x240 and 15 fps, and the test checks what the viewer side
 * reports about it. A StatsCollector polls the viewer's connection, and its listener keeps the
 * latest parsed WebRtcStats and the latest raw StatsReport array in atomic references, because the
 * test thread reads what the callbacks write. The test waits for the received frame width, stops
 * the collector and asserts on the parsed values. It then passes the raw reports to RtcInfoDialog
 * and reads the dialog's text views.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.dialog.RtcInfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.StatsReport;

import java.util.concurrent.atomic.AtomicReference;

import standin.Loopback;
import standin.SignedInPhone;

/**
 * The live view's statistics: a camera's peer connection sends its camera to the viewer's on
 * loopback, and the viewer's StatsCollector and RTC info dialog read the connection's own
 * statistics (the candidate pair, its candidate types for the direct-connection check, the video received).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveViewStatsTest {

    @Test
    public void theViewersStatsAndInfoDialogShowTheLiveConnection() throws Exception {
        PeerConnectionFactory factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        Loopback peers = new Loopback(factory);
        PeerConnection camera = peers.camera, viewer = peers.viewer;
        // The false argument asks Camera1Enumerator for a capturer that does not capture to a
        // texture.
        CameraVideoCapturer capturer = new Camera1Enumerator(false)
                .createCapturer(CameraEnumerationAndroid.getNameOfBackFacingDevice(), null);
        MediaStream stream = factory.createLocalMediaStream("ARDAMS");
        stream.addTrack(factory.createVideoTrack("ARDAMSv0", factory.createVideoSource(capturer)));
        // The 320x240 size set here is what the viewer-side assertions below expect as the
        // received frame size.
        capturer.startCapture(320, 240, 15);
        // The stream goes onto the camera's connection before connect, so the negotiated offer
        // already carries its video track.
        camera.addStream(stream);

        peers.connect();

        // The session wraps the viewer's connection, so the collector reads receiving-side figures
        // such as frame size and bytes received.
        RtcSession session = new RtcSession();
        session.setPeerConnection(viewer);
        StatsCollector collector = new StatsCollector(session);
        AtomicReference<WebRtcStats> stats = new AtomicReference<>();
        AtomicReference<StatsReport[]> reports = new AtomicReference<>();
        collector.setListener(new StatsCollector.StatsListener() {
            @Override
            public void onStatsReport(WebRtcStats s) {
                stats.set(s);
            }

            @Override
            public void onRawReports(StatsReport[] r) {
                reports.set(r);
            }
        });
        collector.start(2000);
        // The wait ends only when a report shows video arriving at the sent width, so the height
        // and byte count checked below come from a live, decoding connection.
        SignedInPhone.await(() -> stats.get() != null && stats.get().getRemoteFrameWidth() == 320);
        collector.stop();

        assertEquals("local", stats.get().getLocalCandidateType());
        // Both ends are "local" because the peers reach each other over loopback, with no relay
        // candidate involved.
        assertEquals("local", stats.get().getRemoteCandidateType()); // direct: no credits for a relay
        assertEquals(240, stats.get().getRemoteFrameHeight());
        assertTrue(Long.parseLong(stats.get().getBytesReceived()) > 0);

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RtcInfoDialog dialog = new RtcInfoDialog(screen);
        dialog.show();
        // The dialog is shown before updateStats so that its views exist; it formats the raw
        // reports, not the parsed WebRtcStats.
        dialog.updateStats(reports.get());
        String connection = ((TextView) dialog.findViewById(R.id.hud_stat_connection)).getText().toString();
        // The text itself is the assertion message, so a failure prints the dialog's whole
        // connection section.
        assertTrue(connection, connection.contains("ActiveConnection=true") && connection.contains("LocalAddress=127.0.0.1:"));
        String video = ((TextView) dialog.findViewById(R.id.hud_stat_video_recv)).getText().toString();
        assertTrue(video, video.contains("FrameWidthReceived=320"));

        // The connections and the capturer are disposed before the factory that created them.
        camera.dispose();
        viewer.dispose();
        capturer.dispose();
        factory.dispose();
    }
}
