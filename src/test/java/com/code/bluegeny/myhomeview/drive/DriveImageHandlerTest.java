/*
 * Round-trips a few bytes through DriveImageHandler. The upload uses a callback that receives the
 * Drive id, and the download by that id uses an ImageProgressListener that reports the title and
 * the saved path. A system property points the drive at a TemporaryFolder for the test, and the
 * clients come from GoogleSignIn and DeviceUtils. The main looper is idled after each call so the
 * callbacks have run before their results are read.
 */
package com.code.bluegeny.myhomeview.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

/** A camera's picture goes to Drive and its id comes back; a viewer fetches the picture by that id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DriveImageHandlerTest {
    @Rule public TemporaryFolder drive = new TemporaryFolder();

    @After
    public void clearDrive() {
        // The property is cleared after every test so no later test uses a folder that
        // TemporaryFolder has already deleted.
        System.clearProperty("standin.drive");
    }

    @Test
    public void anUploadedPictureComesBackByItsId() throws Exception {
        System.setProperty("standin.drive", drive.getRoot().getPath());
        Context context = RuntimeEnvironment.getApplication();
        GoogleSignIn.signIn(context);
        // the clients as PrdCameraCapture and PrdGcmActionHandler get them
        GoogleSignInAccount account = DeviceUtils.getLastAccount(context);
        // The handler is built from the Drive client and the resource client of the last signed-in
        // account.
        DriveImageHandler handler = new DriveImageHandler(DeviceUtils.getDriveClient(context, account),
                DeviceUtils.getDriveResourceClient(context, account));

        // Seven bytes are enough because the download is compared byte for byte and never decoded
        // as an image.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // One-element arrays let the lambdas and the anonymous listener store results that the
        // test reads afterwards.
        String[] id = {null};
        handler.setCallback(driveId -> id[0] = driveId).upload(jpeg, "20240101_120000.jpeg");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(id[0]);

        String[] title = {null};
        String[] saved = {null};
        handler.download(context, "cam-1", id[0], new DriveImageHandler.ImageProgressListener() {
            public void onProgress(int progress) {}
            public void onTitle(String t) { title[0] = t; }
            public void onSaved(String path) { saved[0] = path; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The title must be the file name given at upload, and the saved file must hold exactly
        // the uploaded bytes.
        assertEquals("20240101_120000.jpeg", title[0]);
        assertArrayEquals(jpeg, Files.readAllBytes(Paths.get(saved[0])));
    }
}
