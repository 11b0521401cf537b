// Stand-in for org.webrtc.StatsObserver (Android WebRTC).
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
