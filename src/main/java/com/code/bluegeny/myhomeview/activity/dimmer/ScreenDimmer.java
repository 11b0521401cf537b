/*
 * Covers the hosting activity's content view with an overlay and, after an optional on-screen
 * countdown, turns the overlay black, hides the status bar and drops the window's brightness to a
 * low fixed level. show() wires the buttons and touch handlers, then either starts the countdown
 * timer or dims at once. hide() cancels the timer, detaches the overlay and gives brightness back
 * to the system setting. The dimmed flag is static, so every instance shares its value.
 * setDuration() and setAutoCountdown() must be called before show() to take effect.
 */
package com.code.bluegeny.myhomeview.activity.dimmer;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;

public class ScreenDimmer {
    /**
     * Full-size container added to the activity's content view; it holds the inflated dimmer
     * layout and receives the tap and long-press handlers.
     */
    private FrameLayout overlay;
    private Window window;
    private Context context;
    private DimmerListener listener;

    /**
     * Countdown length in milliseconds, 5000 by default; it is read only when show() first builds
     * the countdown timer.
     */
    private int duration = 5000;

    /**
     * The activity's android.R.id.content view; the constructor adds the overlay to it and hide()
     * removes it again.
     */
    private ViewGroup contentParent;
    private Button closeButton;
    private Button startButton;
    private View dimmerView;
    private TextView countdownText;
    private LinearLayout countdownLayout;

    private boolean autoCountdown = false;

    public ScreenDimmer(Context context){
        this.context = context;
        overlay = new FrameLayout(context);
        // The cast means the context must be an Activity; any other Context throws
        // ClassCastException here.
        window =((Activity)context).getWindow();
        if (window != null) {
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            if (decorView != null) {
                contentParent = decorView.findViewById(android.R.id.content);
                if (contentParent != null) {
                    // Added as the last child with MATCH_PARENT in both directions, so it draws
                    // above the existing content and covers all of it.
                    contentParent.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                    if (overlay != null) {
                        // Inflated without attaching, then added to the overlay explicitly below
                        // with MATCH_PARENT size.
                        dimmerView = LayoutInflater.from(this.context).inflate(R.layout.dimmerview_layout, overlay, false);
                        // The semi-transparent colour is shown during the countdown; dim() later
                        // switches it to black.
                        dimmerView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.darker200_transparent));
                        countdownText = dimmerView.findViewById(R.id.textView_countdown);
                        countdownLayout = dimmerView.findViewById(R.id.linearlayout_countdown);
                        overlay.addView(dimmerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        closeButton = (Button)dimmerView.findViewById(R.id.button_dimmer_close);
                        startButton = (Button)dimmerView.findViewById(R.id.button_dimmer_start);
                    }
                }
            }
        }
        // The overlay stays hidden until show() makes it visible.
        overlay.setVisibility(View.GONE);
    }

    /**
     * Returns this for chaining, e.g. new
     * ScreenDimmer(activity).setDuration(10000).setAutoCountdown(true).show(listener); it has no
     * effect once the timer exists, because show() builds the timer only while it is null.
     */
    public ScreenDimmer setDuration(int duration){
        this.duration = duration;
        return this;
    }

    // getter
    public boolean isDimmed(){
        return dimmed;
    }

    /**
     * Static, so whichever instance last called show() or finished hide() sets it, and isDimmed()
     * on every instance reads it.
     */
    public static boolean dimmed  = false;
    public void show(DimmerListener listener){
        this.listener = listener;
        dimmed = true;

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hide();
            }
        });
        // Skips the rest of the countdown and dims at once; nothing happens when no timer exists,
        // i.e. when show() ran without auto countdown.
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(countDownTimer!=null){
                    countDownTimer.cancel();
                    dim();
                }
            }
        });
        overlay.setVisibility(View.VISIBLE);

        // user guide: onclick
        overlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(context, R.string.screenoff_long_click_desc, Toast.LENGTH_SHORT).show();
            }
        });

        // if long touch pressed.
        overlay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Unlike the close button, a long press also notifies the listener, then clears it
                // so onDismiss fires at most once per show().
                hide();
                if(ScreenDimmer.this.listener!=null){
                    ScreenDimmer.this.listener.onDismiss();
                    ScreenDimmer.this.listener = null;
                }
                // Returning true consumes the event, so the tap toast does not follow a long
                // press.
                return true;
            }
        });

        if(autoCountdown==true){
            ticking = false;
            // The timer is built once and reused; a later show() restarts the same timer with the
            // duration it was built with.
            if(countDownTimer==null){
                countDownTimer = new CountDownTimer(duration, 1000) {
                    public void onTick(long millisUntilFinished) {
                        ticking = true;
                        // Integer division truncates: 4999 ms left shows "4", 1200 ms shows "1".
                        String rt = millisUntilFinished / 1000 + "";
                        countdownText.setText(rt);

                        Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_out_countdown);
                        countdownText.startAnimation(anim);
                    }
                    public void onFinish() {
                        ticking = false;
                        // Dimming happens when the countdown runs out, unless the start button has
                        // already cut it short.
                        dim();
                    }
                };
            }
            countDownTimer.start();
        }
        else{
            dim();
        }
    }

    /**
     * Read in show(), so it must be set before that call.
     */
    public ScreenDimmer setAutoCountdown(boolean autoCountdown){
        this.autoCountdown = autoCountdown;
        return this;
    }


    private boolean pending = false;
    public void hide() {
        hide(true);
    }
    /**
     * With anim true, the overlay fades out and brightness is restored when the fade ends. With
     * anim false, the overlay is removed at once and brightness is restored right away.
     */
    public void hide(boolean anim) {
        // Cancelled first so that a pending onFinish() cannot dim the screen after it has been
        // hidden.
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
        if(anim) {
            Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_screenoff);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                // Cleanup waits for the fade to end, so the overlay stays visible and attached
                // while it fades out.
                public void onAnimationEnd(Animation animation) {
                    overlay.setVisibility(View.GONE);
                    int count = contentParent.getChildCount();
                    // Both the dimmer layout and the overlay are detached, which leaves the
                    // content view as it was before construction.
                    overlay.removeView(dimmerView);

                    if (contentParent != null) {
                        contentParent.removeView(overlay);
                    }
                    count = contentParent.getChildCount();

                    restoreBrightness();
                    // Cleared last, so isDimmed() stays true until the fade has finished.
                    dimmed = false; // clear the flag
                }
                public void onAnimationRepeat(Animation animation) {
                }
            });
            overlay.startAnimation(fadeOut);
        }
        else{
            overlay.setVisibility(View.GONE);
            int count = contentParent.getChildCount();
            overlay.removeView(dimmerView);

            if (contentParent != null) {
                contentParent.removeView(overlay);
            }
            count = contentParent.getChildCount();
            restoreBrightness();
            dimmed = false; // clear the flag
        }
    }

    // --------------------------------------------------------------
    // Body
    private boolean ticking = false;
    private CountDownTimer countDownTimer;
    /**
     * Runs after the countdown or right away: it hides the countdown digits, makes the overlay
     * opaque black and applies the full-screen flag and low brightness to this window.
     */
    private void dim() {
        if(countdownLayout!=null)
            countdownLayout.setVisibility(View.GONE);
        if(dimmerView!=null)
            dimmerView.setBackgroundColor(ContextCompat.getColor(context, R.color.Black));

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; // set FULLSCREEN to disp hiding notification
        // screenBrightness is a fraction from 0 to 1, so 3.1f/100 is 0.031, about 3% of full
        // brightness, applied to this window only.
        layoutParams.screenBrightness = 3.1f/100;
        window.setAttributes(layoutParams);
    }
    private void restoreBrightness() {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // A negative value drops the override, so the window follows the user's system brightness
        // again.
        layoutParams.screenBrightness =  -1.0f;


        window.setAttributes(layoutParams);

        // Shown on every hide, with or without the animation.
        Toast.makeText(context, R.string.screenoff_turnon_msg, Toast.LENGTH_SHORT).show();
    }

    // --------------------------------------------------------------
    // Listener
    public interface DimmerListener{
        /**
         * Called only when the user dismisses the overlay with a long press, not by the close
         * button.
         */
        void onDismiss();
    }

}
