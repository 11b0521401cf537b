/*
 * A SurfaceView that makes its longer side about 4/3 of its shorter side. Which side is longer
 * follows the shape of the space it is offered.
 */
package com.code.bluegeny.myhomeview.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class custom_surfaceview extends SurfaceView {
    private boolean initialized = false;
	public custom_surfaceview(Context context) {
		super(context);
	}
	
	public custom_surfaceview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public custom_surfaceview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // super.onMeasure runs first, and one of the two branches below then replaces its result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);

        if( h > w )
        {
            // Portrait space keeps the width; for example, 900 wide gives 1200 tall, even when
            // that is taller than the space offered.
            int height = (int) (w*1.3333333333333333);
            setMeasuredDimension(w, height);
        }
        else if( h <= w )
        {
            // Landscape or square space keeps the height; for example, 720 tall gives 960 wide.
            int width = (int) (h*1.3333333333333333);
            setMeasuredDimension(width, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }
}
