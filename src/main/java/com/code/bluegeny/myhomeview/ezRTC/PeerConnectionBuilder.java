/*
 * Turns stored preferences into a running WebRTC peer connection for one RtcSession, writing every
 * object it builds back onto that session. createPeerParam produces the CallSettings.
 * createPeerFactory sets process-wide field trials and audio flags, creates the factory and
 * appends ICE servers. setupMediaConstraints fills the session's audio, video and SDP constraints,
 * and createPeerConnection assembles the connection, data channel, local stream and capture.
 * createVideoCapturer must run before setupMediaConstraints, because that method switches video
 * off for a session without a capturer, and createPeerConnection reads the constraints
 * setupMediaConstraints leaves on the session.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class PeerConnectionBuilder {
    private RtcSession peer;
    public PeerConnectionBuilder(RtcSession session){
        this.peer=session;
    }
    /**
     * Reads each preference through a fresh SettingsStore, so the result reflects what is stored
     * at call time. Besides filling the settings, it changes the static WebRtcAudioTrack volume
     * mode and may rewrite the saved camera choice. It then stores the settings on the session and
     * returns them through getRtcOptions.
     */
    public CallSettings createPeerParam(Context context) {
        CallSettings parameters = new CallSettings();

        // The initiator sends no video, while the other side sends its camera.
        if(peer.isInitiator)
            parameters.setVideoEnabled(false);
        else
            parameters.setVideoEnabled(true);
        if(new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.audioEnabledKey,true))
            parameters.setAudioEnabled(true);
        else
            parameters.setAudioEnabled(false);

        parameters.setDataChannelEnabled(true);
        if(new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.hardwarecodecOnKey,true))
            parameters.setHardwareAcceleration(true);
        else
            parameters.setHardwareAcceleration(false);

        String codec;

        // The match is exact and case-sensitive, so a stored vp8 or any unknown name keeps the VP8
        // default.
        codec=new SettingsStore(context).getString(SettingsStore.SettingKeys.videoCodecKey, SettingsStore.SettingDefaults.defaultVideoCodec);

        if (codec.equals("VP8")) {
            parameters.setVideoCodec(CallSettings.VideoCodec.VP8);

        } else if (codec.equals("VP9")) {
            parameters.setVideoCodec(CallSettings.VideoCodec.VP9);
        } else if (codec.equals("H264")) {
            parameters.setVideoCodec(CallSettings.VideoCodec.H264);
        }

        parameters.setAudioCodec(CallSettings.AudioCodec.OPUS);



        // Stream type 0 routes playout through media volume; any other value, including the
        // default 1 when nothing is stored, does not. The setter is static, so the choice is
        // process-wide rather than per session.
        if(new SettingsStore(context).getAudioStreamType(SettingsStore.SettingKeys.audioStreamTypeKey,1) ==0){
            WebRtcAudioTrack.setUseMediaVolume(true);

        }
        else{
            WebRtcAudioTrack.setUseMediaVolume(false);

        }



        // The stored value must have the form WIDTHxHEIGHT with decimal numbers: 1280x720 gives
        // width 1280 and height 720. A string without x, or with non-numeric parts, throws from
        // the array index or parseInt, and nothing here catches it.
        String camerasize = new SettingsStore(context).getString(SettingsStore.SettingKeys.cameraResolKey,SettingsStore.SettingDefaults.defaultResolution);
        String widht = camerasize.split("x")[0];
        String height=camerasize.split("x")[1];
        int width = Integer.parseInt(widht);
        int hei=Integer.parseInt(height);
        parameters.setHeight(hei);
        parameters.setWidth(width);


        parameters.setFrameRate(30);


        // Starts at 2 so that, if getCameraMode throws, the exception is only recorded and the
        // saved camera choice is used.
        int camera_mode=2;
        try{
            camera_mode= DeviceUtils.getCameraMode(context);
            CrashReporter.logField("GN_EzRTC_Peer", "createPeerParam(): camera_state = "+camera_mode);
        }catch (Exception e){
            CrashReporter.recordException(e);
        }
        // a camera state below 2 decides the camera; otherwise the stored choice is used
        if(camera_mode< 2){
            // Mode 1 selects the back camera and any other value below 2 selects the front one.
            // The choice is saved under is_cctv_front_camera_use so that a later call whose mode
            // is 2 or more reuses it.
            boolean isFront = camera_mode != 1;
            parameters.setFrontCamera(isFront);
            new AppPrefs(context).putBoolean("is_cctv_front_camera_use",isFront);
        }
        else{
            boolean flag = new AppPrefs(context).getBoolean("is_cctv_front_camera_use");
            if(flag){
                parameters.setFrontCamera(true);
            }
            else{
                parameters.setFrontCamera(false);
            }
        }


        parameters.setAudioProcessing(new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.audioprocessingKey, true));
        parameters.setLevelControl(new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.levelcontrolKey, false));

        // Each of these preferences is stored inverted: true disables the feature. With the
        // defaults false, OpenSL ES is blacklisted and the WebRTC-based noise suppressor, gain
        // control and echo canceler are all on. minimizeResampling follows the inverse of the
        // high-pass filter key.
        parameters.setOpenSlesBlacklisted(!new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.openslEsKey, false));
        parameters.setNoiseSuppressor(!new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.nsFilterKey, false));
        parameters.setAutomaticGainControl(!new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.agcFilterKey, false));
        parameters.setAcousticEchoCanceler(!new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.aecFilterKey, false));
        parameters.setMinimizeResampling(!new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.hpfFilterKey, false));

        // Before starting capture, createPeerConnection reads isVideoEnabled from these stored
        // options as well as from its own argument.
        peer.setRtcOptions(parameters);
        return peer.getRtcOptions();
    }

    /**
     * Field trials form one concatenated string whose entries each end in a slash. With FlexFEC
     * off and minimize resampling on, it becomes
     * WebRTC-IntelVP8/Enabled/WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/. The trials, the
     * OpenSL ES flag and the processor flags are all set through static calls before the factory
     * is created.
     */
    public PeerConnectionFactory createPeerFactory(Context context, CallSettings peerOptions) {
        String fieldTrials = "";
        if (peerOptions.flexFecEnabled) {
            fieldTrials += "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
        }
        fieldTrials += "WebRTC-IntelVP8/Enabled/";

        if (peerOptions.isMinimizeResampling()) {
            fieldTrials += "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
        }

        if (peerOptions.videoCodec != null) {
        }

        PeerConnectionFactory.initializeFieldTrials(fieldTrials);

        if (peerOptions.isOpenSlesBlacklisted()) {
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        } else {
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
        }

        if (peerOptions.isAcousticEchoCanceler()) {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        } else {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
        }
        if (peerOptions.isAutomaticGainControl()) {
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
        } else {
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(false);
        }

        if (peerOptions.isNoiseSuppressor()) {
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        } else {
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);

        }

        // Both audio and video are initialized. On failure the session is told through onMessage,
        // and null is returned before any factory or ICE server is set, which makes
        // createPeerConnection return at once.
        if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true,
                peerOptions.hardwareAcceleration)) {
            peer.getSessionEvents().onMessage("Failed to initializeAndroidGlobals");
            return null;
        }


        peer.setPeerConnectionFactory(new PeerConnectionFactory(null));



        // The remote-config JSON is expected as an object with an iceServers array. Each entry has
        // a url and an optional username and credential, which are empty when absent. A
        // JSONException, such as an entry without url, is logged and stops parsing, keeping the
        // entries added before it. A null or empty value adds nothing, and the factory is still
        // returned.
        RemoteConfigManager rc = new RemoteConfigManager();
        String iceServers = rc.getIceServersJson();

        if(iceServers!=null && !iceServers.isEmpty()) {
            try {
                JSONObject json = new JSONObject(iceServers);
                JSONArray servers = json.getJSONArray("iceServers");
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject server = servers.getJSONObject(i);
                    String url = server.getString("url");

                    String username = "";
                    if (server.has("username"))
                        username = server.getString("username");
                    String credential = "";
                    if (server.has("credential"))
                        credential = server.getString("credential");

                    peer.iceServers.add(new PeerConnection.IceServer(url,username,credential));
                }
            } catch (JSONException e) {
                CrashReporter.logJson("GN_EzRTC_Peer","CreatePeerConnectionFactory()",e.getMessage());
                CrashReporter.recordException(e);
            }
        }



        return peer.getPeerConnectionFactory();
    }

    /**
     * Builds three fresh constraint sets on the session on each call. audioConstraints becomes the
     * peer-connection constraints in createPeerConnection. videoConstraints carries the
     * audio-processing keys and is passed to createAudioSource. sdpConstraints holds the receive
     * flags.
     */
    public void setupMediaConstraints(CallSettings parameters) {


        peer.audioConstraints = new MediaConstraints();
        // DTLS-SRTP key agreement goes in as an optional constraint, true unless dtlsDisabled is
        // set.
        if (parameters.dtlsDisabled) {
            peer.audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "false"));
        } else {
            peer.audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        }

        peer.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googImprovedWifiBwe", "true"));
        peer.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googSkipEncodingUnusedStream", "true"));
        peer.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighBitrate", "true"));
        peer.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googVeryHighBitrate", "true"));
        peer.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection", "false"));

        // If the session holds no capturer, video is disabled in the passed settings and the call
        // continues audio only. This also changes the OfferToReceiveVideo value below.
        if(peer.getVideoCapturer() == null){
            CrashReporter.logField("GN_EzRTC_Peer", "No camera on device. Switch to audio only call.");
            parameters.setVideoEnabled(false);
        }

        if (parameters.isVideoEnabled()) {
            // A zero size or frame rate falls back to 1280x720 at 30 fps. createPeerParam
            // normally sets all three already.
            if (parameters.getWidth() == 0) {
                parameters.setWidth(1280);
            }
            if (parameters.getHeight() == 0) {
                parameters.setHeight(720);
            }
            if (parameters.getFrameRate() == 0) {
                parameters.setFrameRate(30);
            }

            Logging.d("GN_EzRTC_Peer","Capturing format: "+ parameters.getWidth()+"x"+ parameters.getHeight()+"@"+ parameters.getFrameRate());


        }

        peer.videoConstraints = new MediaConstraints();


            // With processing on, the four values come from CallSettings getters, which have no
            // setters and so are always true. With processing off, all four are sent as false.
            if (parameters.isAudioProcessing()) {
                peer.videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("googEchoCancellation",
                                String.valueOf(parameters.isEchoCancellation())));
                peer.videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("googAutoGainControl",
                                String.valueOf(parameters.isAutoGainControl())));
                peer.videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("googNoiseSuppression",
                                String.valueOf(parameters.isNoiseSuppression())));
                peer.videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("googHighpassFilter",
                                String.valueOf(parameters.isHighpassFilter())));

            } else {
                peer.videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
                peer.videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
                peer.videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
                peer.videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
            }

            // levelControl is only ever added as true; when it is off the key is omitted rather
            // than set to false.
            if (parameters.isLevelControl()) {
                peer.videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("levelControl", "true"));
            }

        // Define SDP constraints.
        peer.sdpConstraints = new MediaConstraints();
        peer.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));


        // The receive-video flag is the inverse of sending video. The initiator, whose video
        // createPeerParam turns off, asks to receive video, while a side that sends video does
        // not.
        if (!parameters.isVideoEnabled()) {
            peer.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "OfferToReceiveVideo", "true"));
        } else {
            peer.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "OfferToReceiveVideo", "false"));
        }
    }

    /**
     * Does nothing when the factory is null, as after an initializeAndroidGlobals failure, or when
     * the session already has a connection, so repeated calls keep the first connection.
     */
    public void createPeerConnection(CallSettings parameters, PeerConnectionFactory pcFactory, VideoCapturer videoCapturer) {
        if (pcFactory == null) {
            return;
        }


        if (peer.getPeerConnection() != null) {
            return;
        }

        peer.setSdpObserver(new SdpResultHandler(peer));

        // Uses the ICE servers that createPeerFactory appended. TCP candidates are excluded, all
        // media share one bundled transport with RTCP multiplexed on it, and gathering keeps
        // running after the first candidates.
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(peer.iceServers);

        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // Use ECDSA encryption.
        config.keyType = PeerConnection.KeyType.ECDSA;

        peer.setMediaObserver(new PeerObserver(peer));

        // Create peer connection.

        PeerConnection peerConnection = pcFactory.createPeerConnection(config, peer.audioConstraints, peer.getMediaObserver());
        peer.setPeerConnection(peerConnection);

        if (parameters.isDataChannelEnabled()) {
            // negotiated false lets the channel be announced in band, and id -1 leaves the stream
            // id to the stack. Setting both retransmit limits to -1 leaves them unset, so delivery
            // is ordered and reliable.
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = true;
            init.negotiated = false;
            init.maxRetransmits = -1;
            init.maxRetransmitTimeMs = -1;
            init.id = -1;
            init.protocol = "";

            DataChannel dataChannel = peerConnection.createDataChannel("EzRTC data", init);

            peer.setDataChannel(dataChannel);
        }

        // Create a stream with a video or audio track.

        MediaStream ms = pcFactory.createLocalMediaStream("ARDAMS");

        peer.setLocalStream(ms);

        if (parameters.isVideoEnabled()) {
            VideoSource vs = pcFactory.createVideoSource(videoCapturer);
            peer.setVideoSource(vs);
            VideoTrack vt = pcFactory.createVideoTrack("ARDAMSv0", peer.getVideoSource());
            vt.setEnabled(true);
            peer.setLocalVideoTrack(vt);
            peer.getLocalStream().addTrack(vt);

        }
        if (parameters.isAudioEnabled()) {

                // The audio source is built from videoConstraints, the set that
                // setupMediaConstraints filled with the echo, gain, noise, high-pass and
                // level-control keys.
                AudioSource as = pcFactory.createAudioSource(peer.videoConstraints);

            peer.setAudioSource(as);
            AudioTrack at = pcFactory.createAudioTrack("ARDAMSa0", peer.getAudioSource());
            at.setEnabled(true);
            peer.setLocalAudioTrack(at);
            peer.getLocalStream().addTrack(at);


        }
        // A NullPointerException from a missing connection or stream is recorded, and the method
        // goes on to set commands and start capture.
        try {
            peer.getPeerConnection().addStream(peer.getLocalStream());
        }catch (NullPointerException e){
            CrashReporter.recordException(e);
            e.printStackTrace();
        }

        peer.setCommands(new SignalingCommands(peer));


        // Capture starts only when a capturer is present and video is enabled in the session's
        // stored options; size and rate come from the argument.
        if(peer.getVideoCapturer() != null ) {
            if (peer.getRtcOptions().isVideoEnabled() ) {

                peer.getVideoCapturer().startCapture(parameters.getWidth(), parameters.getHeight(), parameters.getFrameRate());
            }
        }
        // The local stream is reported even when it holds no tracks, as when audio and video are
        // both off.
        peer.getSessionEvents().onAddStream(peer.getLocalStream());

    }

    /**
     * Picks the front or back device name from the settings, builds a Camera1 capturer without
     * texture capture, and stores it on the session before returning it. A null device name is
     * reported but still passed on. Any exception is recorded and null is returned, leaving the
     * session's capturer unchanged.
     */
    public org.webrtc.VideoCapturer createVideoCapturer(CallSettings parameters) {
        try {
            VideoCapturer videoCapturer = null;

                if (parameters.isFrontCamera()) {
                    final String frontCameraDeviceName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();

                    if(frontCameraDeviceName==null)
                        CrashReporter.reportPairTrace("GN_EzRTC_Peer", "CreateVideoCapturer()","frontCameraDeviceName==null");
                    videoCapturer = createCapturer(frontCameraDeviceName, new Camera1Enumerator(false));
                    peer.setVideoCapturer(videoCapturer);
                } else {
                    final String backCameraDeviceName = CameraEnumerationAndroid.getNameOfBackFacingDevice();

                    if(backCameraDeviceName==null)
                        CrashReporter.reportPairTrace("GN_EzRTC_Peer", "CreateVideoCapturer()","backCameraDeviceName==null");
                    videoCapturer = createCapturer(backCameraDeviceName, new Camera1Enumerator(false));
                    peer.setVideoCapturer(videoCapturer);
                }



            return peer.getVideoCapturer();
        }
        catch (Exception e){
            CrashReporter.recordException(e);
        }
        return null;
    }
    private VideoCapturer createCapturer(String deviceName, CameraEnumerator enumerator) {

        if(enumerator.isFrontFacing(deviceName)) {
        }

        return enumerator.createCapturer(deviceName, new CameraEventsForwarder(peer.getSessionEvents()));
    }


}
