package com.code.bluegeny.myhomeview.activity.viewer_mode.premium_upgrade_activity;

import remote.ApiResponse;
import remote.ResultCallback;

import navigation.ActivityNavigator;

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
import com.code.bluegeny.myhomeview.webpost.URLhelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import util.AppLog;
import util.AppUtils;
import util.Analytics;
import util.ErrorLog;
import util.UserPrefs;

import model.UserProfile;

import repository.CameraDataRepo;

import device.DeviceDataRemover;

import purchase.DialogUtils;
import purchase.PurchaseChecker;
import purchase.PurchaseStatus;
import purchase.VerifyResponse;

import billing.AcknowledgeHelper;
import billing.InventoryHelper;
import billing.NetworkState;
import billing.PurchaseHandler;
import billing.PurchaseVerifier;

import java.util.List;

/**
 * Promotion screen. A promo code found in the repository enables the in-app purchase of the first
 * SKU returned. The result is verified, recorded and reported to resultListener when the activity
 * is destroyed.
 */
public class Promotion_Activity_new extends AppCompatActivity
        implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    public interface ResultListener {
        void onResult(boolean isPurchased);
    }
    /**
     * Static, so it outlives any one instance. onDestroy calls it once with purchaseDone and then
     * clears it, so each registered listener gets at most one result.
     */
    public static ResultListener resultListener;

    /**
     * Set true only after a verified payment or free trial, just before finish(), so onDestroy
     * reports the outcome.
     */
    private boolean purchaseDone = false;
    private long lastClickTime = 0;

    /**
     * Stays "None" until a code is found. The found value is what savePromoUsage records.
     */
    private String promoCode = "None";
    /**
     * Counts PurchaseHandler checks and is reset to 1 in onCreate. See verifyPurchase for the
     * limit.
     */
    private int retryCount = 1;
    private Toolbar toolbar;
    Handler timeoutHandler;
    private ProgressBar progressBar;
    private InventoryHelper purchaseHelper;
    private SkuDetails skuDetails;
    /**
     * Guards onPurchasesUpdated. It is true only between launching the billing flow and the next
     * handled update or onResume.
     */
    private boolean awaitingPurchase = false;

    private Button promoButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.init(this);
        AppLog.trace("GN_Promotion_Act", "onCreate()");
        resumed = true;
        alive = true;
        awaitingPurchase = false;

        setContentView(LayoutIds.activity_promotion);

        toolbar = findViewById(ViewIds.toolbar);
        toolbar.setTitle(StringIds.promotion_title);
        setSupportActionBar(toolbar);
        purchaseDone = false;
        retryCount = 1;

        if (getSupportActionBar() != null) {
            getSupportActionBar().r(true);
            getSupportActionBar().s(true);
        }

        final String url = URLhelper.getPromotionUrl();

        final WebView webView = findViewById(ViewIds.promotion_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A failed load shows the bundled not_respond page instead of the WebView error page.
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (view != null) {
                    view.loadUrl("file:///android_asset/not_respond.html");
                }
            }
        });
        webView.loadUrl(url);

        final SwipeRefreshLayout mySwipeRefreshLayout = findViewById(ViewIds.swipe_refresh_layout);
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The refresh indicator is cleared right after loadUrl is called, without
                        // waiting for the page to finish loading.
                        mySwipeRefreshLayout.setRefreshing(true);
                        if (webView != null && url != null) {
                            webView.loadUrl(url);
                        }
                        mySwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        final EditText text = findViewById(ViewIds.promo_code_input);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text.setText("");
            }
        });

        progressBar = findViewById(ViewIds.progress_bar);
        progressBar.setVisibility(View.GONE);

        promoButton = findViewById(ViewIds.promo_apply_button);
        // Stays disabled until SKU details load and the user is not already premium; see
        // loadSkuDetails.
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
                if (promoString == null || promoString.isEmpty() || promoString.equals("")) {
                    Toast.makeText(getApplicationContext(), getString(StringIds.enter_promo_code), Toast.LENGTH_SHORT).show();
                }
                else
                    checkPromoCode(promoString);
            }
        });
        // Connects billing and fetches the SKU that a promo purchase launches.
        loadSkuDetails();
    }

    public static abstract class Launcher {
        public static void launch(Context context) {
            context.startActivity(new Intent(context, Promotion_Activity_new.class));
        }
    }

    /**
     * Static flags shared by all instances. alive turns false in onDestroy; resumed follows
     * onResume and onPause.
     */
    private static boolean alive = false;
    public static boolean resumed = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AppLog.trace("GN_Promotion_Act", "onOptionsItemSelected() : Home Button -> finish()");
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.trace("GN_Promotion_Act", "onResume()");
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.trace("GN_Promotion_Act", "onResume()");
        alive = true;
        resumed = true;
        awaitingPurchase = false;
    }

    @Override
    protected void onDestroy() {
        AppLog.trace("GN_Promotion_Act", "onDestroy()");
        if(billingClient != null)
        {
            // After this, billingClient is null, which checkPromoCode treats as a reason not to
            // launch a purchase.
            billingClient.endConnection();
            billingClient = null;
        }
        super.onDestroy();

        if (resultListener != null) {
            resultListener.onResult(purchaseDone);
            resultListener = null;
        }
        alive = false;
        resumed = false;
    }

    /**
     * Looks up the code. When found, it stores the code and launches the purchase flow; otherwise
     * it shows a not-found toast. On error, only a report is sent.
     */
    private void checkPromoCode(final String promoCode) {

        progressBar.setVisibility(View.VISIBLE);
        new CameraDataRepo().queryPromoCode(promoCode, new ResultCallback() {
            @Override
            public void onError(ApiResponse response) {
                ErrorLog.report("GN_Promotion_Act", response.getMessage());
            }

            @Override
            public void onSuccess(DataSnapshot snapshot) {
                progressBar.setVisibility(View.GONE);
                if (snapshot.c()) {
                    Promotion_Activity_new.this.promoCode = snapshot.h().toString();

                    // Any of these is null when SKU details did not load or billing was torn down.
                    // The lookup then ends without a message.
                    if (purchaseHelper == null || skuDetails == null || billingClient == null) {
                        return;
                    }
                    String userId = FirebaseAuth.getInstance().e().t1();
                    // The same device ID value is compared in onPurchasesUpdated before a purchase
                    // is accepted.
                    String deviceId = AppUtils.getDeviceId(Promotion_Activity_new.this);
                    purchaseHelper.launchPurchase(billingClient, userId, deviceId, Promotion_Activity_new.this, skuDetails);
                    // Set after the launch call so onPurchasesUpdated handles the result of this
                    // flow.
                    awaitingPurchase = true;
                }
                else {
                    // The callback can arrive after the activity closes, so the toast is shown
                    // only while it is still active.
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    Toast.makeText(getApplicationContext(), StringIds.promo_code_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Re-checks a purchase through PurchaseHandler, which either asks for another round through
     * onRetry or delivers a final status. Purchases failing both substring checks are rejected
     * with a toast.
     */
    final void verifyPurchase(final Purchase purchase) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if(purchase.f().contains("AO-J1") && purchase.c().contains("GPA"))
        {
            // The check comes before the increment, so starting from 1 at most six checks run per
            // instance. isLastTry is true on the fifth and sixth; a seventh call returns at once.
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
                public void onComplete(final PurchaseStatus status, VerifyResponse response)
                {
                    handleVerifyResult(purchase, status, response);
                }
            });
        }
        else
        {
            Toast.makeText(getApplicationContext(), StringIds.invalid_purchase, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns a verification status into side effects. It does nothing once the activity is
     * finishing or destroyed.
     */
    final void handleVerifyResult(Purchase purchase, final PurchaseStatus status, VerifyResponse response) {

        if (isFinishing() || isDestroyed()) {
            return;
        }
        final String userId = new UserPrefs(this).getUid("GN_Promotion_Act");
        // Payment and free trial are handled alike: purchase, order ID and promo usage are stored
        // and premium flags set before acknowledging.
        if (status == PurchaseStatus.PaymentReceived || status == PurchaseStatus.FreeTrial) {

            new PurchaseChecker().savePurchase(userId, response, purchase);
            new PurchaseChecker().saveOrderId(userId, response.orderId);

            UserProfile userProfile = new UserProfile();
            userProfile.email = new UserPrefs(this).getEmail();
            userProfile.language = AppUtils.getLanguage();
            userProfile.user_name = new UserPrefs(this).getUserName();
            userProfile.purchase_date = AppUtils.getCurrentDate();
            new CameraDataRepo().savePromoUsage(userId, promoCode, userProfile, null);
            NetworkState.setPurchased(true);
            NetworkState.setPremium(true);
            NetworkState.setPurchaseType(response.purchaseType);
            NetworkState.setCurrency(response.currency);

            ActivityNavigator.Tracker.onPurchased(this);

            // Acknowledgement runs only when purchase.f() is non-empty. PurchaseChecker.setPremium
            // runs only after it completes, and only for a non-empty user ID.
            if (purchase != null) {
                if (purchase.f() != null) {
                    if (!purchase.f().isEmpty()) {
                        new AcknowledgeHelper().acknowledge("GN_Promotion_Act", billingClient, purchase, new AcknowledgeHelper.Callback() {
                            @Override
                            public void onFail(String message) {
                                AppLog.info("GN_Promotion_Act", "Billing_AcknowledgePurchase()", message);
                            }

                            @Override
                            public void onComplete() {
                                String userId = new UserPrefs(Promotion_Activity_new.this).getUserId();
                                if (userId != null && !userId.isEmpty()) {
                                    new PurchaseChecker().setPremium(userId, true);
                                }
                            }
                        });
                    }
                }
            }

            // Runs once fetch completes, whether or not it succeeded. Removal is skipped when no
            // user ID is stored.
            new DeviceDataRemover().fetch(this, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if(userId!= null)
                        new DeviceDataRemover().remove(userId);
                }
            });

            try {
                // priceMicros is a string in millionths, e.g. "1990000" gives 1.99. A parse
                // failure is logged and does not stop the success path.
                Analytics.logPurchase(Double.parseDouble(response.priceMicros)/(double)1000000, response.currency);
            } catch(Exception e) {
                AppLog.exception(e);
            }

            Analytics.logEvent("INAPP_PURCHASE", "PROMO_SUCCESS_IAP", userId);
            if (!isDestroyed() && !isFinishing()) {
                Toast.makeText(getApplicationContext(), getString(StringIds.promo_applied), Toast.LENGTH_SHORT).show();
            }
            // Set before finish() so onDestroy hands true to resultListener.
            purchaseDone = true;
            finish();
        } else if (status == PurchaseStatus.PaymentPending) {
            AppLog.warn("GN_Promotion_Act", "verifycomplete()", "Payment Pending");
            Analytics.logEvent("INAPP_PURCHASE", "PENDING_IAP", userId);
            if (isDestroyed() || isFinishing()) {
                return;
            }
            Toast.makeText(getApplicationContext(), getString(StringIds.payment_pending), Toast.LENGTH_SHORT).show();
        } else if (status == PurchaseStatus.FailedVeryfyReceipt) {
            AppLog.warn("GN_Promotion_Act", "verifycomplete()", "Failed Purchase Verified Receipt");
            Analytics.logEvent("INAPP_PURCHASE", "FAILVERIFY_IAP", userId);
            if (isDestroyed() || isFinishing()) {
                return;
            }
            Toast.makeText(getApplicationContext(), getString(StringIds.verify_receipt_failed), Toast.LENGTH_SHORT).show();
        } else if (status == PurchaseStatus.error) {
            AppLog.warn("GN_Promotion_Act", "verifycomplete()", "Failed Purchase Verified Error");
            Analytics.logEvent("INAPP_PURCHASE", "ERROR_IAP", userId);
            if (isDestroyed() || isFinishing()) {
                return;
            }
            Toast.makeText(getApplicationContext(), getString(StringIds.verify_error), Toast.LENGTH_SHORT).show();
        } else if (status == PurchaseStatus.FailedVerifyDeveloperPayload) {
            AppLog.warn("GN_Promotion_Act", "verifycomplete()", "Failed Verify DeveloperPayload");
            Analytics.logEvent("INAPP_PURCHASE", "FAIL_DEVELOPERPAYLOAD", userId);
            if (isDestroyed() || isFinishing()) {
                return;
            }
            Toast.makeText(getApplicationContext(), getString(StringIds.verify_error), Toast.LENGTH_SHORT).show();
        } else if (status == PurchaseStatus.userCanceled) {
            Analytics.logEvent("INAPP_PURCHASE", "CANCEL_IAP", userId);
            Toast.makeText(getApplicationContext(), getString(StringIds.purchase_canceled), Toast.LENGTH_SHORT).show();
        } else if (status == PurchaseStatus.AleadyOwned) {
            Analytics.logEvent("INAPP_PURCHASE", "ALREADYOWN_IAP", userId);
            if (isDestroyed() || isFinishing()) {
                return;
            }
            // An already-owned purchase offers a link to this app's store page.
            SweetDialog dialog = new SweetDialog(this, 3);
            dialog.setContentText(StringIds.already_owned);
            dialog.setShowCancel(false);
            dialog.setConfirmButton(StringIds.go_to_store, new SweetDialog.OnSweetClickListener() {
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
        AppUtils.log("GN_Promotion_Act", "onPurchasesUpdated()");
        // Ignores updates not started by the launch in checkPromoCode, including any arriving
        // after onResume cleared the flag.
        if (!awaitingPurchase) {
            return;
        }
        if(billingResult == null)
            return;

        int response = billingResult.getResponseCode();
        String responseString = billingResult.getDebugMessage();
        if (response == BillingClient.BillingResponseCode.OK) {
            if(list!= null) {
                // Only accept a purchase that was made for this device
                String deviceToken = list.get(0).a().b();
                String userDeviecToken = AppUtils.getDeviceId(Promotion_Activity_new.this);

                boolean verifiedToken = false;
                if (null != deviceToken && userDeviecToken.equals(deviceToken)) {
                    verifiedToken = true;
                }

                // Only the first purchase in the list is verified.
                if (list != null && list.size() > 0 && verifiedToken) {
                    showVerifyingDialog(list.get(0));
                }
            }
        } else if (response == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (isActive()) {
                Toast.makeText(getApplicationContext(), StringIds.purchase_canceled, Toast.LENGTH_SHORT).show();
            }
        }
        // Cleared for every response code, so one launch is handled at most once.
        awaitingPurchase = false;
    }

    private boolean isActive() {
        return !isDestroyed() && !isFinishing();
    }

    public static void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    /**
     * Shows a non-cancelable dialog while the receipt is verified. A 30000 ms (30 s) timeout
     * dismisses it if verification has not answered by then.
     */
    private void showVerifyingDialog(Purchase purchase) {
        final SweetDialog dialog = new SweetDialog(this, 5);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitleText(StringIds.verifying_purchase_title);
        dialog.setContentText(StringIds.verifying_purchase_message);
        dialog.setButtonsVisible(false);

        dialog.show();
        // Kept in a field so PurchaseVerifyCallback can cancel the timeout when the result
        // arrives.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    String userId = new UserPrefs(Promotion_Activity_new.this).getUid("GN_Promotion_Act");
                    Analytics.logEvent("INAPP_PURCHASE", "TIMEOUT_VERIFY_IAP", userId);
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), StringIds.verify_timeout, Toast.LENGTH_LONG).show();
                    AppLog.warn("GN_Promotion_Act", "Handler().postdelay", "force dialog Missed due to long processing time");
                }
            }
        }, 30000);

        new PurchaseVerifier().verify(this, purchase, new PurchaseVerifyCallback(this, purchase, dialog));
    }

    /**
     * Creates the billing client once and loads SKU details. The promo button is enabled only when
     * a SKU came back and NetworkState is not premium.
     */
    private void loadSkuDetails()
    {
        if(billingClient== null)
            billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

        progressBar.setVisibility(View.VISIBLE);
        String userId = new UserPrefs(this).getUserId();
        if (purchaseHelper == null) {
            purchaseHelper = new InventoryHelper(userId);
        }
        purchaseHelper.querySkuDetails(billingClient, new InventoryHelper.QueryCallback() {
            @Override
            public void onSuccess(final List<SkuDetails> skus) {
                AppUtils.log("GN_Promotion_Act", "onSuccess()");
                // Skipped once the activity is finishing or destroyed, so views are not touched
                // after it closes.
                if (!isActive()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(skus!= null && skus.size()> 0)
                            skuDetails = skus.get(0);
                        else
                            skuDetails = null;
                        if (NetworkState.isPremium() || skuDetails == null) {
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
                        AppLog.error("GN_Promotion_Act", "onFail()", error);
                        DialogUtils.showError(Promotion_Activity_new.this, "Failed to query inventory: " + error, null);
                    }
                });
            }


        });
    }
}
