// Stand-in for org.webrtc.PeerConnectionFactory (Android WebRTC): a webrtc-java factory on a
// headless audio device (no sound system here; webrtc-java's default audio device aborts the JVM).
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class PeerConnectionFactory {
    public static class Options {
    }

    /**
     * Does nothing, unlike Android WebRTC, which applies the field trials.
     */
    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    /**
     * Returns true without initializing anything.
     */
    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
                                                   boolean initializeVideo, boolean videoHwAcceleration) {
        return true;
    }

    private final HeadlessAudioDeviceModule audioDevice = new HeadlessAudioDeviceModule();
    private final dev.onvoid.webrtc.PeerConnectionFactory factory = new dev.onvoid.webrtc.PeerConnectionFactory(audioDevice);

    /**
     * The options are ignored.
     */
    public PeerConnectionFactory(Options options) {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(factory, config, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        // Only a Camera1Capturer is connected to the source, so any other capturer delivers no
        // frames to it.
        if (capturer instanceof Camera1Capturer) ((Camera1Capturer) capturer).setSource(source);
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(factory.createVideoTrack(id, source.source), false);
    }

    /** The goog* audio-processing constraints become webrtc-java's AudioOptions. */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        AudioOptions options = new AudioOptions();
        // Optional constraints are not read here.
        for (MediaConstraints.KeyValuePair p : constraints.mandatory) {
            boolean on = "true".equals(p.getValue());
            switch (p.getKey()) {
                case "googEchoCancellation": options.echoCancellation = on; break;
                case "googAutoGainControl": options.autoGainControl = on; break;
                case "googNoiseSuppression": options.noiseSuppression = on; break;
                case "googHighpassFilter": options.highpassFilter = on; break;
                default: break;
            }
        }
        return new AudioSource(factory.createAudioSource(options));
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(factory.createAudioTrack(id, source.source), false);
    }

    public void dispose() {
        factory.dispose();
        audioDevice.dispose();
    }
}
