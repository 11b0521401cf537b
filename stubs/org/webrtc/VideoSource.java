// Stand-in for org.webrtc.VideoSource (Android WebRTC): a webrtc-java CustomVideoSource that the
// capturer pushes camera frames (NV21) into, scaled down to the size adaptOutputFormat asked for.
package org.webrtc;

import dev.onvoid.webrtc.media.FourCC;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import dev.onvoid.webrtc.media.video.NativeI420Buffer;
import dev.onvoid.webrtc.media.video.VideoBufferConverter;
import dev.onvoid.webrtc.media.video.VideoFrame;
import dev.onvoid.webrtc.media.video.VideoFrameBuffer;

public class VideoSource {
    final CustomVideoSource source = new CustomVideoSource();
    private int outWidth, outHeight;
    private boolean disposed;

    /**
     * Ignores fps, unlike Android WebRTC, which also limits the frame rate.
     */
    public synchronized void adaptOutputFormat(int width, int height, int fps) {
        outWidth = width;
        outHeight = height;
    }

    synchronized void pushNv21(byte[] nv21, int width, int height) {
        if (disposed) return;
        NativeI420Buffer buffer = NativeI420Buffer.allocate(width, height);
        try {
            VideoBufferConverter.convertToI420(nv21, buffer, FourCC.NV21);
        } catch (Exception e) {
            buffer.release();
            return;
        }
        VideoFrameBuffer out = buffer;
        // Scales the whole frame to exactly this size, without cropping to keep the aspect ratio.
        if (outWidth > 0 && outHeight > 0 && outWidth * outHeight < width * height) {
            out = buffer.cropAndScale(0, 0, width, height, outWidth, outHeight);
            buffer.release();
        }
        VideoFrame frame = new VideoFrame(out, System.nanoTime());
        source.pushFrame(frame);
        frame.release();
    }

    public synchronized void dispose() {
        if (!disposed) source.dispose();
        disposed = true;
    }
}
