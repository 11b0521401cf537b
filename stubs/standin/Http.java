package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in helper, not app code: the stand-ins' HTTP client for the local stand-in server
 * ({@link StandInServer}); requests go to {@link StandIn#baseUrl()}.
 */
public final class Http {
    private Http() {}

    /**
     * Sends a request with an optional UTF-8 JSON body and returns the reply's text.
     *
     * @param path      path and query after the base URL, e.g. "/db/users/x"
     * @param timeoutMs read timeout
     * @throws IOException when the server cannot be reached or replies with an error status
     */
    public static String call(String method, String path, String body, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.baseUrl() + path).openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(timeoutMs);
        c.setRequestMethod(method);
        if (body != null) {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setFixedLengthStreamingMode(b.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(b);
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : read(in);
        if (status >= 400) throw new IOException(method + " " + path + ": HTTP " + status + " " + text);
        return text;
    }

    /** A database path as URL path segments, each key encoded. */
    public static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        for (String k : Db.norm(path).split("/")) {
            if (k.isEmpty()) continue;
            sb.append('/').append(encode(k));
        }
        return sb.toString();
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
