/*
 * Encodes raw YUV420 frames to an H.264 MP4 file in a SeeCiTV_Motion folder under the public
 * Pictures directory. The constructor derives the bitrate from width and the stored quality
 * setting, finds an AVC encoder, picks a color format, starts the codec and opens the muxer. Each
 * encodeFrame call converts the input into frameBuffer (mirrored or not, laid out for the chosen
 * format), queues it, and drains encoded output into the muxer. The muxer starts once the output
 * format is known. The order of calls is the constructor, then any number of encodeFrame calls,
 * then one stopRecording, which releases the codec and muxer and reports the file path.
 */
package com.code.bluegeny.myhomeview.encoder;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder {

    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaFormat mediaFormat;
    private MediaMuxer muxer;

    private Listener listener;

    private int colorFormat;
    private int videoTrackIndex = -1;
    private boolean muxerStarted;

    private byte[] frameBuffer;
    private int width,height;
    private long startTimeNanos = 0;
    private String outputPath;

    /**
     * Divides the base bitrate: setting "0" gives 1, "1" gives 16 and "2" gives 24; any other
     * value keeps 1.
     */
    private int qualityDivisor = 1;
    /**
     * Static, so it is shared by all instances. A width other than 320, 640, 1280 or 1920 keeps
     * the previous encoder's value, or 0 if none has been set.
     */
    private static int bitrate = 0;
    private boolean mirror = true;

    /**
     * width and height must match the frames later passed to encodeFrame, because frameBuffer and
     * every conversion are sized from them.
     */
    @SuppressLint("NewApi")
    public VideoEncoder(Context context, int width, int height, int orientation, String fileName, boolean mirror) {
        this.width = width;
        this.height = height;
        this.mirror = mirror;

        SettingsStore settingsStore = new SettingsStore(context);
        String videoSize = settingsStore.getString(SettingsStore.SettingKeys.motionVideoQualKey, "1");
        if (videoSize.equals("0"))
            qualityDivisor = 1;
        else if (videoSize.equals("1"))
            qualityDivisor = 16;
        else if (videoSize.equals("2"))
            qualityDivisor = 24;

        // Worked example: width 640 with the default quality "1" gives 8000000/4/16 = 125000 bps,
        // while width 320 with "0" gives 15360000/4/1 = 3840000 bps.
        if(width == 320) {
            bitrate = 15360000 / 4 / qualityDivisor;
        } else if(width == 640) {
            bitrate = 8000000 / 4 / qualityDivisor;
        } else if(width ==1280) bitrate = 16000000/4/qualityDivisor;
        else if(width ==1920) bitrate = 40000000/4/qualityDivisor;

        // YUV420 uses 1.5 bytes per pixel. For 640x480, that is 307200 luma bytes plus 153600
        // chroma bytes, or 460800 in total.
        frameBuffer = new byte[width * this.height * 3 / 2];

        bufferInfo = new MediaCodec.BufferInfo();

        MediaCodecInfo codecInfo = findEncoder("video/avc");
        // Returns early, leaving codec, muxer and outputPath unset.
        if (codecInfo == null){
            CrashReporter.reportPairTrace("GN_VideoEncoder", "VideoEncoderFromBuffer()", "codecInfo==null");
            return;
        }

        colorFormat = selectColorFormat(codecInfo, "video/avc");
        // A zero color format is only reported, and configuration goes on using it.
        if (colorFormat == 0){
            CrashReporter.reportPairTrace("GN_VideoEncoder", "VideoEncoder from buffer", "ColorFormat = 0");
        }

        mediaFormat = MediaFormat.createVideoFormat("video/avc", width, this.height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // With 25 fps and an interval of 1, a key frame is requested each second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        try {
            codec = MediaCodec.createByCodecName(codecInfo.getName());
        } catch (IOException e) {
            CrashReporter.logJson("GN_VideoEncoder", "VideoEncoderFromBuffer()", e.getMessage());
            CrashReporter.recordException(e);
            Toast.makeText(context, "Codec Error:"+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SeeCiTV_Motion");
        if( (!dir.exists() || !dir.isDirectory()) && !dir.mkdirs()){}
        File out = new File(dir, fileName);
        // The fileName is used without an extension, and ".mp4" is appended to form the returned
        // path.
        outputPath = out.getPath()+".mp4";
        startTimeNanos = System.nanoTime();

        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(orientation);
        } catch (IOException e) {
            // The codec has already started, so it is stopped and released before the failure is
            // rethrown.
            codec.stop();
            codec.release();
            throw new RuntimeException("MediaMuxer creation failed", e);
        }

        // The track stays -1 and the muxer unstarted until the encoder reports its output format
        // in encodeFrame.
        videoTrackIndex = -1;
        muxerStarted = false;
    }

    // Picks the first supported format in order of preference; 0 when none matches.
    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        int result = 0;

        MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mimeType);

        int[] formats;
        int numFormats = codecCapabilities.colorFormats.length;

        // The flexible format is only a candidate from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            formats = new int[]{COLOR_FormatYUV420SemiPlanar, COLOR_FormatYUV420Planar, COLOR_FormatYUV420Flexible};
        else
            formats = new int[]{COLOR_FormatYUV420SemiPlanar, COLOR_FormatYUV420Planar};

        // Logs every format the codec offers, with readable names, before matching.
        for (int i = 0; i < numFormats; i++)
            CrashReporter.logField("GN_VideoEncoder", "Existing Color format Code = "+codecCapabilities.colorFormats[i]+",  Name ="+colorFormatName(codecCapabilities.colorFormats[i]));

        // The order of the formats array decides the pick, not the codec's own list order. If the
        // codec lists Planar before SemiPlanar, SemiPlanar is still chosen.
        for (int format : formats) {
            for (int i = 0; i < numFormats; i++) {
                if (codecCapabilities.colorFormats[i] == format) {
                    result = codecCapabilities.colorFormats[i];
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Maps a color-format constant to its name for logging, and returns "NONE" for anything
     * unlisted. Before Lollipop the flexible format is never named.
     */
    private static String colorFormatName(int color){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
            switch(color){
                case COLOR_FormatYUV420Planar:return "COLOR_FormatYUV420Planar";
                case COLOR_FormatYUV420SemiPlanar:return "COLOR_FormatYUV420SemiPlanar";
                case COLOR_FormatYUV420PackedPlanar:return "COLOR_FormatYUV420PackedPlanar";
                case COLOR_FormatYUV420PackedSemiPlanar: return "COLOR_FormatYUV420PackedSemiPlanar";
                case COLOR_FormatSurface: return "COLOR_FormatSurface";
                case COLOR_Format32bitARGB8888: return "COLOR_Format32bitARGB8888";
                case COLOR_Format32bitABGR8888: return "COLOR_Format32bitABGR8888";
                case COLOR_Format32bitBGRA8888: return "COLOR_Format32bitBGRA8888";
            }
        } else {
            switch(color){
                case COLOR_FormatYUV420Planar:return "COLOR_FormatYUV420Planar";
                case COLOR_FormatYUV420SemiPlanar:return "COLOR_FormatYUV420SemiPlanar";
                case COLOR_FormatYUV420PackedPlanar:return "COLOR_FormatYUV420PackedPlanar";
                case COLOR_FormatYUV420PackedSemiPlanar: return "COLOR_FormatYUV420PackedSemiPlanar";
                case COLOR_FormatYUV420Flexible: return "COLOR_FormatYUV420Flexible";
                case COLOR_FormatSurface: return "COLOR_FormatSurface";
                case COLOR_Format32bitARGB8888: return "COLOR_Format32bitARGB8888";
                case COLOR_Format32bitABGR8888: return "COLOR_Format32bitABGR8888";
                case COLOR_Format32bitBGRA8888: return "COLOR_Format32bitBGRA8888";
            }
        }

        return "NONE";
    }

    /**
     * Scans the platform codec list in order and returns the first encoder that declares the MIME
     * type, compared case-insensitively, or null when none does.
     */
    private static MediaCodecInfo findEncoder(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++)
                    if (types[j].equalsIgnoreCase(mimeType))
                        return codecInfo;
            }
        }
        return null;
    }

    /**
     * input is expected to hold a width*height luma plane followed by interleaved chroma, and
     * ptsNsec is in nanoseconds. frameBuffer is overwritten on every call.
     */
    public void encodeFrame(byte[] input, long ptsNsec) {
        // The SemiPlanar format keeps chroma interleaved; any other chosen format, Planar,
        // Flexible or 0, gets two separate chroma planes.
        if (mirror) {
            if (colorFormat == COLOR_FormatYUV420SemiPlanar)
                rotateNv21Frame(input, frameBuffer, width, height);
            else
                rotateNv12Frame(input, frameBuffer, width, height);
        } else {
            if (colorFormat == COLOR_FormatYUV420SemiPlanar)
                copyAndSwapChroma(input, frameBuffer, width, height);
            else
                splitChromaPlanes(input, frameBuffer, width, height);
        }

        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();

        // Waits up to 10 ms for an input buffer. If none frees up, this frame is dropped, but
        // pending output is still drained below.
        int inputBufferIndex = codec.dequeueInputBuffer(10000);
        if (inputBufferIndex >= 0) {
            long timeoffset = (System.nanoTime()-startTimeNanos)/1000;
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(frameBuffer);
            // Converts the timestamp to the microseconds MediaCodec expects; for example,
            // 40,000,000 ns becomes 40,000 µs.
            codec.queueInputBuffer(inputBufferIndex, 0, frameBuffer.length, ptsNsec / 1000, 0);

        }
        // Drains encoded output until the encoder has no ready buffer left.
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
        do {
            // A first TRY_AGAIN_LATER only leads to one more 10 ms wait at the bottom, after which
            // the loop exits on any negative index.
            if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                }
                else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    // The track is added from the encoder's actual output format, and
                    // writeSampleData is only allowed after the muxer has started.
                    videoTrackIndex = muxer.addTrack(format);
                    muxer.start();
                    muxerStarted = true;
                }
                else if (outputBufferIndex < 0) {
                    Log.w("GN_VideoEncoder", "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferIndex);
                }
                else {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    if (outputBuffer == null)
                        throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex + " was null");
                    // Codec-config buffers get size 0, so they are released without being written
                    // as samples; the muxer receives that data through the track format.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                        bufferInfo.size = 0;
                    if (bufferInfo.size != 0) {
                        // Starts the muxer here if no format-change branch has done so, using the
                        // codec's current output format.
                        if (!muxerStarted) {
                            MediaFormat newFormat = codec.getOutputFormat();
                            videoTrackIndex = muxer.addTrack(newFormat);
                            muxer.start();
                            muxerStarted = true;
                        }
                        // Narrows the buffer to the valid encoded bytes described by bufferInfo.
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo);
                    }
                    // Every real output buffer goes back to the codec, whether or not it was
                    // written.
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                }
            }
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
        } while (outputBufferIndex >= 0);
    }

    @SuppressLint("NewApi")
    public String stopRecording(Listener listener) {
        this.listener = listener;
        try{
            codec.stop();
            codec.release();

            if(muxer!=null){
                try {
                    if (muxerStarted)
                        muxer.stop();
                } finally {
                    muxer.release();
                    muxer = null;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        if(this.listener != null){
            this.listener.onFinished(outputPath);
            this.listener = null;
        }
        return outputPath;
    }

    /**
     * A callback passed to stopRecording, invoked once with the output file path and then dropped.
     */
    public interface Listener{
        void onFinished(String path);
    }

    // Copies the luma plane and swaps the bytes of each interleaved chroma pair.
    private void copyAndSwapChroma(byte[] input, byte[] output, int width, int height) {
        System.arraycopy(input, 0, output, 0, width * height);

        // Swaps each chroma pair, so bytes 7,9 at positions n,n+1 come out as 9,7. For 640x480,
        // this covers 76800 pairs starting at offset 307200.
        for (int i = width*height; i < input.length; i += 2) {
            output[i] = input[i+1];
            output[i+1] = input[i];
        }
        return;
    }

    // Copies the luma plane and splits the interleaved chroma into two separate planes.
    private void splitChromaPlanes(byte[] input,byte[] output,int inw,int inh){
        int i=0,j=0,k=0;
        int size = inw*inh;
        System.arraycopy(input, 0, output, 0, size);
        int LEN=input.length-size;

        // Odd-offset chroma bytes fill the first plane and even-offset bytes fill the second,
        // which starts at size+LEN/2. For a0 b0 a1 b1, the result is b0 b1 followed by a0 a1.
        for(i=0;i<LEN;i+=2,j++)
            output[size+j]=input[size+i+1];
        for(i=0;i<LEN;i+=2,k++)
            output[size+LEN/2+k]=input[size+i];
    }

    // Mirrors each row horizontally and writes the chroma as two separate planes.
    private void rotateNv12Frame(byte[] input, byte[] output, int width, int height){
        int row,col;
        for(row=0; row<height; row++){
            for(col=0; col<width; col++){
                output[row*width+col] = input
                        [row*width+(width-col-1)];
            }
        }

        // TLEN is the chroma byte count, width*height/2, and its half marks where the second plane
        // starts.
        int l = width*height;
        int TLEN = width*height*3/2 - l;
        int i=0,u=0,v=0;
        // The chroma rows run from height up to 1.5*height; for height 480, that is rows 480 to
        // 719.
        for(row=height; row<height*1.5; row++){
            for(col=0; col<width; col+=2,i++){
                // Walks pairs from the right edge: v is each mirrored pair's second byte and u its
                // first. With width 4 and a row a0 b0 a1 b1, the first plane gets b1 b0 and the
                // second gets a1 a0.
                v = row*width+(width-col-1);
                u = v-1;
                output[l+i] = input[v];
                output[l+TLEN/2+i] = input[u];
            }
        }
    }

    // Mirrors each row horizontally, keeping the chroma interleaved.
    private void rotateNv21Frame(byte[] input, byte[] output, int width, int height) {
        int row, col,x,y,z;

        // A single row loop covers the luma rows first and then the chroma rows up to 1.5*height.
        for (row = 0; row < height * 1.5; row++) {
            if (row < height) {
                for (col = 0; col < width; col++)
                    output[row * width + col] = input
                            [row * width + (width - col - 1)];
            } else {
                // Reverses pair order and swaps each pair's two bytes, so with width 4, a0 b0 a1
                // b1 becomes b1 a1 b0 a0.
                for (col = 0; col < width; col += 2) {
                    x = row * width;
                    y = x + col;
                    z = x + (width - col - 1);
                    output[y] = input[z];
                    output[y+1] = input[z-1];
                }
            }
        }
    }
}
