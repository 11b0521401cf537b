/*
 * Drive v3 calls are answered inside the process from local files, so a file's id is its path
 * under the account's folder; unlike Drive's opaque ids, it changes whenever the file's name or
 * place changes.
 */
package standin;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in, not app code: the HTTP transport of the Google Drive v3 REST client
 * (com.google.api.services.drive.Drive). It answers the Drive requests from the same local folder as
 * the Drive Android API stand-in (stubs/com/google/android/gms/drive): StandIn.driveDir()/&lt;account&gt;/,
 * where a folder is a directory, a file a file, and an id the URL-safe Base64 of the path under the
 * account's folder (the resource id of that stand-in's DriveId; "root" is the account's folder). The
 * account is the one the bearer token names (stubs/com/google/android/gms/auth/GoogleAuthUtil).
 *
 * Served: files.list (q of clauses joined by "and": name = / contains, mimeType = / !=, 'id' in
 * parents, trashed = false, createdTime/modifiedTime &gt; / &lt;; others answer 400), files.get (metadata or
 * alt=media), files.create (metadata only, multipart and resumable uploads), files.delete, about.get
 * (storage quota: the folder's size against the free space of its disk).
 */
public class DriveRestTransport extends HttpTransport {
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final Base64.Encoder ID_ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_UPLOAD = new AtomicInteger(1);

    private static final class Upload {
        final String account;
        final JsonObject metadata;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(String account, JsonObject metadata) {
            this.account = account;
            this.metadata = metadata;
        }
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new MockLowLevelHttpRequest(url) {
            @Override
            public LowLevelHttpResponse execute() throws IOException {
                try {
                    return handle(method, this);
                } catch (DriveError e) {
                    return json(e.code, error(e.code, e.getMessage()));
                }
            }
        };
    }

    private static final class DriveError extends IOException {
        final int code;

        DriveError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private LowLevelHttpResponse handle(String method, MockLowLevelHttpRequest request) throws IOException {
        URI uri = URI.create(request.getUrl());
        Map<String, String> query = query(uri.getRawQuery());
        String path = uri.getPath();
        String account = account(request.getFirstHeaderValue("Authorization"));
        File root = new File(StandIn.driveDir(), account);
        root.mkdirs();

        if (path.startsWith("/upload/drive/v3/files")) {
            return upload(method, request, account, root, query);
        }
        if (path.equals("/drive/v3/about") && method.equals("GET")) {
            JsonObject quota = new JsonObject();
            // Usage is the bytes under the account's folder and the limit is the total size of the
            // disk holding it, not a plan's quota as Drive answers.
            quota.addProperty("usage", String.valueOf(size(root)));
            quota.addProperty("limit", String.valueOf(root.getTotalSpace()));
            JsonObject about = new JsonObject();
            about.add("storageQuota", quota);
            return json(200, about);
        }
        if (path.equals("/drive/v3/files")) {
            if (method.equals("GET")) return json(200, list(root, query.get("q")));
            if (method.equals("POST")) return json(200, create(root, metadata(body(request)), null));
        }
        if (path.startsWith("/drive/v3/files/")) {
            String id = path.substring("/drive/v3/files/".length());
            File f = file(root, id);
            if (!f.exists()) throw new DriveError(404, "File not found: " + id);
            if (method.equals("GET")) {
                if ("media".equals(query.get("alt"))) {
                    MockLowLevelHttpResponse r = new MockLowLevelHttpResponse();
                    r.setStatusCode(200);
                    r.setContentType("application/octet-stream");
                    r.setContent(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
                    return r;
                }
                // The fields parameter is ignored here: every answer carries the full set built by
                // describe, whereas Drive gives only the fields asked for or a few defaults.
                return json(200, describe(root, f));
            }
            if (method.equals("DELETE")) {
                delete(f);
                MockLowLevelHttpResponse r = new MockLowLevelHttpResponse();
                r.setStatusCode(204);
                return r;
            }
        }
        throw new DriveError(400, "not served by the Drive stand-in: " + method + " " + path);
    }

    // ---- uploads ----

    private LowLevelHttpResponse upload(String method, MockLowLevelHttpRequest request, String account,
                                        File root, Map<String, String> query) throws IOException {
        String type = query.get("uploadType");
        if ("multipart".equals(type) && method.equals("POST")) {
            String contentType = request.getContentType();
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
            if (!m.find()) throw new DriveError(400, "multipart upload without boundary");
            List<byte[]> parts = parts(body(request), m.group(1));
            if (parts.size() < 2) throw new DriveError(400, "multipart upload needs metadata and media");
            JsonObject meta = metadata(new String(parts.get(0), StandardCharsets.UTF_8));
            return json(200, create(root, meta, parts.get(1)));
        }
        if ("media".equals(type) && method.equals("POST")) {
            return json(200, create(root, new JsonObject(), body(request)));
        }
        if ("resumable".equals(type) && method.equals("POST") && !query.containsKey("upload_id")) {
            String uploadId = String.valueOf(NEXT_UPLOAD.getAndIncrement());
            UPLOADS.put(uploadId, new Upload(account, metadata(body(request))));
            MockLowLevelHttpResponse r = new MockLowLevelHttpResponse();
            r.setStatusCode(200);
            r.addHeader("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            return r;
        }
        if ("resumable".equals(type) && method.equals("PUT") && query.containsKey("upload_id")) {
            Upload upload = UPLOADS.get(query.get("upload_id"));
            if (upload == null || !upload.account.equals(account)) throw new DriveError(404, "no such upload session");
            byte[] chunk = body(request);
            String range = request.getFirstHeaderValue("Content-Range");
            long total = -1;
            if (range != null) {
                Matcher m = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)").matcher(range);
                if (!m.find()) throw new DriveError(400, "bad Content-Range " + range);
                if (m.group(1) != null && Long.parseLong(m.group(1)) != upload.data.size()) {
                    throw new DriveError(400, "chunk does not start at " + upload.data.size());
                }
                if (!m.group(3).equals("*")) total = Long.parseLong(m.group(3));
            } else {
                total = upload.data.size() + chunk.length;
            }
            upload.data.write(chunk);
            if (total >= 0 && upload.data.size() >= total) {
                UPLOADS.remove(query.get("upload_id"));
                return json(200, create(root, upload.metadata, upload.data.toByteArray()));
            }
            MockLowLevelHttpResponse r = new MockLowLevelHttpResponse();
            r.setStatusCode(308);
            if (upload.data.size() > 0) r.addHeader("Range", "bytes=0-" + (upload.data.size() - 1));
            return r;
        }
        throw new DriveError(400, "upload not served by the Drive stand-in: " + method + " uploadType=" + type);
    }

    /** The parts of a multipart body, each without its headers. */
    private static List<byte[]> parts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int content = indexOf(body, headerEnd, start);
            if (content < 0 || content > next) break;
            content += headerEnd.length;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            parts.add(Arrays.copyOfRange(body, content, Math.max(content, end)));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- files ----

    private JsonObject create(File root, JsonObject meta, byte[] content) throws IOException {
        String name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
        String parentId = "root";
        if (meta.has("parents") && meta.getAsJsonArray("parents").size() > 0) {
            parentId = meta.getAsJsonArray("parents").get(0).getAsString();
        }
        File parent = file(root, parentId);
        if (!parent.isDirectory()) throw new DriveError(404, "File not found: " + parentId);
        // A slash in the name becomes an underscore, and a file of the same name in that folder is
        // overwritten, whereas Drive keeps the name as given and holds any number of files with
        // one name side by side.
        File f = new File(parent, name.replace('/', '_'));
        String mime = meta.has("mimeType") ? meta.get("mimeType").getAsString() : null;
        if (FOLDER_MIME.equals(mime)) {
            if (!f.mkdirs() && !f.isDirectory()) throw new DriveError(500, "cannot create folder " + name);
        } else {
            Files.write(f.toPath(), content == null ? new byte[0] : content);
        }
        return describe(root, f);
    }

    private static void delete(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        Files.delete(f.toPath());
    }

    private static long size(File f) {
        if (f.isFile()) return f.length();
        long sum = 0;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) sum += size(c);
        return sum;
    }

    private static String relative(File root, File f) {
        return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** The id of a file: the stand-in DriveId's resource id of its path. */
    public static String id(String path) {
        if (path.isEmpty()) return "root";
        return ID_ENCODER.encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private static File file(File root, String id) throws DriveError {
        if (id.equals("root")) return root;
        String path;
        try {
            path = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new DriveError(404, "File not found: " + id);
        }
        if (path.isEmpty()) return root;
        if (path.startsWith("/") || Arrays.asList(path.split("/")).contains("..")) throw new DriveError(404, "File not found: " + id);
        return new File(root, path);
    }

    private static JsonObject describe(File root, File f) {
        String path = relative(root, f);
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", id(path));
        o.addProperty("name", f.getName());
        // The mimeType sent on create only decides folder or file; the answered type is guessed
        // from the name's extension, unlike Drive, which keeps the type it was given.
        o.addProperty("mimeType", f.isDirectory() ? FOLDER_MIME : mime(f.getName()));
        JsonArray parents = new JsonArray();
        File parent = f.getParentFile();
        if (!path.isEmpty()) parents.add(id(relative(root, parent)));
        o.add("parents", parents);
        if (f.isFile()) o.addProperty("size", String.valueOf(f.length()));
        // Both times are the file's last-modified time, so createdTime moves on each rewrite,
        // while Drive keeps the creation time apart.
        String time = rfc3339(f.lastModified());
        o.addProperty("createdTime", time);
        o.addProperty("modifiedTime", time);
        o.addProperty("trashed", false);
        return o;
    }

    private static String mime(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    private static String rfc3339(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private JsonObject list(File root, String q) throws DriveError {
        List<String> clauses = new ArrayList<>();
        if (q != null && !q.trim().isEmpty()) {
            for (String c : q.trim().split("(?i)\\s+and\\s+")) clauses.add(c.trim());
        }
        JsonArray files = new JsonArray();
        // The whole tree is walked and every match comes in one answer without a nextPageToken,
        // with pageSize and orderBy ignored, whereas Drive pages its results.
        collect(root, root, clauses, files);
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#fileList");
        o.addProperty("incompleteSearch", false);
        o.add("files", files);
        return o;
    }

    private void collect(File root, File dir, List<String> clauses, JsonArray out) throws DriveError {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File c : children) {
            JsonObject d = describe(root, c);
            boolean all = true;
            for (String clause : clauses) all &= matches(clause, d);
            if (all) out.add(d);
            if (c.isDirectory()) collect(root, c, clauses, out);
        }
    }

    private static final Pattern FIELD = Pattern.compile("(name|mimeType|createdTime|modifiedTime)\\s*(=|!=|>=|<=|>|<|contains)\\s*'((?:[^'\\\\]|\\\\.)*)'");
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)'\\s+in\\s+parents");
    private static final Pattern TRASHED = Pattern.compile("trashed\\s*(=|!=)\\s*(true|false)");

    private static boolean matches(String clause, JsonObject d) throws DriveError {
        Matcher m = FIELD.matcher(clause);
        if (m.matches()) {
            String value = d.get(m.group(1)).getAsString();
            String wanted = m.group(3).replaceAll("\\\\(.)", "$1");
            int cmp = value.compareTo(wanted);
            switch (m.group(2)) {
                case "=": return cmp == 0;
                case "!=": return cmp != 0;
                case ">": return cmp > 0;
                case "<": return cmp < 0;
                case ">=": return cmp >= 0;
                case "<=": return cmp <= 0;
                default: return value.contains(wanted);
            }
        }
        m = IN_PARENTS.matcher(clause);
        if (m.matches()) {
            String parent = m.group(1);
            for (int i = 0; i < d.getAsJsonArray("parents").size(); i++) {
                if (d.getAsJsonArray("parents").get(i).getAsString().equals(parent)) return true;
            }
            return false;
        }
        m = TRASHED.matcher(clause);
        if (m.matches()) return m.group(1).equals("=") == m.group(2).equals("false");
        throw new DriveError(400, "query clause not served by the Drive stand-in: " + clause);
    }

    // ---- requests and answers ----

    private static String account(String authorization) throws DriveError {
        String prefix = "Bearer standin:";
        if (authorization == null || !authorization.startsWith(prefix)) throw new DriveError(401, "Login Required");
        return authorization.substring(prefix.length());
    }

    private static byte[] body(MockLowLevelHttpRequest request) throws IOException {
        if (request.getStreamingContent() == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.getStreamingContent().writeTo(out);
        byte[] data = out.toByteArray();
        if ("gzip".equals(request.getContentEncoding())) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                ByteArrayOutputStream plain = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) plain.write(buf, 0, n);
                data = plain.toByteArray();
            }
        }
        return data;
    }

    private static JsonObject metadata(byte[] body) throws DriveError {
        return metadata(new String(body, StandardCharsets.UTF_8));
    }

    private static JsonObject metadata(String json) throws DriveError {
        if (json.trim().isEmpty()) return new JsonObject();
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new DriveError(400, "bad metadata: " + e.getMessage());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        }
        return q;
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    private static LowLevelHttpResponse json(int code, JsonObject body) {
        MockLowLevelHttpResponse r = new MockLowLevelHttpResponse();
        r.setStatusCode(code);
        r.setContentType("application/json; charset=UTF-8");
        r.setContent(new Gson().toJson(body));
        return r;
    }
}
