/*
 * Shows the premium subscription screen: onCreateView wires every button, then reloadProducts asks
 * the activity's IapManager for product details, and the query callback fills productDetails,
 * labels and reveals the buy buttons, and updates the status text. A buy click looks up its
 * product in productDetails and starts a purchase whose outcome arrives in purchaseListener. On
 * success, that listener stores the receipt, marks premium in IapManager's static state and
 * reloads the screen. productDetails is shared between the query callback and the click handlers,
 * so a buy click does nothing until a query has stored that button's key. onDestroy removes
 * listeners and clears fields, and it needs onCreateView to have run first.
 */
package com.code.bluegeny.myhomeview.broadcast;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.Promotion_Activity;
import com.code.bluegeny.myhomeview.billing.FirebaseReceiptWriter;
import com.code.bluegeny.myhomeview.billing.InventoryListener2;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.billing.PremiumUiUpdater;
import com.code.bluegeny.myhomeview.billing.PurchaseData;
import com.code.bluegeny.myhomeview.billing.PurchaseResult;
import com.code.bluegeny.myhomeview.dialog.InstructionDialog;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.util.IabHelper;
import com.code.bluegeny.myhomeview.util.Inventory;
import com.code.bluegeny.myhomeview.util.InventoryResult;
import com.code.bluegeny.myhomeview.util.ProductDetails;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Built once per instance; because the instance is retained, the same object can create its views
 * more than once.
 */
public class IapFragment extends Fragment
{
    /**
     * Tag passed with every CrashReporter call in this class.
     */
    final static private String logTag = "GN_IAP_fragment";
    /**
     * Static, so one value is shared by every instance in the process; onResume sets it true and
     * onDestroy sets it false.
     */
    static private boolean resumed = false;

    private View rootView;
    private InstructionDialog infoDialog;
    private SwipeRefreshLayout refreshLayout;
    private ScrollView scrollView;
    /**
     * Seven collapsible sections; each one is toggled by the button with the same number on the
     * next line.
     */
    private ExpandableLinearLayout expandLayout2, expandLayout3, expandLayout4, expandLayout5, expandLayout6, expandLayout7, expandLayout8;
    private Button expandButton2, expandButton3, expandButton4, expandButton5, expandButton6, expandButton7, expandButton8;
    private Button weeklyButton, monthlyButton, threeMonthButton;
    private Space buySpace;
    private TextView beforePurchaseText, descTitle, descDetail;
    private LinearLayout buyButtonGroup;


    private IapManager billingManager;
    /**
     * Maps the fixed keys "0month", "1month" and "3month2" to the product details found by the
     * last query. Each reload clears it, and the buy buttons read it, so a button does nothing
     * until its key is present again. onDestroy sets it to null.
     */
    private Map<String, ProductDetails> productDetails;

    private MainActivity activity;

    // for duplicated input check
    private long lastPromotionClick = 0;
    /**
     * Time in milliseconds of the last accepted click on each button. A click within 2000 ms of
     * that mark is dropped and does not move the mark. Example: accepted at 10000, a click at
     * 11500 is dropped (1500 < 2000), and a click at 12100 is accepted and becomes the new mark.
     */
    private long lastWeeklyClick = 0;
    private long lastMonthlyClick = 0;
    private long last3MonthClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logging starts before anything else, so later failures in this method carry the
        // breadcrumb.
        CrashReporter.init(getActivity());
        CrashReporter.logField(logTag, "onCreateView()");


        rootView = inflater.inflate(R.layout.fragment_iap_layout, container, false);

        // With a retained instance, the fragment object survives recreation of its host, so
        // onDestroyView runs each time the views go while onDestroy runs only when the fragment is
        // really removed.
        setRetainInstance(true);

        // The failure is only reported and execution continues; in that case getActivity() below
        // returns null.
        if(!isAdded()) {
            // fragment가 Attached 되지 않았음
            CrashReporter.reportPairTrace(logTag, "onCreateView():isAdded()=false", "Fragment Not Attached: Context=NULL");
        }

        // The cast throws ClassCastException if the host is not MainActivity. billingManager is
        // the IapManager held by the activity, not a new one.
        activity = (MainActivity) getActivity();
        billingManager = activity.getPremiumManager();
        // Stays empty until the first query callback stores products.
        productDetails = new HashMap<>();


        //Prepare UI Layout
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_iap_refresh_layout);
        // Pull-to-refresh reruns the whole product query, which clears productDetails first.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CrashReporter.logField(logTag, "swipeRefresh()");
                reloadProducts();
            }
        });

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview_iap);

        buyButtonGroup = (LinearLayout) this.rootView.findViewById(R.id.linearlayout_buyButtonGroup);
        // Hidden until updatePremiumInfo decides whether buying is offered.
        buyButtonGroup.setVisibility(View.GONE);


        descTitle = (TextView)this.rootView.findViewById(R.id.textView_iap_desc_title);
        descDetail = (TextView)this.rootView.findViewById(R.id.textView_iap_desc_detail);

        beforePurchaseText = (TextView)this.rootView.findViewById(R.id.textView_before_purchase);
        beforePurchaseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is created on the first tap and reused after that; onDestroy
                // dismisses it and drops it.
                if(infoDialog == null)
                        infoDialog = new InstructionDialog(getActivity(), null);

                infoDialog.show();
            }
        });


        //button setting
        weeklyButton = (Button)this.rootView.findViewById(R.id.button_buy_weekly);
        // Each buy button starts hidden, and queryProducts shows it only when a matching product
        // arrives.
        weeklyButton.setVisibility(View.GONE);
        weeklyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Even a visible button does nothing until the query has stored this key.
                if(productDetails.keySet().contains("0month")) {
                    if(System.currentTimeMillis() - lastWeeklyClick < 2000)
                        return;
                    else
                        lastWeeklyClick = System.currentTimeMillis();

                    // The result comes back later through purchaseListener, not from this call.
                    billingManager.launchPurchase(getActivity(),
                            productDetails.get("0month").getSku(), purchaseListener);
                }
            }
        });

        monthlyButton = (Button)this.rootView.findViewById(R.id.button_buy_monthly);
        monthlyButton.setVisibility(View.GONE);
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(productDetails.keySet().contains("1month")) {
                    if(System.currentTimeMillis() - lastMonthlyClick < 2000)
                        return;
                    else
                        lastMonthlyClick = System.currentTimeMillis();

                    billingManager.launchPurchase(getActivity(),
                            productDetails.get("1month").getSku(), purchaseListener);


                    //add for google tracker
                    try {
                        // The add-to-cart event uses a fixed price and currency, not the price in
                        // productDetails. Any exception is recorded and does not undo the purchase
                        // flow already launched above.
                        Answers.getInstance().logAddToCart(new AddToCartEvent()
                                 .putItemPrice(BigDecimal.valueOf(3900))
                                .putCurrency(Currency.getInstance("KRW"))
                                .putItemName("Premium")
                                .putItemType("Subscription")
                                .putItemId("1month"));
                    }catch (Exception e){
                        CrashReporter.recordException(e);
                    }
                }
            }
        });

        threeMonthButton = (Button)this.rootView.findViewById(R.id.button_buy_3monthly);
        threeMonthButton.setVisibility(View.GONE);
        threeMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(productDetails.keySet().contains("3month2")) {
                    if(System.currentTimeMillis() - last3MonthClick < 2000)
                        return;
                    else
                        last3MonthClick = System.currentTimeMillis();

                    billingManager.launchPurchase(getActivity(),
                            productDetails.get("3month2").getSku(), purchaseListener);

                    //add for google tracker
                    try {
                        // Same pattern as the monthly button: a fixed price and currency in the
                        // event, and a failure here is only recorded.
                        Answers.getInstance().logAddToCart(new AddToCartEvent()
                                 .putItemPrice(BigDecimal.valueOf(11000))
                                .putCurrency(Currency.getInstance("KRW"))
                                .putItemName("Premium")
                                .putItemType("Subscription")
                                .putItemId("3month2"));
                    }catch (Exception e){
                        CrashReporter.recordException(e);
                    }
                }
            }
        });


        // Spacer whose visibility follows weeklyButton after each query.
        buySpace = (Space) rootView.findViewById(R.id.Space_buy);


        //If Device is korean, show promotion button
        Button promotionButton = (Button)this.rootView.findViewById(R.id.button_buy_promotion);

        // The promotion button is shown only when DeviceUtils reports a Korean device; the click
        // listener is attached either way.
        if(DeviceUtils.isKorean(getActivity()))
            promotionButton.setVisibility(View.VISIBLE);
        else
            promotionButton.setVisibility(View.GONE);

        promotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same 2000 ms duplicate-click guard as the buy buttons.
                if(System.currentTimeMillis() - lastPromotionClick < 2000)
                    return;
                else
                    lastPromotionClick = System.currentTimeMillis();

                // Start Promotion Activity and refresh when it reports success
                Promotion_Activity.setListener(new Promotion_Activity.ResultListener() {
                    @Override
                    public void onFinished(boolean openSuccess)
                    {
                        // Only a successful promotion refreshes the premium UI and reloads the
                        // products, so the screen reflects the new status.
                        if(openSuccess) {
                            PremiumUiUpdater.refresh(getActivity());
                            reloadProducts();
                        }
                    }
                });
                ((Promotion_Activity.Launcher) null).start(getActivity());
            }
        });

        /////////////////////////////////////////////////////////////////////
        //Define Expand Layout & Expand Button
        /////////////////////////////////////////////////////////////////////
        // 2
        expandLayout2 = (ExpandableLinearLayout)this.rootView.findViewById(R.id.expandableLayout_use2);
        // Sections 2 through 8 share one toggle: collapse or expand, then set the end drawable to
        // the arrow matching the new state. Only section 7 also scrolls.
        expandButton2 = (Button)this.rootView.findViewById(R.id.Button_iap_exp_use2);
        expandButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandLayout2.isExpanded()) {
                    expandLayout2.collapse();
                    expandButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24px, 0);
                } else {
                    expandLayout2.expand();
                    expandButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_black_24px, 0);
                }
            }
        });


        // 3
        expandLayout3 = (ExpandableLinearLayout)this.rootView.findViewById(R.id.expandableLayout_use3);
        expandButton3 = (Button)this.rootView.findViewById(R.id.Button_iap_exp_use3);
        expandButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandLayout3.isExpanded()) {
                    expandLayout3.collapse();
                    expandButton3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24px, 0);
                } else {
                    expandLayout3.expand();
                    expandButton3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_black_24px, 0);
                }
            }
        });

        // 4
        expandLayout4 = (ExpandableLinearLayout)this.rootView.findViewById(R.id.expandableLayout_use4);
        expandButton4 = (Button)this.rootView.findViewById(R.id.Button_iap_exp_use4);
        expandButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandLayout4.isExpanded()) {
                    expandLayout4.collapse();
                    expandButton4.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24px, 0);
                } else {
                    expandLayout4.expand();
                    expandButton4.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_black_24px, 0);
                }
            }
        });

        // 5
        expandLayout5 = (ExpandableLinearLayout)this.rootView.findViewById(R.id.expandableLayout_use5);
        expandButton5 = (Button)this.rootView.findViewById(R.id.Button_iap_exp_use5);
        expandButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandLayout5.isExpanded()) {
                    expandLayout5.collapse();
                    expandButton5.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24px, 0);
                } else {
                    expandLayout5.expand();
                    expandButton5.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_black_24px, 0);
                }
            }
        });

        // 6
        expandLayout6 = (ExpandableLinearLayout)this.rootView.findViewById(R.id.expandableLayout_use6);
        expandButton6 = (Button)this.rootView.findViewById(R.id.Button_iap_exp_use6);
        expandButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandLayout6.isExpanded()) {
                    expandLayout6.collapse();
                    expandButton6.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24px, 0);
                } else {
                    expandLayout6.expand();
                    expandButton6.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_black_24px, 0);
                }
            }
        });

        // 7
        expandLayout7 = (ExpandableLinearLayout)this.rootView.findViewById(R.id.expandableLayout_use7);
        expandButton7 = (Button)this.rootView.findViewById(R.id.Button_iap_exp_use7);
        expandButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandLayout7.isExpanded()) {
                    expandLayout7.collapse();
                    expandButton7.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24px, 0);
                } else {
                    expandLayout7.expand();
                    expandButton7.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_black_24px, 0);

                    // Scroll to the bottom once the layout has been updated
                    scrollView.postDelayed(new Runnable() {
                        public void run() {
                            // Runs 250 ms after section 7 expands, giving the section time to grow
                            // before scrolling to the bottom. The null check covers onDestroy
                            // having cleared scrollView in the meantime.
                            if(scrollView != null)
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 250);
                }
            }
        });

        // 8
        expandLayout8 = (ExpandableLinearLayout)this.rootView.findViewById(R.id.expandableLayout_use8);
        expandButton8 = (Button)this.rootView.findViewById(R.id.Button_iap_exp_use8);
        expandButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandLayout8.isExpanded()) {
                    expandLayout8.collapse();
                    expandButton8.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24px, 0);
                } else {
                    expandLayout8.expand();
                    expandButton8.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_black_24px, 0);
                }
            }
        });

        // The first load runs here, after all views are bound, because reloadProducts and its
        // callback touch refreshLayout, the buy buttons and buySpace.
        reloadProducts();

        return rootView;
    }

    // Handles the result of a purchase flow
    private InventoryListener2.ResultCallback purchaseListener = new InventoryListener2.ResultCallback() {
        // Called with the outcome of launchPurchase. Each known PurchaseResult gets its own
        // analytics tag and message, and any other value falls through with no action.
        @Override
        public void  onResult(PurchaseResult result, PurchaseData data)
        {

            // Fragment detached or process killed by OS
            if(getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed())
                return;

            // Read before the branching because every branch logs the user id.
            String userId = new AppPrefs(getActivity()).getUserIdOrExit();

            // A free trial is handled exactly like a paid purchase: the receipt is stored and
            // premium is turned on.
            if (result == PurchaseResult.PaymentReceived || result == PurchaseResult.FreeTrial ){
                // The receipt object is stored first, then the order id, each through its own
                // writer instance.
                new FirebaseReceiptWriter().saveReceiptObject(userId, data);
                new FirebaseReceiptWriter().writeOrderId(userId, data.orderId);


                // change premium status = true
                IapManager.setPremium(true);
                IapManager.setAutoRenewing(true);
                IapManager.setCurrentProductId(data.productId);
                IapManager.setCurrentToken(data.purchaseToken);
                PremiumUiUpdater.refresh(getActivity());


                // add for google purchase tracking
                try {
                    // priceAmountMicros  value unit is 1/1000000
                    double propDouble = Double.parseDouble(data.priceAmountMicros) / 1000000;

                    Answers.getInstance().logPurchase(new PurchaseEvent()
                            .putItemPrice(BigDecimal.valueOf(propDouble))
                            .putCurrency(Currency.getInstance("KRW"))
                            .putItemName("Premium")
                            .putItemType("Subscription")
                            .putItemId(data.purchaseToken)
                            .putSuccess(true));
                }catch (Exception e){
                    CrashReporter.recordException(e);
                }

                AnalyticsLogger.logCustomString("INAPP_PURCHASE", "SUCCESS_IAP", userId);

                Toast.makeText(getActivity(), getActivity().getString(R.string.iap_successPurchase), Toast.LENGTH_SHORT).show();
                // Reloading hides the buy buttons when the subscription is auto-renewing and shows
                // the new status text.
                reloadProducts();
            }else if(result == PurchaseResult.PaymentPending){
                // Pending, failed-verify and error results are each reported as a crash under the
                // same "verifycomplete()" label with a different message. The user sees a toast,
                // and premium state is left unchanged.
                CrashReporter.reportPairCrash(logTag , "verifycomplete()", "Payment Pending");
                AnalyticsLogger.logCustomString("INAPP_PURCHASE", "PENDING_IAP", userId);
                Toast.makeText(getActivity(), getActivity().getString(R.string.iap_message5), Toast.LENGTH_SHORT).show();
            }else if(result == PurchaseResult.FailedVeryfyReceipt){
                CrashReporter.reportPairCrash(logTag , "verifycomplete()", "Failed Purchase Verified Receipt");
                AnalyticsLogger.logCustomString("INAPP_PURCHASE", "FAILVERIFY_IAP", userId);
                Toast.makeText(getActivity(), getActivity().getString(R.string.iap_message2), Toast.LENGTH_SHORT).show();
            }else if(result == PurchaseResult.error){
                CrashReporter.reportPairCrash(logTag , "verifycomplete()", "Failed Purchase Verified Error");
                AnalyticsLogger.logCustomString("INAPP_PURCHASE", "ERROR_IAP", userId);
                Toast.makeText(getActivity(), getActivity().getString(R.string.iap_message3), Toast.LENGTH_SHORT).show();
            }else if(result == PurchaseResult.userCanceled){
                AnalyticsLogger.logCustomString("INAPP_PURCHASE", "CANCEL_IAP", userId);
                Toast.makeText(getActivity(), getActivity().getString(R.string.Google_Iap_1), Toast.LENGTH_SHORT).show();
            }else if(result == PurchaseResult.AleadyOwned){
                AnalyticsLogger.logCustomString("INAPP_PURCHASE", "ALREADYOWN_IAP", userId);
                // For an already-owned product, the dialog shows only a confirm button, and that
                // button opens this app's store listing.
                SweetDialog alertDialog = new SweetDialog(getActivity(), 3);
                alertDialog.setContentText(R.string.already_purchsase_warning);
                alertDialog.setShowCancel(false);
                alertDialog.setConfirmButton(R.string.alert_ok, new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sDialog) {
                        final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            // The market scheme opens the Play Store app; if no activity handles
                            // it, the same listing opens as a web page instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        // Dismissed after either intent starts; any exception other than
                        // ActivityNotFoundException skips the dismiss.
                        sDialog.dismiss();

                    }
                });

                alertDialog.show();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        CrashReporter.logField(logTag, "onAttach()");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        CrashReporter.logField(logTag, "onResume()");
        super.onResume();
        // See the resumed field; it is set on every resume.
        resumed = true;
    }
    @Override
    public void onPause() {
        super.onPause();
        CrashReporter.logField(logTag, "onPause()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the root view is dropped here. With a retained instance, the other fields live
        // until onDestroy.
        this.rootView = null;
    }

    @Override
    public void onDestroy() {
        CrashReporter.logField(logTag, "onDestroy()");

        // Dismiss before dropping the dialog so no window is left showing for a destroyed
        // fragment.
        if(infoDialog != null) {
            if(infoDialog.isShowing())
                infoDialog.dismiss();

            infoDialog = null;
        }


        // Removing the listener stops a later swipe from calling reloadProducts after these fields
        // are cleared.
        if(refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
            refreshLayout = null;
        }

        expandLayout2 = null;
        expandLayout3 = null;
        expandLayout4 = null;
        expandLayout5 = null;
        expandLayout6 = null;
        expandLayout7 = null;
        expandLayout8 = null;

        // These calls assume onCreateView has run; otherwise these fields are null and the calls
        // throw NullPointerException.
        expandButton2.setOnClickListener(null);
        expandButton3.setOnClickListener(null);
        expandButton4.setOnClickListener(null);
        expandButton5.setOnClickListener(null);
        expandButton6.setOnClickListener(null);
        expandButton7.setOnClickListener(null);
        expandButton8.setOnClickListener(null);

        expandButton2 = null;
        expandButton3 = null;
        expandButton4 = null;
        expandButton5 = null;
        expandButton6 = null;
        expandButton7 = null;
        expandButton8 = null;

        weeklyButton.setOnClickListener(null);
        monthlyButton.setOnClickListener(null);
        threeMonthButton.setOnClickListener(null);

        weeklyButton = null;
        monthlyButton = null;
        threeMonthButton = null;

        beforePurchaseText.setOnClickListener(null);
        beforePurchaseText = null;

        descDetail = null;
        descTitle = null;

        // After this, reloadProducts skips clearing productDetails. The activity field set to null
        // below is what the query callback checks.
        productDetails = null;
        buySpace = null;
        scrollView = null;
        buyButtonGroup = null;

        billingManager = null;
        activity = null;
        purchaseListener = null;

        // Resets the shared static flag set in onResume.
        resumed = false;

        super.onDestroy();
    }

    /**
     * Starts the spinner and empties productDetails. Then it either reports that the billing
     * helper's setup is not done, with a message picked by language and the spinner stopped, or it
     * starts the query. When the activity field is null, the setup check is skipped and
     * queryProducts is called, which then does nothing.
     */
    private void reloadProducts(){
        refreshLayout.setRefreshing(true);

        // Null check because onDestroy sets productDetails to null.
        if(productDetails != null)
            productDetails.clear();

        if(activity != null && !activity.getPremiumManager().getHelper().isSetupDone())
        {
            Toast.makeText(getActivity(),
                    LocaleText.chooseByLanguage(getActivity(),
                            "인앱구매에 문제가 발생하였습니다. 개발자에게 문의 바랍니다",
                            "Problem with In-app purchase, please contact to the developer."),
                    Toast.LENGTH_SHORT).show();
            CrashReporter.reportPairTrace(logTag, "Reload Iap ProductList", "Iap Helper Not setup");
            refreshLayout.setRefreshing(false);
        }
        else
            queryProducts(getActivity());
    }

    /**
     * Asks the activity's IapManager for product details asynchronously. The callback runs its
     * guards in order: host gone, then activity field or manager cleared, then query failed. Each
     * guard stops the spinner and returns before any view is changed.
     */
    private void queryProducts(Context context)
    {
        if(activity != null) {
            activity.getPremiumManager().queryProductDetails(context, new IabHelper.InventoryListener() {
                @Override
                public void onInventoryQueried(InventoryResult result, Inventory inventory) {
                    // Fragment detached or process killed by OS
                    if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                        if(refreshLayout != null)
                            refreshLayout.setRefreshing(false);
                        return;
                    }

                    if (activity == null || activity.getPremiumManager() == null) {
                        refreshLayout.setRefreshing(false);
                        return;
                    }

                    if (result.isFailure()) {
                        refreshLayout.setRefreshing(false);
                        return;
                    } else {
                        // The status text is updated from IapManager's static flags before the
                        // buttons are filled, so it changes even when the product list is empty.
                        updatePremiumInfo(IapManager.isPremium(), IapManager.isAutoRenewing());

                        //받은 아이템 정보 갖고 오기
                        inventory.getAllPurchases();
                        inventory.getOwnedSkus();
                        List<ProductDetails> purchases = inventory.getProductDetailsList();

                        // Each product goes to the first branch whose key its SKU contains. SKUs
                        // that match no key are ignored, and a later product with the same key
                        // overwrites the earlier one. The button text is the store's formatted
                        // price plus a period label chosen by language; for example, a price text
                        // P becomes P + "/1 month" when the English label is picked.
                        for (int i = 0; i < purchases.size(); i++) {
                            ProductDetails purchase = purchases.get(i);
                            if (purchase.getSku().contains("0month")) {
                                productDetails.put("0month", purchase);

                                String price = purchase.getPrice();
                                price += "/" + LocaleText.chooseByLanguage(getActivity(), "1주일", "1 week");

                                weeklyButton.setText(price);
                                weeklyButton.setVisibility(View.VISIBLE);
                            } else if (purchase.getSku().contains("1month")) {
                                productDetails.put("1month", purchase);

                                String price = purchase.getPrice();
                                price += "/" + LocaleText.chooseByLanguage(getActivity(), "1개월", "1 month");

                                monthlyButton.setText(price);
                                monthlyButton.setVisibility(View.VISIBLE);
                            } else if (purchase.getSku().contains("3month2")) {
                                productDetails.put("3month2", purchase);

                                String price = purchase.getPrice();
                                price += "/" + LocaleText.chooseByLanguage(getActivity(), "3개월", "3 month");

                                threeMonthButton.setText(price);
                                threeMonthButton.setVisibility(View.VISIBLE);
                            }
                        }

                        // The spacer follows only the weekly button's visibility, whatever the
                        // other buttons show.
                        if (weeklyButton.getVisibility() == View.GONE) {
                            buySpace.setVisibility(View.GONE);
                        } else {
                            buySpace.setVisibility(View.VISIBLE);
                        }

                        refreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }


    /**
     * Premium and auto-renewing: buy buttons hidden, "Renewal date:" label, standard detail text.
     * Premium but not renewing: buy buttons shown, "Expiry date:" label, cancelled-renewal detail
     * text. Not premium: default title and detail in light gray, buy buttons shown. Both premium
     * cases use the primary colour for the title.
     */
    private void updatePremiumInfo(boolean premiumVersion, boolean autoRenewing)
    {
        if(premiumVersion) {
            String descStr1 = LocaleText.chooseByLanguage(getActivity(), "만료일:", "Expiry date:");
            String descStr2 = getActivity().getString(R.string.iap_exp_detail);

            descTitle.setText(R.string.iap_payedversion);

            // Hidden by default for premium users; shown again just below when renewal is off.
            buyButtonGroup.setVisibility(View.GONE);

            if(!autoRenewing)
            {
                descStr2 = getActivity().getString(R.string.iap_payedcancelrenew);
                buyButtonGroup.setVisibility(View.VISIBLE);
            }
            else {
                descStr1 = LocaleText.chooseByLanguage(getActivity(), "갱신일:", "Renewal date:");
            }

            // The date line is added only when the stored current id parses as a number. Otherwise
            // only the detail text is shown.
            Date date = null;
            if(IapManager.getCurrentProductId() != null && !IapManager.getCurrentProductId().isEmpty()) {
                try {
                    date = new Date(Long.parseLong(IapManager.getCurrentProductId()));
                } catch (NumberFormatException e) {
                    date = null;
                }
            }
            if(date != null) {

                // Formats as yyyy-MM-dd in UTC with the device's configured locale, so the day
                // shown can differ from the local calendar day near midnight. The result reads
                // label, date, a newline, then the detail text.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", getActivity().getResources().getConfiguration().locale);
                dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                descStr1 += dateFormat.format(date);
                descStr1 += "\n" + descStr2;

                descDetail.setText(descStr1);
            }
            else{
                // With no parsable value, only the detail text is shown and the date label is
                // dropped.
                descDetail.setText(descStr2);
            }

            descTitle.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }else{
            // Non-premium users get the default explanation and can buy again.
            descTitle.setText(R.string.iap_exp_title);
            descDetail.setText(R.string.iap_exp_detail);
            descTitle.setTextColor(getActivity().getResources().getColor(R.color.light_gray));

            buyButtonGroup.setVisibility(View.VISIBLE);
        }
    }
}
