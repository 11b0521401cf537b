/*
 * Holds every WebRTC object and signaling flag for one call, from the factory, sources, tracks and
 * peer connection to the ids and listeners. Other classes fill it through setters, then work on
 * the native objects through the single-thread executor, so those calls run one at a time in
 * order. dispose drops the ids from ConnectionGate, releases the native objects on that executor
 * in a fixed order and then shuts the executor down. destroyAllVariables only clears references.
 * Many accessors are synchronized so the executor thread and callers see the same values.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class RtcSession {

    public void sendData(String data)
    {
        // Bytes use the platform default charset, UTF-8 on Android, and go out as a text message
        // since the binary flag is false; with no data channel yet the message is dropped.
        ByteBuffer buf = ByteBuffer.wrap(data.getBytes());
        if(dataChannel != null)
        {
            dataChannel.send(new DataChannel.Buffer(buf, false));
        }

    }

    public synchronized PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }

    public synchronized void setPeerConnectionFactory(PeerConnectionFactory peerConnectionFactory) {
        this.peerConnectionFactory = peerConnectionFactory;
    }

    public synchronized CallSettings getRtcOptions() {
        return rtcOptions;
    }

    public synchronized void setRtcOptions(CallSettings rtcOptions) {
        this.rtcOptions = rtcOptions;
    }

    public synchronized VideoSource getVideoSource() {
        return videoSource;
    }

    public synchronized void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }

    public synchronized DataChannel getDataChannel() {
        return dataChannel;
    }

    public synchronized void setDataChannel(DataChannel dataChannel) {
        this.dataChannel = dataChannel;
    }

    public synchronized PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public synchronized void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public synchronized SignalingCommands getCommands() {
        return commands;
    }

    public synchronized void setCommands(SignalingCommands commands) {
        this.commands = commands;
    }

    public synchronized PeerObserver getMediaObserver() {
        return mediaObserver;
    }

    public synchronized void setMediaObserver(PeerObserver mediaObserver) {
        this.mediaObserver = mediaObserver;
    }

    public synchronized SdpResultHandler getSdpObserver() {
        return sdpObserver;
    }

    public synchronized void setSdpObserver(SdpResultHandler sdpObserver) {
        this.sdpObserver = sdpObserver;
    }

    public synchronized VideoRenderer.Callbacks getRemoteRenderer() {
        return remoteRenderer;
    }

    public synchronized void setRemoteRenderer(VideoRenderer.Callbacks remoteRenderer) {
        this.remoteRenderer = remoteRenderer;
    }

    public synchronized MediaStream getLocalStream() {
        return localStream;
    }

    public synchronized void setLocalStream(MediaStream localStream) {
        this.localStream = localStream;
    }

    public synchronized MediaStream getRemoteStream() {
        return remoteStream;
    }

    public synchronized void setRemoteStream(MediaStream remoteStream) {
        this.remoteStream = remoteStream;
    }

    public synchronized RtcEventListener getSessionEvents() {
        return sessionEvents;
    }

    public synchronized void setSessionEvents(RtcEventListener sessionEvents) {
        this.sessionEvents = sessionEvents;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSessionTag() {
        return sessionTag;
    }

    public void setSessionTag(String sessionTag) {
        this.sessionTag = sessionTag;
    }

    public MessageHandler getEventListener() {
        return eventListener;
    }

    public void setEventListener(MessageHandler eventListener) {
        this.eventListener = eventListener;
    }

    public AudioSource getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public AudioTrack getLocalAudioTrack() {
        return localAudioTrack;
    }

    public void setLocalAudioTrack(AudioTrack localAudioTrack) {
        this.localAudioTrack = localAudioTrack;
    }

    public void setLocalVideoTrack(VideoTrack localVideoTrack) {
        this.localVideoTrack = localVideoTrack;
    }

    public VideoTrack getRemoteVideoTrack() {
        return remoteVideoTrack;
    }

    public void setRemoteVideoTrack(VideoTrack remoteVideoTrack) {
        this.remoteVideoTrack = remoteVideoTrack;
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    public void setVideoCapturer(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
        // The same object is kept as a camera capturer; passing a capturer that is not a
        // CameraVideoCapturer makes this cast throw, while null clears both fields.
        this.cameraCapturer = (CameraVideoCapturer)videoCapturer;
    }

    public AudioTrack getRemoteAudioTrack() {
        return remoteAudioTrack;
    }

    public void setRemoteAudioTrack(AudioTrack remoteAudioTrack) {
        this.remoteAudioTrack = remoteAudioTrack;
    }

    public CameraVideoCapturer getCameraCapturer() {
        return cameraCapturer;
    }

    /**
     * Cleared by dispose.
     */
    public List<PeerConnection.IceServer> iceServers = Collections.synchronizedList(new ArrayList<>());

    public boolean isInitiator = false;
    public boolean remoteDescriptionSet = false;

    public boolean drainStarted = false;
    /**
     * Queue of remote ICE candidates. While it is non-null and drainStarted is false,
     * SignalingCommands.handleRemoteCandidate appends here instead of adding to the peer
     * connection. Null means candidates are applied at once.
     */
    public LinkedList<IceCandidate> queuedRemoteCandidates = null;

    /**
     * Set once dispose has stopped the capturer.
     */
    private boolean captureStopped;

    public MediaConstraints audioConstraints;
    public MediaConstraints videoConstraints;
    public MediaConstraints sdpConstraints;

    private int retryCount = 0;

    private PeerConnectionFactory peerConnectionFactory;
    private CallSettings rtcOptions;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private VideoCapturer videoCapturer;
    private CameraVideoCapturer cameraCapturer;
    private DataChannel dataChannel;
    private PeerConnection peerConnection;
    private SignalingCommands commands;
    private PeerObserver mediaObserver;
    private SdpResultHandler sdpObserver;
    private VideoRenderer.Callbacks localRenderer;
    private VideoRenderer.Callbacks remoteRenderer;
    private MediaStream localStream;
    private MediaStream remoteStream;
    private AudioTrack localAudioTrack;
    private AudioTrack remoteAudioTrack;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private RtpSender videoSender;
    private String channelId;
    private String clientId;
    private String sessionTag;
    private MessageHandler eventListener;
    private RtcEventListener sessionEvents;
    private DestroyCallback destroyCallback;

    /**
     * One worker thread, so queued tasks (camera switch, format change, track toggles, disposal)
     * run in submission order. After dispose shuts it down, execute throws
     * RejectedExecutionException.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Only drops references. Native objects are released by dispose, not here.
     */
    public void destroyAllVariables()
    {
        // Ids, constraints, ICE servers, flags and the executor are left as they are; only object
        // references and listeners are nulled, so a dispose run afterwards finds nothing to
        // release.
        CrashReporter.logField("GN_EzRTC_Globals","Destroy_All_Variable()");
        this.peerConnectionFactory = null;
        this.rtcOptions = null;
        this.videoSource = null;
        this.audioSource = null;
        this.videoCapturer = null;
        this.cameraCapturer = null;
        this.dataChannel = null;
        this.peerConnection = null;
        this.localRenderer = null;
        this.remoteRenderer = null;
        this.localStream = null;
        this.remoteStream = null;
        this.localAudioTrack = null;
        this.remoteAudioTrack = null;
        this.localVideoTrack = null;
        this.remoteVideoTrack = null;
        this.videoSender = null;

        this.commands = null;
        this.mediaObserver = null;
        this.sdpObserver = null;
        this.eventListener = null;
        this.sessionEvents = null;
    }

    public void dispose(DestroyCallback callback)
    {
        // Stored only so it can be fired and cleared at the end of this method.
        destroyCallback = callback;

        CrashReporter.logField("GN_EzRTC_Globals","EzRTC_destroy()");
        ConnectionGate.dispose(getChannelId(), getClientId());

        if (this.iceServers != null) {
            this.iceServers.clear();
        }

        // The remote renderer is dropped right away on the calling thread, before the queued
        // disposal runs.
        this.remoteRenderer = null;

        // Native teardown goes onto the executor so it runs after every task queued earlier and
        // never alongside one.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {


                // Data channel and peer connection go first, then audio source, capturer and video
                // source, and the factory last, since the other objects come from it.
                if(getDataChannel() != null)
                {
                    getDataChannel().dispose();
                    setDataChannel(null);
                }

                if(getPeerConnection() != null)
                {
                    getPeerConnection().dispose();
                    setPeerConnection(null);
                }

                if(getAudioSource() != null)
                {
                    getAudioSource().dispose();
                    setAudioSource(null);
                }

                if(getVideoCapturer() != null)
                {
                    try {
                        // If stopCapture is interrupted, the exception is recorded and rethrown,
                        // which ends this task before the capturer dispose, video source, factory
                        // and shutdown steps.
                        getVideoCapturer().stopCapture();
                    } catch (InterruptedException e) {
                        CrashReporter.recordException(e);
                        throw new RuntimeException(e);
                    }
                    captureStopped = true;
                    getVideoCapturer().dispose();
                    // Also clears cameraCapturer through the setter.
                    setVideoCapturer(null);
                }


                if(getVideoSource() != null)
                {
                    getVideoSource().dispose();
                    setVideoSource(null);
                }


                if(getPeerConnectionFactory() != null)
                {
                    getPeerConnectionFactory().dispose();
                    setPeerConnectionFactory(null);
                }
                // Tasks queued until now, including the callbacks that closing the connection
                // queued, still run; the worker thread then ends.
                executor.shutdown();
            }
        });
        // Runs on the calling thread right after queuing, so the native objects may still be alive
        // when onDestroy is called; it fires at most once per dispose.
        if(destroyCallback != null) {
            destroyCallback.onDestroy();
            destroyCallback = null;
        }
    }

    // Switch camera between front and back.
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Returns when there is no camera capturer (null fails instanceof as well) or
                // video is disabled; getRtcOptions must be non-null at this point.
                if (!(getVideoCapturer() instanceof CameraVideoCapturer)) {
                    return;
                }
                if (!getRtcOptions().isVideoEnabled())
                    return;

                if (getVideoCapturer() == null)
                    return;

                ((CameraVideoCapturer) getVideoCapturer()).switchCamera(handler);
            }
        });
    }

    // Change format of output video.
    public void adaptOutputFormat(final int width, final int height, final int fps) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Example: adaptOutputFormat(640, 480, 15) asks the video source for 640x480 at up
                // to 15 fps. Nothing happens when video is off or no capturer or source exists.
                if(!getRtcOptions().isVideoEnabled())
                    return;
                if(videoCapturer == null)
                    return;
                if(videoSource == null)
                    return;
                videoSource.adaptOutputFormat(width, height, fps);
            }
        });

    }

    // Enable disable any outgoing audio.
    public void setLocalAudioEnabled(final boolean enabled) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {

                // Queued, so the change lands after earlier executor tasks; with no local track it
                // is skipped.
                if (localAudioTrack != null)
                    localAudioTrack.setEnabled(enabled);

            }
        });

    }

    // Enable disable incoming remote audio.
    public void setRemoteAudioEnabled(final boolean enabled) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {

                // Same queuing as the local toggle; skipped when no remote audio track has been
                // set.
                if (remoteAudioTrack != null)
                    remoteAudioTrack.setEnabled(enabled);

            }
        });

    }

    public boolean hasRemoteAudio() {
        // False when there is no remote stream, its track list is null, or it holds no audio
        // tracks; true for one or more.
        if (remoteStream == null)
        {
            return false;
        }
        else
        {
            if(remoteStream.audioTracks == null)
            {
                return false;
            }
            else
            {
                if(remoteStream.audioTracks.isEmpty())
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
    }

    public boolean hasLocalAudio() {
        // localStream must already be set; only an empty audio track list gives false.
        if(localStream.audioTracks.isEmpty())
        {
           return  false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Passed to dispose and invoked once after the disposal task has been queued.
     */
    public interface DestroyCallback {
        void onDestroy();
    }

}
