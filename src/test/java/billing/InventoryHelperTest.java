package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The Play Billing client of Promotion_Activity_new on a machine without the Play Store: its
 * connection fails by the library's own path, so no product loads and no purchase can start.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryHelperTest {
    @Test
    public void withoutThePlayStoreTheProductQueryFails() {
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener((result, purchases) -> { throw new AssertionError("no purchase update expected"); })
                .enablePendingPurchases().build();
        final String[] failure = new String[1];
        final int[] successes = new int[1];
        new InventoryHelper("user").querySkuDetails(client, new InventoryHelper.QueryCallback() {
            @Override public void onSuccess(List<SkuDetails> skus) { successes[0]++; }
            @Override public void onFail(String error) { failure[0] = error; }
        });
        for (int i = 0; i < 50 && failure[0] == null && successes[0] == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        assertEquals(0, successes[0]);
        assertNotNull(failure[0]);
        assertTrue(failure[0], failure[0].startsWith(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE + " ")
                || failure[0].startsWith(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE + " ")
                || failure[0].startsWith("Billing service disconnected"));
        client.endConnection();
    }
}
