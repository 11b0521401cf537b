/*
 * Checks a purchase against a server. It fetches a token, decodes the endpoint URL, posts the
 * token, user id, package name, product id and purchase token as a form body, and parses the JSON
 * reply. A SUCCESS reply becomes a PurchaseData built from the RESPONSE object plus fields of the
 * purchase itself. A FAIL reply or any exception shows a toast and reports false with null data.
 * verify routes a Play Billing purchase through the same path.
 */
package com.code.bluegeny.myhomeview.billing;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.WebPOST.PostRequestTask;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.TokenFetcher;
import com.code.bluegeny.myhomeview.util.DeepLinkData;

import org.json.JSONObject;

public class ReceiptValidator {
    private static String logTag ="GN_ValidateIap";
    /**
     * Holds the callback for the request in flight. A second validate on the same instance before
     * the first answers replaces it, and the first answer then goes to the new callback.
     */
    private ValidationCallback callback;

    public interface ValidationCallback {
        void onValidated(boolean valid, PurchaseData data);
    }

    /**
     * Calls at most once per stored callback and then drops it, so further answers are ignored.
     */
    private void notifyCallback(boolean valid, PurchaseData data) {
        if (callback != null) {
            callback.onValidated(valid, data);
            callback = null;
        }
    }

    /**
     * Returns right away; the answer arrives later through cb, after the token fetch and the POST
     * complete. cb is only reached from onToken, so if no token is delivered, cb is never called.
     */
    public void validate(final Context context, final DeepLinkData purchase, final ValidationCallback cb) {// 서버에 구매정보 전달
        CrashReporter.logField(logTag,"validate_Iap()");
        this.callback = cb;

        TokenFetcher fetcher = new TokenFetcher();
        fetcher.fetchToken(new TokenFetcher.TokenCallback() {
            @Override
            public void onToken(String token) {
                String tmpUrl = URLhelper.VerifyIapURL();
                // URLhelper supplies the address Base64-encoded, and flag 0 is Base64.DEFAULT.
                tmpUrl = new String(Base64.decode(tmpUrl,0));

                String token_part = "tokenid=" + token;
                String appsuid_part = "uid=" + new AppPrefs(context).getUserIdOrExit();
                String packagename_part = "package_name=" + context.getPackageName();
                String productid_part = "productid=" + purchase.getProductId();
                String purchase_part = "purchase_token=" + purchase.getPurchaseToken();

                // The parts are joined with & in this fixed order. For example, token T and user U
                // give "tokenid=T&uid=U&package_name=...".
                String body_send = token_part + "&" + appsuid_part + "&" + packagename_part + "&" + productid_part + "&" + purchase_part;

                PostRequestTask task = new PostRequestTask(body_send) {
                    @Override
                    protected void onPostExecute(Object o) {
                        this.handleResult((String) o);

                    }

                    @Override
                    protected void handleResult(String result) {
                        try {

                            JSONObject root = new JSONObject(result);
                            // getString throws JSONException when RESULT is missing, and the catch
                            // below turns that into a false result. A RESULT other than SUCCESS or
                            // FAIL calls nothing, and the caller gets no answer.
                            String reply = root.getString("RESULT");

                            // 영수증 받고, 영수증 전달하여 서버 응답 O
                            if (reply.equals("SUCCESS")) {
                                JSONObject receiptJS = root.getJSONObject("RESPONSE");
                                PurchaseData data = new PurchaseData();
                                // Each of these eight keys is required. A missing one throws, and
                                // the whole reply is then reported as failed.
                                data.kind = receiptJS.getString("kind");
                                data.startTimeMillis = receiptJS.getString("startTimeMillis");
                                data.expiryTimeMillis = receiptJS.getString("expiryTimeMillis");
                                data.autoRenewing = receiptJS.getString("autoRenewing");
                                data.priceCurrencyCode = receiptJS.getString("priceCurrencyCode");
                                data.priceAmountMicros = receiptJS.getString("priceAmountMicros");
                                data.countryCode = receiptJS.getString("countryCode");
                                data.developerPayload = receiptJS.getString("developerPayload");


                                if (purchase.getProductId() != null ||
                                        purchase.getProductId().isEmpty() == false) {
                                    data.productId = purchase.getProductId();
                                }

                                if (purchase.getOrderId() != null ||
                                        purchase.getOrderId().isEmpty() == false) {
                                    data.orderId = purchase.getOrderId();
                                }

                                if (purchase.getPurchaseToken() != null ||
                                        purchase.getPurchaseToken().isEmpty() == false) {
                                    data.purchaseToken = purchase.getPurchaseToken();
                                }

                                // The purchase time is copied as a decimal string; for example,
                                // 1500 becomes "1500".
                                data.purchaseTime = "" + purchase.getPurchaseTime();

                                // These three keys are optional and stay unset when absent.
                                // Callers map paymentState to a result, so a reply without it
                                // leaves it null.
                                if(receiptJS.has("cancelReason"))
                                    data.cancelReason = receiptJS.getString("cancelReason");

                                if(receiptJS.has("paymentState"))
                                    data.paymentState = receiptJS.getString("paymentState");

                                if(receiptJS.has("userCancellationTimeMillis"))
                                    data.userCancellationTimeMillis = receiptJS.getString("userCancellationTimeMillis");

                                notifyCallback(true, data);

                            }
                            // 영수증 받고, 영수증 전달하여 서버 응답 X
                            else if (reply.equals("FAIL")) {
                                // A FAIL reply without REASON throws here and ends in the catch,
                                // which still shows a toast and reports false.
                                String reason = root.getString("REASON");
                                CrashReporter.reportPairTrace(logTag,"validate_Iap() FAIL ","REASON = " + reason);

                                Toast.makeText(context, context.getString(R.string.error_call_data), Toast.LENGTH_SHORT).show();
                                notifyCallback(false, null);

                            }
                        } catch (Exception e) {// 통신중 문제 발생
                            // Any exception while parsing is logged, recorded, shown as a toast
                            // and reported as false.
                            CrashReporter.logJson(logTag,"validate_Iap() Exception ","REASON = " + e.getMessage());
                            CrashReporter.recordException(e);

                            Toast.makeText(context, context.getString(R.string.error_call_data), Toast.LENGTH_SHORT).show();
                            notifyCallback(false, null);

                        }
                    }
                };

                task.execute(tmpUrl);
            }
        });

    }

    // Under the names the newer version's screens call (billing.PurchaseVerifier): a Play Billing
    // purchase is checked as its JSON, like the IabHelper ones.
    public interface Callback {
        void onResult(boolean success, PurchaseData response);
    }

    /**
     * The JSON from getOriginalJson is parsed into DeepLinkData. If that parsing throws,
     * validation is skipped and cb gets false with null data.
     */
    public void verify(Context context, com.android.billingclient.api.Purchase purchase, final Callback cb) {
        try {
            validate(context, new DeepLinkData(purchase.getOriginalJson()), (valid, data) -> cb.onResult(valid, data));
        } catch (org.json.JSONException e) {
            CrashReporter.recordException(e);
            cb.onResult(false, null);
        }
    }
}
