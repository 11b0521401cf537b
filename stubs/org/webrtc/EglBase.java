// Stand-in for org.webrtc.EglBase (Android WebRTC). There is no GL here: the stand-in EGL objects
// hold nothing and draw nothing.
package org.webrtc;

public class EglBase {
    public static final int[] CONFIG_PLAIN = {};
    public static final int[] CONFIG_RECORDABLE = {};

    public static class Context {
    }
}
