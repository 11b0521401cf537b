// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveFile).
package com.google.android.gms.drive;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;

    DriveFile(DriveId id) {
        super(id);
    }
}
