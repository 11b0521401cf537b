package gdrive;

import android.net.Uri;

/**
 * Progress of a Drive download (DriveDownloader): the file's name, the percentage done, and the
 * result as a file path (before scoped storage) or a content Uri (with it).
 */
public interface DownloadListener {
    void onFileName(String name);

    void onProgress(double percent);

    void onFileComplete(String path);

    void onError(Exception e);

    /** The download of a scoped-storage device ended in this content Uri. */
    default void onUriComplete(Uri uri) { onFileComplete(null); }

    /** The download begins. */
    default void onStart() { onProgress(0); }

    /** A status text for the user. */
    default void onMessage(String message) { android.util.Log.i("DriveDownloader", message); }

    /** A failed download's partial file was removed. */
    default void onCleanup() { android.util.Log.i("DriveDownloader", "partial download removed"); }
}
