/*
 * Checks that a Remote Config value fetched from the ServerRule's local server survives a
 * simulated restart of the process. The test puts max_conn_constraint on the server, fetches
 * through RemoteConfigManager and waits for the callback to report the values up to date. It then
 * clears FirebaseRemoteConfig's cached instance, so the next manager works with a new Remote
 * Config while the app's storage stays. Only applyDefaults runs on the second manager, so its "3"
 * has to come from stored values.
 */
package com.code.bluegeny.myhomeview.firebase;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.Providers;
import standin.ServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteConfigManagerTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void fetchedValuesAreStillActiveAfterANewStartOfThePhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The providers are installed before any RemoteConfigManager is created.
        Providers.install(app);
        server.server().db().set("remote_config/max_conn_constraint", "3");
        RemoteConfigManager config = new RemoteConfigManager();
        config.applyDefaults();
        AtomicBoolean fetched = new AtomicBoolean();
        config.fetch((upToDate, c) -> fetched.set(upToDate));
        ServerRule.await(fetched::get);
        assertEquals("3", config.getMaxConnections());

        // A new start: the process's Remote Config is new, the app's storage is kept, and a
        // signed-in user's Splash_Activity does not fetch.
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        RemoteConfigManager restarted = new RemoteConfigManager();
        restarted.applyDefaults();
        assertEquals("3", restarted.getMaxConnections());
    }
}
