/*
 * Lists the names of the signed-in account's Drive files whose names contain a subclass-given
 * ending, limited to one local calendar day when a date is set. Each load builds a Drive client,
 * runs the list query on a shared background thread and posts the names back to the main thread
 * into the adapter. busy and pending keep loads from overlapping: a load requested during a
 * listing is remembered and run once that listing finishes.
 */
package gdrive;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A list of the signed-in account's Google Drive files of one kind (by name ending), created on the
 * chosen day, or all of them when no day is chosen; read with the Drive REST client. isBusy is true
 * while a listing runs.
 */
public abstract class DriveFileListFragment extends Fragment {
    private static final String TAG = "GN_GD_FileList_Frag";
    /**
     * The executor is shared by every instance, so listings from all such fragments run one at a
     * time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * It is written on the main thread; volatile makes each write visible to any thread reading
     * isBusy.
     */
    private volatile boolean busy;
    private boolean pending;
    private Date date;
    private ArrayAdapter<String> adapter;

    /** The name ending of the files listed, e.g. ".mp4". */
    abstract String nameEnding();

    public void setDate(Date date) {
        // This only stores the day; the list changes on the next load, such as at onResume.
        this.date = date;
    }

    public void onDateSelected(Date date) {
        this.date = date;
        // Unlike setDate, this reloads at once, or after the running listing if one is busy.
        load();
    }

    public boolean isBusy() {
        return busy;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        final Activity activity = getActivity();
        if (activity == null) return;
        if (busy) {
            // Only one reload is queued however many requests arrive during a listing, and it uses
            // the date current when it starts.
            pending = true;
            return;
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // With no signed-in account or e-mail nothing is listed and busy stays false.
        if (account == null || account.getEmail() == null) return;
        busy = true;
        final String q = query(date);
        final Drive drive = DriveAccountInit.build(activity, account);
        IO.execute(new Runnable() {
            @Override
            public void run() {
                final List<String> names = new ArrayList<>();
                try {
                    FileList files = drive.files().list().setQ(q).setFields("files(id,name,createdTime)").execute();
                    if (files.getFiles() != null)
                        for (File file : files.getFiles()) names.add(file.getName());
                } catch (Exception e) {
                    // A failed listing is only logged, and the list is then shown empty.
                    CrashReporter.logField(TAG, "list(): " + e);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                        if (pending) {
                            pending = false;
                            // The queued reload starts before the adapter is filled, so this
                            // listing's names show until the new one arrives.
                            load();
                        }
                        // Once the view is gone, the names are dropped.
                        if (adapter == null) return;
                        adapter.clear();
                        adapter.addAll(names);
                    }
                });
            }
        });
    }

    private String query(Date day) {
        // Trashed files never match; the day filter is appended only when a date is set.
        String q = "name contains '" + nameEnding() + "' and trashed = false";
        if (day == null) return q;
        Calendar from = Calendar.getInstance();
        from.setTime(day);
        // Clearing hour to millisecond moves the time to local midnight, so a chosen 15:30 becomes
        // 00:00 of that day, and to becomes the next midnight.
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DAY_OF_MONTH, 1);
        // Both bounds are written in RFC 3339, the time format Drive queries use.
        return q + " and createdTime > '" + new DateTime(from.getTime()).toStringRfc3339()
                + "' and createdTime < '" + new DateTime(to.getTime()).toStringRfc3339() + "'";
    }
}
