// Stand-in for org.webrtc.voiceengine.WebRtcAudioUtils (Android WebRTC): the switches between the
// platform's and WebRTC's own audio effects. The stand-in phone has no platform effects.
package org.webrtc.voiceengine;

public class WebRtcAudioUtils {
    private static boolean webRtcAec, webRtcAgc, webRtcNs;

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        webRtcAec = enable;
    }

    public static synchronized void setWebRtcBasedAutomaticGainControl(boolean enable) {
        webRtcAgc = enable;
    }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
        webRtcNs = enable;
    }

    public static boolean isAcousticEchoCancelerSupported() {
        return false;
    }

    public static boolean isNoiseSuppressorSupported() {
        return false;
    }
}
