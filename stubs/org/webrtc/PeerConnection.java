// Stand-in for org.webrtc.PeerConnection (Android WebRTC, Plan B streams): hands on to a webrtc-java
// RTCPeerConnection. The phones run on one machine without network: the app's ICE servers are not
// used, adapter enumeration and TCP are off, and each UDP IPv4 host candidate is given to the app
// with the address 127.0.0.1 (the others are dropped), so the two peers meet on loopback. A local
// stream's tracks are sent under its label; the tracks received are gathered by the label the other
// side gave and reported through onAddStream, once per track, with the stream so far.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCBundlePolicy;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtcpMuxPolicy;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.RTCStats;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private final RTCPeerConnection pc;
    private final LegacyStats legacyStats = new LegacyStats();
    private final List<RTCRtpSender> senders = new ArrayList<>();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();

    /**
     * Ignores the configuration's iceServers, tcpCandidatePolicy, continualGatheringPolicy and
     * keyType, unlike Android WebRTC, which applies them; TCP candidates are always turned off
     * here.
     */
    PeerConnection(dev.onvoid.webrtc.PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        dev.onvoid.webrtc.RTCConfiguration c = new dev.onvoid.webrtc.RTCConfiguration();
        c.bundlePolicy = config.bundlePolicy == BundlePolicy.MAXBUNDLE ? RTCBundlePolicy.MAX_BUNDLE
                : config.bundlePolicy == BundlePolicy.MAXCOMPAT ? RTCBundlePolicy.MAX_COMPAT : RTCBundlePolicy.BALANCED;
        c.rtcpMuxPolicy = config.rtcpMuxPolicy == RtcpMuxPolicy.NEGOTIATE ? RTCRtcpMuxPolicy.NEGOTIATE : RTCRtcpMuxPolicy.REQUIRE;
        c.portAllocatorConfig.setDisableAdapterEnumeration(true).setDisableTcp(true);
        pc = factory.createPeerConnection(c, new Events(observer));
    }

    /** The IPv4 UDP host candidate moved to 127.0.0.1; null for any other candidate. */
    static IceCandidate toLoopback(RTCIceCandidate c) {
        String[] f = c.sdp.split(" ");
        if (f.length < 8 || !f[2].equalsIgnoreCase("udp") || !f[4].matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) return null;
        f[4] = "127.0.0.1";
        return new IceCandidate(c.sdpMid, c.sdpMLineIndex, String.join(" ", f));
    }

    private class Events implements PeerConnectionObserver {
        private final Observer observer;

        Events(Observer observer) {
            this.observer = observer;
        }

        @Override
        public void onSignalingChange(RTCSignalingState state) {
            observer.onSignalingChange(SignalingState.valueOf(state.name().replace("PR_ANSWER", "PRANSWER")));
        }

        @Override
        public void onIceConnectionChange(RTCIceConnectionState state) {
            observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            observer.onIceConnectionReceivingChange(receiving);
        }

        @Override
        public void onIceGatheringChange(RTCIceGatheringState state) {
            observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
        }

        @Override
        public void onIceCandidate(RTCIceCandidate candidate) {
            IceCandidate loopback = toLoopback(candidate);
            if (loopback != null) observer.onIceCandidate(loopback);
        }

        @Override
        public void onAddTrack(RTCRtpReceiver receiver, dev.onvoid.webrtc.media.MediaStream[] streams) {
            dev.onvoid.webrtc.media.MediaStreamTrack track = receiver.getTrack();
            String label = streams.length > 0 && streams[0].id() != null ? streams[0].id() : "default";
            MediaStream stream;
            synchronized (remoteStreams) {
                stream = remoteStreams.computeIfAbsent(label, MediaStream::new);
                if (track instanceof dev.onvoid.webrtc.media.audio.AudioTrack) {
                    stream.addTrack(new AudioTrack((dev.onvoid.webrtc.media.audio.AudioTrack) track, true));
                } else if (track instanceof dev.onvoid.webrtc.media.video.VideoTrack) {
                    stream.addTrack(new VideoTrack((dev.onvoid.webrtc.media.video.VideoTrack) track, true));
                }
            }
            observer.onAddStream(stream);
        }

        @Override
        public void onDataChannel(RTCDataChannel channel) {
            observer.onDataChannel(new DataChannel(channel));
        }

        @Override
        public void onRenegotiationNeeded() {
            observer.onRenegotiationNeeded();
        }
    }

    /**
     * Always returns true, while Android WebRTC returns whether the stream was added.
     */
    public boolean addStream(MediaStream stream) {
        List<String> ids = Collections.singletonList(stream.label());
        for (AudioTrack t : stream.audioTracks) senders.add(pc.addTrack(t.track, ids));
        for (VideoTrack t : stream.videoTracks) senders.add(pc.addTrack(t.track, ids));
        localStreams.add(stream);
        return true;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel(pc.createDataChannel(label, init.toNative()));
    }

    /**
     * The constraints are ignored, unlike Android WebRTC, where keys such as OfferToReceiveAudio
     * shape the offer.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        pc.createOffer(new RTCOfferOptions(), created(observer));
    }

    /**
     * The constraints are ignored here as well.
     */
    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        pc.createAnswer(new RTCAnswerOptions(), created(observer));
    }

    private static CreateSessionDescriptionObserver created(SdpObserver observer) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(dev.onvoid.webrtc.RTCSessionDescription description) {
                observer.onCreateSuccess(SessionDescription.of(description));
            }

            @Override
            public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        };
    }

    private static SetSessionDescriptionObserver set(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        pc.setLocalDescription(sdp.toNative(), set(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        pc.setRemoteDescription(sdp.toNative(), set(observer));
    }

    public SessionDescription getLocalDescription() {
        return SessionDescription.of(pc.getLocalDescription());
    }

    public SessionDescription getRemoteDescription() {
        return SessionDescription.of(pc.getRemoteDescription());
    }

    /**
     * Always returns true, unlike Android WebRTC, which returns whether the candidate was
     * accepted.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        pc.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        return true;
    }

    /** Android WebRTC's legacy stats (googCandidatePair, ssrc, VideoBwe), from webrtc-java's standard ones: see LegacyStats. */
    public boolean getStats(StatsObserver observer, MediaStreamTrack track) {
        // The track argument is ignored, so the report covers the whole connection, whereas
        // Android WebRTC limits it to the given track.
        pc.getStats(report -> observer.onComplete(legacyStats.of(report)));
        return true;
    }

    public void close() {
        pc.close();
    }

    /** Closes, then disposes the local streams' tracks (they must leave their senders first). */
    public void dispose() {
        for (RTCRtpSender s : senders) pc.removeTrack(s);
        senders.clear();
        pc.close();
        for (MediaStream s : localStreams) s.dispose();
        localStreams.clear();
    }
}
