// Stand-in for org.webrtc.AudioSource (Android WebRTC): the microphone; webrtc-java's headless
// audio device gives silence.
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

public class AudioSource {
    final AudioTrackSource source;

    AudioSource(AudioTrackSource source) {
        this.source = source;
    }

    public void dispose() {
    }
}
