// Stand-in for org.webrtc.voiceengine.WebRtcAudioTrack (Android WebRTC's playout, with the app's
// patched members): the listener gets the PCM of the received audio tracks (see org.webrtc.AudioTrack),
// written into the buffer (position after the bytes, as the playout leaves it: the app flips it);
// the loudness enhancer is an android.media.audiofx.LoudnessEnhancer on the global output.
package org.webrtc.voiceengine;

import android.media.audiofx.LoudnessEnhancer;
import java.nio.ByteBuffer;

public class WebRtcAudioTrack {
    public interface AudioTrackListener {
        void onByteBufferReceived(ByteBuffer buffer);
    }

    private static AudioTrackListener listener;
    private static LoudnessEnhancer loudnessEnhancer;
    private static boolean useMediaVolume;

    public static synchronized void setUseMediaVolume(boolean use) {
        useMediaVolume = use;
    }

    public static synchronized LoudnessEnhancer getLoudnessEnhancer() {
        if (loudnessEnhancer == null) {
            try {
                loudnessEnhancer = new LoudnessEnhancer(0);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return loudnessEnhancer;
    }

    public static boolean isLoudnessEnhancerAvailable() {
        return getLoudnessEnhancer() != null;
    }

    public static synchronized void addAudioTrackListener(AudioTrackListener audioTrackListener) {
        listener = audioTrackListener;
    }

    public static synchronized void removeAudioTrackListener() {
        listener = null;
    }

    /** Received sound being played (called by the stand-in org.webrtc.AudioTrack). */
    public static void played(byte[] pcm, int length) {
        AudioTrackListener l;
        synchronized (WebRtcAudioTrack.class) {
            l = listener;
        }
        if (l == null) return;
        // As the playout's buffer after it was written: the sound's bytes before the position.
        ByteBuffer written = ByteBuffer.allocate(Math.min(length, pcm.length));
        written.put(pcm, 0, written.capacity());
        l.onByteBufferReceived(written);
    }
}
