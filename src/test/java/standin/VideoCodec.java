package standin;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the phone's H.264 video and AAC audio encoders (devices that Robolectric lacks;
 * registered by the launcher at phone start and by tests): one "video/avc" encoder in
 * MediaCodecList, taking YUV 4:2:0 semi-planar frames up to 1920x1080 in its buffers or from its
 * input surface (MediaCodecShadow), and one "audio/mp4a-latm" encoder taking PCM; the "encoded"
 * output is the input's bytes passed through. Robolectric's MediaMuxer writes those samples to the file.
 */
public final class VideoCodec {
    private VideoCodec() {}

    public static final String NAME = "standin.avc.encoder";
    public static final String AAC_NAME = "standin.aac.encoder";

    public static void install() {
        int size = 1920 * 1080 * 3 / 2;
        listEncoder(NAME, MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        ShadowMediaCodec.addEncoder(NAME, new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));

        listEncoder(AAC_NAME, MediaFormat.MIMETYPE_AUDIO_AAC);
        // By its name and by its type (MediaCodec.createEncoderByType).
        ShadowMediaCodec.CodecConfig pcm = new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(AAC_NAME, pcm);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, pcm);
    }

    /** Lists an encoder of that type in MediaCodecList (with the colour formats it takes, for video). */
    private static void listEncoder(String name, String mime, int... colorFormats) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(true);
        if (colorFormats.length > 0) capabilities.setColorFormats(colorFormats);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(true)
                .setCapabilities(capabilities.build())
                .build());
    }
}
