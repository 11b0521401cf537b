// Stand-in for org.webrtc.MediaStreamTrack (Android WebRTC): hands on to a webrtc-java track.
package org.webrtc;

public class MediaStreamTrack {
    final dev.onvoid.webrtc.media.MediaStreamTrack track;
    /** Remote tracks belong to their peer connection; only local ones are disposed here. */
    final boolean remote;

    MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack track, boolean remote) {
        this.track = track;
        this.remote = remote;
    }

    public String id() {
        return track.getId();
    }

    public boolean enabled() {
        return track.isEnabled();
    }

    public boolean setEnabled(boolean enable) {
        track.setEnabled(enable);
        return true;
    }

    public void dispose() {
        if (!remote) track.dispose();
    }
}
