package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** The Drive REST client, on the stand-in transport, keeps its files in the Drive stand-in's account folder. */
public class DriveRestTransportTest {
    @Rule public TemporaryFolder drive = new TemporaryFolder();

    @After
    public void clearDrive() {
        System.clearProperty("standin.drive");
    }

    private Drive drive(String account) {
        System.setProperty("standin.drive", drive.getRoot().getPath());
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer standin:" + account))
                .setApplicationName("test").build();
    }

    @Test
    public void uploadsListsDownloadsAndDeletes() throws Exception {
        Drive service = drive("a@example.com");
        File folder = service.files().create(new File().setName("CCTV")
                .setMimeType("application/vnd.google-apps.folder")).execute();

        byte[] clip = "a motion clip".getBytes(StandardCharsets.UTF_8);
        Drive.Files.Create direct = service.files().create(
                new File().setName("clip.mp4").setParents(Collections.singletonList(folder.getId())),
                new ByteArrayContent("video/mp4", clip));
        direct.getMediaHttpUploader().setDirectUploadEnabled(true);
        File uploaded = direct.execute();
        File resumable = service.files().create(
                new File().setName("shot.jpg").setParents(Collections.singletonList(folder.getId())),
                new ByteArrayContent("image/jpeg", new byte[]{1, 2, 3})).execute();

        assertArrayEquals(clip, Files.readAllBytes(drive.getRoot().toPath().resolve("a@example.com/CCTV/clip.mp4")));
        assertEquals("shot.jpg", resumable.getName());

        FileList folders = service.files().list()
                .setQ("mimeType='application/vnd.google-apps.folder' and name='CCTV' and trashed=false").execute();
        assertEquals(1, folders.getFiles().size());
        assertEquals(folder.getId(), folders.getFiles().get(0).getId());
        FileList inFolder = service.files().list().setQ("'" + folder.getId() + "' in parents").execute();
        assertEquals(2, inFolder.getFiles().size());
        assertEquals("video/mp4", inFolder.getFiles().get(0).getMimeType());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.files().get(uploaded.getId()).executeMediaAndDownloadTo(out);
        assertArrayEquals(clip, out.toByteArray());

        service.files().delete(uploaded.getId()).execute();
        assertEquals(1, service.files().list().setQ("'" + folder.getId() + "' in parents").execute().getFiles().size());
        assertTrue(drive("b@example.com").files().list().execute().getFiles().isEmpty());
    }
}
