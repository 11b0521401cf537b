package appcode;

/** Whether a camera's app version code reports the settings the camera health card shows (149 on). */
public class AppCodeChecker {
    private static final int FIRST_WITH_SETTINGS = 149;

    /** Throws NumberFormatException for a code that is no integer. */
    public static boolean isSupported(String appCode) {
        return Integer.parseInt(appCode) >= FIRST_WITH_SETTINGS;
    }
}
