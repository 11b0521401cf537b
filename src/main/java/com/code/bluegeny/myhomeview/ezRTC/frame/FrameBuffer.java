/*
 * Holds a byte buffer together with a long timestamp.
 */
package com.code.bluegeny.myhomeview.ezRTC.frame;

import java.nio.ByteBuffer;

public class FrameBuffer {
    public ByteBuffer buffer;
    public long timestamp;
}
