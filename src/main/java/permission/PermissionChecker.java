package permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;

/**
 * Checks the permissions that camera mode needs (camera and microphone). The first one missing is
 * kept as the last error in AppPrefs ("permission_last_error"), which AppPrefs.getLastError reads.
 */
public class PermissionChecker {
    private static final String[] REQUIRED = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    public boolean hasPermissions(Activity activity) {
        for (String permission : REQUIRED) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                new AppPrefs(activity).putString("permission_last_error", permission);
                return false;
            }
        }
        return true;
    }

    /** Asks for the permissions that are missing; the answer comes to the activity's onRequestPermissionsResult (request 1134). */
    public void requestPermissions(Activity activity) {
        androidx.core.app.ActivityCompat.requestPermissions(activity, REQUIRED, 1134);
    }
}
