package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in helper, not app code: JSON text to and from plain Java values, for the local stand-in
 * server and the stand-ins that talk to it. Plain values are {@code Map<String,Object>} (sorted by
 * key), {@code List}, {@code String}, {@code Long}, {@code Double}, {@code Boolean} and null; whole
 * numbers always come back as {@code Long}.
 */
public final class Json {
    private Json() {}

    /** Parses JSON text (object, array or a single value). */
    public static Object parse(String text) {
        try {
            return plain(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad JSON: " + e.getMessage());
        }
    }

    /** Writes a plain value (maps, lists, strings, numbers, booleans, null) as JSON text. */
    public static String write(Object value) {
        try {
            Object w = wrap(value);
            if (w instanceof JSONObject || w instanceof JSONArray) return w.toString();
            if (w instanceof String) return JSONObject.quote((String) w);
            if (w instanceof Number) return JSONObject.numberToString((Number) w);
            return String.valueOf(w);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not JSON: " + e.getMessage());
        }
    }

    private static Object wrap(Object v) throws JSONException {
        if (v == null) return JSONObject.NULL;
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), wrap(e.getValue()));
            return o;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object x : (Collection<?>) v) a.put(wrap(x));
            return a;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Number || v instanceof Boolean || v instanceof String) return v;
        return String.valueOf(v);
    }

    private static Object plain(Object v) throws JSONException {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new TreeMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, plain(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(plain(a.get(i)));
            return l;
        }
        if (v instanceof Integer || v instanceof Long) return ((Number) v).longValue();
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? (Object) (long) d : (Object) d;
        }
        return v;
    }
}
