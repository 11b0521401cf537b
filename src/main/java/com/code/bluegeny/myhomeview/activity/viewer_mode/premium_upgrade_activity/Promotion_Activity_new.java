/*
 * Shows a promotion web page and lets the user redeem a promo code by buying the first SKU that
 * InventoryHelper returns through Google Play Billing. Control runs from loadSkuDetails, which
 * enables the redeem button, to checkPromoCode, which looks the code up and launches the purchase,
 * then to onPurchasesUpdated, which matches the purchase to this device. From there
 * showVerifyingDialog starts the check, and PurchaseVerifyCallback maps its result into
 * handleVerifyResult. A failed check can be retried from the dialog through verifyPurchase and
 * PurchaseHandler, limited by retryCount. awaitingPurchase gates purchase updates, and
 * purchaseDone is handed to the static resultListener in onDestroy.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.premium_upgrade_activity;

import remote.DataListener;

import com.code.bluegeny.myhomeview.MainReceiverRegistry;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import com.code.bluegeny.myhomeview.firebase.model.PromoRecord;

import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;

import com.code.bluegeny.myhomeview.firebase.message.DeviceMessenger;

import com.code.bluegeny.myhomeview.billing.IapErrorHandler;
import com.code.bluegeny.myhomeview.billing.FirebaseReceiptWriter;
import com.code.bluegeny.myhomeview.billing.PurchaseResult;
import com.code.bluegeny.myhomeview.billing.PurchaseData;

import billing.AcknowledgeHelper;
import billing.InventoryHelper;
import billing.PurchaseHandler;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.billing.ReceiptValidator;

import java.util.List;

/**
 * Registered as the billing client's PurchasesUpdatedListener in loadSkuDetails, so Play Billing
 * delivers purchase results to onPurchasesUpdated on this instance.
 */
public class Promotion_Activity_new extends AppCompatActivity
        implements PurchasesUpdatedListener {

    /**
     * Built once in loadSkuDetails, then ended and set to null in onDestroy; checkPromoCode will
     * not launch a purchase while it is null.
     */
    private BillingClient billingClient;
    /**
     * Told once, when the screen is destroyed, whether a purchase completed.
     */
    public interface ResultListener {
        void onResult(boolean isPurchased);
    }
    /**
     * Static so a caller can register it before the activity exists; onDestroy invokes it and then
     * clears it, so each registration fires at most once.
     */
    public static ResultListener resultListener;

    /**
     * Set true only on the PaymentReceived or FreeTrial path of handleVerifyResult, just before
     * finish, so onDestroy reports success.
     */
    private boolean purchaseDone = false;
    private long lastClickTime = 0;

    /**
     * Replaced by the string value of the code's database entry in checkPromoCode, and written
     * with the promo usage record after a successful purchase.
     */
    private String promoCode = "None";
    /**
     * Attempt counter for verifyPurchase, reset to 1 only in onCreate, so retries from the dialog
     * and from PurchaseHandler share one limit.
     */
    private int retryCount = 1;
    private Toolbar toolbar;
    /**
     * Package-visible so PurchaseVerifyCallback can cancel the verification timeout; a new Handler
     * replaces it for each verifying dialog.
     */
    Handler timeoutHandler;
    private ProgressBar progressBar;
    /**
     * Created once with the stored user ID and reused both for the SKU query and for launching the
     * purchase.
     */
    private InventoryHelper purchaseHelper;
    /**
     * Null until the SKU query returns at least one entry; checkPromoCode returns without
     * launching while it is null.
     */
    private SkuDetails skuDetails;
    /**
     * True only between launching the purchase flow and the next handled purchase update;
     * onPurchasesUpdated ignores every update while it is false, and onCreate and onResume reset
     * it.
     */
    private boolean awaitingPurchase = false;

    private Button promoButton;

    /**
     * Builds the web view, the promo code field and the redeem button, then starts the SKU query
     * that decides whether the button can be used.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.init(this);
        CrashReporter.trace("GN_Promotion_Act", "onCreate()");
        resumed = true;
        alive = true;
        awaitingPurchase = false;

        setContentView(R.layout.activity_promotion_layout);

        toolbar = findViewById(R.id.toolbar_setting);
        toolbar.setTitle(R.string.iap_button_promotion);
        setSupportActionBar(toolbar);
        purchaseDone = false;
        retryCount = 1;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Decoded from the Base64 form supplied by URLhelper with default flags; kept final so the
        // refresh listener can reload the same address.
        final String url = new String(android.util.Base64.decode(URLhelper.PROMOTION(), 0));

        final WebView webView = findViewById(R.id.webview_promo);
        webView.getSettings().setJavaScriptEnabled(true);
        // Any resource error replaces the page with a bundled asset page, so a failed load shows
        // that local page instead.
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (view != null) {
                    view.loadUrl("file:///android_asset/not_respond.html");
                }
            }
        });
        webView.loadUrl(url);

        final SwipeRefreshLayout mySwipeRefreshLayout = findViewById(R.id.swipe_webview_layout);
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // loadUrl returns without waiting for the page, so the spinner is shown
                        // and hidden within the same call.
                        mySwipeRefreshLayout.setRefreshing(true);
                        if (webView != null && url != null) {
                            webView.loadUrl(url);
                        }
                        mySwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        final EditText text = findViewById(R.id.editText_redeem);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the field clears the previous entry.
                text.setText("");
            }
        });

        progressBar = findViewById(R.id.progressBar_check_promotion);
        progressBar.setVisibility(View.GONE);

        promoButton = findViewById(R.id.button_redeem);
        // Stays disabled until loadSkuDetails finds a SKU for a user who is not already premium.
        promoButton.setEnabled(false);

        promoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore taps within two seconds of the previous one
                if (System.currentTimeMillis() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();

                String promoString = text.getText().toString();
                // Only an empty field shows this toast; any other text, including spaces, goes to
                // checkPromoCode unchanged.
                if (promoString == null || promoString.isEmpty() || promoString.equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.promo_promocode_insert_empty), Toast.LENGTH_SHORT).show();
                }
                else
                    checkPromoCode(promoString);
            }
        });
        loadSkuDetails();
    }

    public static abstract class Launcher {
        public static void launch(Context context) {
            context.startActivity(new Intent(context, Promotion_Activity_new.class));
        }
    }

    /**
     * Static lifecycle flags shared by every instance: alive is set in onCreate and onResume and
     * cleared in onDestroy, while resumed also drops to false in onPause.
     */
    private static boolean alive = false;
    public static boolean resumed = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            CrashReporter.trace("GN_Promotion_Act", "onOptionsItemSelected() : Home Button -> finish()");
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CrashReporter.trace("GN_Promotion_Act", "onResume()");
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashReporter.trace("GN_Promotion_Act", "onResume()");
        alive = true;
        resumed = true;
        // Every resume clears awaitingPurchase; onPurchasesUpdated then ignores updates until
        // checkPromoCode launches another purchase.
        awaitingPurchase = false;
    }

    @Override
    protected void onDestroy() {
        CrashReporter.trace("GN_Promotion_Act", "onDestroy()");
        // The billing connection is closed before super.onDestroy and the field is set to null, so
        // a late lookup result in checkPromoCode cannot launch a purchase.
        if(billingClient != null)
        {
            billingClient.endConnection();
            billingClient = null;
        }
        super.onDestroy();

        // Reports the outcome once and drops the static reference, so the listener does not
        // outlive this activity.
        if (resultListener != null) {
            resultListener.onResult(purchaseDone);
            resultListener = null;
        }
        alive = false;
        resumed = false;
    }

    /**
     * Looks the code up and, when it exists, starts the Play purchase for the loaded SKU; the
     * purchase result then arrives in onPurchasesUpdated.
     */
    private void checkPromoCode(final String promoCode) {

        progressBar.setVisibility(View.VISIBLE);
        new UserDatabase().queryPromoCode(promoCode, new DataListener() {
            @Override
            public void onError(DatabaseError response) {
                CrashReporter.report("GN_Promotion_Act", response.getMessage());
            }

            @Override
            public void onResult(DataSnapshot snapshot) {
                progressBar.setVisibility(View.GONE);
                if (snapshot.exists()) {
                    // Keeps the stored value, not the typed text, for the later promo usage
                    // record.
                    Promotion_Activity_new.this.promoCode = snapshot.getValue().toString();

                    // If billing is not ready, the lookup ends silently with the progress bar
                    // already hidden.
                    if (purchaseHelper == null || skuDetails == null || billingClient == null) {
                        return;
                    }
                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    String deviceId = DeviceUtils.getDeviceId(Promotion_Activity_new.this);
                    purchaseHelper.launchPurchase(billingClient, userId, deviceId, Promotion_Activity_new.this, skuDetails);
                    // Set after launchPurchase so the resulting onPurchasesUpdated call is
                    // accepted.
                    awaitingPurchase = true;
                }
                else {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    Toast.makeText(getApplicationContext(), R.string.promo_promocode_not_exist, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs the PurchaseHandler check for an existing purchase and reports through
     * handleVerifyResult; here it is reached from the dialog's retry button and from
     * PurchaseHandler's onRetry.
     */
    final void verifyPurchase(final Purchase purchase) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Only purchases whose token contains AO-J1 and whose order ID contains GPA are checked;
        // anything else just shows the invalid purchase toast.
        if(purchase.getPurchaseToken().contains("AO-J1") && purchase.getOrderId().contains("GPA"))
        {
            // With retryCount starting at 1, calls one to four pass isLastTry false and calls five
            // and six pass true (counter 6 and 7); a seventh call returns before checking.
            if (retryCount > 6) {
                return;
            }
            retryCount++;
            boolean isLastTry = (retryCount >= 6);

            new PurchaseHandler(this).check(isLastTry, purchase, new PurchaseHandler.Listener() {
                @Override
                public void onRetry(Purchase purchase) {
                    verifyPurchase(purchase);
                }
                @Override
                public void onComplete(final PurchaseResult status, PurchaseData response)
                {
                    handleVerifyResult(purchase, status, response);
                }
            });
        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.invalid_purchase, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts on a verification status. Success records the purchase and closes the screen, other
     * known statuses log an analytics event and show a message, and a status matching no branch,
     * including null, changes nothing.
     */
    final void handleVerifyResult(Purchase purchase, final PurchaseResult status, PurchaseData response) {

        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Read once here for every branch's analytics event and for the receipt writes; the
        // acknowledgement callback reads a separate stored ID through getUserId.
        final String userId = new AppPrefs(this).getUid("GN_Promotion_Act");
        if (status == PurchaseResult.PaymentReceived || status == PurchaseResult.FreeTrial) {

            // Receipt and order ID are written before the promo usage and the local premium flags,
            // all keyed by the same user ID.
            new FirebaseReceiptWriter().savePurchase(userId, response, purchase);
            new FirebaseReceiptWriter().saveOrderId(userId, response.orderId);

            PromoRecord userProfile = new PromoRecord();
            userProfile.email = new AppPrefs(this).getEmail();
            userProfile.language = DeviceUtils.getLanguage();
            userProfile.user_name = new AppPrefs(this).getUserName();
            userProfile.purchase_date = DeviceUtils.getCurrentDate();
            new UserDatabase().savePromoUsage(userId, promoCode, userProfile, null);
            // Local entitlement flags; loadSkuDetails reads isPremium to keep the redeem button
            // disabled for premium users.
            IapManager.setPurchased(true);
            IapManager.setPremium(true);
            IapManager.setPurchaseType(response.kind);
            IapManager.setCurrency(response.priceCurrencyCode);

            MainReceiverRegistry.MainNavigator.onPurchased(this);

            // Acknowledgement runs only when purchase.getPurchaseToken() is non-empty. PurchaseChecker.setPremium
            // runs only after it completes, and only for a non-empty user ID.
            if (purchase != null) {
                if (purchase.getPurchaseToken() != null) {
                    if (!purchase.getPurchaseToken().isEmpty()) {
                        new AcknowledgeHelper().acknowledge("GN_Promotion_Act", billingClient, purchase, new AcknowledgeHelper.Callback() {
                            @Override
                            public void onFail(String message) {
                                CrashReporter.info("GN_Promotion_Act", "Billing_AcknowledgePurchase()", message);
                            }

                            @Override
                            public void onComplete() {
                                String userId = new AppPrefs(Promotion_Activity_new.this).getUserId();
                                if (userId != null && !userId.isEmpty()) {
                                    new FirebaseReceiptWriter().setPremium(userId, true);
                                }
                            }
                        });
                    }
                }
            }

            // Device message cleanup starts only after fetch completes, whether or not the task
            // succeeded, and is skipped when no user ID was stored.
            new DeviceMessenger().fetch(this, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if(userId!= null)
                        new DeviceMessenger().remove(userId);
                }
            });

            try {
                // priceAmountMicros is a string in millionths of the currency unit, so 2990000
                // logs as 2.99; a null or non-numeric value is reported instead of stopping the
                // success path.
                AnalyticsLogger.logPurchase(Double.parseDouble(response.priceAmountMicros)/(double)1000000, response.priceCurrencyCode);
            } catch(Exception e) {
                CrashReporter.exception(e);
            }

            AnalyticsLogger.logEvent("INAPP_PURCHASE", "PROMO_SUCCESS_IAP", userId);
            if (!isDestroyed() && !isFinishing()) {
                Toast.makeText(getApplicationContext(), getString(R.string.iap_successPurchase), Toast.LENGTH_SHORT).show();
            }
            // Set before finish so onDestroy passes true to resultListener.
            purchaseDone = true;
            finish();
        } else if (status == PurchaseResult.PaymentPending) {
            CrashReporter.warn("GN_Promotion_Act", "verifycomplete()", "Payment Pending");
            AnalyticsLogger.logEvent("INAPP_PURCHASE", "PENDING_IAP", userId);
            if (isDestroyed() || isFinishing()) {
                return;
            }
            Toast.makeText(getApplicationContext(), getString(R.string.iap_message5), Toast.LENGTH_SHORT).show();
        } else if (status == PurchaseResult.FailedVeryfyReceipt) {
            CrashReporter.warn("GN_Promotion_Act", "verifycomplete()", "Failed Purchase Verified Receipt");
            AnalyticsLogger.logEvent("INAPP_PURCHASE", "FAILVERIFY_IAP", userId);
            if (isDestroyed() || isFinishing()) {
                return;
            }
            Toast.makeText(getApplicationContext(), getString(R.string.iap_message2), Toast.LENGTH_SHORT).show();
        } else if (status == PurchaseResult.error) {
            CrashReporter.warn("GN_Promotion_Act", "verifycomplete()", "Failed Purchase Verified Error");
            AnalyticsLogger.logEvent("INAPP_PURCHASE", "ERROR_IAP", userId);
            if (isDestroyed() || isFinishing()) {
                return;
            }
            Toast.makeText(getApplicationContext(), getString(R.string.iap_message3), Toast.LENGTH_SHORT).show();
        } else if (status == PurchaseResult.FailedVerifyDeveloperPayload) {
            CrashReporter.warn("GN_Promotion_Act", "verifycomplete()", "Failed Verify DeveloperPayload");
            AnalyticsLogger.logEvent("INAPP_PURCHASE", "FAIL_DEVELOPERPAYLOAD", userId);
            if (isDestroyed() || isFinishing()) {
                return;
            }
            Toast.makeText(getApplicationContext(), getString(R.string.iap_message3), Toast.LENGTH_SHORT).show();
        } else if (status == PurchaseResult.userCanceled) {
            AnalyticsLogger.logEvent("INAPP_PURCHASE", "CANCEL_IAP", userId);
            Toast.makeText(getApplicationContext(), getString(R.string.Google_Iap_1), Toast.LENGTH_SHORT).show();
        } else if (status == PurchaseResult.AleadyOwned) {
            AnalyticsLogger.logEvent("INAPP_PURCHASE", "ALREADYOWN_IAP", userId);
            if (isDestroyed() || isFinishing()) {
                return;
            }
            SweetDialog dialog = new SweetDialog(this, 3);
            dialog.setContentText(R.string.already_purchsase_warning);
            dialog.setShowCancel(false);
            dialog.setConfirmButton(R.string.alert_ok, new SweetDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetDialog sweetAlertDialog) {
                    final String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch ( android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        DeviceUtils.log("GN_Promotion_Act", "onPurchasesUpdated()");
        if (!awaitingPurchase) {
            return;
        }
        // A null result returns before awaitingPurchase is cleared.
        if(billingResult == null)
            return;

        int response = billingResult.getResponseCode();
        String responseString = billingResult.getDebugMessage();
        if (response == BillingClient.BillingResponseCode.OK) {
            if(list!= null) {
                // Only accept a purchase that was made for this device
                String deviceToken = list.get(0).getAccountIdentifiers().getObfuscatedAccountId();
                String userDeviecToken = DeviceUtils.getDeviceId(Promotion_Activity_new.this);

                boolean verifiedToken = false;
                // A missing account ID never matches, so no verification starts.
                if (null != deviceToken && userDeviecToken.equals(deviceToken)) {
                    verifiedToken = true;
                }

                if (list != null && list.size() > 0 && verifiedToken) {
                    showVerifyingDialog(list.get(0));
                }
            }
        } else if (response == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (isActive()) {
                Toast.makeText(getApplicationContext(), R.string.Google_Iap_1, Toast.LENGTH_SHORT).show();
            }
        }
        // Cleared after any non-null result, so only one update is handled per launched purchase.
        awaitingPurchase = false;
    }

    private boolean isActive() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Writes the static listener; it must be registered before the screen is destroyed, because
     * onDestroy fires it and then clears it.
     */
    public static void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    /**
     * Shows a non-cancellable progress dialog, arms a timeout and starts receipt verification;
     * PurchaseVerifyCallback cancels the timeout and updates this same dialog.
     */
    private void showVerifyingDialog(Purchase purchase) {
        final SweetDialog dialog = new SweetDialog(this, 5);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitleText(R.string.verify_iap_dialog_title);
        dialog.setContentText(R.string.verify_iap_dialog_text);
        dialog.setButtonsVisible(false);

        dialog.show();
        timeoutHandler = new Handler();
        // If the dialog is still visible after 30000 ms (30 s), it is closed with a timeout toast.
        // A late result still reaches handleVerifyResult, but its dialog updates are skipped.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    String userId = new AppPrefs(Promotion_Activity_new.this).getUid("GN_Promotion_Act");
                    AnalyticsLogger.logEvent("INAPP_PURCHASE", "TIMEOUT_VERIFY_IAP", userId);
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.verify_timeout, Toast.LENGTH_LONG).show();
                    CrashReporter.warn("GN_Promotion_Act", "Handler().postdelay", "force dialog Missed due to long processing time");
                }
            }
        }, 30000);

        new ReceiptValidator().verify(this, purchase, new PurchaseVerifyCallback(this, purchase, dialog));
    }

    /**
     * Builds the billing client on first use, with this activity as purchase listener and pending
     * purchases enabled. It then queries SKUs and enables the redeem button only when a SKU exists
     * and the user is not premium.
     */
    private void loadSkuDetails()
    {
        if(billingClient== null)
            billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

        progressBar.setVisibility(View.VISIBLE);
        // The user ID is fixed when InventoryHelper is first created; later calls reuse that
        // helper.
        String userId = new AppPrefs(this).getUserId();
        if (purchaseHelper == null) {
            purchaseHelper = new InventoryHelper(userId);
        }
        purchaseHelper.querySkuDetails(billingClient, new InventoryHelper.QueryCallback() {
            @Override
            public void onSuccess(final List<SkuDetails> skus) {
                DeviceUtils.log("GN_Promotion_Act", "onSuccess()");
                if (!isActive()) return;
                // View updates are posted to the main thread rather than relying on the callback's
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty or null list clears skuDetails, which keeps the button disabled
                        // and blocks checkPromoCode.
                        if(skus!= null && skus.size()> 0)
                            skuDetails = skus.get(0);
                        else
                            skuDetails = null;
                        if (IapManager.isPremium() || skuDetails == null) {
                            promoButton.setEnabled(false);
                        } else {
                            skuDetails = skus.get(0);
                            promoButton.setEnabled(true);
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFail(final String error) {
                if (!isActive()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        CrashReporter.error("GN_Promotion_Act", "onFail()", error);
                        IapErrorHandler.showError(Promotion_Activity_new.this, "Failed to query inventory: " + error, null);
                    }
                });
            }


        });
    }
}
