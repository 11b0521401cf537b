// Stand-in for the Google Drive Android API (com.google.android.gms.drive.MetadataBuffer): a query's
// results.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    /** Frees the buffer: its results are gone after this. */
    public void release() {
        items.clear();
    }
}
