// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveId): the id of a file
// or folder of the local Drive stand-in is its path under the account's folder, Base64 (URL-safe).
package com.google.android.gms.drive;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class DriveId {
    private static final String PREFIX = "DriveId:";
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    final String path;

    DriveId(String path) {
        this.path = path;
    }

    public static DriveId decodeFromString(String s) {
        String id = s.startsWith(PREFIX) ? s.substring(PREFIX.length()) : s;
        return new DriveId(new String(Base64.decode(id, FLAGS), StandardCharsets.UTF_8));
    }

    public String encodeToString() {
        return PREFIX + getResourceId();
    }

    public String getResourceId() {
        return Base64.encodeToString(path.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }
}
