/*
 * Offers a user without credit either a rewarded video that earns credit or a referral share. The
 * constructor initializes the Mobile Ads SDK and keeps the rewarded-video instance, and each
 * showRewardDialog call builds a new dialog whose content depends on a remote-config flag. Tapping
 * the reward button turns the dialog into a progress view, attaches a listener and requests the
 * ad. When the ad loads, the dialog switches to success and, once that finishes, closes and plays
 * the video; a completed reward adds credit and broadcasts an update. Pressing back destroys the
 * ad instance, and after that reward loading is skipped.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.AdErrorMessages;
import com.code.bluegeny.myhomeview.broadcast.BroadcastRegistrar;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;
import com.code.bluegeny.myhomeview.share.CreditManager;
import com.code.bluegeny.myhomeview.share.DeepLinkBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardAdDialog {

    private Context context = null;
    private SweetDialog dialog;
    /**
     * Set to null once back press destroys it. Every use checks for null, so loads and shows then
     * do nothing.
     */
    private RewardedVideoAd rewardedVideoAd = null;

    public RewardAdDialog(Context context) {
        this.context = context;

        // Initializes the SDK with the app id and takes the rewarded-video instance here, so an ad
        // can be loaded before the dialog is shown.
        MobileAds.initialize(context, context.getString(R.string.admob_id));
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
    }

    /**
     * Reflects the dialog from the latest showRewardDialog call, and returns false before the
     * first one.
     */
    public boolean isShowing(){
        return dialog != null ? dialog.isShowing() : false;
    }

    public void showRewardDialog() {

        // A new dialog is made on each call, so isShowing and dismissDialog act only on the latest
        // one.
        this.dialog = new SweetDialog(this.context, SweetDialog.TRIANGLE_BUTTON_TYPE);

        // Read once here and captured by the recommend button, so a config change while the dialog
        // is open does not change its chooser title.
        final boolean FreeRewardEnabled = new RemoteConfigManager().isRewardEnabled();

        // With rewards disabled, the no-credit text is shown and no reward button is added, which
        // leaves only recommend and cancel.
        if(FreeRewardEnabled == false){

            dialog.setTitleText(R.string.gdialog_Share_Device_Connect_title_no_credit);
            dialog.setContentText(R.string.gdialog_Share_Device_Connect_msg_no_credit);

        }
        else {
            dialog.setTitleText(R.string.gdialog_Share_Device_Connect_2);

            dialog.setContentText(R.string.gdialog_Share_Device_Connect_3);
            dialog.setContentTipText(R.string.gdialog_Share_Device_Connect_tip);

            dialog.setNeutralButton(R.string.alert_reward, new SweetDialog.OnSweetClickListener() {
                @Override
                public void onClick(final SweetDialog sweetAlertDialog) {

                    if(rewardedVideoAd != null){

                        // Buttons are hidden while the ad loads so a second request cannot be
                        // started; they come back only if loading fails.
                        sweetAlertDialog.setButtonsVisible(false);
                        sweetAlertDialog.changeAlertType(SweetDialog.PROGRESS_TYPE);
                        sweetAlertDialog.setTitleText(R.string.loading_reward_video);
                        sweetAlertDialog.setContentText(R.string.reward_video_dlg_warn);
                        sweetAlertDialog.showContentTipText(false);
                        // The listener is attached again on every tap and replaces any earlier
                        // one, so its callbacks update this dialog.
                        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                            @Override
                            public void onRewardedVideoAdLoaded() {
                                // Progress Circle 끄고 체크표시 뜬다..
                                AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_LOADED", "ADMOB_REWARD_VIDEO");
                                // Registered before the switch to success type so that it is in
                                // place when that state finishes. It then dismisses the dialog and
                                // plays the video.
                                sweetAlertDialog.setmOnSuccessTypeFinishListener(new SweetDialog.OnSuccessTypeFinishListener() {
                                    @Override
                                    public void onComplete(SweetDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        if(rewardedVideoAd != null){
                                            rewardedVideoAd.show();
                                        }
                                    }
                                });
                                sweetAlertDialog.changeAlertType(SweetDialog.SUCCESS_TYPE);
                            }

                            @Override
                            public void onRewardedVideoAdOpened() {
                                AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_DISPLAYED", "ADMOB_REWARD_VIDEO");
                            }

                            @Override
                            public void onRewardedVideoStarted() {
                                AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_LOADED", "ADMOB_REWARD_VIDEO");
                            }

                            @Override
                            public void onRewardedVideoAdClosed() {
                                AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_DISMISSED", "ADMOB_REWARD_VIDEO");
                            }

                            @Override
                            public void onRewarded(RewardItem rewardItem) {
                                AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_DISMISSED", "ADMOB_REWARD_VIDEO");
                                // The credit amount is read from remote config at the moment of
                                // the reward. For example, a value of 5 adds 5 credits and the
                                // toast shows "5". The update broadcast is sent once the sum
                                // callback runs, whatever its boolean result.
                                final int rewardCredit = new RemoteConfigManager().getRewardCredit();
                                new CreditManager().sumCredit(context, rewardCredit, new CreditManager.SumCreditCallback() {
                                    @Override
                                    public void onSummed(boolean b) {
                                        Toast.makeText(context, context.getString(R.string.reward_video_complete, "" + rewardCredit), Toast.LENGTH_SHORT ).show();
                                        BroadcastRegistrar.BroadcastSender.sendUpdateCredit(context);
                                    }
                                });
                            }

                            @Override
                            public void onRewardedVideoAdLeftApplication() {
                                AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_CLICK", "ADMOB_REWARD_VIDEO");
                            }

                            @Override
                            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                                // Logs the message for the error code, then restores the offer
                                // title and shows an ads-error text. It also brings back all
                                // buttons with a warning icon, so reward, recommend and cancel can
                                // all be tapped again.
                                AnalyticsLogger.logCustomString("ADMOB_ERROR", "ADMOB_REWARD_VIDEO", AdErrorMessages.getMessage(errorCode));
                                AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_ERROR", "ADMOB_REWARD_VIDEO");
                                // 로딩에서 에러..
                                sweetAlertDialog.setTitleText(R.string.gdialog_Share_Device_Connect_2);
                                sweetAlertDialog.setContentText(R.string.gdialog_Share_Device_Ads_Error);
                                sweetAlertDialog.showContentTipText(false);
                                // 확인버튼 보여준다...
                                sweetAlertDialog.setButtonsVisible(true);
                                sweetAlertDialog.changeAlertType(SweetDialog.WARNING_TYPE);
                                sweetAlertDialog.getButton(-2).setVisibility(View.VISIBLE);
                                sweetAlertDialog.getButton(-3).setVisibility(View.VISIBLE);
                                sweetAlertDialog.getButton(-1).setVisibility(View.VISIBLE);
                                sweetAlertDialog.setButtonsVisible(true);
                            }
                        });
                    }

                    // Called even when the ad instance is null; loadRewardAd skips the request in
                    // that case.
                    loadRewardAd();
                }
            });
        }
        // 추천하기...
        dialog.setConfirmButton(R.string.alert_recommend, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.putExtra(Intent.EXTRA_SUBJECT,  context.getString(R.string.share_content));
                intent.putExtra(Intent.EXTRA_TEXT, new DeepLinkBuilder().buildReferralLink(context));

                // The chooser title mentions credit only when rewards are enabled.
                if(FreeRewardEnabled == true)
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.recommend_credit_title)));
                else
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.recommend_title)));

                // The recommend analytics event is sent only if a locale language is available,
                // but the invite is logged in both cases.
                String userId = new AppPrefs(context).getUserIdOrExit();
                String userLanguage = DeviceUtils.getLocaleLanguage(context);
                if(userLanguage != null) {
                    AnalyticsLogger.logCustomAttributes("RECOMMEND_APP",
                            new String[]{"USER_ID", "LANGUAGE"},
                            new String[]{userId, userLanguage});
                }
                new AnalyticsLogger(context).logInvite("RECOMMEND APP");

                sweetAlertDialog.dismiss();
            }
        });

        dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        dialog.setBackPressButton(new SweetDialog.onBackPressListener() {
            @Override
            public void onBackPressed(SweetDialog sweetDialog) {
                // Resets the type before dismissing, then destroys the ad and drops the reference
                // so it is not kept after the user backs out.
                sweetDialog.changeAlertType(SweetDialog.NORMAL_TYPE);
                sweetDialog.dismiss();
                if(rewardedVideoAd != null) {
                    rewardedVideoAd.destroy(context);
                    rewardedVideoAd = null;
                }
            }
        });

        dialog.show();
    }

    /**
     * Requests an ad for the reward unit and logs the request. The result arrives through
     * whichever listener was attached last.
     */
    private void loadRewardAd() {

        if(rewardedVideoAd != null) {
            rewardedVideoAd.loadAd(context.getString(R.string.admob_unit_id_reward), new AdRequest.Builder().build());
            AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_REQUEST", "ADMOB_REWARD_VIDEO");
        }
    }

    public void dismissDialog() {
        if(dialog != null)
            dialog.dismiss();
    }

    /* ---- what MainActivity_Flipper calls ---- */

    public void show() {
        showRewardDialog();
    }

    public void dismiss() {
        dismissDialog();
    }

    /** Loads the reward video ahead of the dialog. */
    public void preload(Context context) {
        // Load results are handled only by a listener attached from the reward button, if one has
        // been attached.
        loadRewardAd();
    }
}
