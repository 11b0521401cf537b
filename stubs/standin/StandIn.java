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

    /** Host of the local stand-in server ({@code standin.host}). */
    public static String host() {
        return System.getProperty("standin.host", "127.0.0.1");
    }

    /** Base URL of the local stand-in server, without a trailing slash. */
    public static String baseUrl() {
        return "http://" + host() + ":" + port();
    }

    /** GCM server key ({@code standin.gcm.key}): URLhelper.GcmAPIKey gives it, the stand-in push relay accepts it. */
    public static String gcmApiKey() {
        return System.getProperty("standin.gcm.key", "standin-gcm-key");
    }

    /** GCM sender id ({@code standin.gcm.sender}): URLhelper.GcmSenderId gives it, the stand-in push relay accepts it. */
    public static String gcmSenderId() {
        return System.getProperty("standin.gcm.sender", "standin-gcm-sender");
    }

    /** The Branch link the phone was opened with ({@code standin.branch.link}; none by default): Branch's session gives its data. */
    public static String branchLink() {
        return System.getProperty("standin.branch.link");
    }

    /** The Google account that sign-in gives ({@code standin.account}). */
    public static String account() {
        return System.getProperty("standin.account", "user@example.com");
    }

    /** Folder of the Google Drive stand-in's files, one subfolder per account ({@code standin.drive}). */
    public static String driveDir() {
        return System.getProperty("standin.drive", System.getProperty("java.io.tmpdir") + "/standin-drive");
    }

    /** Colour (RRGGBB) of the scene the stand-in camera sees ({@code standin.camera.color}); read at every frame. */
    public static int cameraColor() {
        return Integer.parseInt(System.getProperty("standin.camera.color", "808080"), 16);
    }

    /** Every other this many seconds of the device clock something moves in the scene ({@code standin.camera.flip}; 0: never). */
    public static int cameraFlipSeconds() {
        return Integer.getInteger("standin.camera.flip", 0);
    }
}
