// Stand-in for org.webrtc.EglBase (Android WebRTC). There is no GL here: the configs and the context
// hold nothing; EglBase14 draws on a Surface's canvas.
package org.webrtc;

public class EglBase {
    public static final int[] CONFIG_PLAIN = {};
    public static final int[] CONFIG_RECORDABLE = {};

    public static class Context {
    }
}
