package com.code.bluegeny.myhomeview.gcm;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import standin.Db;
import standin.ServerRule;

/**
 * A viewer's restart command goes out through the app's GCM send task (the Google GCM hosts can't
 * be reached here, so it takes the web relay) and the push relay holds it for the camera's token
 * only, with the viewer's own token as sender.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GcmMessageSenderTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void restartCommandIsHeldForTheCameraTokenOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().signInWithCredential(null);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        new AppPrefs(context).putString("user_id", uid);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.GCM_Register_ID), "standin-gcm-viewer-1").apply();

        new GcmMessageSender(context).sendRestart(context, "standin-gcm-cam-1", "4321");

        Db db = server.server().db();
        ServerRule.await(() -> db.get("push_queue") != null);
        Map<?, ?> queue = (Map<?, ?>) db.get("push_queue");
        assertEquals("held for the camera only", java.util.Set.of("standin-gcm-cam-1"), queue.keySet());
        Map<?, ?> messages = (Map<?, ?>) queue.get("standin-gcm-cam-1");
        assertEquals(1, messages.size());
        Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) messages.values().iterator().next()).get("data");
        assertEquals("HEADER_RESTART", data.get("message"));
        assertEquals("standin-gcm-viewer-1", data.get("senderid"));
        assertEquals(uid, data.get("uid"));
        assertEquals("4321", data.get("DEVICE_PIN"));
    }
}
