// Stand-in for org.webrtc.RtpSender (Android WebRTC): the app only declares fields of this type.
package org.webrtc;

public class RtpSender {
}
