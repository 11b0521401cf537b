// Stand-in for the Google Drive Android API (com.google.android.gms.drive.query.Query).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = filters;
    }

    /** True when the entry passes every filter. */
    public boolean matches(Metadata m) {
        return Filters.and(filters.toArray(new Filter[0])).matches(m);
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(filters);
        }
    }
}
