/*
 * Keeps one RtcSession in a lazily created shared instance: getInstance builds it on first use
 * under the class lock, and release clears both the session and the instance, so the next
 * getInstance returns a new, empty manager.
 */
package com.code.bluegeny.myhomeview.ezRTC;

public class EzRtcManager2 {
    private static String TAG = "GN_EzRTC_singleton";
    private static EzRtcManager2 instance = null;

    // Attributes Part, RTC
    private RtcSession session;

    protected EzRtcManager2() {
        // Exists only to defeat instantiation.
    }

    public static boolean isInitialized(){
        return instance != null;
    }

    public static synchronized EzRtcManager2 getInstance() {
        if(instance == null) {
            instance = new EzRtcManager2();
        }
        return instance;
    }

    public RtcSession getSession() {
        return session;
    }

    public void setSession(RtcSession session) {
        this.session = session;
    }

    public void release(){
        if(session != null) {
            session = null;
        }
        if( instance != null){
            instance = null;
        }
    }
}
