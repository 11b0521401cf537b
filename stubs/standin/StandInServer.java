package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The local stand-in server, not app code: stands in for the Google and app servers the phones
 * share (here the Firebase Realtime Database; other modules add the app's web endpoints, the push
 * relay and Branch links). A plain Java program on a loopback port: {@link #main} serves on
 * {@link StandIn#port()} (the launcher starts it so, in a process of its own, unless {@link #isRunning()}); tests call
 * {@link #startOnFreePort()}, which also sets {@code standin.port}.
 *
 * <h3>HTTP protocol (bodies are UTF-8 JSON unless a module says otherwise)</h3>
 * <ul>
 * <li>{@code GET /ping}: "standin".</li>
 * <li>{@code GET /db/<path>}: the value at the path, {@code null} when absent. Path keys are
 *     URL-encoded one by one. Also answers {@code .info/connected} (true) and
 *     {@code .info/serverTimeOffset} (0). With {@code ?version}: {"version": v, "value": value,
 *     "server": id}, the database's version when it was read (versions count on one server instance).</li>
 * <li>{@code PUT /db/<path>}: sets the value (the body); {@code null} removes.</li>
 * <li>{@code POST /db/<path>} (or PATCH): updates children; the body is an object whose keys may be
 *     deeper paths ("devices/abc") and whose null values remove.</li>
 * <li>{@code DELETE /db/<path>}: removes the node.</li>
 * <li>In written values {".sv":"timestamp"} (ServerValue.TIMESTAMP) becomes the server time in
 *     ms; lists become maps keyed "0", "1", ...; whole numbers are read back as integers.</li>
 * <li>{@code GET /db-events?since=<v>&wait=<ms>&client=<id>}: change notifications by long poll.
 *     Answers {"server": id, "version": v, "paths": [paths written after version since],
 *     "writes": [[version, path, value written], ...]} as soon
 *     as there is a write after {@code since}, or after {@code wait} ms with empty lists;
 *     "reset": true instead of paths when {@code since} is -1 or too old (read everything again).
 *     A client brings the nodes it listens to that lie on, above or below a written path up to
 *     date write by write (so a listener sees each value). After a reset it asks again with each
 *     node's own version (wait 0) and re-reads only a node that is too old or of another server.</li>
 * <li>{@code PUT /db-ondisconnect/<path>?client=<id>}: the value (body) to set at the path when
 *     that client goes away; {@code DELETE} cancels those at and below the path. A client counts
 *     as gone when it has no {@code /db-events} poll open and none ended in the last 5 s.</li>
 * <li>DB nodes the stand-ins read: {@code remote_config} (key: value, Remote Config's server
 *     values, read by FirebaseRemoteConfig.fetch).</li>
 * <li>{@code /web/<URLhelper function>}: the app's own web endpoints ({@link WebEndpoints}); the
 *     GCM web relay queues messages in the DB node {@code push_queue} ({@link PushQueue}).</li>
 * <li>{@code /push/<token>}: a device takes the GCM messages queued for its token ({@link PushRelay}).</li>
 * <li>{@code /branch/url}, {@code /branch/l/<id>}: Branch deep links made and resolved ({@link BranchLinks}).</li>
 * </ul>
 *
 * <h3>Extending</h3>
 * A module is a class of package {@code standin} with a {@code static void install(StandInServer
 * server)} that calls {@link #handle(String, HttpHandler)} for its path prefixes; add one line for
 * it in {@link #installModules()}. Its handlers may keep their state in the shared tree
 * ({@link #db()}) and use the helpers {@link #body}, {@link #query}, {@link #form}, {@link #reply}
 * and {@link #json}. A handler's exception becomes a 500 reply.
 */
public final class StandInServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Db db = new Db();
    private final String id = Long.toString(System.nanoTime(), 36);
    private final Map<String, long[]> clients = new HashMap<>();          // id -> {open polls, last seen ms}
    private final Map<String, Map<String, Object>> onDisconnect = new HashMap<>(); // id -> path -> value
    private volatile boolean stopped;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        handle("/ping", ex -> reply(ex, 200, "text/plain", "standin".getBytes(StandardCharsets.UTF_8)));
        handle("/db/", this::database);
        handle("/db-events", this::events);
        handle("/db-ondisconnect/", this::onDisconnect);
        installModules();
    }

    /** One line per module of package standin (see the class comment). */
    private void installModules() throws IOException {
        WebEndpoints.install(this);
        PushRelay.install(this);
        BranchLinks.install(this);
    }

    /** Starts a server on 127.0.0.1 at the port (0: a free one). */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        s.http.start();
        Thread reaper = new Thread(s::reapClients, "standin-ondisconnect");
        reaper.setDaemon(true);
        reaper.start();
        return s;
    }

    /** For tests: starts a server on a free port and points {@code standin.port} at it. */
    public static StandInServer startOnFreePort() throws IOException {
        StandInServer s = start(0);
        System.setProperty("standin.port", Integer.toString(s.port()));
        return s;
    }

    /** Whether a stand-in server answers at {@link StandIn#baseUrl()}. */
    public static boolean isRunning() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StandIn.baseUrl() + "/ping").openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return "standin".equals(new String(readAll(in), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Serves on {@code args[0]} or {@link StandIn#port()} until killed. */
    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : StandIn.port());
        System.out.println("stand-in server on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The shared database tree. */
    public Db db() {
        return db;
    }

    public void stop() {
        stopped = true;
        http.stop(0);
        pool.shutdownNow();
    }

    /** Routes requests whose path starts with the prefix to the handler (longest prefix wins). */
    public StandInServer handle(String prefix, HttpHandler handler) {
        http.createContext(prefix, ex -> {
            try {
                handler.handle(ex);
            } catch (Throwable t) {
                if (!(t instanceof IOException) && !stopped) t.printStackTrace(); // IOException: the client left
                try {
                    reply(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
                } catch (IOException | RuntimeException ignored) {
                    // the reply was already sent
                }
            } finally {
                ex.close();
            }
        });
        return this;
    }

    // ---------------------------------------------------------------- helpers for handlers

    public static byte[] body(HttpExchange ex) throws IOException {
        return readAll(ex.getRequestBody());
    }

    /** The query string's parameters (UTF-8). */
    public static Map<String, String> query(HttpExchange ex) {
        return decodeForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
    }

    /** The form-urlencoded body's parameters, decoded with the charset (the app posts EUC-KR). */
    public static Map<String, String> form(HttpExchange ex, Charset charset) throws IOException {
        return decodeForm(new String(body(ex), StandardCharsets.ISO_8859_1), charset);
    }

    public static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Replies 200 with a plain value as JSON. */
    public static void json(HttpExchange ex, Object value) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** The path after the prefix, keys URL-decoded, as a {@link Db} path. */
    public static String subPath(HttpExchange ex, String prefix) {
        String raw = ex.getRequestURI().getRawPath();
        raw = raw.length() > prefix.length() ? raw.substring(prefix.length()) : "";
        StringBuilder sb = new StringBuilder();
        for (String k : raw.split("/")) {
            if (k.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(decode(k, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static Map<String, String> decodeForm(String s, Charset cs) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) m.put(decode(pair, cs), "");
            else m.put(decode(pair.substring(0, i), cs), decode(pair.substring(i + 1), cs));
        }
        return m;
    }

    private static String decode(String s, Charset cs) {
        return URLDecoder.decode(s, cs);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- database

    @SuppressWarnings("unchecked")
    private void database(HttpExchange ex) throws IOException {
        String path = subPath(ex, "/db/");
        String method = ex.getRequestMethod();
        String text = new String(body(ex), StandardCharsets.UTF_8).trim();
        Object value = text.isEmpty() ? null : Json.parse(text);
        switch (method) {
            case "GET":
                if (!query(ex).containsKey("version")) {
                    json(ex, db.get(path));
                    return;
                }
                Map<String, Object> read = db.read(path);
                read.put("server", id); // a version counts on this server instance only
                json(ex, read);
                return;
            case "PUT":
                db.set(path, value);
                break;
            case "POST":
            case "PATCH":
                if (!(value instanceof Map)) {
                    reply(ex, 400, "text/plain", "update needs an object".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                db.update(path, (Map<String, Object>) value);
                break;
            case "DELETE":
                db.remove(path);
                break;
            default:
                reply(ex, 405, "text/plain", new byte[0]);
                return;
        }
        json(ex, null);
    }

    private void events(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        long since = Long.parseLong(q.getOrDefault("since", "-1"));
        long wait = Math.min(30000, Long.parseLong(q.getOrDefault("wait", "0")));
        String client = q.get("client");
        seen(client, +1);
        try {
            Map<String, Object> out = db.changesSince(since, wait);
            out.put("server", id);
            json(ex, out);
        } catch (InterruptedException e) {
            reply(ex, 503, "text/plain", new byte[0]);
        } finally {
            seen(client, -1);
        }
    }

    private void onDisconnect(HttpExchange ex) throws IOException {
        String path = subPath(ex, "/db-ondisconnect/");
        String client = query(ex).get("client");
        String text = new String(body(ex), StandardCharsets.UTF_8).trim();
        if (client == null) {
            reply(ex, 400, "text/plain", "client?".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (clients) {
            Map<String, Object> ops = onDisconnect.computeIfAbsent(client, k -> new LinkedHashMap<>());
            if (ex.getRequestMethod().equals("DELETE")) {
                ops.keySet().removeIf(p -> p.equals(path) || path.isEmpty() || p.startsWith(path + "/"));
            } else {
                ops.remove(path);
                ops.put(path, text.isEmpty() ? null : Json.parse(text));
            }
            clients.computeIfAbsent(client, k -> new long[2])[1] = System.currentTimeMillis();
        }
        json(ex, null);
    }

    private void seen(String client, int polls) {
        if (client == null) return;
        synchronized (clients) {
            long[] c = clients.computeIfAbsent(client, k -> new long[2]);
            c[0] += polls;
            c[1] = System.currentTimeMillis();
        }
    }

    /** Applies the on-disconnect writes of clients that went away. */
    private void reapClients() {
        while (!stopped) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            Map<String, Object> due = new LinkedHashMap<>();
            synchronized (clients) {
                long now = System.currentTimeMillis();
                for (Iterator<Map.Entry<String, long[]>> it = clients.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, long[]> c = it.next();
                    if (c.getValue()[0] > 0 || now - c.getValue()[1] < 5000) continue;
                    Map<String, Object> ops = onDisconnect.remove(c.getKey());
                    if (ops != null) due.putAll(ops);
                    it.remove();
                }
            }
            for (Map.Entry<String, Object> op : due.entrySet()) db.set(op.getKey(), op.getValue());
        }
    }
}
