// Stand-in for org.webrtc.VideoTrack (Android WebRTC): renderers get each frame of the webrtc-java
// track as an I420Frame (copied planes).
package org.webrtc;

import dev.onvoid.webrtc.media.video.I420Buffer;
import dev.onvoid.webrtc.media.video.VideoTrackSink;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class VideoTrack extends MediaStreamTrack {
    private final Map<VideoRenderer, VideoTrackSink> renderers = new LinkedHashMap<>();

    VideoTrack(dev.onvoid.webrtc.media.video.VideoTrack track, boolean remote) {
        super(track, remote);
    }

    private dev.onvoid.webrtc.media.video.VideoTrack video() {
        return (dev.onvoid.webrtc.media.video.VideoTrack) track;
    }

    public synchronized void addRenderer(VideoRenderer renderer) {
        VideoTrackSink sink = frame -> renderer.callbacks.renderFrame(toI420Frame(frame));
        renderers.put(renderer, sink);
        video().addSink(sink);
    }

    public synchronized void removeRenderer(VideoRenderer renderer) {
        VideoTrackSink sink = renderers.remove(renderer);
        if (sink != null) video().removeSink(sink);
    }

    /** Number of renderers attached (the app's patched WebRTC called it getRedenere_size). */
    public synchronized int getRedenere_size() {
        return renderers.size();
    }

    @Override
    public synchronized void dispose() {
        for (VideoTrackSink sink : renderers.values()) video().removeSink(sink);
        renderers.clear();
        super.dispose();
    }

    private static VideoRenderer.I420Frame toI420Frame(dev.onvoid.webrtc.media.video.VideoFrame frame) {
        I420Buffer i = frame.buffer.toI420();
        int w = i.getWidth(), h = i.getHeight();
        // Planes are copied into heap buffers, so a renderer may keep the frame, whereas Android
        // WebRTC's I420Frame wraps native memory that must be handed back with
        // VideoRenderer.renderFrameDone.
        ByteBuffer[] planes = {copy(i.getDataY()), copy(i.getDataU()), copy(i.getDataV())};
        int[] strides = {i.getStrideY(), i.getStrideU(), i.getStrideV()};
        if (i != frame.buffer) i.release();
        return new VideoRenderer.I420Frame(w, h, frame.rotation, strides, planes);
    }

    private static ByteBuffer copy(ByteBuffer b) {
        ByteBuffer src = b.duplicate();
        src.rewind();
        ByteBuffer out = ByteBuffer.allocate(src.remaining());
        out.put(src).flip();
        return out;
    }
}
