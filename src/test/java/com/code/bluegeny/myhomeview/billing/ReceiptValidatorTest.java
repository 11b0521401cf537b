/*
 * Signs a user in, stores its uid in AppPrefs under user_id, and passes a purchase built from JSON
 * to ReceiptValidator.validate. The callback's boolean is captured and awaited. It must be false,
 * and the error_call_data toast must be shown.
 */
package com.code.bluegeny.myhomeview.billing;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.util.DeepLinkData;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import standin.ServerRule;

/** The receipt server knows no paid purchase, so a purchase is reported unverified. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceiptValidatorTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void anUnpaidPurchaseIsReportedUnverified() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().signInWithCredential(null);
        // The uid is read right after the sign-in call, so the current user must be set by then.
        new AppPrefs(context).putString("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The purchase carries only a product id and a purchase token.
        DeepLinkData purchase = new DeepLinkData("{\"productId\":\"sku_month\",\"purchaseToken\":\"token-1\"}");

        // Stays null until the callback runs, which is what the await below tests for.
        AtomicReference<Boolean> valid = new AtomicReference<>();
        new ReceiptValidator().validate(context, purchase, (ok, data) -> valid.set(ok));
        ServerRule.await(() -> valid.get() != null);
        assertEquals(false, valid.get());
        assertEquals(context.getString(R.string.error_call_data), ShadowToast.getTextOfLatestToast());
    }
}
