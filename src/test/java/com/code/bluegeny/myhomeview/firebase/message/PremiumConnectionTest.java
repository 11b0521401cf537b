/*
 * Starts the camera side's PremiumConnection listener for user u1 and device cam1, recording each
 * snapshot value as text. The first callback carries the node's state before any request: a null
 * value, recorded as "null". A PUT of a CCTV_CONNECT JSON to the premium_connect node, sent the
 * way another process's database client sends it, must produce a second callback whose text parses
 * back to the same fields. stop with the context ends the listening.
 */
package com.code.bluegeny.myhomeview.firebase.message;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Http;
import standin.Json;
import standin.ServerRule;

/**
 * The camera phone's PremiumConnection listener sees a viewer phone's connect request. The viewer
 * is another process: here its write is the HTTP PUT that its database client sends to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PremiumConnectionTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void cameraSeesTheViewersConnectRequest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "cam1");
        // The camera's account id is stored under "user_id", matching the u1 passed to start.
        new AppPrefs(context).putString("user_id", "u1");

        // A CopyOnWriteArrayList lets the listener's callbacks add entries while the test thread
        // polls the size.
        List<Object> seen = new CopyOnWriteArrayList<>();
        PremiumConnection camera = new PremiumConnection();
        camera.start("u1", "cam1", snapshot -> seen.add(String.valueOf(snapshot.getValue())));
        ServerRule.await(() -> seen.size() == 1); // the node's current value: none yet
        assertEquals("null", seen.get(0));

        JSONObject request = new JSONObject().put("FROM", "view1").put("DEVICE_PIN", "1234").put("COMMAND", "CCTV_CONNECT");
        // The body is a JSON string holding the request, so the stored value is text, which is why
        // the second entry is parsed with JSONObject.
        Http.call("PUT", "/db/users/u1/devices/cam1/premium_connect", Json.write(request.toString()), 5000);

        // Exactly two entries are expected: the initial value and one change for the single write.
        ServerRule.await(() -> seen.size() == 2);
        JSONObject got = new JSONObject((String) seen.get(1));
        assertEquals("view1", got.getString("FROM"));
        assertEquals("CCTV_CONNECT", got.getString("COMMAND"));
        camera.stop(context);
    }
}
