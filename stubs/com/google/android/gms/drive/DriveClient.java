// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveClient): the app only
// keeps one.
package com.google.android.gms.drive;

public class DriveClient {
    DriveClient() {}
}
