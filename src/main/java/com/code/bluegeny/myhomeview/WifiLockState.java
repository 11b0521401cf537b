/*
 * Mutable static counters, a tag and a flag; Splash_Activity.onCreate resets timeoutCount to 0.
 */
package com.code.bluegeny.myhomeview;

public class WifiLockState {
    public static int retryCount = 0;
    public static int maxRetries = 0;


    public static int timeoutCount =0;


    public static String wifiLockTag = "TAG_WIFI_LOCK";
    public static boolean wifiLockHeld = true;

}
