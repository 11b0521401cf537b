package upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Collections;

/**
 * Uploads a file to a folder of the user's Drive through the Drive REST client: finds the folder by
 * name in the Drive's root (creates it when missing), then sends the file with its upload progress.
 */
public class DriveUploader {
    static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    /** The folder of that name in the Drive's root, created when there is none. */
    public File getOrCreateFolder(Context context, Drive drive, String folderName) throws IOException {
        FileList found = drive.files().list()
                .setQ("mimeType='" + FOLDER_MIME + "' and name='" + folderName.replace("'", "\\'")
                        + "' and 'root' in parents and trashed=false")
                .setFields("files(id, name)")
                .execute();
        if (found.getFiles() != null && !found.getFiles().isEmpty()) {
            return found.getFiles().get(0);
        }
        File folder = new File().setName(folderName).setMimeType(FOLDER_MIME)
                .setParents(Collections.singletonList("root"));
        return drive.files().create(folder).setFields("id, name").execute();
    }

    /** Uploads the content Uri's data under the given name; true when Drive gave the new file an id. */
    public boolean uploadFromUri(Context context, Drive drive, String mime, String folderId, String fileName,
                                 Uri uri, UploadListener listener) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uri);
        try {
            InputStreamContent content = new InputStreamContent(mime, in);
            long length = length(context, uri);
            if (length >= 0) content.setLength(length);
            return upload(drive, folderId, fileName, content, listener);
        } finally {
            in.close();
        }
    }

    /** Uploads the local file under its own name; true when Drive gave the new file an id. */
    public boolean uploadFromPath(Context context, Drive drive, String mime, String folderId, String path,
                                  UploadListener listener) throws IOException {
        java.io.File file = new java.io.File(path);
        if (!file.isFile()) throw new IOException("no file " + path);
        return upload(drive, folderId, file.getName(), new FileContent(mime, file), listener);
    }

    private boolean upload(Drive drive, String folderId, String name, AbstractInputStreamContent content,
                           UploadListener listener) throws IOException {
        File metadata = new File().setName(name).setParents(Collections.singletonList(folderId));
        Drive.Files.Create create = drive.files().create(metadata, content).setFields("id, name");
        create.getMediaHttpUploader().setProgressListener(uploader -> {
            if (uploader.getUploadState() == MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS
                    && content.getLength() >= 0) {
                listener.onProgress(uploader.getProgress() * 100);
            }
        });
        File created;
        try {
            created = create.execute();
        } catch (InterruptedIOException e) {
            listener.onInterrupted();
            throw e;
        }
        if (created == null || created.getId() == null) return false;
        listener.onComplete();
        return true;
    }

    private static long length(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (RuntimeException e) {
            // a provider without a size column: the length stays unknown
        }
        return -1;
    }
}
