// Stand-in for the Google Drive Android API (com.google.android.gms.drive.MetadataChangeSet): the
// title names the file or folder in the local Drive stand-in; mime type and star are not kept.
package com.google.android.gms.drive;

public class MetadataChangeSet {
    final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {
        private String title = "Untitled";

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setStarred(boolean starred) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
