package com.google.firebase.database;

import java.util.Map;

/** Stand-in: the obfuscated name of {@link ServerValue} (a = TIMESTAMP). */
public class n {
    public static final Map<String, String> a = ServerValue.TIMESTAMP;
}
