/*
 * Runs IabHelper setup, then starts an inventory query with an InventoryListener from inside the
 * setup callback, once setup has reported. Each InventoryCallback method that is reached is
 * recorded. Idling the main looper delivers the results. The test expects exactly one onNoPurchase
 * and nothing else.
 */
package com.code.bluegeny.myhomeview.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.code.bluegeny.myhomeview.util.DeepLinkData;
import com.code.bluegeny.myhomeview.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The subscription check at start (IapManager.queryInventory's steps) finds no purchase on the unpaid store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InventoryListenerTest {

    @Test
    public void theUnpaidStoreReportsNoPurchase() {
        final Context context = RuntimeEnvironment.getApplication();
        final List<String> heard = new ArrayList<>();
        final InventoryListener.InventoryCallback callback = new InventoryListener.InventoryCallback() {
            @Override public void onNoPurchase() { heard.add("none"); }
            @Override public void onPurchaseVerified(DeepLinkData p) { heard.add("verified"); }
            @Override public void onPurchaseUnverified(DeepLinkData p) { heard.add("unverified"); }
            @Override public void onPurchaseCancelled(DeepLinkData p) { heard.add("cancelled"); }
            @Override public void onPurchaseExpired(DeepLinkData p) { heard.add("expired"); }
        };
        final IabHelper helper = new IabHelper(context, "licence key");
        // The setup result is not checked; the query runs whatever setup reports.
        helper.startSetup(result -> {
            try {
                helper.queryInventoryAsync(new InventoryListener(context, helper, callback));
            } catch (IabHelper.IabAsyncInProgressException e) {
                // A query already in progress is rethrown as an AssertionError rather than
                // ignored.
                throw new AssertionError(e);
            }
        });
        // Runs queued main-thread work so the setup and query callbacks reach heard before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("none"), heard);
    }
}
