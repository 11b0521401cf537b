/*
 * Signs in with FirebaseAuth, asks IceServerFetcher for the combined ICE server list of that uid
 * and waits until the callback has delivered a list. The checks fix the list's order and content
 * against the ServerRule server: every URI carries its port, the TURN username ends with the uid,
 * and the first and last entries share one password.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.PeerConnection;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.ServerRule;

/** The combined ICE server list of the server becomes the TURN servers of both sections. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IceServerFetcherTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void combinedListGivesTheTurnServersOfThisMachine() throws Exception {
        FirebaseAuth.getInstance().signInWithCredential(null);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        AtomicReference<List<PeerConnection.IceServer>> servers = new AtomicReference<>();
        // Only the list is kept; the AtomicReference carries it from the callback to the waiting
        // test.
        new IceServerFetcher().fetchCombinedIceServers(uid, (success, response, list) -> servers.set(list));
        ServerRule.await(() -> servers.get() != null);

        // Every expected URI is built from this test server's port, so the list must point at the
        // server started for this test.
        String at = "127.0.0.1:" + server.server().port();
        List<PeerConnection.IceServer> list = servers.get();
        // Four entries come out: two TURN URIs from the first section, whose STUN entry is
        // skipped, then the second section's STUN and TURN entries.
        assertEquals(4, list.size()); // ap: its two TURN urls (its STUN entry is skipped); tw: STUN and TURN
        assertEquals("turn:" + at + "?transport=udp", list.get(0).uri);
        assertEquals("turn:" + at + "?transport=tcp", list.get(1).uri);
        assertEquals("stun:" + at, list.get(2).uri);
        // The username ends with a colon and the uid, and the first and last entries carry the
        // same password.
        assertTrue(list.get(0).username.endsWith(":" + uid));
        assertEquals(list.get(0).password, list.get(3).password);
    }
}
