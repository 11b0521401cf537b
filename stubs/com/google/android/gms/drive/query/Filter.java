// Stand-in for the Google Drive Android API (com.google.android.gms.drive.query.Filter): a test on
// one entry of the local Drive stand-in.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    boolean matches(Metadata metadata);
}
