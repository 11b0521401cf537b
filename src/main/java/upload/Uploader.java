/*
 * Sends one recording or picture per call to Drive, and only while not released and an account
 * last signed in on the device is found. An item whose filePath is null is first copied from its
 * uri into the cache folder. Videos go to DriveVideoHandler as a path, and pictures to
 * DriveImageHandler as bytes. Each finished upload logs its Drive id, and an IOException is passed
 * to CrashReporter instead of being thrown.
 */
package upload;

import android.app.Activity;
import android.content.Context;

import com.code.bluegeny.myhomeview.drive.DriveImageHandler;
import com.code.bluegeny.myhomeview.drive.DriveVideoHandler;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uploads the new standby screen's recordings and pictures to the signed-in account's Drive
 * through the tree's Drive handlers. A content Uri is first copied to the cache folder. After
 * release nothing more is uploaded.
 */
public class Uploader {
    private static final String TAG = "GN_Uploader";
    /**
     * Only release sets this, and nothing resets it; an upload already passed to a handler is not
     * affected.
     */
    private boolean released = false;

    public Uploader(Activity activity) {
    }

    public void uploadVideo(Activity activity, UploadItem item) {
        GoogleSignInAccount account = DeviceUtils.getLastAccount(activity);
        // Either case returns quietly, with no log and no callback.
        if (released || account == null) return;
        try {
            // A non-null filePath is used and the uri is ignored.
            String path = item.filePath != null ? item.filePath : copyToCache(activity, item).getPath();
            new DriveVideoHandler(DeviceUtils.getDriveClient(activity, account), DeviceUtils.getDriveResourceClient(activity, account))
                    .setCallback(driveId -> CrashReporter.logField(TAG, "video uploaded: " + driveId))
                    .upload(path, item.fileName);
        } catch (IOException e) {
            CrashReporter.recordException(e);
        }
    }

    public void uploadPicture(Activity activity, UploadItem item) {
        GoogleSignInAccount account = DeviceUtils.getLastAccount(activity);
        if (released || account == null) return;
        try {
            File file = item.filePath != null ? new File(item.filePath) : copyToCache(activity, item);
            // The whole file is held in memory, so a 20 MB picture takes a 20 MB array.
            byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
            new DriveImageHandler(DeviceUtils.getDriveClient(activity, account), DeviceUtils.getDriveResourceClient(activity, account))
                    .setCallback(driveId -> CrashReporter.logField(TAG, "picture uploaded: " + driveId))
                    .upload(data, item.fileName);
        } catch (IOException e) {
            CrashReporter.recordException(e);
        }
    }

    public void release(Activity activity) {
        released = true;
    }

    private static File copyToCache(Context context, UploadItem item) throws IOException {
        // The copy is named after fileName, so a later item with the same name overwrites it.
        File out = new File(context.getCacheDir(), item.fileName);
        try (InputStream in = context.getContentResolver().openInputStream(item.uri);
             OutputStream os = new FileOutputStream(out)) {
            // The resolver can return null for a uri; throwing here sends that case to the
            // callers' catch.
            if (in == null) throw new IOException("cannot open " + item.uri);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
        }
        return out;
    }
}
