// Stand-in for org.webrtc.SessionDescription (Android WebRTC): an SDP offer or answer.
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(java.util.Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(java.util.Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    RTCSessionDescription toNative() {
        RTCSdpType t = type == Type.OFFER ? RTCSdpType.OFFER : type == Type.ANSWER ? RTCSdpType.ANSWER : RTCSdpType.PR_ANSWER;
        return new RTCSessionDescription(t, description);
    }

    static SessionDescription of(RTCSessionDescription d) {
        if (d == null) return null;
        Type t = d.sdpType == RTCSdpType.OFFER ? Type.OFFER : d.sdpType == RTCSdpType.ANSWER ? Type.ANSWER : Type.PRANSWER;
        return new SessionDescription(t, d.sdp);
    }
}
