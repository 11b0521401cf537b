package standin;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * Host helper (launcher and tests): creates the content providers that the app's manifest
 * declares, as Android does when the app's process starts; Robolectric leaves them out. Firebase's
 * FirebaseInitProvider is one: it hands Firebase the application context.
 */
public final class Providers {
    private Providers() {}

    public static void install(Application app) throws Exception {
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) return;
        for (ProviderInfo p : providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
    }
}
