package core;

/**
 * App-wide start-up state of the newer version's screens: count is the number of steps counted
 * since the login screen was last created (Splash_Login_Activity sets it back to 0); launchCount
 * is the app's launches counted so far (MainActivity_Flipper asks for a rating from the first and
 * for the Google form from the tenth), and ratingDisabled turns the rating prompt off.
 */
public final class AppConfig {
    public static int count = 0;
    public static int launchCount = 0;
    public static boolean ratingDisabled = false;

    private AppConfig() {}
}
