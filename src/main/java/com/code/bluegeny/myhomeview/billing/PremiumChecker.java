/*
 * Fetches the user's stored buy_receipt through UserDatabase, copies its premium, auto-renew and
 * product fields into IapManager's static state, then reports the parsed PurchaseInfo, or a
 * database error, to a PremiumListener. The user id comes from AppPrefs. A missing node, an
 * unparsable value and a failed read each reset IapManager through resetState. The listener is
 * cleared after its first call, so one check reaches it at most once even if the database listener
 * fires again.
 */
package com.code.bluegeny.myhomeview.billing;

import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.model.PurchaseInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class PremiumChecker {
    private static String tag = "Iap_CheckPremium";

    public interface PremiumListener {
        void onReceipt(PurchaseInfo purchaseInfo);
        void onError(DatabaseError databaseError);
    }

    /**
     * Held from check until the database reply. A second check before the reply replaces it, and
     * the first listener is then never called.
     */
    private PremiumListener listener;

    public void check(Context context, PremiumListener listener) {
        this.listener = listener;
        fetchReceipt(context);
    }

    private void fetchReceipt(final Context context) {
        String userName = new AppPrefs(context).getUserIdOrExit();
        UserDatabase userDatabase = new UserDatabase();
        userDatabase.listenBuyReceipt(userName, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                CrashReporter.logField(tag, "Get_Buy_Receipt_data(): Finish Get Data");
                PurchaseInfo purchaseInfo = null;

                // A missing node and a null parse both fall through to resetState and still reach
                // the listener, which then receives a null purchaseInfo.
                if (dataSnapshot.exists()) {
                    purchaseInfo = dataSnapshot.getValue(PurchaseInfo.class);
                    if (purchaseInfo != null) {
                        // For non-premium users the premium flag is cleared first and
                        // migrateSettings runs after it.
                        if (purchaseInfo.premium_state) {
                            IapManager.setPremium(true);
                        } else {
                            IapManager.setPremium(false);
                            IapManager.migrateSettings(context);
                        }

                        // The comparison is exact and case-sensitive: only "true" turns
                        // auto-renewing on, while "TRUE", null or any other text turns it off.
                        if (purchaseInfo.autoRenewing != null && purchaseInfo.autoRenewing.equals("true"))
                            IapManager.setAutoRenewing(true);
                        else
                            IapManager.setAutoRenewing(false);

                        // Null or empty fields are skipped rather than written, so IapManager
                        // keeps whatever value it held before this fetch.
                        if (purchaseInfo.expire_date != null && !purchaseInfo.expire_date.isEmpty()) {
                            IapManager.setCurrentProductId(purchaseInfo.expire_date);
                        }

                        if (purchaseInfo.product_sku != null && !purchaseInfo.product_sku.isEmpty()) {
                            IapManager.setCurrentToken(purchaseInfo.product_sku);
                        }
                    } else {
                        // purchaseInfo is null
                        IapManager.resetState(context);
                    }
                } else {
                    // no receipt stored
                    IapManager.resetState(context);
                }

                // Nulling the listener after the call makes delivery one-shot for each check.
                if (listener != null) {
                    CrashReporter.logField(tag, "Get_Buy_Receipt_data(): Call Finish Listener");

                    listener.onReceipt(purchaseInfo);

                    listener = null;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The failure is logged and recorded, and IapManager state is reset before the
                // error reaches the listener.
                CrashReporter.logJson(tag, "Get_Buy_Receipt_data() When login, fail to get data", databaseError.getMessage());
                CrashReporter.recordException(databaseError.toException());
                IapManager.resetState(context);

                if (listener != null) {
                    listener.onError(databaseError);

                    listener = null;
                }
            }
        });
    }
}
