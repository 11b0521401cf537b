package gdrive;

import com.google.api.services.drive.Drive;

/** The answer of DriveAccountInit.init: the signed-in account's Drive REST client, or the error. */
public interface DriveInitCallback {
    void onSuccess(Drive drive);

    void onError(Exception e);
}
