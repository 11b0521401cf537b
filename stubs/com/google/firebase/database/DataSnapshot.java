package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Firebase's DataSnapshot: a value read from the local stand-in server. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value; // plain value (see standin.Json)

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /** Maps, Long, Double, Boolean, String or null. */
    public Object getValue() {
        return value;
    }

    /** The value as that class: a POJO's public fields are filled by name (see Mapper). */
    public <T> T getValue(Class<T> valueType) {
        return Mapper.fromPlain(value, valueType);
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.add(new DataSnapshot(ref.child(String.valueOf(e.getKey())), e.getValue()));
            }
        }
        return out;
    }

    /** The last part of this snapshot's path. */
    public String getKey() {
        String path = ref.path();
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** The snapshot of a direct child (or of a "/"-separated path below this one). */
    public DataSnapshot child(String path) {
        Object v = value;
        for (String part : path.split("/")) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        }
        return new DataSnapshot(ref.child(path), v);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + ref.path() + ", value = " + value + " }";
    }
}
