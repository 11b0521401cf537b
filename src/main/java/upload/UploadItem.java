package upload;

import android.net.Uri;

/** One file to upload to Drive: a local path or a content Uri, the Drive folder and the MIME type. */
public class UploadItem {
    public String fileName;
    public String filePath;
    public Uri uri;
    public String folder;
    public String mimeType;
}
