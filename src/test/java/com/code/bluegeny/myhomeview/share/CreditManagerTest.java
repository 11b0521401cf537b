/*
 * Checks that a user's credits go to the server and come back through CreditManager. The signed-in
 * account's uid is stored first, then setCredit, sumCredit and getCredit run in that order, and
 * each call's callback is waited for before the next starts. The final read is only right if the
 * first two calls finished in this order.
 */
package com.code.bluegeny.myhomeview.share;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import standin.ServerRule;

/** The user's credits are kept by the credit server: set, then summed, then read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CreditManagerTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void setAndSummedCreditsAreReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().signInWithCredential(null);
        // The uid goes into AppPrefs under user_id before any credit call is made.
        new AppPrefs(context).putString("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid());

        // One reference takes each callback's result in turn; getAndSet(null) empties it, so the
        // next await waits for a new result and not the earlier true.
        AtomicReference<Object> done = new AtomicReference<>();
        new CreditManager().setCredit(context, 5, done::set);
        ServerRule.await(() -> done.get() != null);
        assertEquals(true, done.getAndSet(null));

        new CreditManager().sumCredit(context, 3, done::set);
        ServerRule.await(() -> done.get() != null);
        assertEquals(true, done.getAndSet(null));

        new CreditManager().getCredit(context, done::set);
        ServerRule.await(() -> done.get() != null);
        // Setting 5 and then adding 3 gives 5 + 3 = 8.
        assertEquals(8, done.get());
    }
}
