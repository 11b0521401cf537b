/*
 * Prepares a signed-in phone whose AppPrefs already hold its GCM registration id and a
 * share-connect link's data under branch_data. It then starts the main screen and answers its PIN
 * dialog. The test waits until the server's push queue has an entry for the camera's gcm id, then
 * checks that entry's message and PIN. It also checks that branch_data has been removed, so the
 * link is acted on only once. The setup runs before each test, and the sign-out after it leaves
 * the next test with no user.
 */
package com.code.bluegeny.myhomeview.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import cn.pedant.SweetAlert.SweetDialog;
import standin.ServerRule;
import standin.SignedInPhone;

/**
 * A phone of another account opened with a camera's share link (Splash_Activity stored the link's
 * data): the main screen asks for the camera's PIN and sends the camera the connect request with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {
    @Rule public ServerRule server = new ServerRule();

    private SignedInPhone phone;

    @Before
    public void openedWithAShareLink() throws Exception {
        phone = new SignedInPhone(server);
        // The phone's own registration id is stored under the key named by
        // R.string.GCM_Register_ID.
        new AppPrefs(phone.app).putString(phone.app.getString(R.string.GCM_Register_ID), "standin-gcm-phone-1");
        JSONObject link = new JSONObject().put("+clicked_branch_link", true).put("command", "user_share_connect")
                .put("macaddress", "cam1").put("gcmid", "standin-gcm-cam1").put("device_name", "Hall")
                .put("user_name", "Owner").put("email", "owner@example.com");
        // The link's data is stored as indented JSON text. Its fields name the camera "cam1", its
        // gcm id and the owner.
        new AppPrefs(phone.app).putString("branch_data", link.toString(2));
    }

    @After
    public void signOut() {
        // This closes the started screens and then signs out, because FirebaseAuth keeps its user
        // in the app's storage.
        phone.signOut();
    }

    @Test
    public void thePinPromptSendsTheCameraTheConnectRequest() throws Exception {
        MainActivity main = phone.main();
        // The PIN dialog must already be showing once the main screen is set up.
        SweetDialog prompt = main.getCurrentDialog();
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.editText_connect_PIN_NUMER)).setText("4321");
        prompt.findViewById(R.id.confirm_button).performClick();

        SignedInPhone.await(() -> phone.db("push_queue/standin-gcm-cam1") != null);
        // The queue entry for the camera's gcm id is a map of pushes, and only its first value is
        // checked.
        Map<?, ?> push = (Map<?, ?>) ((Map<?, ?>) phone.db("push_queue/standin-gcm-cam1")).values().iterator().next();
        Map<?, ?> data = (Map<?, ?>) push.get("data");
        // The message is the RTC connect header followed by this phone's id "phone-1", the
        // ANDROID_ID that SignedInPhone sets.
        assertEquals("HEADER_RTC_CONNECT,phone-1", data.get("message"));
        assertEquals("4321", data.get("DEVICE_PIN"));
        assertEquals(null, new AppPrefs(phone.app).getString("branch_data", null));   // handled once
    }
}
