/*
 * Receives the end of a purchase flow and turns it into one PurchaseResult for the caller's
 * ResultCallback. Failures, and a purchase whose payload does not match the stored user id, are
 * reported at once. Otherwise a blocking progress dialog is shown while ReceiptValidator checks
 * the purchase on the server, and the validated paymentState chooses the result. A 30 second timer
 * dismisses the dialog with a toast if validation has not answered yet. The timer does not call
 * the callback, so a late answer still gets through.
 */
package com.code.bluegeny.myhomeview.billing;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.util.DeepLinkData;
import com.code.bluegeny.myhomeview.util.IabHelper;
import com.code.bluegeny.myhomeview.util.InventoryResult;

public class InventoryListener2 implements IabHelper.PurchaseFinishedListener {
    private IabHelper helper;
    private Context context;
    private ResultCallback callback;
    private static String logTag = "GN_Iap_GotInvListener";
    private Handler handler;

    public interface ResultCallback {
        void onResult(PurchaseResult result, PurchaseData data);
    }

    /**
     * Delivers at most once: the callback is dropped after the first call, so any later result is
     * ignored.
     */
    private void notifyResult(PurchaseResult result, PurchaseData data) {
        if (callback != null) {
            callback.onResult(result, data);
            callback = null;
        }
    }

    public InventoryListener2(IabHelper helper, Context context, ResultCallback callback) {
        this.helper = helper;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onPurchaseFinished(InventoryResult result, final DeepLinkData purchase) {
        // Have we been disposed of in the meantime? If so, quit.
        if (helper == null) {
            return;
        }

        // Is it a failure?
        if (result.isFailure()) {
            // Only these two failure codes get their own result: -1005 maps to userCanceled and
            // -1012 to AleadyOwned. Any other failure maps to error.
            if (result.getResponse() == -1005)
                notifyResult(PurchaseResult.userCanceled, null);
            else if (result.getResponse() == -1012)
                notifyResult(PurchaseResult.AleadyOwned, null);
            else
                notifyResult(PurchaseResult.error, null);

            return;
        }

        if (!PurchaseAccountChecker.isSameAccount(context, purchase)) {
            notifyResult(PurchaseResult.error, null);
            return;
        }

        // 구매 검증을 기다리는 Dialog
        final SweetDialog dialog = new SweetDialog(context, 5);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitleText(R.string.verify_iap_dialog_title);
        dialog.setContentText(R.string.verify_iap_dialog_text);
        dialog.setButtonsVisible(false);
        dialog.show();

        // receipt 수신이 30s 이상 걸릴 경우 강제로 에러 메시지 보냄.
        handler = new Handler();
        // Runs after 30000 ms. It acts only if the dialog is still showing and MainActivity
        // reports that it is resumed, and it never calls notifyResult.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing() && MainActivity.isResumed) {
                    AnalyticsLogger.logCustomString("INAPP_PURCHASE", "TIMEOUT_VERIFY_IAP", new AppPrefs(context).getUserIdOrExit());
                    dialog.dismiss();
                    Toast.makeText(context, LocaleText.chooseByLanguage(context, "영수증 검증에 문제가 발생하였습니다. 앱을 다시 실행해주세요.", "Problem occured during purchase receipt verification. Please restart app."), Toast.LENGTH_LONG).show();
                    CrashReporter.reportPairCrash(logTag, "Handler().postdelay", "force dialog Missed due to long processing time");
                }
            }

        }, 30000);
        ReceiptValidator validator = new ReceiptValidator();
        validator.validate(context, purchase, new ReceiptValidator.ValidationCallback() {
            @Override
            public void onValidated(boolean valid, PurchaseData data) {
                // Clears the pending timeout, and anything else posted to this handler, so it
                // cannot fire after the answer.
                if(handler != null)
                    handler.removeCallbacksAndMessages(null);

                // 영수증 검증 결과에 따른 Dialog 사라짐 처리
                dialog.dismiss();


                if(valid) {
                    // paymentState "1" gives PaymentReceived, "2" gives FreeTrial and "0" gives
                    // PaymentPending. A null or any other value sends nothing, and the caller gets
                    // no result.
                    if (data.paymentState != null) {
                        if (data.paymentState.equals("1")) {
                            notifyResult(PurchaseResult.PaymentReceived, data);
                        }
                        else if (data.paymentState.equals("2")) {
                            notifyResult(PurchaseResult.FreeTrial, data);
                        }
                        else if (data.paymentState.equals("0")) {
                            // 유료버전으로 진입하지 않도록 Inventory notification.
                            notifyResult(PurchaseResult.PaymentPending, data);
                        }
                    }
                } else {
                    // Server-to-Server receipt validation 실패
                    notifyResult(PurchaseResult.FailedVeryfyReceipt, data);

                }
            }
        });
    }
}
