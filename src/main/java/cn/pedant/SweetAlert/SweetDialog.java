/*
 * An Android dialog that shows a title, content text, a tip line, an optional custom view and up
 * to three buttons, with a type-specific icon frame (error, success, warning, custom image,
 * progress). Setters called before the dialog is created only store their values, and onCreate
 * replays them into the inflated views. onCreate then applies the type through changeAlertType,
 * and onStart plays that type's entry animation. Closing runs a fade and a modal-out animation,
 * and only when they end is the real cancel or dismiss called. A "do not show again" checkbox
 * stores a boolean in SharedPreferences under a caller-given key, and NoMoreShow_Dialog reads it
 * back to decide whether to show.
 */
package cn.pedant.SweetAlert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.List;

public class SweetDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "GN_SweetDialog";
    /**
     * Type codes kept in mAlertType. Codes 8, 9 and 10 only choose a different layout in onCreate;
     * changeAlertType gives them no type-specific frame.
     */
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int CUSTOM_IMAGE_TYPE = 4;
    public static final int PROGRESS_TYPE = 5;
    public static final int NOMORESHOW_TYPE = 6;
    public static final int LEFT_PROGRESS_TYPE = 7;
    /**
     * 垂直顯示按鈕
     */
    public static final int VERTICAL_BUTTON_TYPE = 8;
    /**
     * 按鈕顯示成人形
     */
    public static final int TRIANGLE_BUTTON_TYPE = 9;


    public static final int ONLY_CUSTOMVIEW_TYPE = 10;

    public static boolean DARK_STYLE = false;


    /**
     * Same values as the framework's DialogInterface button constants; getButton uses them to pick
     * a button.
     */
    public static final int BUTTON_CONFIRM = -1;
    public static final int BUTTON_CANCEL = -2;

    /**
     * Content root of the decor view, found in onCreate. A non-null value is what changeAlertType
     * uses to know the views exist.
     */
    private View mDialogView;
    private AnimationSet mModalOutAnim;
    private Animation mOverlayOutAnim;
    private Animation mErrorInAnim;
    private AnimationSet mErrorXInAnim;
    private Animation mSuccessBowAnim;
    private TextView mTitleTextView;
    //支援ProgressBar側邊有Text顯示
    private TextView mContentTextView;

    //勾選後不再顯示Dialog
    private CheckBox checkBox_nomoreshow;
    private LinearLayout checkBox_linearlayout;
    private String mTitleText;
    private String mContentText;

    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private ImageView mCustomImage;
    private Drawable mCustomImgDrawable;
    private RelativeLayout mErrorFrame;
    private RelativeLayout mSuccessFrame;
    private RelativeLayout mProgressFrame;
    //只有在LEFT_PROGRESS_TYPE才有顯示
    private RelativeLayout mProgressFrame_left;
    private RelativeLayout mWarningFrame;
    private SuccessTickView mSuccessTick;
    private ImageView mErrorX;
    private View mSuccessLeftMask;
    private View mSuccessRightMask;
    private String mCancelText;
    private String mConfirmText;
    private String mNeutralText;
    private LinearLayout linearlayout_button_groups;
    private Button mConfirmButton;
    private Button mCancelButton;
    private Button mNeutralButton;
    private int mAlertType;
    private boolean mShowCancel;
    private boolean mShowNeutral;
    private boolean mShowContent;
    private boolean mShowTipContent;
    private boolean mShowButtons = true;
    private boolean mSaveCloseNoMoreShow = false;
    /**
     * Set by dismissWithAnimation and read when mModalOutAnim ends, to choose between
     * super.cancel() and super.dismiss().
     */
    private boolean mCloseFromCancel;
    private String mContentTipText;
    private TextView mContentTipTextView;

    private OnSweetClickListener mCancelClickListener;
    private OnSweetClickListener mConfirmClickListener;
    private OnSweetClickListener mNeutralClickListener;
    private OnSuccessTypeFinishListener mOnSuccessTypeFinishListener;
    private OnPostDismissListener mOnPostDismissListener;

    private ProgressHelper mProgressHelper;
    private ProgressHelper mProgressHelper_left;
    /**
     * Preference key for the "do not show again" flag; set with Set_SharePref_Key before the
     * checkbox, the NOMORESHOW confirm path or NoMoreShow_Dialog use it.
     */
    private String SharePref_Keyname;

    private onBackPressListener monBackPressListener;
    private Handler PostDismissHandler;
    /**
     * Delay in milliseconds for the automatic dismiss of a progress dialog; it stays -1 until
     * setPostDismissTime is given a positive value.
     */
    private int POST_DISMISS_TIME = -1;


    public interface OnPostDismissListener {
        void onDismiss(SweetDialog sDialog);
    }

    public interface OnSweetClickListener {
        void onClick(SweetDialog sweetAlertDialog);
    }

    public interface OnSuccessTypeFinishListener {
        void onComplete(SweetDialog sDialog);
    }

    public interface onBackPressListener {
        void onBackPressed(SweetDialog sweetAlertDialog);
    }

    /**
     * Runs the success-finish callback at most once: the listener is cleared after it is called,
     * so a second tick animation won't notify again unless a listener is set again.
     */
    private void Call_mOnSuccessFinishListener(SweetDialog sDialog) {
        if (mOnSuccessTypeFinishListener != null) {
            mOnSuccessTypeFinishListener.onComplete(sDialog);
            mOnSuccessTypeFinishListener = null;
        }
    }

    public void setmOnSuccessTypeFinishListener(OnSuccessTypeFinishListener SuccessTypeFinishListener) {
        this.mOnSuccessTypeFinishListener = SuccessTypeFinishListener;
    }

    public SweetDialog setBackPressButton(onBackPressListener mBackPressListener) {
        this.monBackPressListener = mBackPressListener;
        return this;
    }

    /**
     * Loads every animation once, here, and the dialog reuses them on later type changes. Because
     * the dialog is cancelable and cancels on an outside touch, the back key and outside taps both
     * reach the cancel() override and so close with animation.
     */
    public SweetDialog(Context context, int alertType) {
        super(context, R.style.alert_dialog_light);

        Log.d(TAG, "SweetDialog()");
        mContext = context;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mShowCancel = true;
        mShowNeutral = false;
        mProgressHelper = new ProgressHelper(context);
        mProgressHelper_left = new ProgressHelper(context);
        mAlertType = alertType;
        mErrorInAnim = OptAnimationLoader.loadAnimation(getContext(), R.anim.error_frame_in);
        mErrorXInAnim = (AnimationSet) OptAnimationLoader
                .loadAnimation(getContext(), R.anim.error_x_in);
        // On SDK 10 and below, drop the first alpha animation from the set
        if (Build.VERSION.SDK_INT <= 10) {
            // Finds the index of the first AlphaAnimation child. If there is none, the index ends
            // equal to the size and nothing is removed.
            List<Animation> childAnims = mErrorXInAnim.getAnimations();
            int index = 0;
            for (; index < childAnims.size(); index++) {
                if (childAnims.get(index) instanceof AlphaAnimation) {
                    break;
                }
            }
            if (index < childAnims.size()) {

                childAnims.remove(index);
            }
        }
        mSuccessBowAnim = OptAnimationLoader
                .loadAnimation(getContext(), R.anim.success_bow_roate);
        mSuccessLayoutAnimSet = (AnimationSet) OptAnimationLoader
                .loadAnimation(getContext(), R.anim.success_mask_layout);
        mModalInAnim = (AnimationSet) OptAnimationLoader
                .loadAnimation(getContext(), R.anim.modal_in);
        mModalOutAnim = (AnimationSet) OptAnimationLoader
                .loadAnimation(getContext(), R.anim.modal_out);
        // Close sequence: when the modal-out animation ends, the content is hidden and the real
        // close is posted to the view. The dialog window therefore goes away only after the
        // animation callback has returned.
        mModalOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDialogView.setVisibility(View.GONE);
                mDialogView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCloseFromCancel) {
                            SweetDialog.super.cancel();
                        } else {
                            SweetDialog.super.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // dialog overlay fade out
        mOverlayOutAnim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                WindowManager.LayoutParams wlp = getWindow().getAttributes();
                wlp.alpha = 1 - interpolatedTime;
                getWindow().setAttributes(wlp);
            }
        };
        mOverlayOutAnim.setDuration(120);
    }

    public SweetDialog(Context context) {
        this(context, NORMAL_TYPE);
    }

    private Context mContext;
    private AnimationSet mSuccessLayoutAnimSet;
    private AnimationSet mModalInAnim;
    /**
     * SharedPreferences file name that Get_boolean and Save_boolean share.
     */
    private String Table_Name = "seecitv";

    //要移除Handler使用
    public void Cancel_PostDismiss_Progress() {
        if (PostDismissHandler != null) {
            PostDismissHandler.removeCallbacksAndMessages(null);
            PostDismissHandler = null;
        }
    }


    /**
     * Only toggles the warning frame once the views exist. Before onCreate it does nothing, and
     * the type still decides the frame.
     */
    public void Show_Warning_Type(boolean Show) {
        if (mWarningFrame != null) {
            if (Show) {
                mWarningFrame.setVisibility(View.VISIBLE);
            } else {
                mWarningFrame.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (monBackPressListener != null) {
            monBackPressListener.onBackPressed(this);
            monBackPressListener = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        if (mAlertType == VERTICAL_BUTTON_TYPE) {
            setContentView(R.layout.vertial_button_style_dialog);
        } else if (mAlertType == TRIANGLE_BUTTON_TYPE) {
            setContentView(R.layout.triangle_button_style_dialog);
        } else if (mAlertType == ONLY_CUSTOMVIEW_TYPE) {
            setContentView(R.layout.only_custom_content_dialog);
        } else {
            setContentView(R.layout.ios_style_dialog);
        }
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        mTitleTextView = (TextView) findViewById(R.id.title_text);
        mContentTextView = (TextView) findViewById(R.id.content_text);
        // Content and tip text start hidden. The setter calls that follow reveal them only when a
        // non-null text was stored.
        mContentTextView.setVisibility(View.GONE);

        mContentTipTextView = (TextView) findViewById(R.id.content_tip_text);
        mContentTipTextView.setVisibility(View.GONE);

        mCustomViewContainer = (FrameLayout) findViewById(R.id.custom_view_container);
        mCustomViewContainer.setVisibility(View.GONE);


        mErrorFrame = (RelativeLayout) findViewById(R.id.error_frame);
        mErrorX = (ImageView) mErrorFrame.findViewById(R.id.error_x);
        mProgressFrame = (RelativeLayout) findViewById(R.id.progress_dialog);
        mProgressFrame_left = (RelativeLayout) findViewById(R.id.progress_dialog_left);
        mSuccessFrame = (RelativeLayout) findViewById(R.id.success_frame);
        mSuccessTick = (SuccessTickView) findViewById(R.id.success_tick);
        mSuccessLeftMask = findViewById(R.id.mask_left);
        mSuccessRightMask = findViewById(R.id.mask_right);

        mCustomImage = (ImageView) findViewById(R.id.custom_image);
        mWarningFrame = (RelativeLayout) findViewById(R.id.warning_frame);


        linearlayout_button_groups = (LinearLayout) findViewById(R.id.linearlayout_button_sweetgroups);
        // Applies any setButtonsVisible or setConfirmButtonsVisible call made before the dialog
        // was created.
        linearlayout_button_groups.setVisibility(mShowButtons ? View.VISIBLE : View.GONE);

        mConfirmButton = (Button) findViewById(R.id.confirm_button);
        mConfirmButton.setOnClickListener(this);
        mConfirmButton.setOnTouchListener(Constants.FOCUS_TOUCH_LISTENER);

        // When no cancel button will show, the confirm button alone gets the both-sides background
        // drawable.
        if (!this.mShowCancel) {
            mConfirmButton.setBackground(mContext.getResources().getDrawable(R.drawable.ios_both_button_background));
        }

        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(this);
        mCancelButton.setOnTouchListener(Constants.FOCUS_TOUCH_LISTENER);
        mCancelButton.setVisibility(mShowCancel ? View.VISIBLE : View.GONE);


        mNeutralButton = (Button) findViewById(R.id.neutral_button);
        mNeutralButton.setOnClickListener(this);
        mNeutralButton.setOnTouchListener(Constants.FOCUS_TOUCH_LISTENER);
        mNeutralButton.setVisibility(mShowNeutral ? View.VISIBLE : View.GONE);

        mProgressHelper.setProgressWheel((ProgressWheel) findViewById(R.id.progressWheel));
        mProgressHelper_left.setProgressWheel((ProgressWheel) findViewById(R.id.progressWheel_left));


        checkBox_nomoreshow = (CheckBox) findViewById(R.id.nomore_checkbox);
        checkBox_nomoreshow.setOnClickListener(this);

        checkBox_linearlayout = (LinearLayout) findViewById(R.id.linearlayout_nomoreshow_checkbox);


        setTitleText(mTitleText);
        setContentText(mContentText);

        setCustomView(mCustomView);

        setContentTipText(mContentTipText);

        // Button texts are replayed only when set, so the layout's default labels stay otherwise.
        // A stored cancel text also forces the cancel button visible through setCancelText.
        if (mCancelText != null) {
            setCancelText(mCancelText);
        }
        if (mConfirmText != null) {
            setConfirmText(mConfirmText);
        }
        if (mNeutralText != null) {
            setNeutralText(mNeutralText);
        }

        //依類型顯示元件
        changeAlertType(mAlertType, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        playAnimation();
    }


    @Override
    public void cancel() {
        dismissWithAnimation(true);
    }


    /**
     * The real Dialog.cancel() will be invoke async-ly after the animation finishes.
     */
    private void dismissWithAnimation(boolean fromCancel) {
        this.mCloseFromCancel = fromCancel;
        linearlayout_button_groups.startAnimation(mOverlayOutAnim);
        mDialogView.startAnimation(mModalOutAnim);
    }

    //設定保存的地方
    public SweetDialog Set_SharePref_Key(String value) {
        SharePref_Keyname = value;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            if (mCancelClickListener != null) {
                mCancelClickListener.onClick(SweetDialog.this);
            } else {
                dismissWithAnimation();
            }
        } else if (v.getId() == R.id.confirm_button) {
            if (mConfirmClickListener != null) {
                // In NOMORESHOW_TYPE the choice is saved only on this path, that is, when a
                // confirm listener exists. A ticked box stores false (stop showing) and an
                // unticked one stores true.
                if (mAlertType == NOMORESHOW_TYPE) {
                    if (checkBox_nomoreshow != null) {
                        if (checkBox_nomoreshow.isChecked()) {
                            Save_boolean(SharePref_Keyname, false);
                        } else {
                            Save_boolean(SharePref_Keyname, true);
                        }
                    } else {
                        Save_boolean(SharePref_Keyname, true);
                    }
                }

                mConfirmClickListener.onClick(SweetDialog.this);
            } else {
                dismissWithAnimation();
            }
        } else if (v.getId() == R.id.neutral_button) {
            if (mNeutralClickListener != null) {
                mNeutralClickListener.onClick(SweetDialog.this);
            } else {
                dismissWithAnimation();
            }
        } else if (v.getId() == R.id.nomore_checkbox) {
            if (mSaveCloseNoMoreShow) {
                if (checkBox_nomoreshow != null) {
                    if (checkBox_nomoreshow.isChecked()) {
                        Save_boolean(SharePref_Keyname, false);
                    } else {
                        Save_boolean(SharePref_Keyname, true);
                    }
                } else {
                    Save_boolean(SharePref_Keyname, true);
                }
                dismiss();
            }
        }
    }

    public CheckBox getCheckBox_nomoreshow() {
        return checkBox_nomoreshow;
    }

    /**
     * Reads a boolean from the shared preference file, returning DefaultValue when the key has
     * never been written.
     */
    public boolean Get_boolean(String KeyCode, boolean DefaultValue) {
        SharedPreferences sh = mContext.getSharedPreferences(Table_Name,
                Context.MODE_PRIVATE);
        return sh.getBoolean(KeyCode, DefaultValue);
    }

    /**
     * apply() writes asynchronously; the in-memory value is visible to Get_boolean right away.
     */
    public void Save_boolean(String KeyCode, boolean Value) {
        SharedPreferences sh = mContext.getSharedPreferences(Table_Name,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor shedit = sh.edit();
        shedit.putBoolean(KeyCode, Value);
        shedit.apply();
    }

    public void SetText_NoMoreCheckBox(String value) {
        if (checkBox_nomoreshow != null) {
            checkBox_nomoreshow.setText(value);
        }
    }


    /**
     * 決定要不要顯示，要顯示時 Return True
     */
    public boolean NoMoreShow_Dialog() {
        // A missing key counts as true, so the dialog shows until a ticked box stores false. The
        // context must be an Activity, since it is cast to check that the activity is not
        // finishing or destroyed. The method still returns true when that check skips show(): true
        // means "allowed to show", not "shown".
        if (Get_boolean(SharePref_Keyname, true)) {
            if (!((Activity) mContext).isFinishing() && !((Activity) mContext).isDestroyed()) {
                show();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only error and success types animate here; other types show their frame statically.
     */
    private void playAnimation() {
        Log.d(TAG, "playAnimation()");
        if (mAlertType == ERROR_TYPE) {
            mErrorFrame.startAnimation(mErrorInAnim);
            mErrorX.startAnimation(mErrorXInAnim);
        } else if (mAlertType == SUCCESS_TYPE) {
            // The library's SuccessTickView takes no finish listener: listen to the tick animation it starts.
            mSuccessTick.startTickAnim();
            mSuccessTick.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    SweetDialog.this.Call_mOnSuccessFinishListener(SweetDialog.this);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // The right mask's bow rotation runs alongside the tick drawing.
            mSuccessRightMask.startAnimation(mSuccessBowAnim);
        }
    }

    /**
     * Before onCreate this only records the type, and onCreate applies it later. On a later
     * change, restore() first hides all type frames, the checkbox row and the button row. After
     * that only error and warning re-show buttons, so for example switching to SUCCESS_TYPE after
     * creation leaves the button row hidden until Show_Only_ConfirmButton or
     * setButtonsVisible(true) is called.
     */
    public void changeAlertType(int alertType, boolean fromCreate) {
        Log.d(TAG, "changeAlertType()");
        mAlertType = alertType;
        // call after created views
        if (mDialogView != null) {
            if (!fromCreate) {
                // restore all of views state before switching alert type
                restore();
            }
            switch (mAlertType) {
                case ERROR_TYPE:
                    mErrorFrame.setVisibility(View.VISIBLE);
                    //顯示OK按鈕
                    linearlayout_button_groups.setVisibility(View.VISIBLE);
                    mConfirmButton.setVisibility(View.VISIBLE);
                    mConfirmButton.setBackground(getContext().getResources().getDrawable(R.drawable.ios_both_button_background));
                    mCancelButton.setVisibility(View.GONE);
                    mNeutralButton.setVisibility(View.GONE);
                    break;
                case SUCCESS_TYPE:
                    mSuccessFrame.setVisibility(View.VISIBLE);
                    // initial rotate layout of success mask
                    mSuccessLeftMask.startAnimation(mSuccessLayoutAnimSet
                            .getAnimations().get(0));
                    mSuccessRightMask.startAnimation(mSuccessLayoutAnimSet
                            .getAnimations().get(1));
                    break;
                case WARNING_TYPE:
                    mWarningFrame.setVisibility(View.VISIBLE);
                    //顯示OK按鈕
                    linearlayout_button_groups.setVisibility(View.VISIBLE);
                    mConfirmButton.setVisibility(View.VISIBLE);
                    break;
                case CUSTOM_IMAGE_TYPE:
                    // Re-applies any drawable already given to setCustomImage. With none stored,
                    // the image stays hidden.
                    setCustomImage(mCustomImgDrawable);
                    break;
                case PROGRESS_TYPE:
                    mProgressFrame.setVisibility(View.VISIBLE);

                    break;
                case LEFT_PROGRESS_TYPE:
                    mProgressFrame_left.setVisibility(View.VISIBLE);
                    mContentTextView.setVisibility(View.VISIBLE);
                    mTitleTextView.setVisibility(View.GONE);
                    //Disable 掉Confirm, Cancel, Neutral按鈕

                    mConfirmButton.setVisibility(View.GONE);
                    mCancelButton.setVisibility(View.GONE);
                    mNeutralButton.setVisibility(View.GONE);

                    checkBox_linearlayout.setVisibility(View.GONE);
                    break;
                case NOMORESHOW_TYPE:
                    checkBox_linearlayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            if (!fromCreate) {
                playAnimation();
            }
        }
    }

    /**
     * Acts only when the current type is PROGRESS_TYPE and value is positive; otherwise it neither
     * stores nor schedules anything. The Handler is created on the calling thread's looper. For
     * example, value 3000 dismisses the dialog 3 seconds later, without animation, if it is still
     * showing and its Activity is alive. The listener is notified either way and then cleared.
     */
    public void setPostDismissTime(int value, OnPostDismissListener mPostDismissListener) {
        if (mAlertType == PROGRESS_TYPE) {
            if (value > 0) {
                POST_DISMISS_TIME = value;
                mOnPostDismissListener = mPostDismissListener;

                if (POST_DISMISS_TIME > 0) {
                    PostDismissHandler = new Handler();
                    PostDismissHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (SweetDialog.this.isShowing() && !((Activity) mContext).isFinishing() && !((Activity) mContext).isDestroyed()) {
                                SweetDialog.this.dismiss();
                            }

                            if (mOnPostDismissListener != null) {
                                mOnPostDismissListener.onDismiss(SweetDialog.this);
                                mOnPostDismissListener = null;
                            }
                        }
                    }, POST_DISMISS_TIME);
                }

            }
        }
    }

    /**
     * Hides the type frames, the checkbox row and all buttons, and stops the icon animations, so
     * the next type starts from a blank state.
     */
    private void restore() {
        Log.d(TAG, "restore()");
        mCustomImage.setVisibility(View.GONE);
        mErrorFrame.setVisibility(View.GONE);
        mSuccessFrame.setVisibility(View.GONE);
        mWarningFrame.setVisibility(View.GONE);
        mProgressFrame.setVisibility(View.GONE);
        checkBox_linearlayout.setVisibility(View.GONE);


        linearlayout_button_groups.setVisibility(View.GONE);
        mConfirmButton.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);
        mNeutralButton.setVisibility(View.GONE);


        mErrorFrame.clearAnimation();
        mErrorX.clearAnimation();
        mSuccessTick.clearAnimation();
        mSuccessLeftMask.clearAnimation();
        mSuccessRightMask.clearAnimation();
    }

    public void changeAlertType(int alertType) {
        changeAlertType(alertType, false);
    }

    /**
     * A null text is stored but changes no view. An empty text hides the title, and any other text
     * shows it. Before onCreate only the stored value changes, and onCreate replays it.
     */
    public SweetDialog setTitleText(String text) {
        mTitleText = text;
        if (mTitleTextView != null && mTitleText != null) {
            if (text.isEmpty()) {
                mTitleTextView.setVisibility(View.GONE);
            } else {
                mTitleTextView.setVisibility(View.VISIBLE);
                mTitleTextView.setText(mTitleText);
            }
        }
        return this;
    }

    public SweetDialog setTitleText(int resId) {
        return setTitleText(getContext().getString(resId));
    }

    /**
     * Before onCreate, or with a null drawable, only the stored value changes. changeAlertType
     * applies it for CUSTOM_IMAGE_TYPE.
     */
    public SweetDialog setCustomImage(Drawable object) {
        mCustomImgDrawable = object;
        if (mCustomImage != null && mCustomImgDrawable != null) {
            mCustomImage.setVisibility(View.VISIBLE);
            mCustomImage.setImageDrawable(mCustomImgDrawable);
        }
        return this;
    }

    public SweetDialog setCustomImage(int resourceId) {
        return setCustomImage(getContext().getResources().getDrawable(resourceId));
    }

    public String getContentText() {
        return mContentText;
    }

    /**
     * Any non-null text, even an empty one, makes the content view visible. Only
     * showContentText(false) hides it again.
     */
    public SweetDialog setContentText(String text) {
        mContentText = text;
        if (mContentTextView != null && mContentText != null
                ) {
            showContentText(true);
            mContentTextView.setText(mContentText);
            mContentTextView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    //右邊或者左邊
    public void Set_ContentGravity(int GraviY) {
        if (mContentTextView != null) {
            mContentTextView.setGravity(GraviY);
        }
    }

    public SweetDialog setContentTipText(int resId) {
        return setContentTipText(getContext().getString(resId));
    }

    /**
     * Works like setContentText, but for the tip line below the content.
     */
    public SweetDialog setContentTipText(String text) {
        mContentTipText = text;
        if (mContentTipTextView != null && mContentTipText != null
                ) {
            showContentTipText(true);
            mContentTipTextView.setText(mContentTipText);
            mContentTipTextView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public SweetDialog setContentText(int resId) {
        return setContentText(getContext().getString(resId));
    }


    public boolean isShowCancelButton() {
        return mShowCancel;
    }

    /**
     * The flag is stored even before creation, and onCreate uses it both for the cancel button's
     * visibility and for the confirm button's background.
     */
    public SweetDialog showCancelButton(boolean isShow) {
        mShowCancel = isShow;
        if (mCancelButton != null) {
            mCancelButton.setVisibility(mShowCancel ? View.VISIBLE : View.GONE);
        }
        return this;
    }


    public boolean isShowContentText() {
        return mShowContent;
    }

    public SweetDialog showContentText(boolean isShow) {
        mShowContent = isShow;
        if (mContentTextView != null) {
            mContentTextView.setVisibility(mShowContent ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public SweetDialog showContentTipText(boolean isShow) {
        mShowTipContent = isShow;
        if (mContentTipTextView != null) {
            mContentTipTextView.setVisibility(mShowTipContent ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public String getCancelText() {
        return mCancelText;
    }

    /**
     * A non-null text also makes the cancel button visible once the views exist.
     */
    public SweetDialog setCancelText(String text) {
        mCancelText = text;
        if (mCancelButton != null && mCancelText != null) {
            //設定按鈕要跟著顯示
            showCancelButton(true);

            mCancelButton.setText(mCancelText);
        }
        return this;
    }

    public String getConfirmText() {
        return mConfirmText;
    }

    public SweetDialog setConfirmText(String text) {
        mConfirmText = text;
        if (mConfirmButton != null && mConfirmText != null) {
            mConfirmButton.setText(mConfirmText);
        }
        return this;
    }

    /**
     * Needs the views created. It shows the button row with only the confirm button, which gets
     * the both-sides background.
     */
    public void Show_Only_ConfirmButton() {
        linearlayout_button_groups.setVisibility(View.VISIBLE);
        mConfirmButton.setVisibility(View.VISIBLE);
        mConfirmButton.setBackground(getContext().getResources().getDrawable(R.drawable.ios_both_button_background));
        mCancelButton.setVisibility(View.GONE);
        mNeutralButton.setVisibility(View.GONE);

    }

    /**
     * Only sets the flag for the cancel button to show; the visible button changes at the next
     * onCreate, not immediately.
     */
    public SweetDialog setCancelClickListener(OnSweetClickListener listener) {
        this.mShowCancel = true;
        this.mCancelClickListener = listener;
        return this;
    }

    public SweetDialog setConfirmClickListener(OnSweetClickListener listener) {
        this.mConfirmClickListener = listener;
        return this;
    }

    /**
     * An empty text stores the value but neither shows the neutral button nor changes its label.
     */
    public SweetDialog setNeutralText(String text) {
        mNeutralText = text;
        if (mNeutralButton != null && mNeutralText != null) {
            if (!text.isEmpty()) {
                mNeutralButton.setVisibility(View.VISIBLE);
                mNeutralButton.setText(mNeutralText);
            }
        }
        return this;
    }

    /**
     * Like setCancelClickListener, this only sets the flag that onCreate reads to show the neutral
     * button.
     */
    public SweetDialog setNeutralClickListener(OnSweetClickListener listener) {
        this.mShowNeutral = true;
        this.mNeutralClickListener = listener;
        return this;
    }

    public SweetDialog setNoMoreCheckBoxClose(boolean Value) {
        this.mSaveCloseNoMoreShow = Value;
        return this;
    }


    @Override
    public void setTitle(CharSequence text) {
        setTitleText(text.toString());
    }

    @Override
    public void setTitle(int textId) {
        setTitleText(getContext().getResources().getString(textId));
    }

    /**
     * The neutral button is selected with -3 and BUTTON_CANCEL gives the cancel button. Any other
     * value, BUTTON_CONFIRM included, returns the confirm button.
     */
    public Button getButton(int whichButton) {
        switch (whichButton) {
            case -3:
                return mNeutralButton;
            case BUTTON_CANCEL:
                return mCancelButton;
            default:
                return mConfirmButton;
        }
    }


    /**
     * The text and listener setters are applied in order, so a null text leaves the label
     * unchanged while still registering the listener.
     */
    public SweetDialog setConfirmButton(String buttonText, OnSweetClickListener listener) {
        setConfirmText(buttonText);
        setConfirmClickListener(listener);
        return this;
    }


    public SweetDialog setConfirmButton(int strId, OnSweetClickListener listener) {
        setConfirmButton(getContext().getResources().getString(strId), listener);
        return this;
    }

    public SweetDialog setCancelButton(String buttonText, OnSweetClickListener listener) {
        setCancelText(buttonText);
        setCancelClickListener(listener);
        return this;
    }

    public SweetDialog setCancelButton(int strId, OnSweetClickListener listener) {
        setCancelButton(getContext().getResources().getString(strId), listener);
        return this;
    }

    public SweetDialog setNeutralButton(String buttonText, OnSweetClickListener listener) {
        setNeutralText(buttonText);
        setNeutralClickListener(listener);
        return this;
    }

    public SweetDialog setNeutralButton(int strId, OnSweetClickListener listener) {
        setNeutralButton(getContext().getResources().getString(strId), listener);
        return this;
    }

    /**
     * After creation the view is added to the container each time this is called. Before creation
     * it is only stored and onCreate adds it. A view that already has a parent cannot be added
     * again: Android's addView throws for it.
     */
    public SweetDialog setCustomView(View view) {
        this.mCustomView = view;
        if (this.mCustomView != null) {
            if (mCustomViewContainer != null) {
                mCustomViewContainer.addView(mCustomView);
                mCustomViewContainer.setVisibility(View.VISIBLE);
            }

        }
        return this;
    }

    public void showCustomView(boolean isShow) {
        if (mCustomViewContainer != null) {
            if (isShow) {
                mCustomViewContainer.setVisibility(View.VISIBLE);
            } else {
                mCustomViewContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns null before onCreate has found the container.
     */
    public FrameLayout getCustomeViewContainer() {
        return (mCustomViewContainer != null) ? mCustomViewContainer : null;
    }


    public void dismissWithAnimation() {
        dismissWithAnimation(false);
    }


    public ProgressHelper getProgressHelper() {
        return mProgressHelper;
    }

    public ProgressHelper getProgressHelper_left() {
        return mProgressHelper_left;
    }

    public LinearLayout getCheckBox_layout() {
        return checkBox_linearlayout;
    }


    /**
     * Stores the flag for onCreate and, once the views exist, also shows or hides the whole button
     * row.
     */
    public void setButtonsVisible(boolean show) {
        mShowButtons = show;
        if (linearlayout_button_groups != null) {
            if (mShowButtons) {
                linearlayout_button_groups.setVisibility(View.VISIBLE);
            } else {
                linearlayout_button_groups.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same effect as setButtonsVisible: the whole button row, not only the confirm button.
     */
    public void setConfirmButtonsVisible(boolean show) {
        mShowButtons = show;
        if (linearlayout_button_groups != null) {
            if (mShowButtons) {
                linearlayout_button_groups.setVisibility(View.VISIBLE);
            } else {
                linearlayout_button_groups.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Only stores the flag for onCreate; unlike showCancelButton, it doesn't touch an existing
     * button.
     */
    public void setShowCancel(boolean mShowCancel) {
        this.mShowCancel = mShowCancel;
    }

    public void setShowNeutral(boolean mShowNeutral) {
        this.mShowNeutral = mShowNeutral;
    }

    /**
     * Only changes the value isShowContentText returns. onCreate doesn't read it, and a later
     * setContentText sets it back to true.
     */
    public void setShowContent(boolean mShowContent) {
        this.mShowContent = mShowContent;
    }

    /** NoMoreShow_Dialog for callers that pass their activity (the dialog's own context decides). */
    public boolean NoMoreShow_Dialog(Context context) {
        return NoMoreShow_Dialog();
    }

    /** Keeps the "do not show again" choice: a ticked box stops the dialog under its key. */
    public void Save_NoMoreShowCheckBox_State(Context context) {
        // Stores the inverse of the tick, so NoMoreShow_Dialog later reads true (show) for an
        // unticked box. Nothing is saved before onCreate or when no key was set.
        if (checkBox_nomoreshow != null && SharePref_Keyname != null) {
            Save_boolean(SharePref_Keyname, !checkBox_nomoreshow.isChecked());
        }
    }

    /** Both the confirm and the cancel button, no neutral one (like Show_Only_ConfirmButton). */
    public void Show_Only_Cancel_AND_Confirm_Buttons() {
        // The confirm button keeps the both-sides background that Show_Only_ConfirmButton gave it.
        Show_Only_ConfirmButton();
        mCancelButton.setVisibility(View.VISIBLE);
    }
}
