package drive;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.code.bluegeny.myhomeview.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Google Drive REST client (v3) of the account signed in with Google, with the drive.file
 * scope; its calls run on a background thread.
 */
public class DriveAccountInit {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /** The client of the last signed-in account; IOException when nobody signed in. */
    static Drive buildService(Context context) throws IOException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || account.getEmail() == null) throw new IOException("no Google account signed in");
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(new Account(account.getEmail(), "com.google"));
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    /** The share of the Drive's storage in use, in percent (0 when the Drive has no limit). */
    public Task<Double> fetchQuota(final Activity activity) {
        final Context context = activity.getApplicationContext();
        return Tasks.call(EXECUTOR, new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                About about = buildService(context).about().get().setFields("storageQuota").execute();
                About.StorageQuota quota = about.getStorageQuota();
                if (quota == null || quota.getLimit() == null || quota.getLimit() == 0) return 0.0;
                long usage = quota.getUsage() == null ? 0 : quota.getUsage();
                return Math.round(1000.0 * usage / quota.getLimit()) / 10.0;
            }
        });
    }

    /**
     * Builds the client and checks it with one small request; the callback hears the client or
     * the error on the activity's UI thread.
     */
    public void init(final Activity activity, final DriveInitCallback callback) {
        final Context context = activity.getApplicationContext();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Drive service = buildService(context);
                    service.about().get().setFields("user").execute();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDriveReady(service);
                        }
                    });
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }
}
