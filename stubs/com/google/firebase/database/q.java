package com.google.firebase.database;

/** Stand-in: the obfuscated name of {@link ValueEventListener}, whose methods take the obfuscated types. */
public interface q extends ValueEventListener {
    void onDataChange(b snapshot);

    void onCancelled(c error);

    @Override
    default void onDataChange(DataSnapshot snapshot) {
        onDataChange((b) snapshot);
    }

    @Override
    default void onCancelled(DatabaseError error) {
        onCancelled((c) error);
    }
}
