// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveContents): the bytes
// of a file of the local Drive stand-in, new (written) or opened (read).
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final byte[] read;

    DriveContents(byte[] read) {
        this.read = read;
    }

    public OutputStream getOutputStream() {
        return written;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(read == null ? new byte[0] : read);
    }
}
