/*
 * Lists eleven named connection events, from ICE server and candidate gathering through camera
 * start, checking, connection and create or set outcomes.
 */
package com.code.bluegeny.myhomeview.ezRTC;

public enum ConnectionEvent {
    iceServerlistGathering,
    camera_start,
    createSuccess,
    iceCandidateGathering,
    iceCandidateGatheringComplete,
    checking,
    connected,
    setSuccessLocal,
    setSuccessRemote,
    setFail,
    createFail
}
