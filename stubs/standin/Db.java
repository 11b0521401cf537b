package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database's server side, not app code: the database of the
 * local stand-in server as one JSON tree of plain values (see {@link Json}).
 *
 * <p>Paths are slash-separated keys ("" is the root). Writing null or an empty map removes a node,
 * and parents left empty go with it. A map {".sv":"timestamp"} anywhere in a written value
 * ({@code ServerValue.TIMESTAMP}) becomes the server's time in ms. Lists are stored as maps keyed
 * "0", "1", ... The read-only nodes {@code .info/connected} (true) and
 * {@code .info/serverTimeOffset} (0) are answered here. Every write bumps a version number and
 * logs the written path, so watchers can wait for changes after a version they have seen.
 */
public final class Db {
    private static final int LOG_SIZE = 20000;

    private Map<String, Object> root = new TreeMap<>();
    private long version;
    private final ArrayDeque<Object[]> log = new ArrayDeque<>(); // {Long version, String path, Object value written}

    /** The value at a path (a copy), or null. */
    public synchronized Object get(String path) {
        String p = norm(path);
        if (p.equals(".info/connected")) return Boolean.TRUE;
        if (p.equals(".info/serverTimeOffset")) return 0L;
        Object node = root;
        for (String k : keys(p)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(k);
        }
        return copy(node);
    }

    /** The value at a path (a copy) with the version it was read at: {"version": v, "value": value}. */
    public synchronized Map<String, Object> read(String path) {
        Map<String, Object> out = new TreeMap<>();
        out.put("version", version);
        out.put("value", get(path));
        return out;
    }

    /** Replaces the value at a path; null removes it. */
    public synchronized void set(String path, Object value) {
        String p = norm(path);
        if (p.startsWith(".info")) return;
        Object v = clean(value, System.currentTimeMillis());
        put(p, v);
        changed(new String[] {p}, new Object[] {v});
    }

    /** Sets each child of a path; a key may be a deeper path ("devices/abc"), a null value removes. */
    public synchronized void update(String path, Map<String, Object> children) {
        String p = norm(path);
        long now = System.currentTimeMillis();
        List<String> written = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : children.entrySet()) {
            String child = norm(p.isEmpty() ? e.getKey() : p + "/" + e.getKey());
            Object v = clean(e.getValue(), now);
            put(child, v);
            written.add(child);
            values.add(v);
        }
        changed(written.toArray(new String[0]), values.toArray());
    }

    /** Removes the node at a path. */
    public synchronized void remove(String path) {
        set(path, null);
    }

    /** The number of writes so far. */
    public synchronized long version() {
        return version;
    }

    /**
     * Waits up to {@code waitMs} for writes after version {@code since} and answers
     * {"version": v, "paths": [written paths after since], "writes": [[version, path, value written],
     * ...] in order}; "reset": true instead of these when {@code since} is unknown (negative or older
     * than the log), so the caller should re-read all. With the writes a listener can see each value
     * a node had, as Firebase calls its listeners once per change.
     */
    public synchronized Map<String, Object> changesSince(long since, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        while (since >= 0 && since == version && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        Map<String, Object> out = new TreeMap<>();
        out.put("version", version);
        long oldest = log.isEmpty() ? version : (Long) log.peekFirst()[0] - 1;
        if (since < 0 || since > version || since < oldest) {
            out.put("reset", true);
            return out;
        }
        List<Object> paths = new ArrayList<>();
        List<Object> writes = new ArrayList<>();
        for (Object[] e : log) {
            if ((Long) e[0] <= since) continue;
            if (!paths.contains(e[1])) paths.add(e[1]);
            writes.add(java.util.Arrays.asList(e[0], e[1], copy(e[2])));
        }
        out.put("paths", paths);
        out.put("writes", writes);
        return out;
    }

    /** Whether a write at one path can change the value at the other (same, above or below). */
    public static boolean related(String a, String b) {
        a = norm(a);
        b = norm(b);
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /** A path without leading, trailing or double slashes. */
    public static String norm(String path) {
        StringBuilder sb = new StringBuilder();
        for (String k : path == null ? new String[0] : path.split("/")) {
            if (k.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(k);
        }
        return sb.toString();
    }

    private static String[] keys(String p) {
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    private void changed(String[] paths, Object[] values) {
        version++;
        for (int i = 0; i < paths.length; i++) log.addLast(new Object[] {version, paths[i], copy(values[i])});
        while (log.size() > LOG_SIZE) {
            Object gone = log.removeFirst()[0];
            while (!log.isEmpty() && log.peekFirst()[0].equals(gone)) log.removeFirst(); // whole versions only
        }
        notifyAll();
    }

    @SuppressWarnings("unchecked")
    private void put(String p, Object value) {
        if (p.isEmpty()) {
            root = value instanceof Map ? (Map<String, Object>) value : new TreeMap<>();
            return;
        }
        String[] ks = keys(p);
        List<Map<String, Object>> chain = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < ks.length - 1; i++) {
            chain.add(node);
            Object next = node.get(ks[i]);
            if (!(next instanceof Map)) {
                if (value == null) return; // nothing there to remove
                next = new TreeMap<String, Object>();
                node.put(ks[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(ks[ks.length - 1]);
        else node.put(ks[ks.length - 1], value);
        // drop parents left empty
        for (int i = ks.length - 2; i >= 0 && node.isEmpty(); i--) {
            Map<String, Object> parent = chain.get(i);
            parent.remove(ks[i]);
            node = parent;
        }
    }

    /** A stored copy of a written value: timestamps resolved, lists as maps, nulls and empty maps gone. */
    private static Object clean(Object v, long now) {
        if (v instanceof Collection) {
            Map<String, Object> m = new TreeMap<>();
            int i = 0;
            for (Object x : (Collection<?>) v) m.put(Integer.toString(i++), x);
            v = m;
        }
        if (v instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) v;
            if (in.size() == 1 && "timestamp".equals(in.get(".sv"))) return now;
            Map<String, Object> out = new TreeMap<>();
            for (Map.Entry<?, ?> e : in.entrySet()) {
                Object c = clean(e.getValue(), now);
                if (c != null) out.put(String.valueOf(e.getKey()), c);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        return v;
    }

    private static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new TreeMap<>();
        for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<?, ?> e = it.next();
            out.put(String.valueOf(e.getKey()), copy(e.getValue()));
        }
        return out;
    }
}
