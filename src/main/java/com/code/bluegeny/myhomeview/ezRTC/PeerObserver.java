/*
 * Receives WebRTC peer connection callbacks for one RtcSession and forwards them to that session's
 * event listener as ICE states, status events, candidates and streams. Most callbacks are moved
 * onto the owner's executor, so the listener gets them in that executor's order rather than on the
 * WebRTC thread. Each handler checks owner before posting and again inside the task, because
 * detach can clear it in between. After detach, new callbacks are dropped.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public class PeerObserver implements PeerConnection.Observer {
    private RtcSession owner = null;

    public PeerObserver(RtcSession owner){
        this.owner = owner;
    }

    @Override
    public void onSignalingChange(final PeerConnection.SignalingState state) {
        if(this.owner==null)
            return;
        this.owner.executor.execute(new Runnable() {
            @Override
            public void run() {
                if( state == PeerConnection.SignalingState.HAVE_LOCAL_OFFER){
                }
            }
        });
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    /**
     * Every ICE state is passed to the listener. DISCONNECTED first sends onResume through
     * notifySessionClosed, and CONNECTED and CHECKING also send the matching status event.
     */
    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState state) {
        if(this.owner==null)
            return;
        this.owner.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Reads the field rather than a copy, so if detach runs after posting, this task
                // returns without calling the listener.
                if (owner == null)
                    return;

                if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                    notifySessionClosed();
                    owner.getSessionEvents().onIceConnectionChange(state);
                } else if (state == PeerConnection.IceConnectionState.CONNECTED) {
                    owner.getSessionEvents().onIceConnectionChange(state);
                    owner.getSessionEvents().onStatus(ConnectionEvent.connected);
                } else if (state == PeerConnection.IceConnectionState.CHECKING) {
                    owner.getSessionEvents().onIceConnectionChange(state);
                    owner.getSessionEvents().onStatus(ConnectionEvent.checking);
                } else if (state == PeerConnection.IceConnectionState.NEW) {
                    owner.getSessionEvents().onIceConnectionChange(state);
                } else if (state == PeerConnection.IceConnectionState.FAILED) {
                    owner.getSessionEvents().onIceConnectionChange(state);
                } else if (state == PeerConnection.IceConnectionState.CLOSED) {
                    owner.getSessionEvents().onIceConnectionChange(state);
                } else if (state == PeerConnection.IceConnectionState.COMPLETED) {
                    owner.getSessionEvents().onIceConnectionChange(state);
                }

            }
        });
    }

    @Override
    public void onIceGatheringChange(final PeerConnection.IceGatheringState state) {
        if(this.owner==null)
            return;
        this.owner.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (owner == null)
                    return;

                // Only GATHERING and COMPLETE become status events; the NEW gathering state is
                // ignored.
                if (state == PeerConnection.IceGatheringState.GATHERING) {
                    owner.getSessionEvents().onStatus(ConnectionEvent.iceCandidateGathering);
                }

                if (state == PeerConnection.IceGatheringState.COMPLETE) {
                    owner.getSessionEvents().onStatus(ConnectionEvent.iceCandidateGatheringComplete);
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        if(this.owner==null)
            return;
        this.owner.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Copies owner once, so the null check and the call see the same session even if
                // detach runs in between.
                final RtcSession current = owner;
                if (current == null)
                    return;
                current.getSessionEvents().onIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {

        if(this.owner==null)
            return;

        this.owner.executor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < candidates.length; i++) {
                }
            }
        });
    }

    @Override
    public void onAddStream(final MediaStream stream) {
        if(this.owner==null)
            return;
        this.owner.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (owner == null)
                    return;
                // The owner's listener takes the remote stream in onRemoveStream; its onAddStream
                // is for the local stream (EzRtcManager).
                owner.getSessionEvents().onRemoveStream(stream);
            }
        });
    }

    /**
     * A removed stream is reported only as onResume, and the stream itself is not passed on.
     * notifySessionClosed checks owner itself, so this task needs no check of its own.
     */
    @Override
    public void onRemoveStream(final MediaStream stream) {
        if(this.owner==null)
            return;
        this.owner.executor.execute(new Runnable() {
            @Override
            public void run() {
                    notifySessionClosed();
            }
        });
    }

    /**
     * Calls the listener directly on the calling WebRTC thread instead of through the executor, so
     * this can arrive before tasks still queued there, or while they run.
     */
    @Override
    public void onDataChannel(final DataChannel dataChannel) {
        if(this.owner==null)
            return;
        owner.getSessionEvents().onDataChannel(dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {

    }


    /**
     * Shared by the DISCONNECTED path and the stream-removed path. It tells the listener through
     * onResume and does nothing after detach.
     */
    private void notifySessionClosed(){
        if(this.owner==null)
            return;
        owner.getSessionEvents().onResume();
    }

    /**
     * Tasks already queued on the executor then read null and do nothing. This does not stop
     * WebRTC from delivering callbacks to this object.
     */
    public void detach(){
        this.owner = null;
    }



}
