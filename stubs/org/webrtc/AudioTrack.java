// Stand-in for org.webrtc.AudioTrack (Android WebRTC). A remote track hands the sound it plays to
// WebRtcAudioTrack's listener, as the app's patched playout did.
package org.webrtc;

import org.webrtc.voiceengine.WebRtcAudioTrack;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack track, boolean remote) {
        super(track, remote);
        if (remote) {
            track.addSink((data, bitsPerSample, sampleRate, channels, frames) ->
                    WebRtcAudioTrack.played(data, frames * channels * bitsPerSample / 8));
        }
    }
}
