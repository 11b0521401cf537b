package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Db;
import standin.Http;
import standin.Json;
import standin.StandIn;

/**
 * Part of the Firebase database stand-in: one process's connection to the local stand-in server.
 *
 * <p>Reads and writes go through one worker thread in call order, so a read sees this process's
 * earlier writes. Results reach the app on the main looper: listeners directly, Tasks through the
 * Task API's main-thread executor. A poller thread long-polls /db-events (see StandInServer) and
 * brings each listened node that lies on, above or below a written path up to date write by write,
 * as Firebase does: a listener is called once for each value its node takes (two quick writes to one
 * node, as the app's signalling makes, give two calls), and only when the value changed; also after
 * the poller lost track (its first poll, a failed one), as each node catches up from its own version. Listeners belong to the server they were added on: when
 * standin.port changes (a test's new server) they are dropped.
 */
final class Repo {
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> daemon(r, "firebase-database"));
    private final String clientId = UUID.randomUUID().toString();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private Thread poller;

    private static final class Registration {
        final DatabaseReference ref;
        final ValueEventListener listener;
        final String base = StandIn.baseUrl();
        volatile boolean active = true;
        String lastJson; // worker thread only
        long version = -1; // the database version lastJson is of; worker thread only
        Object server; // the id of the server instance that version counts on; worker thread only

        Registration(DatabaseReference ref, ValueEventListener listener) {
            this.ref = ref;
            this.listener = listener;
        }
    }

    Task<Void> write(final String method, final String path, Object plain) {
        final String body = method.equals("DELETE") ? null : Json.write(plain);
        return run(method, "/db" + Http.encodePath(path), body);
    }

    Task<Void> onDisconnect(String path, Object plain, boolean cancel) {
        startPoller(); // the server counts this process as present while it polls
        String url = "/db-ondisconnect" + Http.encodePath(path) + "?client=" + clientId;
        return cancel ? run("DELETE", url, null) : run("PUT", url, Json.write(plain));
    }

    void readOnce(final DatabaseReference ref, final ValueEventListener listener) {
        io.execute(() -> {
            try {
                final Object value = Json.parse(get(ref.path()));
                post(() -> listener.onDataChange(new DataSnapshot(ref, value)));
            } catch (IOException | RuntimeException e) {
                post(() -> listener.onCancelled(new DatabaseError(DatabaseError.DISCONNECTED, String.valueOf(e.getMessage()))));
            }
        });
    }

    void listen(DatabaseReference ref, ValueEventListener listener) {
        Registration r = new Registration(ref, listener);
        registrations.add(r);
        startPoller();
        refresh(r);
    }

    void unlisten(String path, ValueEventListener listener) {
        for (Registration r : registrations) {
            if (r.listener == listener && r.ref.path().equals(path)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    private Task<Void> run(final String method, final String url, final String body) {
        final TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        io.execute(() -> {
            try {
                Http.call(method, url, body, 10000);
                result.setResult(null);
            } catch (IOException | RuntimeException e) {
                result.setException(new DatabaseException(method + " failed: " + e.getMessage()));
            }
        });
        return result.getTask();
    }

    private static String get(String path) throws IOException {
        return Http.call("GET", "/db" + Http.encodePath(path), null, 10000);
    }

    /** Re-reads a listened node on the worker thread and calls its listener if the value changed. */
    private void refresh(final Registration r) {
        io.execute(() -> reread(r));
    }

    @SuppressWarnings("unchecked")
    private void reread(Registration r) {
        if (!r.active) return;
        try {
            Map<String, Object> read = (Map<String, Object>) Json.parse(
                    Http.call("GET", "/db" + Http.encodePath(r.ref.path()) + "?version", null, 10000));
            r.version = (Long) read.get("version");
            r.server = read.get("server");
            deliver(r, read.get("value"));
        } catch (IOException e) {
            r.lastJson = null; // read again once the poller is back
            r.version = -1;
        }
    }

    /**
     * Brings a node known up to some version up to date with the writes the server logged since
     * then, value by value (after the poller lost track: its first poll, a failed poll, a poll that
     * started after the node's version). Only a node not known, or known on another server instance
     * or before the server's log, is read again; reading it would skip the values it took meanwhile
     * (the camera's offer, when its candidate followed at once, as ViewerSignalingTest found).
     */
    @SuppressWarnings("unchecked")
    private void catchUp(Registration r) {
        if (!r.active) return;
        if (r.lastJson == null || r.version < 0) {
            reread(r);
            return;
        }
        try {
            Map<String, Object> ev = (Map<String, Object>) Json.parse(Http.call("GET",
                    "/db-events?since=" + r.version + "&wait=0", null, 10000));
            if (Boolean.TRUE.equals(ev.get("reset")) || !ev.get("server").equals(r.server)) {
                reread(r);
                return;
            }
            applyWrites(r, (List<Object>) ev.get("writes"));
            r.version = Math.max(r.version, (Long) ev.get("version"));
        } catch (IOException | RuntimeException e) {
            r.lastJson = null; // read again once the poller is back
            r.version = -1;
        }
    }

    /**
     * Applies the writes after the node's version, one database version at a time, and calls the
     * listener for each value the node took; then the node is up to date with {@code version}.
     * {@code since}: the poll's start; a node not known up to it catches up first.
     */
    private void replay(final Registration r, final long since, final long version, final List<Object> writes, final boolean touched) {
        io.execute(() -> {
            if (!r.active) return;
            if (r.version < since || r.lastJson == null) {
                catchUp(r);
                return;
            }
            if (touched) applyWrites(r, writes);
            r.version = Math.max(r.version, version);
        });
    }

    /** Applies the writes (in version order) after the node's version and delivers each value it took. */
    @SuppressWarnings("unchecked")
    private void applyWrites(Registration r, List<Object> writes) {
        Object value = Json.parse(r.lastJson);
        for (int i = 0; i < writes.size(); ) {
            long v = (Long) ((List<Object>) writes.get(i)).get(0);
            for (; i < writes.size() && (Long) ((List<Object>) writes.get(i)).get(0) == v; i++) {
                List<Object> w = (List<Object>) writes.get(i);
                if (v > r.version) value = apply(value, r.ref.path(), (String) w.get(1), w.get(2));
            }
            if (v > r.version) {
                r.version = v;
                deliver(r, value);
            }
        }
    }

    /** The node's value at {@code path} after {@code written} was set at {@code at}. */
    @SuppressWarnings("unchecked")
    private static Object apply(Object value, String path, String at, Object written) {
        path = Db.norm(path);
        at = Db.norm(at);
        if (!Db.related(path, at)) return value;
        if (at.length() <= path.length()) { // the write is at or above the node
            Object node = written;
            for (String k : path.substring(at.length()).split("/")) {
                if (k.isEmpty()) continue;
                node = node instanceof Map ? ((Map<String, Object>) node).get(k) : null;
            }
            return node;
        }
        String[] keys = at.substring(path.isEmpty() ? 0 : path.length() + 1).split("/");
        Map<String, Object> top = value instanceof Map ? (Map<String, Object>) Json.parse(Json.write(value)) : new java.util.TreeMap<>();
        Map<String, Object> node = top;
        List<Map<String, Object>> chain = new java.util.ArrayList<>();
        for (int i = 0; i < keys.length - 1; i++) {
            chain.add(node);
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new java.util.TreeMap<String, Object>();
                node.put(keys[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (written == null) node.remove(keys[keys.length - 1]);
        else node.put(keys[keys.length - 1], written);
        for (int i = keys.length - 2; i >= 0 && node.isEmpty(); i--) { // parents left empty go
            chain.get(i).remove(keys[i]);
            node = chain.get(i);
        }
        return top.isEmpty() ? null : top;
    }

    /** Calls the listener on the main looper if the node's value changed. */
    private void deliver(final Registration r, Object value) {
        String json = Json.write(value);
        if (json.equals(r.lastJson)) return;
        r.lastJson = json;
        final Object copy = Json.parse(json);
        post(() -> {
            if (r.active) r.listener.onDataChange(new DataSnapshot(r.ref, copy));
        });
    }

    private synchronized void startPoller() {
        if (poller == null) {
            poller = daemon(this::poll, "firebase-database-events");
            poller.start();
        }
    }

    @SuppressWarnings("unchecked")
    private void poll() {
        long since = -1;
        String base = null;
        Object server = null;
        while (true) {
            String now = StandIn.baseUrl();
            if (!now.equals(base)) {
                base = now;
                since = -1;
                for (Registration r : registrations) {
                    if (!r.base.equals(base)) {
                        r.active = false;
                        registrations.remove(r);
                    }
                }
            }
            try {
                String text = Http.call("GET", "/db-events?since=" + since + "&wait=10000&client=" + clientId, null, 20000);
                Map<String, Object> ev = (Map<String, Object>) Json.parse(text);
                boolean reset = Boolean.TRUE.equals(ev.get("reset")) || !ev.get("server").equals(server);
                server = ev.get("server");
                List<Object> paths = (List<Object>) ev.get("paths");
                List<Object> writes = (List<Object>) ev.get("writes");
                long version = (Long) ev.get("version");
                for (Registration r : registrations) {
                    if (reset || writes == null) {
                        if (reset || touched(r.ref.path(), paths)) io.execute(() -> catchUp(r));
                    } else {
                        replay(r, since, version, writes, touched(r.ref.path(), paths));
                    }
                }
                since = version;
            } catch (IOException | RuntimeException e) {
                since = -1;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private static boolean touched(String path, List<Object> written) {
        if (written == null) return false;
        for (Object w : written) if (Db.related(path, (String) w)) return true;
        return false;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
