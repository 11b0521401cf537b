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
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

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
        List<IceCandidate> fromCamera = new CopyOnWriteArrayList<>(), fromViewer = new CopyOnWriteArrayList<>();
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
        PeerConnection camera = factory.createPeerConnection(config, new MediaConstraints(), candidates(fromCamera));
        PeerConnection viewer = factory.createPeerConnection(config, new MediaConstraints(), candidates(fromViewer));
        CameraVideoCapturer capturer = new Camera1Enumerator(false)
                .createCapturer(CameraEnumerationAndroid.getNameOfBackFacingDevice(), null);
        MediaStream stream = factory.createLocalMediaStream("ARDAMS");
        stream.addTrack(factory.createVideoTrack("ARDAMSv0", factory.createVideoSource(capturer)));
        capturer.startCapture(320, 240, 15);
        camera.addStream(stream);

        SessionDescription offer = sdp(o -> camera.createOffer(o, new MediaConstraints()));
        sdp(o -> camera.setLocalDescription(o, offer));
        sdp(o -> viewer.setRemoteDescription(o, offer));
        SessionDescription answer = sdp(o -> viewer.createAnswer(o, new MediaConstraints()));
        sdp(o -> viewer.setLocalDescription(o, answer));
        sdp(o -> camera.setRemoteDescription(o, answer));
        SignedInPhone.await(() -> !fromCamera.isEmpty() && !fromViewer.isEmpty());
        for (IceCandidate c : fromCamera) viewer.addIceCandidate(c);
        for (IceCandidate c : fromViewer) camera.addIceCandidate(c);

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
        SignedInPhone.await(() -> stats.get() != null && stats.get().getRemoteFrameWidth() == 320);
        collector.stop();

        assertEquals("local", stats.get().getLocalCandidateType());
        assertEquals("local", stats.get().getRemoteCandidateType()); // direct: no credits for a relay
        assertEquals(240, stats.get().getRemoteFrameHeight());
        assertTrue(Long.parseLong(stats.get().getBytesReceived()) > 0);

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RtcInfoDialog dialog = new RtcInfoDialog(screen);
        dialog.show();
        dialog.updateStats(reports.get());
        String connection = ((TextView) dialog.findViewById(R.id.hud_stat_connection)).getText().toString();
        assertTrue(connection, connection.contains("ActiveConnection=true") && connection.contains("LocalAddress=127.0.0.1:"));
        String video = ((TextView) dialog.findViewById(R.id.hud_stat_video_recv)).getText().toString();
        assertTrue(video, video.contains("FrameWidthReceived=320"));

        camera.dispose();
        viewer.dispose();
        capturer.dispose();
        factory.dispose();
    }

    /** An observer that keeps the connection's candidates (the signaling would carry them). */
    private static PeerConnection.Observer candidates(List<IceCandidate> into) {
        return (PeerConnection.Observer) Proxy.newProxyInstance(LiveViewStatsTest.class.getClassLoader(),
                new Class<?>[] {PeerConnection.Observer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onIceCandidate")) into.add((IceCandidate) args[0]);
                    return null;
                });
    }

    /** Runs one offer/answer step and waits for its result. */
    private static SessionDescription sdp(java.util.function.Consumer<SdpObserver> step) throws Exception {
        CompletableFuture<SessionDescription> done = new CompletableFuture<>();
        step.accept(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                done.complete(sdp);
            }

            @Override
            public void onSetSuccess() {
                done.complete(null);
            }

            @Override
            public void onCreateFailure(String error) {
                done.completeExceptionally(new AssertionError(error));
            }

            @Override
            public void onSetFailure(String error) {
                done.completeExceptionally(new AssertionError(error));
            }
        });
        return done.get(20, TimeUnit.SECONDS);
    }
}
