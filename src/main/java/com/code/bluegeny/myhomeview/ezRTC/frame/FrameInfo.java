/*
 * Groups a WebRTC I420 frame with its width, height, integer offsets and float scales.
 */
package com.code.bluegeny.myhomeview.ezRTC.frame;

import org.webrtc.VideoRenderer;

public class FrameInfo {
    public int[] offsets;
    public float scales[];
    public int width;
    public int height;

    public VideoRenderer.I420Frame frame;
}
