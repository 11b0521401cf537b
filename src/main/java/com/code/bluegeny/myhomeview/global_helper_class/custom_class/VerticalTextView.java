/*
 * Text view that draws its text along a straight line through the view's centre, reading top to
 * bottom, bottom to top, left to right, or upside down from right to left. The direction comes
 * from the layout attributes or from setDirection. onMeasure stores the text bounds that both
 * measure helpers and onDraw read, and it swaps the axes for the vertical directions.
 */
package com.code.bluegeny.myhomeview.global_helper_class.custom_class;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import res.StyleableAttrs;

public class VerticalTextView extends AppCompatTextView {

    // 0 and 1 draw the text vertically, 2 and 3 horizontally
    private int _Direction;

    private Rect _TextBounds = new Rect();

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                StyleableAttrs.ATTRS);
        // Falls back to 0, top-to-bottom drawing, when the layout sets no direction attribute.
        _Direction = a.getInt(StyleableAttrs.DIRECTION, 0);
        a.recycle();

        requestLayout();
        invalidate();
    }

    /**
     * Sizes one axis from the text bounds width plus left and right padding, following the
     * parent's spec: EXACTLY takes the given size, AT_MOST the smaller of the two, and UNSPECIFIED
     * the text size. Example: text 80 wide with padding 4 and 4 under AT_MOST 60 gives min(88, 60)
     * = 60.
     */
    private int measureWidth(int pWidthMeasureSpec) {
        int result = 0;
        int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                result = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(_TextBounds.width() + getPaddingLeft()
                        + getPaddingRight(), widthSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                result = _TextBounds.width() + getPaddingLeft()
                        + getPaddingRight();
                break;
        }
        return result;
    }

    /**
     * Same rule as measureWidth but uses the text height plus top and bottom padding; onMeasure
     * also passes it the width spec when the text is vertical.
     */
    private int measureHeight(int pHeightMeasureSpec) {
        int result = 0;
        int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
        int heightSize = MeasureSpec.getSize(pHeightMeasureSpec);

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                result = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(_TextBounds.height() + getPaddingTop()
                        + getPaddingBottom(), heightSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                result = _TextBounds.height() + getPaddingTop()
                        + getPaddingBottom();
                break;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        Path myPath = new Path();
        int xStart = 0;
        int yStart = 0;
        int xEnd = 0;
        int yEnd = 0;

        // Shift binds looser than addition, so each coordinate is (view size ± text size) / 2. For
        // a 100 by 200 view with text 20 high and 80 wide, direction 1 runs up from (60, 140) to
        // (60, 60), which centres the rotated text.
        if (_Direction == 1) {
            xStart = getWidth() + _TextBounds.height() >> 1;
            yStart = getHeight() + _TextBounds.width() >> 1;
            xEnd = getWidth() + _TextBounds.height() >> 1;
            yEnd = getHeight() - _TextBounds.width() >> 1;
            myPath.moveTo(xStart, yStart);
            myPath.lineTo(xEnd, yEnd);
        }
        else if (_Direction == 0) {
            // Direction 0 runs downward at x = (width - text height) / 2, so the glyphs extend
            // rightward from the line and the text reads top to bottom.
            xStart = getWidth() - _TextBounds.height() >> 1;
            yStart = getHeight() - _TextBounds.width() >> 1;
            xEnd = getWidth() - _TextBounds.height() >> 1;
            yEnd = getHeight() + _TextBounds.width() >> 1;
            myPath.moveTo(xStart, yStart);
            myPath.lineTo(xEnd, yEnd);
        }
        else if (_Direction == 2) {
            xStart = getWidth() - _TextBounds.width() >> 1;
            yStart = getHeight() + _TextBounds.height() >> 1;
            xEnd = getWidth() + _TextBounds.width() >> 1;
            yEnd = getHeight() + _TextBounds.height() >> 1;
            myPath.moveTo(xStart, yStart);
            myPath.lineTo(xEnd, yEnd);
        }
        else if (_Direction == 3) {
            // Direction 3 runs right to left along (height - text height) / 2, so the text is
            // drawn upside down but still centred.
            xStart = getWidth() + _TextBounds.width() >> 1;
            yStart = getHeight() - _TextBounds.height() >> 1;
            xEnd = getWidth() - _TextBounds.width() >> 1;
            yEnd = getHeight() - _TextBounds.height() >> 1;
            myPath.moveTo(xStart, yStart);
            myPath.lineTo(xEnd, yEnd);
        }

        // Any direction outside 0 to 3 leaves the path empty and no text appears; the paint takes
        // the current text colour on every draw.
        getPaint().setColor(getCurrentTextColor());
        canvas.drawTextOnPath(getText().toString(), myPath, 0, 0, getPaint());
        canvas.restore();
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        // The bounds must be filled here before either helper runs, because both size the view
        // from them.
        getPaint().getTextBounds(getText().toString(), 0, getText().length(), _TextBounds);

        if ((_Direction == 2) || (_Direction == 3)) {
            setMeasuredDimension(measureWidth(pWidthMeasureSpec),
                    measureHeight(pHeightMeasureSpec));
        }
        else if ((_Direction == 0) || (_Direction == 1)) {
            // Vertical text swaps the axes: the view's width comes from the text height and its
            // height from the text width, so an 80 by 20 text box measures 20 wide and 80 tall
            // before padding.
            setMeasuredDimension(measureHeight(pWidthMeasureSpec),
                    measureWidth(pHeightMeasureSpec));
        }
    }

    public void setDirection(int pDirection) {
        this._Direction = pDirection;
        requestLayout();
        invalidate();
    }
}
