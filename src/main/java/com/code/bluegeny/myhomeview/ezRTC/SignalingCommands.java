/*
 * Turns signaling messages into peer connection calls. The constructor copies the session's SDP
 * observer, constraints, peer connection and call settings, so it must be built after those are
 * set, and later changes in the session are not seen. Each message type key maps to a command
 * whose execute reads the JSON event. init creates an offer, offer sets the remote description and
 * creates an answer, and answer only sets it. candidate parses an ICE candidate and hands it to
 * handleRemoteCandidate, which queues or applies it.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import java.util.HashMap;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class SignalingCommands {
    private RtcSession session;
    private SdpResultHandler sdpObserver;
    private MediaConstraints sdpConstraints;
    private PeerConnection peerConnection;
    private CallSettings options;

    public HashMap<String, SignalingCommand> getCommandMap() {
        return commandMap;
    }

    /**
     * Filled once in the constructor with four entries; callers look up a command by the message
     * type string.
     */
    private HashMap<String, SignalingCommand> commandMap;

    public SignalingCommands(RtcSession session) {
        this.session = session;
        this.sdpObserver = session.getSdpObserver();
        this.sdpConstraints = session.sdpConstraints;
        this.peerConnection = session.getPeerConnection();
        this.options = session.getRtcOptions();

        commandMap = new HashMap<String, SignalingCommand>();

        commandMap.put(
                "init",
                new InitCommand()
        );

        commandMap.put(
                "offer",
                new OfferCommand()
        );

        commandMap.put(
                "answer",
                new AnswerCommand()
        );

        commandMap.put(
                "candidate",
                new IceCandidateCommand()
        );
    }

    public void handleRemoteCandidate(IceCandidate candidate)
    {
        // Ignore when there is no connection or no candidate.
        if (peerConnection == null || candidate == null) {
            return;
        }

        // Candidates are held in the session queue only while it exists and draining has not
        // started. Once draining starts, or with no queue, they go straight to the peer
        // connection; the two branches below differ only in the log text.
        if (session.queuedRemoteCandidates != null && !session.drainStarted) {
            CrashReporter.logField("GN_EzSig","addRemoteIceCandidate(): add to queuedRemoteCandidates");
            session.queuedRemoteCandidates.add(candidate);
        }
        else
        {
            if(session.queuedRemoteCandidates != null)
            {
                CrashReporter.logField("GN_EzSig","candidate' received -> call AddIceCandidateCommand: peerConnection.addIceCandidate(), queuedRemoteCandidates!=null, drain_start=" + session.drainStarted);
                peerConnection.addIceCandidate(candidate);
            }
            else
            {
                CrashReporter.logField("GN_EzSig","candidate' received -> call AddIceCandidateCommand: peerConnection.addIceCandidate(), queuedRemoteCandidates==null");
                peerConnection.addIceCandidate(candidate);
            }
        }
    }

    private class InitCommand implements SignalingCommand {
        public void execute(JSONObject event) {
           // The event content is not used; the created offer arrives on sdpObserver.
           peerConnection.createOffer(sdpObserver, sdpConstraints);
        }
    }

    private class OfferCommand implements SignalingCommand{
        @Override
        public void execute(JSONObject event) throws JSONException {
           String type = event.getString("type");
           String sdp = event.getString("sdp");
           // fromCanonicalForm maps the lower-case type string, for example offer, to the enum; an
           // unknown string throws.
           SessionDescription offerSdp = new SessionDescription(
                   SessionDescription.Type.fromCanonicalForm(type), sdp
           );

            sdp = offerSdp.description;
            // If their are options for using a differrent codec, try to munge the sdp to use it.
            if (options.videoCodec == CallSettings.VideoCodec.H264) {
                sdp = SdpMunger.preferCodec(sdp, "H264", false);
            }
            else if (options.videoCodec == CallSettings.VideoCodec.VP9) {
                sdp = SdpMunger.preferCodec(sdp, "VP9", false);
            }
            else if (options.videoCodec == CallSettings.VideoCodec.VP8) {
                sdp = SdpMunger.preferCodec(sdp, "VP8", false);
            }

            offerSdp = new SessionDescription(offerSdp.type, sdp);

            // The remote offer is set before createAnswer is called; both results go to
            // sdpObserver.
            peerConnection.setRemoteDescription(sdpObserver, offerSdp);
            peerConnection.createAnswer(sdpObserver, sdpConstraints);
        }
    }

    private class AnswerCommand implements SignalingCommand
    {
        @Override
        public void execute(JSONObject event) throws JSONException {
            String type = event.getString("type");
            String sdp = event.getString("sdp");
            SessionDescription answerSdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(type), sdp
            );

            sdp = answerSdp.description;
            // If their are options for using a differrent codec, try to munge the sdp to use it.
            if (options.videoCodec == CallSettings.VideoCodec.H264) {
                sdp = SdpMunger.preferCodec(sdp, "H264", false);
            }
            else if (options.videoCodec == CallSettings.VideoCodec.VP9) {
                sdp = SdpMunger.preferCodec(sdp, "VP9", false);
            }
            else if (options.videoCodec == CallSettings.VideoCodec.VP8) {
                sdp = SdpMunger.preferCodec(sdp, "VP8", false);
            }

            answerSdp = new SessionDescription(answerSdp.type, sdp);

            // An answer completes the exchange, so no further SDP is created here.
            peerConnection.setRemoteDescription(sdpObserver, answerSdp);
        }
    }

    private class IceCandidateCommand implements SignalingCommand
    {
        @Override
        public void execute(JSONObject event) {
            // Fields id, label (an int) and candidate are required. A missing or mistyped field is
            // recorded and the candidate dropped, while offer and answer instead throw
            // JSONException to the caller.
            try {
                String id = event.getString("id");
                int label = event.getInt("label");
                String candidateStr = event.getString("candidate");
                IceCandidate candidate = new IceCandidate(
                        id, label, candidateStr
                );

                handleRemoteCandidate(candidate);

            }
            catch (Exception ex)
            {
                CrashReporter.recordException(ex);
            }
        }
    }

    /**
     * Throws JSONException when a field the command needs is missing or has the wrong type.
     */
    public interface SignalingCommand {
        public void execute(JSONObject event) throws JSONException;
    }

}
