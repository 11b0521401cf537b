// Stand-in for the Google Drive Android API (com.google.android.gms.drive.query.Filters).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filters {
    public static Filter and(Filter... filters) {
        return m -> {
            for (Filter f : filters) {
                if (!f.matches(m)) return false;
            }
            return true;
        };
    }

    public static Filter eq(SearchableField field, Object value) {
        return m -> field.valueOf(m).equals(value);
    }
}
