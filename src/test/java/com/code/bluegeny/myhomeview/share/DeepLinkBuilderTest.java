/*
 * Builds a share-connect link on the owner's phone, then hands that link to d.b().a and checks the
 * parameters its callback gets. The owner's email in AppPrefs and the camera's gcm id, id and name
 * passed to buildShareConnectLink should all come back as named parameters, together with the
 * command and the clicked flag. The link passes between the two steps only through the system
 * property standin.branch.link, which is set once the link exists and cleared after each test.
 */
package com.code.bluegeny.myhomeview.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import io.branch.referral.d;
import io.branch.referral.f;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import standin.ServerRule;

/**
 * The share-connect link that the owner's phone makes carries the camera's data: a phone opened
 * with it gets that data from its Branch session, as the splash screen stores it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeepLinkBuilderTest {
    @Rule public ServerRule server = new ServerRule();

    @After
    public void noLink() {
        // Clearing the property keeps this test's link from reaching a later test.
        System.clearProperty("standin.branch.link");
    }

    @Test
    public void shareConnectLinkGivesTheCameraToThePhoneOpenedWithIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The owner's email is expected back as the link's email parameter.
        new AppPrefs(context).putString("user_email", "owner@example.com");

        String link = new DeepLinkBuilder().buildShareConnectLink(context, "standin-gcm-cam-1", "cam-1", "Living room");

        // The property must be set before the call below, because it is the only place the built
        // link is put.
        System.setProperty("standin.branch.link", link);
        AtomicReference<Object[]> session = new AtomicReference<>();
        // The callback stores params and error together in one array, so the await below ends on
        // either outcome; index 0 holds the params and index 1 the error.
        d.b().a((JSONObject params, f error) -> session.set(new Object[] {params, error}), null, null);
        ServerRule.await(() -> session.get() != null);
        // The error must be null before the params are read.
        assertNull(session.get()[1]);
        JSONObject params = (JSONObject) session.get()[0];
        assertEquals(true, params.getBoolean("+clicked_branch_link"));
        assertEquals("user_share_connect", params.getString("command"));
        assertEquals("cam-1", params.getString("macaddress"));
        assertEquals("standin-gcm-cam-1", params.getString("gcmid"));
        assertEquals("Living room", params.getString("device_name"));
        assertEquals("owner@example.com", params.getString("email"));
    }
}
