/*
 * Performs one read of a user's receipt node at users/<accountName>/buy_receipt in the Firebase
 * Realtime Database and hands the snapshot, or the cancellation error, to the caller's listener.
 */
package com.code.bluegeny.myhomeview.billing;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseReceiptObserver {
    private static String tag = "GN_Iap_FB_Check";

    public void observeReceipt(String accountName, ValueEventListener changeListener) {
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(accountName)
                .child("buy_receipt")
                .addListenerForSingleValueEvent(changeListener);
    }
}
