package upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Drive REST client as Worker_SingleFile_Upload builds it (account credential, AndroidHttp, Gson)
 * puts a clip into a folder of the signed-in account's Drive stand-in folder, with its progress.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DriveUploaderTest {
    @Rule public TemporaryFolder drive = new TemporaryFolder();
    @Rule public TemporaryFolder local = new TemporaryFolder();

    @After
    public void clearDrive() {
        System.clearProperty("standin.drive");
    }

    @Test
    public void aClipGoesIntoTheFolderOfTheAccount() throws Exception {
        System.setProperty("standin.drive", drive.getRoot().getPath());
        Application app = RuntimeEnvironment.getApplication();
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(app,
                Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(new Account("cam@example.com", app.getPackageName()));
        Drive service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();

        Path clip = local.newFile("motion_01.mp4").toPath();
        byte[] data = "clip bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(clip, data);
        List<String> events = new ArrayList<>();
        DriveUploader uploader = new DriveUploader();
        File folder = uploader.getOrCreateFolder(app, service, "SeeCiTV");
        boolean done = uploader.uploadFromPath(app, service, "video/mp4", folder.getId(), clip.toString(), new UploadListener() {
            @Override public void onComplete() { events.add("complete"); }
            @Override public void onProgress(double progress) { events.add("progress"); }
            @Override public void onInterrupted() { events.add("interrupted"); }
        });

        assertTrue(done);
        assertEquals("complete", events.get(events.size() - 1));
        assertArrayEquals(data, Files.readAllBytes(drive.getRoot().toPath().resolve("cam@example.com/SeeCiTV/motion_01.mp4")));
        assertEquals(folder.getId(), uploader.getOrCreateFolder(app, service, "SeeCiTV").getId());
    }
}
