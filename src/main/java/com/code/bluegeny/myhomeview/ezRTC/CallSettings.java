/*
 * Holds the audio, video, camera and connection choices for one call as plain fields. Every setter
 * stores its argument unchanged and every getter returns the field, so nothing here checks ranges
 * or derives values, and callers must pass valid sizes and rates. The four audio-processing flags
 * echoCancellation, autoGainControl, noiseSuppression and highpassFilter have getters but no
 * setters, so they keep their initial true in every instance.
 */
package com.code.bluegeny.myhomeview.ezRTC;

/**
 * Mutable media options for one call. createPeerParam fills them, and they are then read while
 * building the factory, constraints and connection. Some fields are public and read directly,
 * others go through accessors.
 */
public class CallSettings {
    /**
     * Capture width and height in pixels, both 0 until a setter runs. createPeerParam fills them
     * by splitting the stored resolution string, and createPeerConnection passes them to
     * startCapture.
     */
    private int width;
    private int height;

    /**
     * When true, createPeerFactory puts the two FlexFEC entries at the front of the field-trial
     * string.
     */
    public boolean flexFecEnabled = false;

    /**
     * createPeerParam sets this to the inverse of the stored high-pass filter preference. When
     * true, createPeerFactory adds the minimize-resampling field trial.
     */
    private boolean minimizeResampling = false;

    /**
     * Passed as the video hardware-acceleration argument of initializeAndroidGlobals.
     */
    public boolean hardwareAcceleration = true;

    /**
     * Selects the DtlsSrtpKeyAgreement value in the optional audio constraints: false when set,
     * true otherwise.
     */
    public boolean dtlsDisabled = false;
    public int localWidth = 640;
    public int localHeight = 640;
    public int remoteWidth = 480;
    public int remoteHeight = 480;
    public boolean frontCamera = true;
    public VideoCodec videoCodec = VideoCodec.VP8;


    /**
     * createPeerParam replaces this default with OPUS.
     */
    public AudioCodec audioCodec = AudioCodec.ISAC;

    public boolean sendAudioOnly = false;
    /**
     * Turned off by createPeerParam for the initiator, and by setupMediaConstraints when the
     * session has no capturer. It decides whether a video track is added, whether capture starts,
     * and the OfferToReceiveVideo value.
     */
    private boolean videoEnabled = true;
    private boolean forceRelay = true;
    private boolean audioEnabled = true;
    private boolean dataChannelEnabled = true;
    public int maxBitrate = 1700;


    /**
     * Read only when audioProcessing is true, and then sent as the googEchoCancellation,
     * googAutoGainControl, googNoiseSuppression and googHighpassFilter values.
     */
    private boolean echoCancellation = true;
    private boolean autoGainControl = true;
    private boolean noiseSuppression = true;
    private boolean highpassFilter = true;

    /**
     * createPeerParam sets openSlesBlacklisted and the three WebRTC-based processor flags from
     * inverted preferences. These defaults apply only to settings not built by that method.
     */
    private boolean openSlesBlacklisted = false;
    private boolean acousticEchoCanceler = false;
    private boolean automaticGainControl = false;
    private boolean noiseSuppressor = false;
    /**
     * When true, setupMediaConstraints adds levelControl=true; when false the key is left out
     * entirely.
     */
    private boolean levelControl = false;
    /**
     * Chooses whether the four goog processing constraints take their values from the getters
     * above or are all sent as false.
     */
    private boolean audioProcessing = false;

    /**
     * Stays 0 until set; createPeerParam fixes it at 30.
     */
    private int frameRate;

    private boolean useStunDefault = true;

    /**
     * createPeerParam maps only the exact stored strings VP8, VP9 and H264; any other string
     * leaves the VP8 default.
     */
    public enum VideoCodec {
        VP8, VP9, H264
    }
    public enum AudioCodec {
        ISAC, OPUS
    }

    public void setVideoCodec(VideoCodec videoCodec) {
        this.videoCodec = videoCodec;
    }
    public void setAudioCodec(AudioCodec audioCodec) {
        this.audioCodec = audioCodec;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    public boolean isMinimizeResampling() {
        return minimizeResampling;
    }

    public void setMinimizeResampling(boolean minimizeResampling) {
        this.minimizeResampling = minimizeResampling;
    }

    public boolean isEchoCancellation() {
        return echoCancellation;
    }

    public boolean isAutoGainControl() {
        return autoGainControl;
    }

    public boolean isNoiseSuppression() {
        return noiseSuppression;
    }

    public boolean isHighpassFilter() {
        return highpassFilter;
    }

    public boolean isOpenSlesBlacklisted() {
        return openSlesBlacklisted;
    }

    public void setOpenSlesBlacklisted(boolean openSlesBlacklisted) {
        this.openSlesBlacklisted = openSlesBlacklisted;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isDataChannelEnabled() {
        return dataChannelEnabled;
    }

    public void setDataChannelEnabled(boolean dataChannelEnabled) {
        this.dataChannelEnabled = dataChannelEnabled;
    }

    public void setHardwareAcceleration(boolean hardwareAcceleration) {
        this.hardwareAcceleration = hardwareAcceleration;
    }

    public boolean isAcousticEchoCanceler() {
        return acousticEchoCanceler;
    }

    public void setAcousticEchoCanceler(boolean acousticEchoCanceler) {
        this.acousticEchoCanceler = acousticEchoCanceler;
    }

    public boolean isAutomaticGainControl() {
        return automaticGainControl;
    }

    public void setAutomaticGainControl(boolean automaticGainControl) {
        this.automaticGainControl = automaticGainControl;
    }

    public boolean isNoiseSuppressor() {
        return noiseSuppressor;
    }

    public void setNoiseSuppressor(boolean noiseSuppressor) {
        this.noiseSuppressor = noiseSuppressor;
    }

    public boolean isLevelControl() {
        return levelControl;
    }

    public void setLevelControl(boolean levelControl) {
        this.levelControl = levelControl;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isAudioProcessing() {
        return audioProcessing;
    }

    public void setAudioProcessing(boolean audioProcessing) {
        this.audioProcessing = audioProcessing;
    }
}
