package files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/** The name a content Uri shows to the user (its display name; a file Uri's last segment), or null. */
public class UriNameResolver {
    public String getFileName(Context context, Uri uri) {
        if (uri == null) return null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (column >= 0 && !cursor.isNull(column)) return cursor.getString(column);
                }
            } catch (RuntimeException e) {
                return null;
            }
            return null;
        }
        return uri.getLastPathSegment();
    }
}
