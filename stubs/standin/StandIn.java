package standin;

/**
 * Stand-in settings, not app code: where the stand-ins in stubs/ find this machine's local
 * stand-in server and who the phone is. Each is a Java system property that the launcher and the
 * tests set.
 */
public final class StandIn {
    private StandIn() {}

    /** Loopback port of the local stand-in server ({@code standin.port}). */
    public static int port() {
        return Integer.getInteger("standin.port", 8765);
    }

    /** Base URL of the local stand-in server, without a trailing slash. */
    public static String baseUrl() {
        return "http://" + System.getProperty("standin.host", "127.0.0.1") + ":" + port();
    }

    /** The Google account that sign-in gives ({@code standin.account}). */
    public static String account() {
        return System.getProperty("standin.account", "user@example.com");
    }

    /** Folder of the Google Drive stand-in's files, one subfolder per account ({@code standin.drive}). */
    public static String driveDir() {
        return System.getProperty("standin.drive", System.getProperty("java.io.tmpdir") + "/standin-drive");
    }
}
