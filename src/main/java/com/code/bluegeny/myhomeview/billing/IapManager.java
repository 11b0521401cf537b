/*
 * Drives the store check for one product. startPurchase asks queryInventory to set up an IabHelper
 * and query the inventory, and its anonymous callback then syncs the outcome to the Firebase
 * receipt records, the device state and the process-wide premium flags. Those flags are static, so
 * every instance and every caller of isPremium sees the same state. The helper belongs to one
 * instance and is reused by launchPurchase, onActivityResult and queryProductDetails. dispose
 * nulls the helper, which also stops a setup callback still in flight. resetState returns the
 * static state to free and pulls premium-only settings back to their defaults.
 */
package com.code.bluegeny.myhomeview.billing;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.MainReceiverRegistry;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.model.PurchaseInfo;
import com.code.bluegeny.myhomeview.util.DeepLinkData;
import com.code.bluegeny.myhomeview.util.IabHelper;
import com.code.bluegeny.myhomeview.util.InventoryResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class IapManager {
    /**
     * Created anew by each queryInventory call with a non-null token and nulled by dispose. The
     * other instance methods pass it on as is, so before queryInventory or after dispose they get
     * null.
     */
    private IabHelper helper = null;
    private static String logTag = "GN_Iap_Main";
    /**
     * Static and shared by all instances. It is read by isPremium and the ad checks below, and
     * written by the purchase callbacks and resetState.
     */
    private static boolean premium = false;
    private static boolean autoRenewing = false;
    private static String currentProductId = null;
    private static String currentToken = null;

    /**
     * Starts the store query and returns true as soon as it is started, not when a result arrives.
     * It returns false without querying if either argument is null. The outcome arrives later on
     * one of the callback methods below. Each of them, except onPurchaseUnverified, writes
     * Firebase records for productId and changes the static premium state only when it differs
     * from the outcome.
     */
    public boolean startPurchase(final Context context, final String productId, String purchaseToken_tmp) {
        if (productId == null || purchaseToken_tmp == null) return false;

        // purchaseToken_tmp becomes the token handed to the new IabHelper.
        queryInventory(context, purchaseToken_tmp, new InventoryListener.InventoryCallback() {
            @Override
            public void onPurchaseVerified(final DeepLinkData purchase) {
                final String purchasedProductId = purchase.getProductId();
                final String purchaseToken = purchase.getPurchaseToken();
                final String startDate = "" + purchase.getPurchaseTime();
                // A local String, "true" or "false", that shadows the static boolean field inside
                // this callback. The receipt writers receive this string, not the boolean.
                final String autoRenewing = purchase.isAutoRenewing() == true ? "true" : "false";

                String order_id = purchase.getOrderId();
                // Always true here, so every receipt saved from this path passes true for
                // isFirstExpire.
                final boolean isFirstExpire = true;

                String userName = new AppPrefs(context).getUserName();
                String userEmail = new AppPrefs(context).getUserEmail();

                // UserDatabase Saving
                if (order_id != null && !order_id.isEmpty())
                    new FirebaseReceiptWriter().saveReceiptWithOrder(productId, autoRenewing, isFirstExpire, purchasedProductId, startDate, order_id);
                else
                    new FirebaseReceiptWriter().saveReceipt(productId, autoRenewing, isFirstExpire, purchasedProductId, startDate);


                // Runs after whichever receipt save ran above, with or without an order id. These
                // writes (receipt, token, device state, premium user record) happen even when the
                // static flag already says premium.
                new FirebaseReceiptWriter().setPurchaseToken(productId, purchaseToken);
                new UserDatabase().setPremiumDeviceState(context, productId, true);
                new FirebaseReceiptWriter().savePremiumUser(userName, userEmail, productId, autoRenewing, purchasedProductId, startDate, purchaseToken);

                // Only a change from free to premium touches the static state and the screen, so a
                // repeated verification does not refresh the UI again. PremiumUiUpdater casts
                // context to MainActivity, so this path needs that activity as its context.
                if (IapManager.isPremium() == false) {
                    IapManager.setPremium(true);
                    IapManager.setAutoRenewing(purchase.isAutoRenewing());
                    IapManager.setCurrentToken(purchase.getProductId());
                    PremiumUiUpdater.refresh(context);
                }

                // Any exception thrown while attaching the observer is recorded and swallowed. The
                // Firebase writes above have already been issued by then.
                try {
                    // UserDatabse Reading
                    // 영수증 발행상황 파악, 없다면 재요청을 위해 fake user 정보를 기록한다.
                    FirebaseReceiptObserver receiptContainer = new FirebaseReceiptObserver();
                    // Each snapshot delivered for productId is checked. A missing snapshot, or one
                    // that maps to a null PurchaseInfo, does nothing.
                    receiptContainer.observeReceipt(productId, new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                PurchaseInfo info = dataSnapshot.getValue(PurchaseInfo.class);
                                if (info != null) {
                                    // A receipt counts as incomplete when any one of expire date,
                                    // purchase date or order id is null or empty. For example, a
                                    // record with an order id and a purchase date but an empty
                                    // expire_date still triggers the server check below.
                                    boolean isDateEmpty = false;
                                    boolean isExdateEmpty = false;
                                    boolean isOrderEmpty = false;


                                    if (info.expire_date == null || info.expire_date.isEmpty()) {
                                        isExdateEmpty = true;
                                    }

                                    if (info.purchase_date == null || info.purchase_date.isEmpty()) {
                                        isDateEmpty = true;
                                    }

                                    if (info.orderId == null || info.orderId.isEmpty()) {
                                        isOrderEmpty = true;
                                    }


                                    // 영수증 정보가 비어 있는 경우
                                    if (isOrderEmpty || isDateEmpty || isExdateEmpty) {
                                        // Server 재시작 요청을 위해 fake 정보 저장
                                        new UserDatabase().setFakeUser(productId, purchaseToken);
                                        // Re-validates the same purchase on the server and maps
                                        // the outcome to a PurchaseResult. The writes in the
                                        // result branch use the stored user id, not productId, as
                                        // their first argument.
                                        ReceiptVerifier rcp_verifier = new ReceiptVerifier(context);
                                        rcp_verifier.verify(purchase, new ReceiptVerifier.ResultListener() {
                                            @Override
                                            public void onResult(PurchaseResult result, PurchaseData data) {
                                                // The stored user id is fetched first, for every
                                                // outcome, since the analytics events below also
                                                // carry it.
                                                String userId = new AppPrefs(context).getUserIdOrExit();
                                                // 유료 버전 진입
                                                if (result == PurchaseResult.PaymentReceived || result == PurchaseResult.FreeTrial) {
                                                    // UserDatabase Saving
                                                    new FirebaseReceiptWriter().saveReceiptObject(userId, data);
                                                    new FirebaseReceiptWriter().setPurchaseToken(userId, data.purchaseToken);
                                                    // Unlike the first premium branch above, this sets
                                                    // premium unconditionally and sends the upgrade
                                                    // broadcast even if the flag was already true.
                                                    IapManager.setPremium(true);
                                                    IapManager.setAutoRenewing(true);
                                                    IapManager.setCurrentProductId(data.expiryTimeMillis);
                                                    IapManager.setCurrentToken(data.productId);
                                                    MainReceiverRegistry.MainNavigator.sendUpgradePremium(context);
                                                }
                                                // 결제 미진행
                                                else if (result == PurchaseResult.PaymentPending) {
                                                    // 결제 미진행시 무료 버전 진입.
                                                    IapManager.setPremium(false);
                                                    // Pending and failed verification both send the same
                                                    // broadcast, after the flag has been set to false.
                                                    MainReceiverRegistry.MainNavigator.sendUpgradePremium(context);
                                                    AnalyticsLogger.logCustomString("INAPP_PURCHASE","PENDING_IAP",userId);
                                                }
                                                else if (result == PurchaseResult.FailedVeryfyReceipt) {
                                                    IapManager.setPremium(false);
                                                    MainReceiverRegistry.MainNavigator.sendUpgradePremium(context);
                                                    AnalyticsLogger.logCustomString("INAPP_PURCHASE","FAILVERIFY_IAP",userId);

                                                }
                                            }
                                        });
                                    }

                                }
                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A cancelled read is only recorded; no state changes.
                            CrashReporter.recordException(databaseError.toException());
                        }
                    });
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                }
            }

            @Override
            public void onPurchaseExpired(DeepLinkData purchase) {
                // Only the expired case shows a toast. The cleanup that follows matches
                // onNoPurchase.
                Toast.makeText(context, context.getString(R.string.iap_message1), Toast.LENGTH_LONG).show();
                //스토어에서 관련 정보 없음 - 모든 정보 정리

                new FirebaseReceiptWriter().setPremiumStateIfPresent(productId, false);
                new FirebaseReceiptWriter().setAutoRenewingIfPresent(productId,"false");
                new UserDatabase().setPremiumDeviceState(context, productId, false);

                // Reset and broadcast only when the static flag is still premium, so repeated
                // expiry reports leave a free user untouched.
                if (IapManager.isPremium() == true) {
                    IapManager.resetState(context);
                    MainReceiverRegistry.MainNavigator.sendUpgradePremium(context);
                }
            }

            @Override
            public void onPurchaseUnverified(DeepLinkData purchase) {
            }

            @Override
            public void onNoPurchase() {
                new FirebaseReceiptWriter().setPremiumStateIfPresent(productId, false);
                new FirebaseReceiptWriter().setAutoRenewingIfPresent(productId,"false");
                new UserDatabase().setPremiumDeviceState(context, productId, false);

                if (IapManager.isPremium() == true) {
                    IapManager.resetState(context);
                    MainReceiverRegistry.MainNavigator.sendUpgradePremium(context);
                }
            }

            @Override
            public void onPurchaseCancelled(DeepLinkData purchase){
                // Uses the plain setters, while the expired and no-purchase paths use the
                // IfPresent variants.
                new FirebaseReceiptWriter().setPremiumState(productId, false);
                new FirebaseReceiptWriter().setAutoRenewing(productId,"false");
                new UserDatabase().setPremiumDeviceState(context, productId, false);

                if (IapManager.isPremium() == true) {
                    IapManager.resetState(context);
                    MainReceiverRegistry.MainNavigator.sendUpgradePremium(context);
                }
            }
        });


        return true;
    }

    /**
     * Does nothing when token is null, and the callback is then never called. Otherwise it
     * replaces helper with a new one and starts setup asynchronously. Once setup succeeds, it
     * queries the inventory through an InventoryListener that reports to callback.
     */
    public void queryInventory(final Context context, String token, final InventoryListener.InventoryCallback callback) {
        if (token != null) {
            helper = new IabHelper(context, token);

            helper.startSetup(new IabHelper.SetupFinishedListener() {
                @Override
                public void onSetupFinished(InventoryResult result) {
                    CrashReporter.logField(logTag, "onCreateInternal():Setup finished.");

                    // A failed setup shows an error dialog and ends here, so callback gets no
                    // call.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        IapErrorHandler.showError(context, "Problem setting up in-app billing: " + result, null);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (helper == null) {
                        // helper is null here when dispose ran while setup was pending. The check
                        // reads the field, not a captured copy.
                        CrashReporter.reportPairTrace(logTag, "onCreateInternal", "mHelper == Null");
                        return;
                    }

                    // Setup reported success but the helper is not marked as set up, so the query
                    // is abandoned after reporting.
                    if (helper.isSetupDone() == false) {
                        CrashReporter.reportPairTrace(logTag, "onCreateInternal", "mHelper.mSetup == false");
                        return;
                    }

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    try {
                        // Only one async helper operation can run at a time. If another is in
                        // progress, the exception is shown and recorded and this query is dropped.
                        helper.queryInventoryAsync(new InventoryListener(context, helper, callback));
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        IapErrorHandler.showError(context, "Error querying inventory. Another async operation in progress.", e);
                        CrashReporter.recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Hands the current helper to PurchaseLauncher. It is null unless queryInventory has run since
     * creation or since the last dispose. The outcome is reported through resultCallback.
     */
    public void launchPurchase(Context context, String productId, InventoryListener2.ResultCallback resultCallback) {
        PurchaseLauncher launcher = new PurchaseLauncher(helper, context);
        launcher.launchPurchase(productId, resultCallback);
    }

    /**
     * Lets the helper consume the purchase screen's result; without a helper the result is
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper == null) return;

        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled
            return;
        }

    }

    /**
     * Nulling helper makes a pending setup callback stop at its null check, and makes later
     * launchPurchase or queryProductDetails calls pass null. If helper.dispose throws
     * IllegalArgumentException, the exception is logged and recorded, and helper keeps its old
     * value.
     */
    public void dispose() {
        try {
            if (helper != null) {
                helper.dispose();
                helper = null;
            }

        } catch (IllegalArgumentException e) {
            CrashReporter.logJson(logTag, "onDestroy()", e.getMessage());
            CrashReporter.recordException(e);
        }
    }

    /**
     * Clears all static fields except purchaseType and currency. It then runs migrateSettings, so
     * settings reserved for premium fall back to free defaults.
     */
    public static void resetState(Context context) {
        IapManager.setCurrentToken(null);
        IapManager.setAutoRenewing(false);
        IapManager.setCurrentProductId(null);
        IapManager.setPremium(false);
        migrateSettings(context);
    }

    public static void migrateSettings(Context context) {

        // 유료 전용 해상도(1920x1080, 1280x720)는 기본값으로 되돌린다
        String camera_resol = new SettingsStore(context).getString(SettingsStore.SettingKeys.cameraResolKey, null);
        // The match is exact and case-sensitive, so only these two strings are reset. Null means
        // the setting is unset and is kept.
        if (camera_resol != null && (camera_resol.equals("1920x1080") || camera_resol.equals("1280x720"))) {
            // 유료 사용자 1080p, 720p 지원에 따른 환경 설정 재조정
            new SettingsStore(context).putString(SettingsStore.SettingKeys.cameraResolKey, SettingsStore.SettingDefaults.defaultResolution);
        }

        // 녹화 시간 값이 10을 넘으면 기본값으로 되돌린다
        String frame_time = new SettingsStore(context).getString(SettingsStore.SettingKeys.motionRecordingTimeKey, null);
        // Values are stored as strings: "15" is parsed and reset, while "10" stays. A stored value
        // that is not an integer makes parseInt throw NumberFormatException out of this method and
        // out of resetState.
        if (frame_time != null && Integer.parseInt(frame_time) > 10) {
            new SettingsStore(context).putString(SettingsStore.SettingKeys.motionRecordingTimeKey, SettingsStore.SettingDefaults.defaultFrameRate);
        }
    }


    public static boolean isPremium() {
        return premium;
    }

    public static boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * Only stores the flag; callers refresh the UI or send broadcasts themselves.
     */
    public static void setPremium(boolean value) {
        premium = value;
    }

    public static void setAutoRenewing(boolean value) {
        autoRenewing = value;
    }


    public static String getCurrentProductId() {
        return currentProductId;
    }

    public static void setCurrentProductId(String value) {
        currentProductId = value;
    }

    public static void setCurrentToken(String value) {
        currentToken = value;
    }

    /**
     * Uses the current helper under the same condition as launchPurchase, and results go to
     * listener.
     */
    public void queryProductDetails(Context context, IabHelper.QueryInventoryFinishedListener listener) {
        ProductDetailQuery query = new ProductDetailQuery(helper,context);
        query.queryDetails(listener);

    }

    public IabHelper getHelper() {
        return helper;
    }

    // Delegates under the names the newer version's screens call (NetworkState): ads are off for premium users.
    public static boolean isAdsDisabled() { return isPremium(); }
    public static boolean isAdDisabled() { return isPremium(); }
    /** Name the strays call (state.NetworkState): a premium user sees no ads. */
    public static boolean isAdFree() { return isPremium(); }

    // Under the names the newer version's screens call (billing.NetworkState).
    private static String purchaseType = null;
    private static String currency = null;
    /**
     * Writes the same premium flag as setPremium, so isPremium and the ad checks above follow it.
     */
    public static void setPurchased(boolean value) { setPremium(value); }
    public static void setPurchaseType(String value) { purchaseType = value; }
    public static void setCurrency(String value) { currency = value; }
}
