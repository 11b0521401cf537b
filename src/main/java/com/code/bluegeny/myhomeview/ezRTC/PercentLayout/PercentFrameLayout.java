/*
 * Lays out its children inside a rectangle given as percentages of its own size, centring each
 * child in that rectangle, and lets the user pinch-zoom and drag the first child. When
 * DeviceUtils.isNougatOrLater() returns true, the constructors install a touch listener that sends
 * every event to a GestureDetector and a ScaleGestureDetector, both of which call back into this
 * class. Pinches change one shared scale value, clamped to a range. Drags move the first child's
 * translation within limits taken from that scale. Taps go to an optional listener. Detaching from
 * the window drops the detectors and listeners.
 */
package com.code.bluegeny.myhomeview.ezRTC.PercentLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

public class PercentFrameLayout extends ViewGroup implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
    public interface TapListener {
        void onSingleClick();
    }

    public interface ScaleListener {
        void onScaleStart();
        void onScaleUpdate(float sf);
        void onScaleFinish();
    }

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private TapListener singleClickListener;
    private ScaleListener scaleListener;

    /**
     * Top-left corner of the child zone, as a percentage of this view's width and height.
     */
    private int pivotXPercent = 0;
    private int pivotYPercent = 0;

    /**
     * Size of the child zone, as a percentage of this view's size; 100 makes the zone the whole
     * view.
     */
    private int childWidthPercent = 100;
    private int childHeightPercent = 100;

    /**
     * Absolute zoom of the first child, multiplied by each pinch factor and kept between minScale
     * and maxScale; it carries over from one pinch to the next.
     */
    private float scale = 1f;
    private float minScale = 1f;
    private float maxScale = 4f;
    /**
     * Zero means no earlier factor to compare against, so the next factor is always applied.
     */
    private float lastScaleFactor = 0;
    /**
     * Raw touch position minus the child's translation at touch-down, so a drag continues from the
     * current offset instead of jumping back to zero.
     */
    private float downX;
    private float downY;

    private boolean scaling = false;

    public PercentFrameLayout(Context context) {
        super(context);
        // With no detectors the view installs no touch listener, so pinch, drag and tap do
        // nothing.
        if(DeviceUtils.isNougatOrLater()) {
            initGestures(context);
        }
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(DeviceUtils.isNougatOrLater()) {
            initGestures(context);
        }
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if(DeviceUtils.isNougatOrLater()) {
            initGestures(context);
        }
    }

    /*=================================================================
        public methods
     ================================================================*/
    public void setOnSingleClickListener(TapListener singleClickListener) {
        this.singleClickListener = singleClickListener;
    }

    public void setOnScaleValueListener(ScaleListener scaleListener) {
        this.scaleListener = scaleListener;
    }

    /**
     * The current scale is not clamped here; the new range takes effect on the next onScale.
     */
    public void setScaleRange(float min, float max) {
        this.minScale = min;
        this.maxScale = max;
    }

    /**
     * No layout is requested here, so the new bounds take effect on the next measure and layout
     * pass.
     */
    public void setPercentBounds(int rootXPercentage,    int rootYPercentage,
                                 int childWidthPercentage,int childHeightPercentage) {

        pivotXPercent = rootXPercentage;
        pivotYPercent = rootYPercentage;

        childWidthPercent = childWidthPercentage;
        childHeightPercent = childHeightPercentage;
    }

    /*=================================================================
        UI override methods
     ================================================================*/
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /*** Basic measures */
        int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        // For an UNSPECIFIED spec getDefaultSize returns Integer.MAX_VALUE; for AT_MOST or EXACTLY
        // it returns the size the parent offers.
        int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);

        // measure self, use view port
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // measure children
        int maxWidth = width * childWidthPercent / 100;
        // Integer division rounds down, e.g. width 1080 at 50 percent gives 540.
        int maxHeight = height * childHeightPercent / 100;

        // children get at most their percentage of this view
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

        // GONE children are skipped here and in onLayout, so they take no space.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        /*** Basic measures */
        int width = right - left;
        int height = bottom - top;

        int childMaxWidth = width * childWidthPercent / 100;
        int childMaxHeight = height * childHeightPercent / 100;

        // For example, a width of 1000 with pivotXPercent 25 puts the zone 250 pixels right of
        // left.
        int childZoneLeft = left + (width * pivotXPercent / 100);
        int childZoneTop = top + (height * pivotYPercent / 100);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                int childLeft;
                int childTop;

                // align center
                childLeft = childZoneLeft + ((childMaxWidth - childWidth)/2);
                // Centring example: a 540-wide zone and a 400-wide child give an offset of
                // (540-400)/2 = 70.
                childTop = childZoneTop + ((childMaxHeight - childHeight)/2);

                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }

    /*=================================================================
        Gesture processing
     ================================================================*/
    private void initGestures(Context context) {
        // The null checks make a repeat call reuse the existing detectors.
        if(scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(context, this);
        }
        if(gestureDetector == null) {
            gestureDetector = new GestureDetector(context, this);
        }

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                // Consuming every event keeps the rest of each gesture coming to this view, so
                // both detectors see the full event stream.
                return true;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Gestures are set up only in the constructors, so once detached they stay off even if the
        // view is attached again.
        releaseDetectors();
        super.onDetachedFromWindow();
    }

    private void releaseDetectors() {
        gestureDetector = null;
        scaleDetector = null;
        setOnTouchListener(null);
        setOnClickListener(null);
        scaleListener = null;
        singleClickListener = null;
    }

    /**
     * Listeners receive the absolute scale, not the factor of a single pinch step.
     */
    private void applyScale(float scale) {
        getTarget().setScaleX(scale);
        getTarget().setScaleY(scale);
        if (scaleListener!= null) { scaleListener.onScaleUpdate(scale); }
    }

    private void applyTranslation(float tx, float ty) {
        getTarget().setTranslationX(tx);
        getTarget().setTranslationY(ty);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.d("GN_PercentFrameLayout", "onScaleBegin");
        scaling = true;
        if (scaleListener != null) { scaleListener.onScaleStart(); }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        // A factor whose sign differs from the last nonzero factor is skipped once, and the reset
        // lets the following factor through.
        boolean ignoreSignChange = lastScaleFactor != 0 && (Math.signum(scaleFactor) != Math.signum(lastScaleFactor));
        if (ignoreSignChange) {
            lastScaleFactor = 0;
        } else {
            scale *= scaleFactor;
            // Example: scale 2 times factor 1.5 gives 3; a further factor of 2 gives 6, which is
            // clamped to maxScale 4.
            scale = Math.max(minScale, Math.min(scale, maxScale));
            lastScaleFactor = scaleFactor;
        }

        // This runs even when the factor was skipped, so the unchanged scale is applied again.
        applyScale(scale);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.d("GN_PercentFrameLayout", "onScaleEnd");
        scaling = false;
        if ( scaleListener!= null) { scaleListener.onScaleFinish(); }
    }

    /**
     * Gesture handling needs at least one child, because every transform call goes through this
     * child.
     */
    private View getTarget() {
        return getChildAt(0);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        downX = e.getRawX() - getTarget().getTranslationX();
        downY = e.getRawY() - getTarget().getTranslationY();
        // Returning true lets GestureDetector go on to report scrolls and taps for this gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (singleClickListener!= null) { singleClickListener.onSingleClick(); }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The new translation is the finger's travel since touch-down, added on top of the anchor.
        float toX = e2.getRawX() - downX;
        float toY = e2.getRawY() - downY;
        // This simplifies to width*(scale-1)/2, e.g. 400 at scale 2 gives 200. With the default
        // centre pivot the zoomed child reaches that far past each side, so clamping keeps it
        // covering its own bounds. At scale 1 the limit is 0, so no drag is possible.
        float horizontalOverflow = (getTarget().getWidth() - (getTarget().getWidth() / scale)) / 2f * scale;
        float verticalOverflow = (getTarget().getHeight() - (getTarget().getHeight() / scale)) / 2f * scale;
        float limitedX = Math.min(Math.max(toX, -horizontalOverflow), horizontalOverflow);
        float limitedY = Math.min(Math.max(toY, -verticalOverflow), verticalOverflow);
        applyTranslation(limitedX, limitedY);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
