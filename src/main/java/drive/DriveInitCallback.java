package drive;

import com.google.api.services.drive.Drive;

/** Hears the Drive REST client of the signed-in account (DriveAccountInit.init), or why there is none. */
public interface DriveInitCallback {
    void onError(Exception e);

    void onDriveReady(Drive service);
}
