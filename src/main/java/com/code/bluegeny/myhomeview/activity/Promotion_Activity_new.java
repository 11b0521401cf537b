/*
 * Lets a signed-in user redeem a promotion code by running the normal in-app purchase of the first
 * product returned by the inventory query. redeemPromoCode checks the code in the database. A
 * valid code launches the billing flow and raises awaitingPurchaseUpdate. onPurchasesUpdated
 * passes a matching purchase to verifyPurchase, whose PurchaseVerifyListener, or retryVerify after
 * a failure, ends in handleVerifyResult. A verified payment or free trial records the purchase and
 * code, sets the ad and subscription flags, signs out and finishes, and onDestroy then reports the
 * purchased flag to the static resultCallback. The handler field is shared with
 * PurchaseVerifyListener so that it can cancel the 30-second verification timeout.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.mainactivity.MainActivity;
import com.code.bluegeny.myhomeview.subscription.SubscriptionStore;
import com.code.bluegeny.myhomeview.webpost.URLhelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import auth.FirebaseLogout;

import billing.AdsConsent;
import billing.PurchaseAcknowledger;
import billing.PurchaseRetryHelper;
import billing.PurchaseVerifier;

import callback.DatabaseCallback;

import database.DatabaseHelper;

import java.util.List;

import model.PurchaseInfo;

import util.AppLog;
import util.AppUtils;

import verify.DatabaseChecker;
import verify.MessageDialog;
import verify.VerifyInfo;
import verify.VerifyResult;

/**
 * Implements PurchasesUpdatedListener so billing results arrive in onPurchasesUpdated; the
 * activity passes itself into the billing client builder chain in loadSkuDetails.
 */
public class Promotion_Activity_new
        extends f.d_2
        implements PurchasesUpdatedListener {

    private Button redeemButton;
    private ProgressBar progressBar;
    private BillingClient billingClient;
    private billing.InventoryManager inventory;
    private SkuDetails skuDetails;
    private Toolbar toolbar;

    /**
     * Stays "None" until a code is found in the database; handleVerifyResult saves whatever value
     * it holds along with the purchase info.
     */
    private String promoCode = "None";
    /**
     * Set true only after a verified payment or free trial; onDestroy hands it to resultCallback.
     */
    private boolean purchased = false;
    /**
     * Time in milliseconds of the last accepted redeem click, used for the two-second debounce.
     */
    private long lastClickTime = 0;

    /**
     * Counts passes through retryVerify; it starts at 1 and onCreate resets it, and retryVerify
     * enforces the limit.
     */
    private int verifyAttempts = 1;
    /**
     * True only between launching the purchase flow and the next handled onPurchasesUpdated;
     * onCreate and onResume clear it, and updates that arrive while it is false are ignored.
     */
    private boolean awaitingPurchaseUpdate = false;

    public interface ResultCallback {
        void onResult(boolean purchased);
    }
    /**
     * Static, so every instance shares it; set it with setResultCallback before starting the
     * activity, and onDestroy fires it once and then clears it.
     */
    public static ResultCallback resultCallback = null;
    /**
     * Holds the verification timeout posted in verifyPurchase; PurchaseVerifyListener clears its
     * callbacks when a result arrives.
     */
    Handler handler;

    /**
     * Starts the activity with a plain intent that carries no extras.
     */
    public static class Launcher {
        public static void start(Context context) {
            Intent intent = new Intent(context, Promotion_Activity_new.class);
            context.startActivity(intent);
        }
    }
    /**
     * loadSKU
     */
    private void loadSkuDetails() {

        // Built lazily on first use and reused by later calls; onDestroy sets the field back to
        // null.
        if (billingClient == null) {
            billingClient = BillingClient.e(Promotion_Activity_new.this)
                    .c(this)
                    .b()
                    .a();
        }
        progressBar.setVisibility(View.VISIBLE);
        String logedInUserid = new util.AccountStore(Promotion_Activity_new.this).getUserId();
        // The inventory manager is bound to the user id read on the first call; later calls reuse
        // it unchanged.
        if (inventory == null) {
            inventory = new billing.InventoryManager(logedInUserid, billingClient);
        }
        // Each callback first drops the result if the activity is finishing or destroyed, then
        // moves its view updates onto the UI thread with runOnUiThread.
        inventory.queryInventory(new billing.InventoryManager.InventoryListener() {
            @Override
            public void onSuccess(List<SkuDetails> skus) {

                AppUtils.printLog("GN_Promotion_Act", "onSuccess()");

                if (isActivityAlive() == false)
                    return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ----------[2] If there is an error in loading the product, disable button

                        if (skus != null && skus.size() > 0) {
                            skuDetails = skus.get(0);
                        } else {
                            skuDetails = null;
                        }

                        // The redeem button is enabled only when a product was found and
                        // AdsConsent does not already report a purchase; for example, an empty
                        // list leaves skuDetails null and the button disabled.
                        if (AdsConsent.isPurchased() || skuDetails == null) {

                            redeemButton.setEnabled(false);
                        } else {
                            skuDetails = skus.get(0);
                            redeemButton.setEnabled(true);
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFail(String errorMessage) {

                if (isActivityAlive() == false)
                    return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        AppLog.error("GN_Promotion_Act", "onFail()", errorMessage);
                        // A failed query leaves the redeem button disabled, as onCreate set it,
                        // and shows the reason in an error dialog.
                        MessageDialog.showError(
                                Promotion_Activity_new.this,
                                "Failed to query inventory: " + errorMessage,
                                null
                        );
                    }
                });



            }
        });
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.init(this);
        AppLog.debug("GN_Promotion_Act", "onCreate()");

        awaitingPurchaseUpdate = false;
        setContentView(R.layout.activity_promotion_layout);


        toolbar = (Toolbar) findViewById(R.id.toolbar_setting);
        toolbar.setTitle(R.string.iap_button_promotion);
        v(toolbar);
        purchased = false;
        verifyAttempts = 1;

        if (this.n() != null) {
            this.n().r(true);
            this.n().s(true);
        }

        String promo_url = URLhelper.getPromoUrl();
        final WebView webView = (WebView) findViewById(R.id.webview_promo);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);


        // Any load error replaces the page with the bundled not_respond.html asset; the null check
        // guards the view that is passed in.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (view != null) {
                    view.loadUrl("file:///android_asset/not_respond.html");
                }
            }
        });
        webView.loadUrl(promo_url);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_webview_layout);
        // Pull-to-refresh reloads the promotion URL, and the spinner is cleared as soon as loadUrl
        // returns rather than when the page finishes loading.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                webView.loadUrl(promo_url);
                refreshLayout.setRefreshing(false);
            }
        });
        final EditText editText = (EditText) findViewById(R.id.editText_redeem);
        // Tapping the field clears it, so each tap starts a fresh code.
        editText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                editText.setText("");
            }
        });

        progressBar = findViewById(R.id.progressBar_check_promotion);
        progressBar.setVisibility(View.GONE);

        redeemButton = findViewById(R.id.button_redeem);
        // Stays disabled until loadSkuDetails finds a product, so no code can be redeemed before
        // there is something to buy.
        redeemButton.setEnabled(false);
        redeemButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View view) {

                long curTime = System.currentTimeMillis();

                long gapTime = curTime - lastClickTime;

                // Clicks within 2000 ms of the last accepted click are dropped without updating
                // lastClickTime. For example, a click accepted at 1000 means one at 2500 (gap
                // 1500) is ignored and one at 3100 (gap 2100) is accepted.
                if (gapTime < 2000) {
                    return;
                }

                lastClickTime = curTime;


                String insertedText = editText.getText().toString();


                // Empty input shows a toast and never reaches the database; any other text, even
                // blanks, goes to redeemPromoCode.
                if (insertedText == null || insertedText.isEmpty() || insertedText.equals("")) {

                    Toast.makeText(Promotion_Activity_new.this, getString(R.string.promo_promocode_insert_empty), Toast.LENGTH_SHORT).show();

                } else {

                    redeemPromoCode(insertedText);
                }
            }
        });

        // Runs last, after the button and progress bar are assigned, because its callbacks update
        // both.
        loadSkuDetails();
    }

    @Override
    protected void onDestroy() {

        AppLog.debug(
                "GN_Promotion_Act",
                "onDestroy()"
        );

        super.onDestroy();
        if (billingClient != null) {
            billingClient.b();
            billingClient = null;
        }

        // Reports the outcome once, true only if handleVerifyResult reached a successful result
        // and false when the user simply leaves; the callback is then cleared so that no later
        // instance fires it again.
        if (resultCallback != null) {
            resultCallback.onResult(purchased);
            resultCallback = null;
        }
    }

    /**
     * Lets callbacks that arrive after the screen is closing or gone skip their UI work.
     */
    private boolean isActivityAlive() {
        if (isDestroyed()) return false;
        if (isFinishing()) return false;
        return true;
    }

    public static void setResultCallback(ResultCallback cb) {
        resultCallback = cb;
    }

    private void verifyPurchase(Purchase purchase) {


        {
            // A non-cancellable dialog with hidden buttons blocks the screen while verification
            // runs; PurchaseVerifyListener later changes its type and text.
            SweetDialog alertDialog = new SweetDialog(this, 5);
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setTitleText(R.string.verify_iap_dialog_title);
            alertDialog.setContentText(R.string.verify_iap_dialog_text);
            alertDialog.setButtonsVisible(false);
            alertDialog.show();

            // Replaces the shared handler so that PurchaseVerifyListener can cancel this
            // particular timeout.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // After 30 seconds, if the dialog is still showing and MainActivity.isRunning
                    // is true, the wait is logged as a timeout, the dialog is closed and an error
                    // toast is shown; otherwise the timer does nothing.
                    if (alertDialog.isShowing() && MainActivity.isRunning == true) {
                        {
                            String sessionId = new util.AccountStore(Promotion_Activity_new.this).getSessionId("GN_Promotion_Act");

                            util.Analytics.logEvent("INAPP_PURCHASE", "TIMEOUT_VERIFY_IAP", sessionId);
                        }
                        alertDialog.dismiss();

                        Toast.makeText(Promotion_Activity_new.this, R.string.error_receipt, Toast.LENGTH_LONG).show();


                        AppLog.warn("GN_Promotion_Act", "Handler().postdelay", "force dialog Missed due to long processing time");
                    }

                }
            }, 30 * 1000);

            // The listener gets the activity, purchase and dialog so it can route the result to
            // handleVerifyResult and update the dialog.
            PurchaseVerifier verifier = new PurchaseVerifier();
            verifier.verify(
                    this,
                    purchase,
                    new PurchaseVerifyListener(this, purchase, alertDialog)
            );
        }
    }

    /** Handles the outcome of a purchase verification. */
    final void handleVerifyResult(Purchase purchase, VerifyResult result, VerifyInfo verifyInfo)
    {
        // Results can arrive while the activity is closing, and nothing is recorded or shown in
        // that case, not even a failure.
        if (isFinishing())
            return;

        if (isDestroyed())
            return;

        String sessionId = new util.AccountStore(this).getSessionId("GN_Promotion_Act");
        // Only a received payment or a free trial counts as a completed redemption; every other
        // result only logs, sends an analytics event and shows feedback.
        if (result == VerifyResult.PaymentReceived || result == VerifyResult.FreeTrial) {
            new DatabaseChecker().saveVerifiedPurchase(
                    sessionId,
                    verifyInfo,
                    purchase
            );
            new DatabaseChecker().savePurchaseDetails(
                    sessionId,
                    verifyInfo.details
            );

            PurchaseInfo purchaseInfo = new PurchaseInfo();
            purchaseInfo.email = new util.AccountStore(this).getEmail();
            purchaseInfo.language = AppUtils.getLanguage();
            purchaseInfo.user_name = new util.AccountStore(this).getUserName();
            purchaseInfo.purchase_date =AppUtils.getPurchaseDate();

            DatabaseHelper databaseHelper = new DatabaseHelper();
            // The redeemed code is saved here with the user's email, name, language and purchase
            // date, using the value redeemPromoCode stored in promoCode.
            databaseHelper.savePurchaseInfo(sessionId, promoCode, purchaseInfo, null);

            // These local flags are set before acknowledgement, so the app treats the user as paid
            // even when the acknowledgement listener later reports an error.
            AdsConsent.setPurchased(true);
            AdsConsent.setAdsRemoved(true);

            AdsConsent.setOrderId(verifyInfo.orderId);
            AdsConsent.setCurrency(verifyInfo.currency);

            SubscriptionStore.refresh(this);

            // acknowledge GN iap
            if(purchase != null && purchase.f() != null && purchase.f().isEmpty() == false)
            {
                // Acknowledgement runs only when the purchase's f() list holds at least one entry;
                // on completion the user is marked premium in the database, which is skipped when
                // no user id is stored.
                PurchaseAcknowledger acknowledger = new PurchaseAcknowledger();
                acknowledger.acknowledge(
                        "GN_Promotion_Act",
                        billingClient,
                        purchase,
                        new PurchaseAcknowledger.AcknowledgeListener()
                        {
                            @Override
                            public void onError(String errorMessage)
                            {
                                AppLog.logFailure("GN_Promotion_Act", "Billing_AcknowledgePurchase()", errorMessage);
                            }

                            @Override
                            public void onComplete()
                            {
                                String uid = new util.AccountStore(Promotion_Activity_new.this).getUserId();
                                if(uid == null || uid.isEmpty())
                                    return;
                                DatabaseChecker dbChecker= new DatabaseChecker();
                                dbChecker.setPremium(uid, true);
                            }
                        }
                );
            }

            // Signs out of Firebase and, once that completes, clears the stored session using the
            // id captured above.
            FirebaseLogout mFirebaseLogout = new FirebaseLogout();
            mFirebaseLogout.signOut(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if(sessionId != null) {
                        FirebaseLogout mFirebaseLogout = new FirebaseLogout();
                        mFirebaseLogout.clearSession(sessionId);
                    }
                }
            });

            try {
                // priceMicros is divided by one million, so "1990000" gives 1.99; a null or
                // unparsable value is only logged and does not stop the redemption.
                util.Analytics.logRevenue(Double.parseDouble(verifyInfo.priceMicros) / 1000000.0, verifyInfo.currency);
            } catch (Exception e) {
                AppLog.logException(e);
            }

            util.Analytics.logEvent("INAPP_PURCHASE", "PROMO_SUCCESS_IAP", sessionId);

            if (!isDestroyed() && !isFinishing())
                Toast.makeText(this, getString(R.string.iap_successPurchase), Toast.LENGTH_SHORT).show();

            // Set just before finish so that onDestroy reports true to resultCallback.
            purchased = true;

            finish();
        } else if (result == VerifyResult.PaymentPending) {
            // A pending payment keeps the screen open and records nothing; the user only sees a
            // message.
            AppLog.warn("GN_Promotion_Act", "verifycomplete()", "Payment Pending");
            util.Analytics.logEvent("INAPP_PURCHASE", "PENDING_IAP", sessionId);

            if (!isDestroyed() && !isFinishing())
                Toast.makeText(this, getString(R.string.iap_message5), Toast.LENGTH_SHORT).show();
        } else if (result == VerifyResult.FailedVeryfyReceipt) {
            AppLog.warn("GN_Promotion_Act", "verifycomplete()", "Failed Purchase Verified Receipt");
            util.Analytics.logEvent("INAPP_PURCHASE", "FAILVERIFY_IAP", sessionId);

            if (!isDestroyed() && !isFinishing())
                Toast.makeText(this, getString(R.string.iap_message2), Toast.LENGTH_SHORT).show();
        } else if (result == VerifyResult.error) {
            AppLog.warn("GN_Promotion_Act", "verifycomplete()", "Failed Purchase Verified Error");
            util.Analytics.logEvent("INAPP_PURCHASE", "ERROR_IAP", sessionId);

            if (!isDestroyed() && !isFinishing())
                Toast.makeText(this, getString(R.string.iap_message3), Toast.LENGTH_SHORT).show();
        } else if (result == VerifyResult.FailedVerifyDeveloperPayload) {
            AppLog.warn("GN_Promotion_Act", "verifycomplete()", "Failed Verify DeveloperPayload");
            util.Analytics.logEvent("INAPP_PURCHASE", "FAIL_DEVELOPERPAYLOAD", sessionId);

            if (!isDestroyed() && !isFinishing())
                Toast.makeText(this, getString(R.string.iap_message3), Toast.LENGTH_SHORT).show();
        } else if (result == VerifyResult.userCanceled) {
            util.Analytics.logEvent("INAPP_PURCHASE", "CANCEL_IAP", sessionId);
            Toast.makeText(this, getString(R.string.Google_Iap_1), Toast.LENGTH_SHORT).show();
        } else if(result == VerifyResult.AleadyOwned) {
            util.Analytics.logEvent("INAPP_PURCHASE", "ALREADYOWN_IAP", sessionId);

            if (!isDestroyed() && !isFinishing()) {
                // For an already owned product, confirming opens this app's store listing and
                // falls back to the web page when no app handles the market link.
                SweetDialog alertDialog = new SweetDialog(this, 3);
                alertDialog.setContentText(R.string.already_purchsase_warning);
                alertDialog.setShowCancel(false);
                alertDialog.setConfirmButton(R.string.alert_ok, new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetAlert) {

                        String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        sweetAlert.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        AppUtils.printLog("GN_Promotion_Act", "onPurchasesUpdated()");

        // Updates are handled only while a flow launched by redeemPromoCode is pending; any update
        // that arrives after onResume has cleared the flag is dropped.
        if(awaitingPurchaseUpdate == false)
            return;

        if (billingResult == null)
            return;

        int purchaseResponseCode = billingResult.b();
        billingResult.a();

        // 0: the purchase flow finished successfully
        if (purchaseResponseCode == 0)
        {
            if(purchases != null)
            {
                // Only the first purchase is considered, and its account id, read through a().b(),
                // must equal the id AppUtils returns for this context before the purchase is
                // verified.
                Purchase tempPurchase = purchases.get(0);
                String flattenedAccountId = tempPurchase.a().b();

                String obfuscatedAccountId = AppUtils.getObfuscatedAccountId(this);

                // only a purchase made for this account is verified
                boolean isAccountValid = flattenedAccountId != null && obfuscatedAccountId.equals(flattenedAccountId);

                if(purchases.size() > 0 && isAccountValid) {
                    verifyPurchase(purchases.get(0));
                }
            }
        }
        else if (purchaseResponseCode == 1) {
            // Handle an error caused by a user cancelling the purchase flow.
            if (isActivityAlive() == true)
                Toast.makeText(this, R.string.Google_Iap_1, Toast.LENGTH_SHORT).show();
        }
        // Cleared on every handled update, whatever the response code, so each launch is answered
        // by one update only.
        awaitingPurchaseUpdate = false;
    }

    private void redeemPromoCode(String inputedPromoCode) {
        // Shown while the database lookup runs and hidden when data arrives.
        progressBar.setVisibility(View.VISIBLE);

        DatabaseHelper databaseHelper = new DatabaseHelper();
        databaseHelper.checkPromoCode(inputedPromoCode, new DatabaseCallback() {
            @Override
            public void onError(callback.DatabaseError error) {
                util.CrashReporter.reportError("GN_Promotion_Act", error.h());
            }

            @Override
            public void onData(com.google.firebase.database.a_2 dataSnapshot) {

                progressBar.setVisibility(View.GONE);

                // When c() is true, the value from h() becomes promoCode, which handleVerifyResult
                // saves later; when it is false the user sees the not-exist toast.
                if (dataSnapshot.c()) {
                    // -- [2] Verify that coupons are written correctly and possible
                    promoCode = dataSnapshot.h().toString();

                    // -- [4] Purchase as if you bought general IAP
                    if(inventory != null && skuDetails != null)
                    {
                        // The Firebase user id read through e().N1() and the AppUtils account id
                        // go into the purchase flow; that same AppUtils id is what
                        // onPurchasesUpdated later compares with the purchase.
                        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                        String qrLoginAccountId = firebaseAuth.e().N1();
                        String obfuscatedAccountId = AppUtils.getObfuscatedAccountId(Promotion_Activity_new.this);
                        inventory.launchPurchaseFlow(
                                qrLoginAccountId,
                                obfuscatedAccountId,
                                Promotion_Activity_new.this,
                                skuDetails
                        );
                        // Raised only after a launch; without a loaded product and inventory
                        // nothing is launched and the flag stays false.
                        awaitingPurchaseUpdate = true;
                    }
                } else {
                    // -- [5] If you enter a wrong coupon number, you will need to pop up if you match.
                    if (!isDestroyed() && !isFinishing()) {

                        Toast.makeText(Promotion_Activity_new.this, R.string.promo_promocode_not_exist, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // respond to menu item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                AppLog.debug("GN_Promotion_Act", "onOptionsItemSelected() : Home Button -> finish()");
                // The toolbar's home arrow closes the screen, which leads to onDestroy and its
                // resultCallback report.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.debug("GN_Promotion_Act", "onResume()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.debug("GN_Promotion_Act", "onResume()");

        // Returning to the screen clears the pending-purchase flag, so onPurchasesUpdated ignores
        // any billing update delivered after this point.
        awaitingPurchaseUpdate = false;

    }

    /**
     * Checks the purchase once more, up to a limited number of attempts.
     */
    final void retryVerify(Purchase purchase)
    {
        // Nothing is retried once the activity is closing.
        if(isDestroyed() == true || isFinishing() == true)
            return;

        // Only a purchase that passes both contains checks is retried; any other shows the error
        // toast and stops.
        boolean isExceptedProductId = purchase.f().contains("AO-J1");

        if(isExceptedProductId && purchase.c().contains("GPA")) {
        }
        else
        {
            Toast.makeText(this, R.string.error_verify_purchase, Toast.LENGTH_SHORT).show();
            return;
        }
        // Limit trace: verifyAttempts starts at 1, so successive calls raise it to 2 through 7,
        // and the seventh call sees 7 and returns; isRetry is true on the calls that raise it to 6
        // and 7.
        if(verifyAttempts > 6)
        {
            return;
        }
        verifyAttempts++;
        boolean isRetry = (verifyAttempts >= 6);

        PurchaseRetryHelper purchaseRetryHelper = new PurchaseRetryHelper(this);
        purchaseRetryHelper.retry(
                isRetry,
                purchase,
                new PurchaseRetryHelper.RetryListener() {
                    @Override
                    public void onRetry(Purchase retryPurchase) {

                        // A further retry recurses through retryVerify, so the same attempt limit
                        // applies, and a final result goes to handleVerifyResult with the original
                        // purchase.
                        retryVerify(retryPurchase);
                    }
                    @Override
                    public void onVerified(VerifyResult verifyResult, VerifyInfo verifyInfo) {
                        handleVerifyResult(purchase, verifyResult, verifyInfo);
                    }
                }
        );
    }

}
