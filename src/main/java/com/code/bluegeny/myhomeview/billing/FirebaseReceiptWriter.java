/*
 * Writes and reads a user's subscription receipt in the Firebase Realtime Database, mostly under
 * users/<accountName>/buy_receipt. Single fields are replaced with setValue. Multi-field saves use
 * updateChildren, so keys missing from the map keep their stored values. The IfPresent variants
 * first read the target field once and write only when it already exists, so they never create a
 * field that is absent. premium_users/<accountName> and users/<accountName>/purchase_token lie
 * outside the receipt node. The short methods near the end forward to the longer ones with the
 * same arguments.
 */
package com.code.bluegeny.myhomeview.billing;

import com.code.bluegeny.myhomeview.firebase.model.PurchaseInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class FirebaseReceiptWriter {
    private static String tag = "GN_Iap_FB_Update";

    /**
     * Overwrites premium_state unconditionally, creating buy_receipt and the field if they are
     * absent.
     */
    public void setPremiumState(String accountName, boolean premiumState) {
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(accountName)
                .child("buy_receipt")
                .child("premium_state")
                .setValue(premiumState);
    }

    /**
     * Check-then-write across two round trips: the field is read once, and the value is written
     * back through the snapshot's own reference only if the snapshot exists. Nothing is written
     * when the field is missing, and a cancelled read leaves the value untouched.
     */
    public void setPremiumStateIfPresent(String accountName, final boolean premiumState) {
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(accountName)
                .child("buy_receipt")
                .child("premium_state")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Only overwrite an existing value
                        if ( dataSnapshot.exists() ) {
                            dataSnapshot.getRef().setValue(premiumState);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * A single-value listener is registered, so changeListener receives the current premium_state
     * once and is not called again for later changes.
     */
    public void observePremiumState(String accountName, ValueEventListener changeListener) {
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(accountName)
                .child("buy_receipt")
                .child("premium_state")
                .addListenerForSingleValueEvent(changeListener);
    }

    /**
     * autoRenewing is stored as a String, not a boolean. PremiumChecker treats only the exact text
     * "true" as renewing.
     */
    public void setAutoRenewing(String accountName, String autoRenewing) {
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(accountName)
                .child("buy_receipt")
                .child("autoRenewing")
                .setValue((Object) autoRenewing);
    }

    /**
     * Merges five receipt fields in one updateChildren call; other children of buy_receipt are
     * left as they were.
     */
    public void saveReceiptWithOrder(String accountName, String autoRenewing, boolean premiumState, String skuInfo, String state, String orderId) {
        Map<String, Object> valueUpdates = new HashMap<>();
        valueUpdates.put("autoRenewing", autoRenewing);
        valueUpdates.put("orderId", orderId);
        valueUpdates.put("premium_state", premiumState);
        valueUpdates.put("product_sku", skuInfo);
        valueUpdates.put("purchase_state", state);

        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(accountName)
                .child("buy_receipt")
                .updateChildren(valueUpdates);
    }


    /**
     * Same merge as saveReceiptWithOrder but without orderId, so a previously stored orderId
     * survives this call.
     */
    public void saveReceipt(String accountName, String autoRenewing, boolean premiumState, String skuInfo, String state) {
        Map<String, Object> valueUpdates = new HashMap<>();
        valueUpdates.put("autoRenewing", autoRenewing);
        valueUpdates.put("premium_state", premiumState);
        valueUpdates.put("product_sku", skuInfo);
        valueUpdates.put("purchase_state", state);

        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(accountName)
                .child("buy_receipt")
                .updateChildren(valueUpdates);
    }

    /**
     * Writes to the top-level premium_users node rather than users, merging name, email and
     * purchase details into premium_users/<accountName> under the keys user_names and user_email.
     */
    public void savePremiumUser(String userName, String userEmail, String accountName, String autoRenewing, String skuInfo, String state, String purchaseToken) {
        Map<String, Object> valueUpdates = new HashMap<>();
        valueUpdates.put("user_names", userName);
        valueUpdates.put("user_email", userEmail);
        valueUpdates.put("autoRenewing", autoRenewing);
        valueUpdates.put("product_sku", skuInfo);
        valueUpdates.put("purchase_state", state);
        valueUpdates.put("purchase_token", purchaseToken);
        FirebaseDatabase.getInstance().getReference()
                .child("premium_users")
                .child(accountName)
                .updateChildren(valueUpdates);
    }

    /**
     * The token goes directly under users/<accountName>, beside buy_receipt rather than inside it,
     * and replaces any earlier value.
     */
    public void setPurchaseToken(String accountName, String purchaseToken) {
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(accountName)
                .child("purchase_token")
                .setValue((Object) purchaseToken);
    }

    /**
     * Same existence-gated read-then-write as setPremiumStateIfPresent, applied to the
     * autoRenewing string.
     */
    public void setAutoRenewingIfPresent(String accountName, final String autoRenewing) {
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(accountName)
                .child("buy_receipt")
                .child("autoRenewing")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Only overwrite an existing value
                        if ( dataSnapshot.exists() ) {
                            dataSnapshot.getRef().setValue((Object) autoRenewing);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Replaces only orderId inside buy_receipt and leaves the other receipt fields alone.
     */
    public void writeOrderId(String accountName, String orderId) {
        FirebaseDatabase.getInstance().getReference()
                .child("users").child(accountName).child("buy_receipt").child("orderId").setValue((Object) orderId);
    }

    /**
     * Copies fields from purchaseData into a PurchaseInfo, setting premium_state to true whatever
     * purchaseData holds, then merges purchaseInfo.toMap() into buy_receipt.
     */
    public void saveReceiptObject(String accountName, PurchaseData purchaseData) {
        PurchaseInfo purchaseInfo = new PurchaseInfo();

        purchaseInfo.premium_state = true;
        purchaseInfo.autoRenewing = purchaseData.autoRenewing;
        purchaseInfo.expire_date = purchaseData.expireDate;
        purchaseInfo.purchase_date = purchaseData.purchaseDate;
        purchaseInfo.paymentState = purchaseData.paymentState;
        purchaseInfo.orderId = purchaseData.orderId;
        purchaseInfo.cancel_reason = purchaseData.cancelReason;
        purchaseInfo.product_sku = purchaseData.productSku;
        purchaseInfo.purchase_state = purchaseData.purchaseState;

        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(accountName)
                .child("buy_receipt")
                .updateChildren(purchaseInfo.toMap());
    }

    // Delegates under the names the newer version's screens call (purchase.PurchaseChecker).
    public void savePurchase(String userId, PurchaseData data, com.android.billingclient.api.Purchase purchase) { saveReceiptObject(userId, data); }
    /**
     * Forwards to writeOrderId with the same arguments.
     */
    public void saveOrderId(String userId, String orderId) { writeOrderId(userId, orderId); }
    /**
     * Forwards to setPremiumState, which overwrites the value even when none is stored yet.
     */
    public void setPremium(String userId, boolean premium) { setPremiumState(userId, premium); }

    // Under the name the newer version's screens call (billing.PurchaseChecker): one read of premium_state.
    public void checkSubscription(String accountName, final remote.DataListener listener) {
        // Wraps observePremiumState: the single snapshot goes to listener.onResult and a cancelled
        // read goes to listener.onError.
        observePremiumState(accountName, new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { listener.onResult(snapshot); }
            @Override public void onCancelled(DatabaseError error) { listener.onError(error); }
        });
    }
}
