/*
 * An ImageView that takes the full width it is offered and sets its height to keep its drawable's
 * aspect ratio. With no drawable, or with an intrinsic width that is not positive, it measures as
 * a plain ImageView.
 */
package com.code.bluegeny.myhomeview.imageview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class custom_imageview extends ImageView {
    public custom_imageview(Context context) {
        super(context);
    }

    public custom_imageview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public custom_imageview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if ( d != null )
        {
            int screenWidth     = MeasureSpec.getSize(widthMeasureSpec);
            int WidthIntrinsic   = d.getIntrinsicWidth();
            int HeightIntrinsic  = d.getIntrinsicHeight();
            float dratio = (float) HeightIntrinsic / (float) WidthIntrinsic ;
            if ( WidthIntrinsic > 0 )
            {
                // Height is the width times the drawable's height-to-width ratio; for example,
                // 1080 px offered with a 400×300 drawable gives 1080 × 0.75 = 810 px.
                setMeasuredDimension(screenWidth, (int)((float)screenWidth * dratio));  // Set height to match ratio
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);                   // Adopt measured dimensions
            }
        }
        else
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
