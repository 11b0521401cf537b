/*
 * Holds one app-wide constant switch, ENABLED, which is always true.
 */
package com.code.bluegeny.myhomeview;

public final class Flags {
    public static final Boolean ENABLED = true;
}
