package standin;

import android.content.Context;
import android.media.MediaPlayer;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the phone's media player (android.media.MediaPlayer, on Robolectric's
 * ShadowMediaPlayer; registered in robolectric.properties, so the launcher and the tests have it).
 * Robolectric plays only media it was told of; here MediaPlayer.create(context, R.raw.x) knows the
 * app's raw sounds, as a phone does: the sound "plays" silently for its length (read from the WAV
 * header; 1 s for other formats) on the device clock, then the completion listener is called.
 */
@Implements(MediaPlayer.class)
public class MediaPlayerShadow extends ShadowMediaPlayer {

    @Implementation
    protected static MediaPlayer create(Context context, int resId) {
        // ShadowMediaPlayer.create names a raw resource by this data source.
        DataSource source = DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + resId);
        if (getMediaInfo(source) == null) addMediaInfo(source, new MediaInfo(lengthMs(context, resId), 0));
        return ShadowMediaPlayer.create(context, resId);
    }

    /** The sound's length in ms: a WAV file's data size over its byte rate. */
    private static int lengthMs(Context context, int resId) {
        try (DataInputStream in = new DataInputStream(context.getResources().openRawResource(resId))) {
            byte[] riff = new byte[12];
            in.readFully(riff);
            if (!new String(riff, 0, 4, "US-ASCII").equals("RIFF")) return 1000;
            long byteRate = 0;
            while (true) {
                byte[] id = new byte[4];
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    byte[] fmt = new byte[(int) size];
                    in.readFully(fmt);
                    byteRate = (fmt[8] & 0xff) | (fmt[9] & 0xff) << 8 | (fmt[10] & 0xff) << 16 | (long) (fmt[11] & 0xff) << 24;
                } else if (chunk.equals("data")) {
                    return byteRate > 0 ? (int) Math.max(1, size * 1000 / byteRate) : 1000;
                } else {
                    skip(in, size + (size & 1));
                }
            }
        } catch (IOException | RuntimeException e) {
            return 1000;
        }
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) throw new IOException("short file");
            n -= s;
        }
    }
}
