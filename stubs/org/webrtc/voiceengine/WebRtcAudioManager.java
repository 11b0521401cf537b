// Stand-in for org.webrtc.voiceengine.WebRtcAudioManager (Android WebRTC): OpenSL ES does not exist
// here, the switch is only kept.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static boolean blacklistDeviceForOpenSLESUsage;

    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
