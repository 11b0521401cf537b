// Stand-in for the Google Drive Android API (com.google.android.gms.drive.query.SearchableField):
// nothing is ever trashed in the local Drive stand-in.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableField {
    public static final SearchableField TITLE = new SearchableField() {
        Object valueOf(Metadata m) {
            return m.getTitle();
        }
    };
    public static final SearchableField TRASHED = new SearchableField() {
        Object valueOf(Metadata m) {
            return Boolean.FALSE;
        }
    };

    abstract Object valueOf(Metadata m);
}
