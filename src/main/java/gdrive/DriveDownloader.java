/*
 * Downloads one Drive file on a new thread per call and reports to a DownloadListener from that
 * thread. fetch first reads the file's metadata for its name and MIME type. It then streams the
 * content through the client's media downloader. With a context on Android Q or later the bytes go
 * to a MediaStore video entry under Movies/<folder>; otherwise they go to a plain file in the
 * public Movies folder. A failure removes the partial output where it can and ends in onError.
 */
package gdrive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads one Drive file on a background thread: its name first, then its bytes with progress,
 * into &lt;Movies&gt;/&lt;folder&gt;/&lt;name&gt; (a file path before Android Q, a MediaStore entry from Q on).
 * The listener is called on that thread.
 */
public class DriveDownloader {

    public void download(final Context context, final Drive drive, final String fileId, final String folderName,
                         final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(context, drive, fileId, folderName, listener);
            }
        }, "DriveDownloader").start();
    }

    /** As download(Context, ...), into a file path. */
    public void download(Drive drive, String fileId, String folderName, DownloadListener listener) {
        // A null context always takes the file-path branch, even on Android Q and later.
        download(null, drive, fileId, folderName, listener);
    }

    private void fetch(Context context, Drive drive, String fileId, String folderName, final DownloadListener listener) {
        java.io.File target = null;
        try {
            listener.onStart();
            // This request reads only the fields needed for naming and for the MediaStore entry;
            // the content comes from the second request built below.
            File meta = drive.files().get(fileId).setFields("id,name,mimeType,size").execute();
            String name = meta.getName();
            listener.onFileName(name);

            Drive.Files.Get get = drive.files().get(fileId);
            // Direct download fetches the whole file in one request instead of in chunks.
            get.getMediaHttpDownloader().setDirectDownloadEnabled(true)
                    .setProgressListener(new MediaHttpDownloaderProgressListener() {
                        @Override
                        public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                            // getProgress is a fraction from 0 to 1, so a download a quarter done
                            // is reported as 25.0.
                            listener.onProgress(downloader.getProgress() * 100.0);
                        }
                    });

            if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, meta.getMimeType());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + folderName);
                // The entry exists before any bytes are written, which is why a failed download
                // must delete it below so no truncated video remains.
                Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("MediaStore refused " + name);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    get.executeMediaAndDownloadTo(out);
                } catch (IOException | RuntimeException e) {
                    if (resolver.delete(uri, null, null) > 0) listener.onCleanup();
                    // The exception is rethrown so that the outer catch reports it through
                    // onError.
                    throw e;
                }
                listener.onUriComplete(uri);
            } else {
                java.io.File dir = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), folderName);
                // An existing folder is reused; if a missing folder cannot be created, the
                // download stops before any file is opened.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
                // target is set before writing, so the outer catch can delete a partly written
                // file.
                target = new java.io.File(dir, name);
                try (OutputStream out = new FileOutputStream(target)) {
                    get.executeMediaAndDownloadTo(out);
                }
                listener.onFileComplete(target.getPath());
            }
        } catch (Exception e) {
            // Only the file-path branch sets target; the MediaStore branch has already removed its
            // own entry.
            if (target != null && target.delete()) listener.onCleanup();
            listener.onError(e);
        }
    }
}
