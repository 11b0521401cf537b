// Stand-in for Fabric (io.fabric.sdk.android.Fabric): with() only marks it started; the kits log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static volatile boolean initialized;

    public static void with(Context context, Kit... kits) {
        initialized = true;
        Log.i("Fabric", "started with " + kits.length + " kits");
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
