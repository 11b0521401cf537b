/*
 * Exposes static String getters whose values are produced by native code. The static initializer
 * loads the "keys" library when the class is first initialized, which is before any of these
 * methods can run. A missing library makes that initialization fail with UnsatisfiedLinkError.
 */
package com.code.bluegeny.myhomeview.WebPOST;

public class URLhelper {
    // Native implementations come from libkeys.
    static {
        System.loadLibrary("keys");
    }

    /**
     * Each method takes no arguments, and its result is decided entirely on the native side.
     */
    public native static String VerifyIapURL();
    public native static String LatestNotice();
    public native static String NoticeGet();

    public native static String TwServerList();
    public native static String ApServerList();
    public native static String ServerList();

    public native static String LatestNoticeEN();

    public native static String NoticeGetEN();

    public native static String PROMOTION();

    public native static String BeforePurchaseKr();

    public native static String BeforePurchaseEn();

    public native static String Intro();

    public native static String IntroEN();
    public native static String FAQKR();

    public native static String FAQEN();

    public native static String BranchSetCredit();
    public native static String BranchRemove();
    public native static String BranchSumCredit();
    public native static String BranchGetCredit();

    public native static String OneMoreStep();
    public native static String OneMoreStepEN();
    public native static String GcmAPIKey();
    public native static String GcmSenderId();
    public native static String GCMSENDER();
}
