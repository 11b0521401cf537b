// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveResourceClient):
// "Drive" is a local folder per account, StandIn.driveDir()/<signed-in account>/, folders and files
// named by their titles. Results are completed Tasks; callbacks run on the main looper. A file
// created here counts as uploaded: the first change listener put on it gets one ChangeEvent.
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandIn;

public class DriveResourceClient {
    private final File root;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Files created by this client whose "upload finished" change event is still due. */
    private final Set<String> uploaded = new HashSet<>();

    DriveResourceClient(String account) {
        root = new File(StandIn.driveDir(), account);
    }

    private File file(DriveId id) {
        return id.path.isEmpty() ? root : new File(root, id.path);
    }

    private static DriveId child(DriveResource parent, String title) {
        String name = title.replace('/', '_');
        String p = parent.getDriveId().path;
        return new DriveId(p.isEmpty() ? name : p + "/" + name);
    }

    /** Every folder and file of the account that the query matches. */
    public Task<MetadataBuffer> query(Query query) {
        List<Metadata> found = new ArrayList<>();
        collect(root, "", query, found);
        return Tasks.forResult(new MetadataBuffer(found));
    }

    private void collect(File dir, String path, Query query, List<Metadata> found) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File c : children) {
            String p = path.isEmpty() ? c.getName() : path + "/" + c.getName();
            Metadata m = new Metadata(new DriveId(p), c.getName());
            if (query.matches(m)) found.add(m);
            if (c.isDirectory()) collect(c, p, query, found);
        }
    }

    public Task<DriveFolder> getRootFolder() {
        root.mkdirs();
        return Tasks.forResult(new DriveFolder(new DriveId("")));
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(null));
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changes) {
        DriveId id = child(parent, changes.title);
        File dir = file(id);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            return Tasks.forException(new IOException("cannot create " + dir));
        }
        return Tasks.forResult(new DriveFolder(id));
    }

    public Task<DriveFile> createFile(DriveFolder folder, MetadataChangeSet changes, DriveContents contents) {
        DriveId id = child(folder, changes.title);
        try {
            Files.write(file(id).toPath(), contents.written.toByteArray());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        uploaded.add(id.path);
        return Tasks.forResult(new DriveFile(id));
    }

    public Task<ListenerToken> addChangeListener(DriveResource resource, OnChangeListener listener) {
        DriveId id = resource.getDriveId();
        if (uploaded.remove(id.path)) {
            main.post(() -> listener.onChange(new ChangeEvent(id)));
        }
        return Tasks.forResult(new ListenerToken());
    }

    public Task<Boolean> removeChangeListener(ListenerToken token) {
        return Tasks.forResult(true);
    }

    /** Gives up opened contents unsaved: nothing of the file changes. */
    public Task<Void> discardContents(DriveContents contents) {
        return Tasks.forResult(null);
    }

    public Task<Metadata> getMetadata(DriveResource resource) {
        File f = file(resource.getDriveId());
        if (!f.exists()) return Tasks.forException(new FileNotFoundException(f.toString()));
        return Tasks.forResult(new Metadata(resource.getDriveId(), f.getName()));
    }

    /** Reads the whole file, then calls back progress (done) and the contents on the main looper. */
    public Task<DriveContents> openFile(DriveFile file, int mode, OpenFileCallback callback) {
        try {
            byte[] data = Files.readAllBytes(file(file.getDriveId()).toPath());
            DriveContents contents = new DriveContents(data);
            main.post(() -> {
                if (data.length > 0) callback.onProgress(data.length, data.length);
                callback.onContents(contents);
            });
            return Tasks.forResult(contents);
        } catch (IOException e) {
            main.post(() -> callback.onError(e));
            return Tasks.forException(e);
        }
    }
}
