/*
 * Shows a promotion web page and lets the user redeem a promo code; a code found in the user
 * database starts an in-app purchase of a free 30-day item. onCreate loads the page, keeps the
 * redeem button disabled and queries the billing inventory. The inventory callbacks enable
 * redeeming unless a verified purchase already exists. redeemPromoCode looks up the code, keeps
 * the stored value in promoCode and launches the purchase; purchaseListener then records a success
 * and finishes. onDestroy disposes billing and reports the purchased flag once to the static
 * listener.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.code.bluegeny.myhomeview.firebase.model.PromoRecord;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.billing.FirebaseReceiptWriter;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.billing.InventoryListener;
import com.code.bluegeny.myhomeview.billing.InventoryListener2;
import com.code.bluegeny.myhomeview.billing.PurchaseData;
import com.code.bluegeny.myhomeview.billing.PurchaseResult;
import com.code.bluegeny.myhomeview.util.DeepLinkData;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.math.BigDecimal;
import java.util.Currency;

public class Promotion_Activity extends AppCompatActivity {



        /**
         * Receives whether a purchase succeeded while this activity was open; it is called only
         * from onDestroy.
         */
        public interface ResultListener{
            void onFinished(boolean purchased);
        }

        /**
         * Holds the value read from the database for the typed code, not the typed text itself. It
         * stays "None" until a lookup finds a node, and it becomes the key passed to
         * savePromoRegistration.
         */
        private String promoCode = "None";
        /**
         * Becomes true only in the success branch of purchaseListener and is reported to listener
         * in onDestroy.
         */
        private boolean purchased = false;
        private Button redeemButton;
        /**
         * Static so a caller can register it before starting the activity through Launcher. Every
         * instance shares it, and onDestroy clears it after one call, so each registration is
         * notified at most once.
         */
        public static ResultListener listener;
        /**
         * Time in milliseconds of the last accepted redeem click; starting at 0 lets the first
         * click through.
         */
        private long lastClickTime = 0;
        private ProgressBar progressBar;
        /**
         * Created in startBilling and used by redeemPromoCode to launch the purchase; onDestroy
         * disposes it and sets it back to null.
         */
        private IapManager billing;

        private Toolbar toolbar;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            CrashReporter.init(this);
            CrashReporter.logField("GN_Promotion_Act", "onCreate()");
            setContentView(R.layout.activity_promotion_layout);

            toolbar = (Toolbar) findViewById(R.id.toolbar_setting);
            toolbar.setTitle(R.string.iap_button_promotion);
            setSupportActionBar(toolbar);

            purchased=false;

            if (getSupportActionBar()!=null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }


            // The page address is stored Base64-encoded and decoded here once; the refresh
            // listener reloads the same decoded string.
            String url = new String(Base64.decode(URLhelper.PROMOTION(), Base64.DEFAULT));
            //webview load
            final WebView wv = (WebView) findViewById(R.id.webview_promo);
            wv.getSettings().setJavaScriptEnabled(true);

            // The error override only calls super, so load errors get the WebView's default
            // handling.
            wv.setWebViewClient(new WebViewClient(){
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                }
            });

            wv.loadUrl(url);

            final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_webview_layout);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is turned on and off within the same call because loadUrl
                    // returns without waiting for the page, so it clears immediately.
                    swipeLayout.setRefreshing(true);
                    wv.loadUrl(url);
                    swipeLayout.setRefreshing(false);
                }
            });

            final EditText text = (EditText)findViewById(R.id.editText_redeem);
            // Tapping the field wipes the previous entry so a new code can be typed.
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    text.setText("");
                }
            });

            progressBar = (ProgressBar)findViewById(R.id.progressBar_check_promotion);
            progressBar.setVisibility(View.GONE);


            redeemButton = (Button)findViewById(R.id.button_redeem);
            // The button stays disabled until an inventory callback other than onPurchaseVerified
            // enables it, so a code cannot be redeemed before billing has answered.
            redeemButton.setEnabled(false);
            redeemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2초 이내의 중복 클릭은 무시합니다.
                    if (System.currentTimeMillis() - lastClickTime >= 2000){
                        lastClickTime = System.currentTimeMillis();


                        // 소프트웨어 키보드를 숨깁니다.
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                        String input = text.getText().toString();
                        // A blank field only shows a toast; any other text is looked up exactly as
                        // typed, without trimming.
                        if(input == null || input.isEmpty() || input.equals("")){
                            Toast.makeText(Promotion_Activity.this, getString(R.string.promo_promocode_insert_empty), Toast.LENGTH_SHORT).show();
                        }else {
                            redeemPromoCode(input);
                        }
                    }
                }
            });


            // Billing starts last because its callbacks touch redeemButton and progressBar, which
            // are looked up above.
            startBilling(new RemoteConfigManager().getIapKey());
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (billing != null) {
                // Passes results on so the billing manager can complete the purchase flow started
                // by launchPurchase.
                billing.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The up arrow finishes the activity, and the event still goes on to super.
            if(item.getItemId() == android.R.id.home){
                CrashReporter.logField("GN_Promotion_Act", "onOptionsItemSelected() : Home Button -> finish()");
                finish();
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();

            // Billing is disposed before the listener is told the outcome, and both references are
            // then nulled.
            if (billing != null) {
                billing.dispose();
                billing = null;
            }

            if(listener != null) {
                listener.onFinished(purchased);
                listener = null;
            }

        }

        /**
         * Replaces any listener registered earlier; only the last one set before onDestroy is
         * called.
         */
        public static void setListener(ResultListener listener){

            Promotion_Activity.listener = listener;
        }

        public static class Launcher{
            /**
             * Starts the activity with no extras; the result listener is registered separately
             * through setListener.
             */
            public static void start (Context context) {
                context.startActivity(new Intent( context, Promotion_Activity.class));
            }
        }

        private void startBilling(String licensKey) {

            // The null check keeps repeated calls from creating a second manager. The progress bar
            // stays visible until one of the callbacks hides it.
            if (billing == null) {
                billing = new IapManager();

                progressBar.setVisibility(View.VISIBLE);
                billing.queryInventory(this, licensKey, new InventoryListener.InventoryCallback() {


                    @Override
                    public void onPurchaseVerified(DeepLinkData result) {
                        // Each callback returns early once the activity is finishing or destroyed,
                        // leaving the views untouched.
                        if (isFinishing()||isDestroyed()){ return; }

                        // An existing verified purchase keeps redeeming disabled.
                        redeemButton.setEnabled(false);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPurchaseExpired(DeepLinkData result) {
                        if (isFinishing()||isDestroyed()){ return; }

                        // An expired purchase leaves the user free to redeem.
                        redeemButton.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNoPurchase() {
                        if (isFinishing()||isDestroyed()){ return; }

                        redeemButton.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPurchaseCancelled(DeepLinkData result) {
                        if (isFinishing()||isDestroyed()){ return; }

                        redeemButton.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }

                    // An unverified purchase still enables redeeming, like the expired, none and
                    // cancelled cases.
                    @Override
                    public void onPurchaseUnverified(DeepLinkData result) {
                        if (isFinishing()||isDestroyed()){ return; }

                        redeemButton.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }

        /**
         * Shows progress while the code is looked up; onDataChange hides it again whether or not
         * the code exists.
         */
        private void redeemPromoCode(String promocode){
            progressBar.setVisibility(View.VISIBLE);
            final UserDatabase ud = new UserDatabase();
            ud.listenPromoCode(promocode, new ValueEventListener() {



                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    progressBar.setVisibility(View.GONE);
                    if(dataSnapshot.exists()){
                        // The node's value, converted with toString, is kept for the registration
                        // written after a successful purchase.
                        promoCode = dataSnapshot.getValue().toString();
                        // The product id is fixed, so every valid code launches the same item, and
                        // the outcome arrives in purchaseListener.
                        billing.launchPurchase(Promotion_Activity.this, "sku30day_free", purchaseListener);
                    }else{
                        Toast.makeText(Promotion_Activity.this, R.string.promo_promocode_not_exist, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

        }

        /**
         * Created together with the activity, so it is ready whenever redeemPromoCode launches a
         * purchase.
         */
        InventoryListener2.ResultCallback purchaseListener = new InventoryListener2.ResultCallback() {
            @Override
            public void onResult(PurchaseResult result, PurchaseData data) {

                // The user id is read once and used by every branch for analytics, and by the
                // success branch for the receipt writes.
                String uid = new AppPrefs(Promotion_Activity.this).getUserId();
                // Paid and free-trial results are both treated as success. Any result not matched
                // by a branch below is ignored.
                if (result == PurchaseResult.PaymentReceived || result == PurchaseResult.FreeTrial) {
                    // The receipt object and its purchase token are written in two separate calls
                    // under the same user id.
                    new FirebaseReceiptWriter().saveReceiptObject(uid, data);
                    new FirebaseReceiptWriter().setPurchaseToken(uid, data.purchaseToken);

                    // The record is built from stored preferences and device data and saved under
                    // promoCode and the user id; the null argument means no completion callback is
                    // passed.
                    final PromoRecord record = new PromoRecord();
                    record.email = new AppPrefs(Promotion_Activity.this).getUserEmail();
                    record.language = DeviceUtils.getLanguage();
                    record.user_name = new AppPrefs(Promotion_Activity.this).getUserName();
                    record.purchase_date= DeviceUtils.getCurrentDate();

                    final UserDatabase ud = new UserDatabase();
                    ud.savePromoRegistration(promoCode, uid, record, null);

                    boolean isPremium = true;
                    // Premium and auto-renewing are both set from the same true value.
                    IapManager.setPremium(isPremium);
                    IapManager.setAutoRenewing(isPremium);

                    // The order id, not the purchase token, is stored as the current token.
                    IapManager.setCurrentToken(data.orderId);
                    IapManager.setCurrentProductId(data.productId);

                    try {
                        // The price arrives as a string in micro-units, so "1000000" becomes 1.0
                        // and "0" becomes 0.0. A parse or logging failure is only recorded, and
                        // the rest of the success path still runs. The currency is always reported
                        // as KRW.
                        double purchasePrice = Double.parseDouble(data.priceAmountMicros)/1000000d;
                        Answers.getInstance().logPurchase(new PurchaseEvent()
                                .putItemPrice(BigDecimal.valueOf(purchasePrice))
                                .putCurrency(Currency.getInstance("KRW"))
                                .putItemName("Premium")
                                .putItemType("Subscription")
                                .putItemId(data.productId)
                                .putSuccess(true));
                    }catch (Exception e){
                        CrashReporter.recordException(e);
                    }

                    AnalyticsLogger.logCustomString("INAPP_PURCHASE", "SUCCESS_IAP", uid);
                    Toast.makeText(Promotion_Activity.this, getString(R.string.iap_successPurchase), Toast.LENGTH_SHORT).show();

                    // Set before finish so that onDestroy reports true to the listener.
                    purchased=true;

                    finish();

                } else if (result == PurchaseResult.PaymentPending) {
                    //결제 대기: 사용자에게 알립니다.
                    CrashReporter.logJson("GN_Promotion_Act", "verifycomplete()", "Payment Pending");
                    // The activity stays open on a pending payment; only a toast tells the user.
                    AnalyticsLogger.logCustomString("INAPP_PURCHASE", "PENDING_IAP", uid);
                    Toast.makeText(Promotion_Activity.this, getString(R.string.iap_message5), Toast.LENGTH_SHORT).show();
                } else if (result == PurchaseResult.FailedVeryfyReceipt) {
                    // Verification failures, errors and cancellations each log an event and show a
                    // toast but leave the activity open, so another code can be tried.
                    CrashReporter.logJson("GN_Promotion_Act", "verifycomplete()", "Failed Purchase Verified Receipt");
                    AnalyticsLogger.logCustomString("INAPP_PURCHASE", "FAILVERIFY_IAP", uid);
                    Toast.makeText(Promotion_Activity.this, getString(R.string.iap_message2), Toast.LENGTH_SHORT).show();
                } else if (result == PurchaseResult.error) {
                    CrashReporter.logJson("GN_Promotion_Act", "verifycomplete()", "Failed Purchase Verified Error");
                    AnalyticsLogger.logCustomString("INAPP_PURCHASE", "ERROR_IAP", uid);
                    Toast.makeText(Promotion_Activity.this, getString(R.string.iap_message3), Toast.LENGTH_SHORT).show();
                } else if (result == PurchaseResult.userCanceled) {
                    AnalyticsLogger.logCustomString("INAPP_PURCHASE", "CANCEL_IAP", uid);
                    Toast.makeText(Promotion_Activity.this, getString(R.string.Google_Iap_1), Toast.LENGTH_SHORT).show();
                } else if (result == PurchaseResult.AleadyOwned) {
                    // 이미 구매 된 항목이있는 경우 Play Store로 안내합니다.
                    AnalyticsLogger.logCustomString("INAPP_PURCHASE", "ALREADYOWN_IAP", uid);

                    // The dialog has only an OK button, so the user can only go on to the store
                    // page.
                    final SweetDialog pDialog = new SweetDialog(Promotion_Activity.this, 3);
                    pDialog.setContentText(R.string.already_purchsase_warning);
                    pDialog.setShowCancel(false);
                    pDialog.setConfirmButton(R.string.alert_ok, new SweetDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetDialog sDialog) {

                            // Despite its name, this holds the app's package name, which is used
                            // as the store listing id.
                            String PLAYSTORE_URL = getPackageName();

                            try {
                                // The market scheme is tried first; if no app handles it, the web
                                // listing is opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PLAYSTORE_URL)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PLAYSTORE_URL)));
                            }

                            // The dialog closes after the store page is launched, and the activity
                            // itself stays open.
                            sDialog.dismiss();
                        }
                    });

                    pDialog.show();
                }
            }
        };

}
