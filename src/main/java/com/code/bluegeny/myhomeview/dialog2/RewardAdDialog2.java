/*
 * Shows a dialog that offers a rewarded video ad and reports through RewardCallback whether the
 * user earned the reward. Confirm switches the dialog to a progress state, installs a
 * RewardedVideoAdListener and requests an ad. When the ad loads, the dialog turns to its success
 * state, and the finish callback of that state dismisses the dialog and shows the video. A
 * 60-second countdown starts when the dialog shows and closes it if nothing happens first; any
 * dismissal stops the timer. The cancel, timeout, ad-closed and load-failure paths each call the
 * callback and then null it, so it runs at most once per show.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.AdErrorMessages;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardAdDialog2 {
    private Context context;
    private RewardedVideoAd rewardedAd;
    private SweetDialog dialog;
    /**
     * Set only by onRewarded and read when the ad closes. show resets it so a reward from an
     * earlier showing does not carry over.
     */
    private boolean rewarded = false;
    private CountDownTimer countDownTimer;

    public interface RewardCallback {
        void onFinished(boolean rewarded);
    }

    /**
     * Cleared after its first use, so a late event, such as the ad closing after the timeout
     * already reported, is ignored.
     */
    private RewardCallback listener;

    /**
     * The same RewardedVideoAd instance and dialog are reused across show calls. Only the
     * callback, the ad listener and the timer are replaced.
     */
    public RewardAdDialog2(Context context) {
        this.context = context;
        MobileAds.initialize(context, context.getString(R.string.admob_id));
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
        dialog = new SweetDialog(context, SweetDialog.NORMAL_TYPE);
    }

    public void show(final RewardCallback listener) {
        this.listener = listener;

        rewarded = false;

        View customView = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null);
        // closeText belongs to the inflated custom view and receives the countdown text on every
        // tick.
        final TextView closeText = (TextView) customView.findViewById(R.id.textView_custom_close);

        dialog.setTitleText(context.getString(R.string.reward_while_connect_dlg_title));
        dialog.setContentText(R.string.reward_while_connect_dlg_content);
        dialog.setCustomView(customView);
        dialog.setCanceledOnTouchOutside(false);
        // With cancel and outside touch disabled, back presses and taps outside cannot close the
        // dialog. It closes through its buttons, the timer or the ad flow.
        dialog.setCancelable(false);
        dialog.setConfirmButton(R.string.alert_watch, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(final SweetDialog sweetDialog) {

                if (rewardedAd != null) {
                    // Disabling confirm stops a second tap from installing another listener and
                    // sending another load request.
                    sweetDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    sweetDialog.changeAlertType(SweetDialog.PROGRESS_TYPE);

                    sweetDialog.setTitleText(R.string.loading_reward_video);
                    sweetDialog.setContentText(R.string.reward_while_connect_dlg_tip);
                    sweetDialog.showContentTipText(false);


                    // Installed before loadRewardAd runs, so the load callbacks reach this
                    // listener.
                    rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                        @Override
                        public void onRewardedVideoAdLoaded() {
                            AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_LOADED", "ADMOB_REWARD_VIDEO_CCTV");

                            // Showing the video waits for the finish callback of the success state
                            // registered here, which runs after the dialog is dismissed. The
                            // change to SUCCESS_TYPE below follows this registration.
                            sweetDialog.setmOnSuccessTypeFinishListener(new SweetDialog.OnSuccessTypeFinishListener() {
                                @Override
                                public void onComplete(SweetDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    if (rewardedAd != null)
                                        rewardedAd.show();
                                }
                            });



                            sweetDialog.changeAlertType(SweetDialog.SUCCESS_TYPE);

                        }

                        @Override
                        public void onRewardedVideoAdOpened() {
                            AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_DISPLAYED", "ADMOB_REWARD_VIDEO_CCTV");
                        }

                        @Override
                        public void onRewardedVideoStarted() {
                            AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_LOADED", "ADMOB_REWARD_VIDEO_CCTV");
                        }

                        @Override
                        public void onRewardedVideoAdClosed() {
                            AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_DISMISSED", "ADMOB_REWARD_VIDEO_CCTV");

                            // rewarded is true only if onRewarded fired before the close, so
                            // closing the video early reports false.
                            if (RewardAdDialog2.this.listener != null) {
                                RewardAdDialog2.this.listener.onFinished(rewarded);
                                RewardAdDialog2.this.listener = null;
                            }
                        }

                        @Override
                        public void onRewarded(RewardItem rewardItem) {
                            AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_DISMISSED", "ADMOB_REWARD_VIDEO_CCTV");

                            // The reward is not passed on here. It is reported through onFinished
                            // when the ad closes.
                            rewarded = true;
                            Toast.makeText(context, R.string.reward_while_connect_rewarded, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onRewardedVideoAdLeftApplication() {
                            AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_CLICK", "ADMOB_REWARD_VIDEO_CCTV");
                        }

                        @Override
                        public void onRewardedVideoAdFailedToLoad(int errorcode) {
                            AnalyticsLogger.logCustomString("ADMOB_ERROR", "ADMOB_REWARD_VIDEO_CCTV", AdErrorMessages.getMessage(errorcode));
                            AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_ERROR", "ADMOB_REWARD_VIDEO_CCTV");

                            Toast.makeText(context, R.string.gdialog_Share_Device_Ads_Error, Toast.LENGTH_SHORT).show();

                            sweetDialog.setTitleText(R.string.reward_while_connect_dlg_title);
                            sweetDialog.setContentText(R.string.gdialog_Share_Device_Ads_Error);
                            sweetDialog.showContentTipText(false);
                            sweetDialog.changeAlertType(SweetDialog.WARNING_TYPE);

                            // Dismissing fires the dismiss listener, which cancels the countdown
                            // before the callback runs.
                            sweetDialog.dismiss();
                            // A failed load is reported to the callback as rewarded
                            if (RewardAdDialog2.this.listener != null) {
                                RewardAdDialog2.this.listener.onFinished(true);
                                RewardAdDialog2.this.listener = null;
                            }
                        }
                    });


                }

                // Called even when rewardedAd is null. loadRewardAd checks for that and then does
                // nothing, so the dialog stays open until the timer ends.
                loadRewardAd();


            }
        });
        // Cancel dismisses the dialog, which also stops the timer, and reports false.
        dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(final SweetDialog sweetDialog) {
                sweetDialog.dismiss();
                if (RewardAdDialog2.this.listener != null) {
                    RewardAdDialog2.this.listener.onFinished(false);
                    RewardAdDialog2.this.listener = null;
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // 60,000 ms with 1,000 ms ticks. A new timer is built on every show, so each
                // showing starts from the full minute.
                countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Integer division drops the remainder; for example, 42,500 ms left shows
                        // 42.
                        int secondsLeft = (int) millisUntilFinished / 1000;

                        closeText.setText(context.getString(R.string.timer_close_dlg,
                                "" + secondsLeft));

                    }

                    @Override
                    public void onFinish() {

                        closeText.setText(context.getString(R.string.timer_close_dlg, "0"));
                        // Dismissing is skipped when the Activity is finishing or destroyed, but
                        // the callback below still runs with false.
                        if (!((Activity)context).isFinishing() && !((Activity)context).isDestroyed()) {
                            dialog.dismiss();
                        }
                        if (RewardAdDialog2.this.listener != null) {
                            RewardAdDialog2.this.listener.onFinished(false);
                            RewardAdDialog2.this.listener = null;
                        }
                    }
                };

                countDownTimer.start();
            }
        });

        // Stops and drops the timer on every dismissal, so onFinish cannot fire after the dialog
        // has closed by any route.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }
        });
        dialog.show();
    }

    /**
     * The request is logged only after loadAd is issued, and only when an ad instance exists.
     */
    private void loadRewardAd() {
        if (rewardedAd != null) {
            rewardedAd.loadAd(context.getString(R.string.admob_unit_id_reward_while_connect),
                    new AdRequest.Builder().build());
            AnalyticsLogger.logCustomString("ADMOB_SHOW", "ADS_REQUEST", "ADMOB_REWARD_VIDEO_CCTV");
        }
    }
}
