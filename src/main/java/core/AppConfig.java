package core;

/**
 * App-wide start-up state of the newer version's screens: count is the number of steps counted
 * since the login screen was last created (Splash_Login_Activity sets it back to 0).
 */
public final class AppConfig {
    public static int count = 0;

    private AppConfig() {}
}
