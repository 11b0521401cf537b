package standin;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * A camera's and a viewer's peer connection of one factory, joined on loopback as the signalling
 * would join them: the camera offers, the viewer answers, and each one's candidates go to the other.
 */
public final class Loopback {
    public final PeerConnection camera, viewer;
    /** The stream the viewer receives from the camera (null until it arrives). */
    public final AtomicReference<MediaStream> received = new AtomicReference<>();
    private final List<IceCandidate> fromCamera = new CopyOnWriteArrayList<>(), fromViewer = new CopyOnWriteArrayList<>();

    public Loopback(PeerConnectionFactory factory) {
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
        camera = factory.createPeerConnection(config, new MediaConstraints(), observer(fromCamera, null));
        viewer = factory.createPeerConnection(config, new MediaConstraints(), observer(fromViewer, received));
    }

    /** Offer and answer (the streams are added before), then each side's candidates to the other. */
    public void connect() throws Exception {
        SessionDescription offer = sdp(o -> camera.createOffer(o, new MediaConstraints()));
        sdp(o -> camera.setLocalDescription(o, offer));
        sdp(o -> viewer.setRemoteDescription(o, offer));
        SessionDescription answer = sdp(o -> viewer.createAnswer(o, new MediaConstraints()));
        sdp(o -> viewer.setLocalDescription(o, answer));
        sdp(o -> camera.setRemoteDescription(o, answer));
        SignedInPhone.await(() -> !fromCamera.isEmpty() && !fromViewer.isEmpty());
        for (IceCandidate c : fromCamera) viewer.addIceCandidate(c);
        for (IceCandidate c : fromViewer) camera.addIceCandidate(c);
    }

    /** An observer that keeps the connection's candidates and the stream it receives. */
    private static PeerConnection.Observer observer(List<IceCandidate> into, AtomicReference<MediaStream> stream) {
        return (PeerConnection.Observer) Proxy.newProxyInstance(Loopback.class.getClassLoader(),
                new Class<?>[] {PeerConnection.Observer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onIceCandidate")) into.add((IceCandidate) args[0]);
                    if (method.getName().equals("onAddStream") && stream != null) stream.set((MediaStream) args[0]);
                    return null;
                });
    }

    /** Runs one offer/answer step and waits for its result. */
    private static SessionDescription sdp(Consumer<SdpObserver> step) throws Exception {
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
