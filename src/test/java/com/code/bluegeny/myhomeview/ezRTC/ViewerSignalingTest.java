/*
 * Plays a viewer's connect through EzRtcManager against the ServerRule's local database server,
 * and plays the camera's side through HTTP PUTs. Setup signs in and writes the user id and the
 * viewer's push registration id where the app reads them. The test checks that connectViaSignaling
 * leaves a CCTV_CONNECT request on the camera's premium_connect node and queues a wake-up push for
 * the camera's token. It then writes an offer and a candidate back to back on the viewer's
 * signaling node and scans the server's write log for an answer on the camera's node. Teardown
 * disposes the session, releases both managers and waits for ConnectionGate.ready.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import standin.Db;
import standin.Http;
import standin.Json;
import standin.ServerRule;

/**
 * The viewer's side of a connect: its request reaches the camera's node (and a wake-up push its
 * token), and the camera's offer, followed at once by its first candidate on the same signaling
 * node, is answered on the camera's node. The camera phone is stood in for by its writes to the
 * stand-in server, as its database client makes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewerSignalingTest {
    @Rule public ServerRule server = new ServerRule();

    /**
     * A fixed offer with an audio section and a data-channel section. The lines are joined with
     * CRLF, and the trailing empty element makes the text end with a line break as SDP requires.
     */
    private static final String OFFER_SDP = String.join("\r\n",
            "v=0", "o=- 1 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0 1", "a=msid-semantic: WMS ARDAMS",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=rtcp:9 IN IP4 0.0.0.0",
            "a=ice-ufrag:EsOY", "a=ice-pwd:GVhg5TEMduP40uEgyMwgJnyv",
            "a=fingerprint:sha-256 85:A6:AD:E2:79:91:B1:A5:9C:A6:78:66:F4:A8:CA:37:7E:BC:7F:4D:6C:36:CC:8F:EE:61:57:61:55:57:63:61",
            "a=setup:actpass", "a=mid:0", "a=sendrecv", "a=rtcp-mux", "a=rtpmap:111 opus/48000/2",
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel", "c=IN IP4 0.0.0.0",
            "a=ice-ufrag:EsOY", "a=ice-pwd:GVhg5TEMduP40uEgyMwgJnyv",
            "a=fingerprint:sha-256 85:A6:AD:E2:79:91:B1:A5:9C:A6:78:66:F4:A8:CA:37:7E:BC:7F:4D:6C:36:CC:8F:EE:61:57:61:55:57:63:61",
            "a=setup:actpass", "a=mid:1", "a=sctp-port:5000", "");

    @Test
    public void connectRequestReachesTheCameraAndItsOfferIsAnswered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ANDROID_ID is "view1", so the app treats this phone as the viewer device whose signaling
        // node the camera writes to.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "view1");
        FirebaseAuth.getInstance().signInWithCredential(null);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The account id is stored under "user_id" so that the app's preferences and the signed-in
        // user name the same account.
        new AppPrefs(context).putString("user_id", uid);
        // The registration id saved under the GCM_Register_ID key must come back in the request as
        // GCMREG_ID, as asserted below.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.GCM_Register_ID), "standin-gcm-view1").apply();
        Db db = server.server().db();

        EzRtcManager viewer = new EzRtcManager();
        // Every check after this call waits on the server's state, because the request and the
        // push are written asynchronously.
        assertTrue(viewer.connectViaSignaling(context, false, uid, "view1", "cam1", "standin-gcm-cam1", "cam1", true));

        ServerRule.await(() -> db.get("users/" + uid + "/devices/cam1/premium_connect") != null);
        JSONObject request = new JSONObject((String) db.get("users/" + uid + "/devices/cam1/premium_connect"));
        assertEquals("CCTV_CONNECT", request.getString("COMMAND"));
        assertEquals("view1", request.getString("FROM"));
        assertEquals("standin-gcm-view1", request.getString("GCMREG_ID"));
        ServerRule.await(() -> db.get("push_queue/standin-gcm-cam1") != null);
        // The push-queue node maps generated keys to messages, and the test takes the first one.
        // Its data.message must be the doze wake-up header.
        Map<?, ?> push = (Map<?, ?>) ((Map<?, ?>) db.get("push_queue/standin-gcm-cam1")).values().iterator().next();
        assertEquals("HEADER_DOZEWAKEUP", ((Map<?, ?>) push.get("data")).get("message"));

        // The camera's offer and, at once, its first candidate: each write replaces the last on the viewer's node.
        long before = db.version();
        // The offer and the candidate both target this node with no pause between the two PUTs, so
        // the viewer has to act on the offer's change event before the candidate overwrites it.
        String node = "/db/users/" + uid + "/devices/view1/signaling";
        JSONObject offer = new JSONObject().put("type", "offer")
                .put("payload", new JSONObject().put("type", "offer").put("sdp", OFFER_SDP));
        JSONObject candidate = new JSONObject().put("type", "candidate").put("payload", new JSONObject()
                .put("label", 0).put("id", "0").put("candidate", "candidate:1 1 udp 2113937151 127.0.0.1 50000 typ host generation 0"));
        Http.call("PUT", node, Json.write(offer.toString()), 5000);
        Http.call("PUT", node, Json.write(candidate.toString()), 5000);

        // Each of the viewer's writes replaces the last on the camera's node: look for the answer among them.
        ServerRule.await(() -> answered(db, before, "users/" + uid + "/devices/cam1/signaling"));

        // The shared session is disposed with an empty callback before the singleton manager and
        // the viewer manager are released.
        EzRtcManager2.getInstance().getSession().dispose(() -> { });
        EzRtcManager2.getInstance().release();
        viewer.release();
        // The test ends only when ConnectionGate.ready is set again after the teardown.
        ServerRule.await(() -> ConnectionGate.ready);
    }

    @SuppressWarnings("unchecked")
    private static boolean answered(Db db, long since, String cameraNode) {
        try {
            for (Object w : (List<Object>) db.changesSince(since, 0).get("writes")) {
                List<Object> write = (List<Object>) w;
                if (write.get(1).equals(cameraNode) && String.valueOf(write.get(2)).contains("\"type\":\"answer\"")) {
                    return true;
                }
            }
            return false;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
