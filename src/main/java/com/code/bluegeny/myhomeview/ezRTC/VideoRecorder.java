/*
 * Records H.264 video and, optionally, mono AAC audio into an MP4 file through MediaCodec encoders
 * and a MediaMuxer, all on one private HandlerThread. addVideoFrame and addAudioSample fill
 * concurrent queues from any thread. The worker draws each video frame through EGL onto the
 * encoder's input surface and copies audio bytes into the audio encoder. Each encoder's output
 * format is added as a muxer track, the muxer starts once every needed track exists, and only then
 * are samples written. setStopRequested ends the loop; the queues are then flushed, end of stream
 * is signalled, everything is released and the callback is told.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.EglBase14;
import org.webrtc.GlRectDrawer;
import org.webrtc.Logging;

import com.code.bluegeny.myhomeview.ezRTC.frame.FrameBuffer;
import com.code.bluegeny.myhomeview.ezRTC.frame.FrameInfo;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.localization.LocaleText;

public class VideoRecorder {
    private final static String TAG = "GN_EzRTC_VAR";


    private String outputPath;

    // Video Frame
    private static  int frameRate = 30;
    /**
     * Static like frameRate, so every instance shares it; prepareCodecs overwrites it from the
     * width on each start.
     */
    private static  int bitRate = 0;

    // Frame rate as it was when this holder class was first loaded
    private static  class RecorderDefaults {
        /**
         * Copied from frameRate when this holder is first touched, which happens in prepareCodecs
         * after the width branches. frameRate is only ever set to 30, so this is 30 and the audio
         * max input size becomes 30 * 960 = 28800 bytes.
         */
        public static final int frameRate = VideoRecorder.frameRate;
    }

    private int mode = 1;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the encoder reports its output format; drainVideoEncoder uses that to add the
     * track only once.
     */
    private int videoTrackIndex = -1;

    private MediaFormat videoFormat;
    private MediaCodec videoEncoder;

    private MediaCodec.BufferInfo videoBufferInfo;

    // Input Surface Stuffs
    private EglBase14 eglBase;
    private GlRectDrawer drawer;

    // Color Format and Size
    private int colorFormat ;
    private Surface inputSurface;
    private int width;
    private int height;

    // Audio
    private boolean withAudio = true;
    private int audioTrackIndex = -1;
    private MediaFormat audioFormat;
    private MediaCodec audioEncoder;
    private MediaCodec.BufferInfo audioBufferInfo;

    //PTS
    private long lastVideoPts = 0;  // last timestamp written to the muxer, kept increasing
    /**
     * feedAudioEncoder holds audio input timestamps at or above this value.
     */
    private long lastAudioPts = 0;

    /**
     * Producer threads fill these and the handler thread polls them; ConcurrentLinkedQueue lets
     * both sides work without locking.
     */
    private Queue<FrameBuffer> audioQueue = new ConcurrentLinkedQueue<FrameBuffer>();
    private Queue<FrameInfo> videoQueue = new ConcurrentLinkedQueue<FrameInfo>();

    /**
     * Becomes true when a stop is requested; the capture loop runs while it is false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private boolean audioTrackAdded = false;
    private boolean videoTrackAdded = false;
    /**
     * addTrack is only valid before the muxer starts and writeSampleData only after, so these
     * three flags control both.
     */
    private boolean muxerStarted = false;

    private File outputFile;

    public interface RecordingCallback {
        void onRecordingFinished(boolean success, File outputFile);
    }

    /**
     * Set to null after the single onRecordingFinished call, so a finished recording is reported
     * only once.
     */
    public RecordingCallback callback;
    /**
     * Passed to onRecordingFinished on the normal path.
     */
    private boolean success = false;

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Starts the handler thread that all encoding runs on. stopRecording quits it and clears
     * handler, so one instance records once.
     */
    public VideoRecorder(boolean withAudio){
        this.withAudio = withAudio;

        this.audioTrackAdded = false;
        this.videoTrackAdded = false;
        this.muxerStarted = false;
        this.lastVideoPts = 0;
        this.lastAudioPts = 0;
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        running.set(false);

        audioQueue.clear();
        videoQueue.clear();

        // First Create a Thread and switch
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /*
    *  3. Add Video
    *
    */
    public void addVideoFrame(FrameInfo frame){
        // Only enqueues. The frame is drawn later on the handler thread, so whatever it refers to
        // is used after this call returns.
        videoQueue.add(frame);
    }

    /*
    *  4. Add Audio
    *
    */
    public void addAudioSample(FrameBuffer buffer) {
        this.audioQueue.add(buffer);
    }

    /*
    *  5. stop Event
    *
    */
    public void setStopRequested(boolean success){
        // Stores the result for the callback, then sets running, which ends the capture loop.
        // Frames already queued are still encoded afterwards.
        this.success =success;
        running.set(true);
    }



    /*
    *  1. Prepare, Start
    *
    */
    public void startRecording(Context context, int width, int height, int displayRotation,
        String path, EglBase14.Context eglContext, RecordingCallback callback){

        // Clears any earlier stop request before posting, so a stop that was set before does not
        // end the new loop at once.
        running.set(false);
        this.callback = callback;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Setup runs on the same thread that later draws and encodes, because
                // eglBase.makeCurrent binds to the calling thread.
                String coderFailMessage = prepareCodecs(context,
                        width, height, displayRotation,
                        path, eglContext);
                if(coderFailMessage == null) {

                    // Capture loop: each pass takes at most one audio sample and one video frame.
                    // When the queues are empty it just checks the stop flag again.
                    while(true) {
                        if (withAudio) {
                            pumpAudio();
                        }
                        pumpVideo();

                        if(running.get() == true)
                            break;
                    }

                    // Flush: keeps pumping until the queues are empty, so frames added before the
                    // stop request are still encoded. With audio, both pumps run while either
                    // queue holds items.
                    while(true) {
                        if (withAudio) {
                            if ((videoQueue.size() != 0) || (audioQueue.size() != 0)) {
                                pumpVideo();
                                pumpAudio();
                            } else
                                break;
                        } else {
                            if (videoQueue.size() != 0) {
                                pumpVideo();
                            } else
                                break;
                        }
                    }

                    // Signal end of stream and drain until the encoders return it, so frames
                    // still buffered inside them reach the file. Each drain waits at least 10 ms,
                    // so an encoder that never returns end of stream is given up after about 1 s.
                    if (muxerStarted) {
                        videoEncoder.signalEndOfInputStream();
                        for (int i = 0; i < 100 && (videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0; i++) {
                            drainVideoOutput();
                        }
                        if (withAudio) {
                            // Audio end of stream is an empty input buffer carrying the flag. If
                            // no input buffer frees up within 10 ms, it is skipped.
                            int inputBufferIndex = audioEncoder.dequeueInputBuffer(10000);
                            if (inputBufferIndex >= 0) {
                                audioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                for (int i = 0; i < 100 && (audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0; i++) {
                                    drainAudioOutput();
                                }
                            }
                        }
                    }

                    // Stop
                    stopRecording(context);

                    if (VideoRecorder.this.callback != null) {
                        VideoRecorder.this.callback.onRecordingFinished(success, outputFile);
                        VideoRecorder.this.callback = null;
                    }
                } else{
                    // Setup failed: the message is shown as a toast, and stopRecording releases
                    // whatever was created before the failure.
                    Toast.makeText(context, coderFailMessage, Toast.LENGTH_SHORT).show();
                    stopRecording(context);
                    if (VideoRecorder.this.callback != null) {
                        VideoRecorder.this.callback.onRecordingFinished(true, outputFile);
                        VideoRecorder.this.callback = null;
                    }
                }
            }
        });
    }

    /**
     * Encodes at most one queued frame. Until the video track exists it only looks for the output
     * format, and once the muxer runs it drains encoded output to the file. Before that point,
     * encoded buffers stay inside the encoder.
     */
    private void pumpVideo(){
        if(videoQueue.size()>0){
            FrameInfo frameInfo = videoQueue.poll();
            encodeVideoFrame(frameInfo);
            if (videoTrackAdded == false) {
                videoTrackAdded = drainVideoEncoder();
            }

            if(withAudio) {
                // With audio, the muxer waits for both tracks, and whichever pump adds the last
                // track starts it.
                if ((audioTrackAdded == true) && (videoTrackAdded == true) && (muxerStarted == false)) {
                    startMuxer();
                    muxerStarted = true;
                }
            } else{
                if ((videoTrackAdded == true) && (muxerStarted == false)) {
                    startMuxer();
                    muxerStarted = true;
                }
            }

            if(muxerStarted == true) {
                // Drain Encoded Data
                drainVideoOutput();
            }
        }
    }

    /**
     * Audio counterpart of pumpVideo: feeds one sample, adds the audio track when the format
     * appears, and drains output once the muxer has started.
     */
    private void pumpAudio(){
        if(audioQueue.size()>0){
            FrameBuffer frame = audioQueue.poll();
            feedAudioEncoder(frame.buffer, frame.timestamp);

            if(audioTrackAdded == false)
                audioTrackAdded = drainAudioEncoder();

            // This check ignores withAudio, but pumpAudio only runs when withAudio is true.
            if((audioTrackAdded == true) && (videoTrackAdded == true) && (muxerStarted == false) ){
                startMuxer();
                muxerStarted = true;
            }

            if(muxerStarted == true) {
                // Drain Encoded Data
                drainAudioOutput();
            }
        }
    }

    /**
     * Returns null when setup succeeds and otherwise a localized message for the user; an
     * IOException from a codec returns its own message instead. Also sets width, height, bit rate
     * and the output path.
     */
    private String prepareCodecs(Context context,
                               int width, int height, int displayRotation,
                               String path,
                               EglBase14.Context eglContext) {

        String coderFailMessage = null;
        String mimeType = "video/avc";

        this.width = width;
        this.height = height;

        // Bit rate is chosen by width: 320 gives 3.84 Mbps, 640 gives 2 Mbps, 1280 gives 4 Mbps,
        // and 1920 gives 10 Mbps. Any other width gets 640's 2 Mbps.
        if( this.width == 320){
            frameRate = 30;
            bitRate = 3840*1000;
        }

        else if( this.width == 640) {
            frameRate = 30;
            bitRate = 2000 * 1000; // 2 Mbps
        }

        else if( this.width == 1280) {
            frameRate = 30;
            bitRate = 4000 * 1000; // 4 Mbps
        }
        else if( this.width == 1920) {
            frameRate = 30;
            bitRate = 10000 * 1000; // 10 Mbps
        }
        else {
            bitRate = 2000 * 1000; // 2 Mbps
        }

        // ----- Prepare MediaFormat for Video Recording
        videoBufferInfo = new MediaCodec.BufferInfo();
        MediaCodecInfo videoCodecInfo = findEncoderForType(mimeType);

        if (videoCodecInfo == null) {
            coderFailMessage = LocaleText.chooseByLanguage(context,
                    "기기에 지원하는 비디오 코덱이 없습니다.",
                    "Unable to find an appropriate VIDEO codec.");
            CrashReporter.reportPairTrace(TAG, "Unable to find an appropriate VIDEO codec for ", mimeType);
        } else {
            // A result of 0 means the codec offers no surface input, which the EGL drawing path
            // needs.
            colorFormat = selectColorFormat(videoCodecInfo, mimeType);
            if(colorFormat == 0){
                coderFailMessage = LocaleText.chooseByLanguage(context,
                        "기기에 지원하는 인코딩 코덱이 없습니다.",
                        "Unable to find an appropriate Encoding codec.");
                CrashReporter.reportPairTrace(TAG, "EzRC Video Recording", "ColorFormat = 0");
                // Color Format Not Supported.Can't Do Recording
            }
            else{
                videoFormat = MediaFormat.createVideoFormat(mimeType, width, height);
                videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // 1 seconds between I-frames

                try {
                    videoEncoder = MediaCodec.createByCodecName(videoCodecInfo.getName());
                    videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                    // The recordable config and the caller's shared context let textures from that
                    // context be drawn onto the encoder's surface.
                    eglBase = new EglBase14(eglContext, EglBase.CONFIG_RECORDABLE);

                    // Used to attach video frames to.
                    inputSurface = videoEncoder.createInputSurface();

                    // Wraps the encoder's input surface as the EGL window that encodeTexture and
                    // encodeYuv draw into.
                    eglBase.createSurface(inputSurface);

                    drawer = new GlRectDrawer();

                    // MediaCodec requires createInputSurface to come after configure and before
                    // start.
                    videoEncoder.start();
                } catch (IOException e) {
                    CrashReporter.recordException(e);
                    return "Codec Error:"+e.getMessage();
                }


                // Prepare Audio if Needed
                if (withAudio == true) {

                    audioBufferInfo = new MediaCodec.BufferInfo();
                    MediaCodecInfo audioCodecInfo = findEncoder("audio/mp4a-latm");
                    if (audioCodecInfo == null) {
                        coderFailMessage = LocaleText.chooseByLanguage(context,
                                "기기에 지원하는 오디오 코덱이 없습니다.",
                                "Unable to find an appropriate Audio codec.");
                        CrashReporter.reportPairTrace(TAG, "Unable to find an appropriate AUDIO codec for ", "audio/mp4a-latm");
                        // No Suitable Codec Found for mimeType
                        return coderFailMessage;
                    }
                    // 48 kHz, one channel, AAC-LC at 64 * 1024 = 65536 bit/s.
                    audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1);
                    audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
                    audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1024);
                    audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
                    audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, RecorderDefaults.frameRate * 960 );

                    try {
                        // The encoder is created by type here, not from the codec found above;
                        // that codec only confirms that one exists.
                        audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                        audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        audioEncoder.start();
                    } catch (IOException e) {
                        CrashReporter.logJson(TAG,"EzRTC_VideoRecording()", e.getMessage());
                        CrashReporter.recordException(e);
                        return "Codec Error:"+e.getMessage();
                    }
                }

                // Prepare MediaMuxer and FileName.
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "SeeCiTV_Video");
                // If mkdirs fails, nothing happens here, and the MediaMuxer constructor below then
                // throws.
                if ((folder.exists() && folder.isDirectory()) || folder.mkdirs()) {             
                    // The folder now exists
                }

                outputFile = new File(folder, path);
                // The muxer writes to the path with .mp4 appended, while outputFile, which the
                // callback receives, has no suffix.
                outputPath = outputFile.getPath()+".mp4";
                try {
                    // MediaMuxer Part
                    muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                    // Must be set before muxer.start. The hint is stored in the file, and the
                    // frames themselves are not rotated.
                    muxer.setOrientationHint(displayRotation);
                } catch (IOException e) {
                    CrashReporter.logField(TAG,"MediaMuxer creation failed: "+e.getMessage() );
                    CrashReporter.recordException(e);
                    // Thrown out of the handler task instead of being returned, so neither
                    // stopRecording nor the callback runs for this failure.
                    throw new RuntimeException("MediaMuxer creation failed", e);
                }
            }
        }
        return coderFailMessage;
    }


    /**
     * Called only once every needed track has been added, since addTrack is not allowed after
     * start.
     */
    private void startMuxer(){
        muxer.start();
        muxerStarted = true;
    }

    // Draws a queued frame onto the encoder's input surface.
    public void encodeVideoFrame(FrameInfo frameInfo){

        // Encode YUV
        if (frameInfo.frame.yuvFrame) {
            // YUV frames go to drawYuv as its plane textures and other frames go to drawOes as one
            // OES texture; both use the matrix held in scales.
            encodeYuv(frameInfo.offsets, frameInfo.scales, frameInfo.frame.rotatedWidth(), frameInfo.frame.rotatedHeight(),
                    0, 0, frameInfo.width, frameInfo.height);
        } else {
            encodeTexture(frameInfo.frame.textureId, frameInfo.scales, frameInfo.frame.rotatedWidth(), frameInfo.frame.rotatedHeight(),
                    0, 0, frameInfo.width, frameInfo.height);
        }
    }

    // Returns true once the encoder's output format has been added to the muxer as a track
    private boolean drainVideoEncoder(){

        // The buffer array is refreshed only on INFO_OUTPUT_BUFFERS_CHANGED; no real buffers are
        // read here.
        ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();

        int encoderStatus = videoEncoder.dequeueOutputBuffer(videoBufferInfo, 10000);
        do {
            if (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                    encoderOutputBuffers = videoEncoder.getOutputBuffers();

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    MediaFormat newFormat = videoEncoder.getOutputFormat();
                    // Checking for -1 keeps a second format change from adding a duplicate track.
                    if(videoTrackIndex == -1) {
                        videoTrackIndex = muxer.addTrack(newFormat);
                        return true;
                    }
                }
            }
            // Keeps dequeuing while only status codes come back. It stops at the first real buffer
            // index or when no output is ready yet, in which case it returns false.
            encoderStatus = videoEncoder.dequeueOutputBuffer(videoBufferInfo, 10000);
        } while (encoderStatus < 0 && encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER);


        return false;
    }

    // Drain Encoder Codec Data
    private void drainVideoOutput() {

        // Writes each ready output buffer to the video track and returns it to the codec, until
        // dequeue gives a negative status such as nothing ready within 10 ms.
        ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();

        int encoderStatus = videoEncoder.dequeueOutputBuffer(videoBufferInfo, 10000);
        do {
            if (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {

                // Normal Encoderd data
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // It usually happens for the first few MediaCodec output buffers.
                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is already in the format given to addTrack, so it is
                    // released without being written.
                    videoBufferInfo.size = 0;
                }

                if (videoBufferInfo.size != 0) {

                    // Limits the buffer to the bytes the encoder reported before the muxer reads
                    // it.
                    encodedData.position(videoBufferInfo.offset);
                    encodedData.limit(videoBufferInfo.offset + videoBufferInfo.size);

                    muxer.writeSampleData(videoTrackIndex, encodedData, videoBufferInfo);

                }


                // Releasing returns the buffer to the encoder; without this the encoder runs out
                // of output buffers.
                videoEncoder.releaseOutputBuffer(encoderStatus,false);
            }

            // Each dequeue here also updates videoBufferInfo.flags, which the end-of-stream loop
            // in startRecording checks.
            encoderStatus = videoEncoder.dequeueOutputBuffer(videoBufferInfo, 10000);
        } while (encoderStatus >= 0);
    }




    private void feedAudioEncoder(ByteBuffer inputBufferCopy, long timestamp){

        ByteBuffer[] encoderInputBuffers = audioEncoder.getInputBuffers();

        // Waits up to 10 ms for a free input buffer; if none frees up, this sample is dropped.
        int inputBufferIndex = audioEncoder.dequeueInputBuffer(10000);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = encoderInputBuffers[inputBufferIndex];
            inputBuffer.clear();
            // put copies from the sample's position to its limit and throws
            // BufferOverflowException if that exceeds the input buffer. The length queued below is
            // the sample's capacity, which matches the copied bytes only when the position was 0
            // and the limit was the capacity.
            inputBuffer.put(inputBufferCopy);


            // Timestamps arrive in nanoseconds and are divided by 1000 below. lastAudioPts is set
            // on the first sample and changes again only when a timestamp is raised, so each
            // timestamp is held to at least that value: with 5,000,000 stored, an incoming
            // 4,990,000 becomes 5,000,000.
            if(this.lastAudioPts == 0) {
                this.lastAudioPts = timestamp;
            } else{
                // dirty-usec hack to insert proper PTS (hack for: Invalid sample timestamp specified
                if (timestamp < this.lastAudioPts) {
                    long diff = this.lastAudioPts - timestamp;
                    timestamp += diff;
                    this.lastAudioPts = timestamp;
                }
            }


            // Queue Input Buffer For Encoder
            // the encoder takes the presentation time in microseconds
            audioEncoder.queueInputBuffer(inputBufferIndex, 0, inputBufferCopy.capacity(), timestamp/1000, 0);
        }
    }

    /**
     * Works like drainVideoEncoder for the audio encoder and returns true once the audio track has
     * been added.
     */
    private boolean drainAudioEncoder(){
        ByteBuffer[] encoderOutputBuffers = audioEncoder.getOutputBuffers();

        int encoderStatus = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 10000);
        do {
            if (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                    encoderOutputBuffers = audioEncoder.getOutputBuffers();

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    MediaFormat newFormat = audioEncoder.getOutputFormat();
                    if(audioTrackIndex == -1) {
                        audioTrackIndex = muxer.addTrack(newFormat);
                        return true;
                    }
                }
            }

            encoderStatus = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 10000);
        } while (encoderStatus < 0 && encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER);
        return false;
    }


    // Drain Encoder Codec Data
    private void drainAudioOutput() {
        // Same steps as drainVideoOutput, plus a timestamp correction, and a rejected write is
        // logged instead of ending the recording.
        ByteBuffer[] encoderOutputBuffers = audioEncoder.getOutputBuffers();

        int encoderStatus = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 10000);
        do {
            if (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {

                // Normal Encoderd data
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // It usually happens for the first few MediaCodec output buffers.
                if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    audioBufferInfo.size =0;
                }


                if (audioBufferInfo.size != 0) {

                    // dirty-usec hack to insert proper PTS (hack for: Invalid sample timestamp specified
                    if (lastVideoPts == 0) {
                        // Here lastVideoPts tracks audio output only. A sample stamped before the
                        // previous one is moved to just after it: with a previous 20000 µs and an
                        // incoming 19980 µs, it is written as 20001 µs.
                        lastVideoPts = audioBufferInfo.presentationTimeUs;
                    } else {
                        if (lastVideoPts > audioBufferInfo.presentationTimeUs) {
                            audioBufferInfo.presentationTimeUs = lastVideoPts + 1;
                        }
                        lastVideoPts = audioBufferInfo.presentationTimeUs;
                    }

                    encodedData.position(audioBufferInfo.offset);
                    encodedData.limit(audioBufferInfo.offset + audioBufferInfo.size);

                    // muxer
                    // writeSampleData
                    try {
                        // An IllegalStateException here is logged and the buffer is still released
                        // below, so the loop carries on.
                        muxer.writeSampleData(audioTrackIndex, encodedData, audioBufferInfo);
                    }catch(IllegalStateException e)
                    {
                        CrashReporter.logJson(TAG,"RTC_VideoAudio_Recording", "Audio Write Error="+e.getMessage()+
                                "     AUDIO_DRAIN:   sent " + audioBufferInfo.size + " bytes to muxer,    Timestamp = " + audioBufferInfo.presentationTimeUs);
                        CrashReporter.recordException(e);
                    }
                }

                audioEncoder.releaseOutputBuffer(encoderStatus, false);
            }

            encoderStatus = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 10000);
        } while (encoderStatus >= 0);
    }

    // 주어진 비디오 타입에 대한 MediaCodecInfo를 리턴
    // MediaCodecInfo cotains an encoder name , and it can be used to configure encoder
    // Not Found, return null
    private static final MediaCodecInfo findEncoder(String mimeType) {
        MediaCodecInfo result = null;

        // Returns the first encoder whose supported types match, ignoring case, or null if none
        // matches.
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            // Check the codec capabilities, we want one which specifies the mime type
            // we provided.
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    if (result == null) {
                        result = codecInfo;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    // 주어진 비디오 타입에 대한 MediaCodecInfo를 리턴
    // MediaCodecInfo cotains an encoder name , and it can be used to configure encoder
    // Not Found, return null
    private static MediaCodecInfo findEncoderForType(String mimeType) {

        // Same search as findEncoder, used here for the video type.
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }


        return null;
    }

    // Rendering Color Format
    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        // Queries the AVC capabilities whatever mimeType is passed, and returns the first listed
        // format that isSupportedColorFormat accepts.
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            if (isSupportedColorFormat(colorFormat)) {
                return colorFormat;
            }
        }
        return 0;   // no supported color format
    }

    private static boolean isSupportedColorFormat(int colorFormat) {
        boolean result = false;
        // Only COLOR_FormatSurface is accepted, because frames reach the encoder by being drawn
        // onto its input surface.
        switch (colorFormat) {
            case MediaCodecInfo
                    .CodecCapabilities.COLOR_FormatSurface:
                result = true;
                break;
            default:
                break;
        }

        return result;
    }



    private boolean encodeTexture(int texId,
            float[] texMatrix,
            int frameWidth, int frameHeight,
            int viewportX, int viewportY,
            int viewportWidth, int viewportHeight) {

        try {
            // Binds the encoder surface to this thread's GL context before drawing.
            eglBase.makeCurrent();

            // ------
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // The frame is scaled to fill eglBase's whole surface.
            drawer.drawOes(texId, texMatrix, frameWidth, frameHeight,
                    viewportX, viewportY,
                    eglBase.surfaceWidth(), eglBase.surfaceHeight());


            // swapBuffers hands the drawn frame to the encoder's input surface.
            eglBase.swapBuffers();
            return true;

        } catch (RuntimeException e) {
            CrashReporter.recordException(e);

            // A failed draw is logged and returns false, so this frame is skipped.
            Logging.e(TAG, "encodeTexture failed", e);
        }
        return false;
    }

    private boolean encodeYuv(int[] offsets,
            float[] texMatrix,
            int frameWidth, int frameHeight,
            int viewportX, int viewportY,
            int viewportWidth, int viewportHeight) {

        try {
            eglBase.makeCurrent();

            // ------
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Same as encodeTexture but samples the three YUV plane textures; a failure returns
            // false without a Logging line.
            drawer.drawYuv(offsets,  texMatrix, frameWidth, frameHeight,
                    viewportX, viewportY,
                    eglBase.surfaceWidth(), eglBase.surfaceHeight());

            // ------

            eglBase.swapBuffers();

            return true;

        } catch (RuntimeException e) {
            CrashReporter.recordException(e);

            return false;
        }
    }


    private String stopRecording(Context context){

        try {
            // Each resource is checked for null, so this also works after a partial setup in
            // prepareCodecs.
            if (videoEncoder != null) {
                videoEncoder.stop();
                videoEncoder.release();
                videoEncoder = null;
            }

            if (audioEncoder != null) {
                audioEncoder.stop();
                audioEncoder.release();
                audioEncoder = null;
            }

            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }

            if (drawer != null) {
                drawer.release();
                drawer = null;
            }

            if (muxer != null) {
                try {
                    // muxer.stop throws if the muxer never started; the finally block still
                    // releases it.
                    muxer.stop();
                }catch(Exception e){
                    CrashReporter.logField(TAG,"close(): Muxer Stop Exception");
                    CrashReporter.recordException(e);
                } finally {
                    muxer.release();
                    muxer = null;
                }
            }

            // quitSafely lets messages already due run and then ends the looper; the current task
            // still finishes.
            handler.getLooper().quitSafely();
            handler = null;

            if(handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
            }


        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
        }

        // Returns the .mp4 path; startRecording does not use it.
        return outputPath;
    }
}
