/*
 * Reads and fills only public fields, unlike Firebase, which also uses public getters and setters.
 */
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Firebase database stand-in: app objects to and from plain values (maps, lists,
 * String, Long, Double, Boolean). An object is stored by its public non-static fields, except those
 * marked {@link Exclude}; read back, its public fields are filled by name, unknown keys are
 * ignored and absent keys keep the field's initial value.
 */
final class Mapper {
    private Mapper() {}

    static Object toPlain(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Number) return o;
        // Characters become strings here, though Firebase rejects them.
        if (o instanceof Character || o instanceof Enum) return o.toString();
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            return m;
        }
        if (o instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Collection<?>) o) l.add(toPlain(x));
            return l;
        }
        // Arrays become lists here, while Firebase refuses to serialize arrays.
        if (o.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) l.add(toPlain(Array.get(o, i)));
            return l;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        for (Field f : o.getClass().getFields()) {
            if (stored(f)) {
                try {
                    m.put(f.getName(), toPlain(f.get(o)));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("cannot read " + f);
                }
            }
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromPlain(Object v, Class<T> type) {
        if (v == null) return null;
        if (type == Object.class) return (T) v;
        if (type == String.class) {
            if (v instanceof String) return (T) v;
            throw mismatch(v, type);
        }
        if (type == Boolean.class || type == boolean.class) {
            if (v instanceof Boolean) return (T) v;
            throw mismatch(v, type);
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            // intValue wraps out-of-range numbers here, while Firebase throws for values outside
            // the 32-bit range.
            if (type == Integer.class || type == int.class) return (T) Integer.valueOf(n.intValue());
            if (type == Long.class || type == long.class) return (T) Long.valueOf(n.longValue());
            if (type == Double.class || type == double.class) return (T) Double.valueOf(n.doubleValue());
            if (type == Float.class || type == float.class) return (T) Float.valueOf(n.floatValue());
            if (type == Number.class) return (T) n;
        }
        if (Map.class.isAssignableFrom(type) && v instanceof Map) return (T) new HashMap<>((Map<?, ?>) v);
        if (!(v instanceof Map) || type.isPrimitive() || Number.class.isAssignableFrom(type)) throw mismatch(v, type);
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            T out = c.newInstance();
            Map<?, ?> m = (Map<?, ?>) v;
            for (Field f : type.getFields()) {
                if (stored(f) && m.containsKey(f.getName())) {
                    Object x = m.get(f.getName());
                    if (x != null || !f.getType().isPrimitive()) f.set(out, fromPlain(x, f.getType()));
                }
            }
            return out;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " cannot be made from the database: " + e);
        }
    }

    private static boolean stored(Field f) {
        int mod = f.getModifiers();
        return !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isAnnotationPresent(Exclude.class);
    }

    private static DatabaseException mismatch(Object v, Class<?> type) {
        return new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + type.getName());
    }
}
