// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveFolder).
package com.google.android.gms.drive;

public class DriveFolder extends DriveResource {
    DriveFolder(DriveId id) {
        super(id);
    }
}
