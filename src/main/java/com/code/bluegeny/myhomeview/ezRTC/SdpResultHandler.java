/*
 * Receives the SDP create and set callbacks and re-posts each one onto the session's executor, so
 * listeners run there rather than on the calling thread. Failures are reduced to a createFail or
 * setFail status, and their error text is dropped.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class SdpResultHandler implements SdpObserver {
    private RtcSession peer;

    public SdpResultHandler(RtcSession peer) {

        this.peer = peer;
    }

    @Override
    public void onCreateSuccess(final SessionDescription description) {

        // A created description goes to onLocalDescription first, then the createSuccess status is
        // sent.
        peer.executor.execute(new Runnable() {


            public void run() {

                peer.getSessionEvents().onLocalDescription(description);
                peer.getSessionEvents().onStatus(ConnectionEvent.createSuccess);
            }
        });
    }

    @Override
    public void onSetSuccess() {
        peer.executor.execute(new Runnable() {

            public void run() {

                // The event depends on remoteDescriptionSet and on which description exists. Flag
                // set with no remote description gives onDisconnected and setSuccessLocal; flag
                // set with one gives onClose and setSuccessRemote. Flag clear with a local
                // description gives onOpen and setSuccessLocal; flag clear without one gives
                // onPause and setSuccessRemote.
                if(peer.remoteDescriptionSet) {
                    if (peer.getPeerConnection().getRemoteDescription() == null) {
                        peer.getSessionEvents().onDisconnected();
                        peer.getSessionEvents().onStatus(ConnectionEvent.setSuccessLocal);

                    } else {
                        peer.getSessionEvents().onClose();
                        peer.getSessionEvents().onStatus(ConnectionEvent.setSuccessRemote);

                    }
                }
                else{
                    if (peer.getPeerConnection().getLocalDescription()!= null) {

                        peer.getSessionEvents().onOpen();
                        peer.getSessionEvents().onStatus(ConnectionEvent.setSuccessLocal);

                    } else {

                        peer.getSessionEvents().onPause();
                        peer.getSessionEvents().onStatus(ConnectionEvent.setSuccessRemote);
                    }
                }

            }
        });
    }

    @Override
    public void onCreateFailure(final String error) {

        peer.executor.execute(new Runnable() {

            public void run() {

                peer.getSessionEvents().onStatus(ConnectionEvent.createFail);
            }
        });
    }

    @Override
    public void onSetFailure(final String error) {
        peer.executor.execute(new Runnable() {

            public void run() {

                peer.getSessionEvents().onStatus(ConnectionEvent.setFail);
            }
        });
    }
}
