/*
 * Callbacks an RTC session reports to its owner: connection status and lifecycle, data-channel
 * messages, local ICE candidates and session descriptions, remote stream changes, errors, and
 * open, close, pause and resume events.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface RtcEventListener {
	void onConnected();
    void onStatus(ConnectionEvent reason);
	void onMessage(String message);
    void onDataChannel(DataChannel dataChannel);

	void onIceCandidate(final IceCandidate candidate);

	void onAddStream(MediaStream mediaStream);
    void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState);
	void onLocalDescription(final SessionDescription desc);
    void onDisconnected();
	void onError(String error);

	void onRemoveStream(MediaStream mediaStream);

	void onClose();
    void onOpen();
    void onPause();
    void onResume();
}
