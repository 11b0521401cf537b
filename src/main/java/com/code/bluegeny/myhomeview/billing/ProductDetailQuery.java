/*
 * Loads the product ids from remote config and asks the helper for their store details, split into
 * in-app and subscription lists. If the ids cannot be read, an alert is shown instead. Its button
 * logs the event and clears the app data.
 */
package com.code.bluegeny.myhomeview.billing;

import android.content.Context;
import android.content.DialogInterface;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.dialog.AlertDialogHelper;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;
import com.code.bluegeny.myhomeview.util.IabHelper;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailQuery {
    private IabHelper helper;
    private Context context;
    private static String logTag = "GN_Iap_QueryProductDetail";

    public ProductDetailQuery(IabHelper helper ,Context context) {
        this.helper = helper;
        this.context = context;
    }

    public void queryDetails( IabHelper.QueryInventoryFinishedListener listener) {
        List<String> productList = new RemoteConfigManager().getProductIds();
        if (productList == null) {
            //Unable to read remote product
            AlertDialogHelper alert = new AlertDialogHelper(context);
            alert.showAlert(context.getString(R.string.error_msg), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    CrashReporter.logField(logTag,"QueryProducDetail(): Product List = NULL");

                    DeviceUtils.clearAppData(context);
                }
            });
        } else {
            // month라는 단어가 들어있는 상품들을 SUBS로 query한다
            ArrayList<String> flist = new ArrayList<String>();
            ArrayList<String> slist = new ArrayList<String>();
            for (int i = 0; i < productList.size(); i++) {
                String subskeys = productList.get(i);
                // Any id that contains "month" anywhere, matched case-sensitively, goes to the
                // subscription list. For example, "pro_month" goes to slist and "pro_year" goes to
                // flist.
                if (subskeys.contains("month")) {
                    slist.add(subskeys);
                } else {
                    flist.add(subskeys);
                }
            }

            // 상품이 없는 경우, key insertion을 null로한다.
            if (flist.size() == 0) flist = null;
            // An empty list is passed on as null rather than as an empty list.
            if (slist.size() == 0) slist = null;

            try {
                // Uses the helper given to the constructor. If the helper is busy, an error is
                // shown and the listener gets no call.
                helper.queryInventoryDetailsAsync(true, flist, slist, listener);
            }
            catch (IabHelper.IabAsyncInProgressException e) {
                IapErrorHandler.showError(context, "Error querying inventory. Another async operation in progress.", e);
            }

        }

    }
}
