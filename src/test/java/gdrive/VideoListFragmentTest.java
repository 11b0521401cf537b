package gdrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Drive file list's video tab reads the signed-in account's Drive stand-in folder through the
 * Drive REST client: all clips, the clips of a chosen day, none on a day without clips.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoListFragmentTest {
    @Rule public TemporaryFolder drive = new TemporaryFolder();

    @After
    public void clear() {
        System.clearProperty("standin.drive");
        System.clearProperty("standin.account");
    }

    @Test
    public void listsTheClipsOfTheAccountByDay() throws Exception {
        System.setProperty("standin.drive", drive.getRoot().getPath());
        System.setProperty("standin.account", "viewer@example.com");
        Application app = RuntimeEnvironment.getApplication();
        GoogleSignIn.signIn(app);
        File folder = new File(drive.getRoot(), "viewer@example.com/SeeCiTV");
        folder.mkdirs();
        Files.write(new File(folder, "motion_01.mp4").toPath(), new byte[] {1});
        Files.write(new File(folder, "snap_01.jpg").toPath(), new byte[] {2});

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VideoListFragment fragment = new VideoListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitIdle(fragment);
        assertEquals(List.of("motion_01.mp4"), shown(fragment));

        fragment.onDateSelected(new Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000));
        waitIdle(fragment);
        assertEquals(List.of(), shown(fragment));

        fragment.onDateSelected(new Date());
        waitIdle(fragment);
        assertEquals(List.of("motion_01.mp4"), shown(fragment));
    }

    private static void waitIdle(DriveFileListFragment fragment) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!fragment.isBusy()) return;
            Thread.sleep(50);
        }
    }

    private static List<String> shown(DriveFileListFragment fragment) {
        ListView list = (ListView) fragment.getView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }
}
