/*
 * Compares the purchase's developer payload with the user id stored in AppPrefs. When no user id
 * is stored, the answer is false whatever the payload.
 */
package com.code.bluegeny.myhomeview.billing;

import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.util.DeepLinkData;

public class PurchaseAccountChecker {

    private static String logTag = "GN_GoogleIAP";

    // 구매의 payload가 현재 사용자 ID와 같을 때만 같은 계정으로 본다.
    public static boolean isSameAccount(Context context, DeepLinkData purchase) {
        String payload = purchase.getDeveloperPayload();
        String userId = new AppPrefs(context).getUserId();
        return userId != null && payload.equals(userId);
    }
}
