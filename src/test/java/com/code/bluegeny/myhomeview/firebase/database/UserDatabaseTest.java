/*
 * Exercises UserDatabase against the ServerRule's local server, with ANDROID_ID set to "cam1"
 * before each test and the user signed out after it. Reads go through the read helper, which hands
 * a listener to a listen* call, waits for the first onDataChange and converts the snapshot to the
 * requested type. Writes that give no callback, such as the counter increments and the ICE usage
 * record, are checked by polling the server's database directly.
 */
package com.code.bluegeny.myhomeview.firebase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.code.bluegeny.myhomeview.ezRTC.IceCandidatePair;
import com.code.bluegeny.myhomeview.firebase.model.ConnectCounts;
import com.code.bluegeny.myhomeview.firebase.model.DeviceProfile;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import standin.ServerRule;

/** The user record and the connect counters of UserDatabase on a local stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserDatabaseTest {
    @Rule public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        // The created profile is expected under this id: the test reads device "cam1" and expects
        // MACaddress "cam1".
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "cam1");
    }

    @After
    public void signOut() {
        // Each test starts with no signed-in user, because this runs after every test.
        FirebaseAuth.getInstance().signOut();
    }

    /** Reads a node once through a UserDatabase listen* call's listener and waits for the answer. */
    private static <T> T read(java.util.function.Consumer<ValueEventListener> listen, Class<T> type) throws Exception {
        // The value is wrapped in a one-element array, so a snapshot whose value is null still
        // counts as an answer and ends the wait. A cancelled read throws with the database's
        // message.
        final AtomicReference<Object[]> got = new AtomicReference<>();
        listen.accept(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                got.set(new Object[] {snapshot.getValue(type)});
            }

            @Override
            public void onCancelled(DatabaseError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        ServerRule.await(() -> got.get() != null);
        return type.cast(got.get()[0]);
    }

    @Test
    public void createsTheUserRecordAndReadsItBack() throws Exception {
        // A Google credential gives a user with an email, which the stored record must echo back.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("id", null));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String uid = user.getUid();
        UserDatabase db = new UserDatabase();

        AtomicBoolean written = new AtomicBoolean();
        // written becomes true only when the task succeeded, so a failed write shows up as a wait
        // that never ends.
        db.createUserProfile(context, user, task -> written.set(task.isSuccessful()));
        ServerRule.await(written::get);

        Map<?, ?> record = read(l -> db.listenUser(uid, l), Map.class);
        assertEquals(user.getEmail(), record.get("email"));
        // The credit is stored as the string "0", not as a number.
        assertEquals("0", record.get("earn_credit"));
        DeviceProfile device = read(l -> db.listenDeviceById(uid, "cam1", l), DeviceProfile.class);
        assertEquals("cam1", device.MACaddress);
        // The push registration id reads "N/A" in a newly created device profile.
        assertEquals("N/A", device.GCM_RegID);
        assertFalse(device.Camera_mode);
        assertEquals(0, read(l -> db.listenConnectCount(uid, l), ConnectCounts.class).today_connect);

        // check_date was written with the server's time: on the same day no reset is due.
        AtomicReference<Boolean> renew = new AtomicReference<>();
        // renew starts null so that the wait can tell no answer yet from a false answer; onError
        // fails the test with the message it gets.
        db.checkTodayConnectRenew(uid, new UserDatabase.OnRenewResultCallback() {
            @Override
            public void onResult(boolean isUpdateNeeded) {
                renew.set(isUpdateNeeded);
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        ServerRule.await(() -> renew.get() != null);
        assertFalse(renew.get());
    }

    @Test
    public void connectCountersCountEachIncrement() throws Exception {
        UserDatabase db = new UserDatabase();
        String counts = "users/u1/connect_count";

        db.incrementPremiumConnect("u1");
        // Each increment is awaited until it shows before the next call, so reading 2 proves that
        // two separate calls each added one.
        ServerRule.await(() -> Long.valueOf(1).equals(server.server().db().get(counts + "/premium_connect")));
        db.incrementPremiumConnect("u1");
        ServerRule.await(() -> Long.valueOf(2).equals(server.server().db().get(counts + "/premium_connect")));
        db.incrementFailConnect("u1");
        // Only the fail counter's presence is awaited here; its value of 1 is checked after the
        // read.
        ServerRule.await(() -> server.server().db().get(counts + "/fail_connect") != null);

        ConnectCounts read = read(l -> db.listenConnectCount("u1", l), ConnectCounts.class);
        assertEquals(2, read.premium_connect);
        assertEquals(1, read.fail_connect);
        assertEquals(0, read.fb_connect);
        // Counters that were never incremented must read 0 in ConnectCounts.
        assertTrue(read.total_connect == 0 && read.today_connect == 0);
    }

    @Test
    public void aConnectionReportsBothItsLocalAndItsRemoteAddress() throws Exception {
        IceCandidatePair pair = new IceCandidatePair();
        pair.localType = "local";
        pair.localAddress = "192.168.0.2:5000";
        pair.remoteType = "local";
        pair.remoteAddress = "192.168.0.3:5000";

        // The check below looks at the whole ice_address subtree as text, so it passes whatever
        // the day key is, as long as both stun_local and stun_remote appear.
        new UserDatabase().recordIceServerUsage(context, "u1", pair);

        // Both addresses are counted under the day's node (/ice_address/yyyyMMdd/<address>).
        ServerRule.await(() -> String.valueOf(server.server().db().get("ice_address")).contains("stun_local")
                && String.valueOf(server.server().db().get("ice_address")).contains("stun_remote"));
    }
}
