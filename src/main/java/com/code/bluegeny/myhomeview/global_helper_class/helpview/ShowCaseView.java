/*
 * Overlay view that paints a translucent colour over its whole area and then lets each added step
 * draw itself on top, in the order the steps were added.
 */
package com.code.bluegeny.myhomeview.global_helper_class.helpview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import showcase.ShowCaseStepInfo;
import showcase.ShowCaseStep;

public class ShowCaseView extends View {

    /**
     * Steps in insertion order; onDraw iterates them as ShowCaseStep objects.
     */
    List steps;
    int backgroundOverlayColor;

    public ShowCaseView(Context context) {
        super(context);
        // The default overlay is black at alpha 200 of 255, which dims but does not hide what lies
        // beneath.
        backgroundOverlayColor = Color.argb(200, 0, 0, 0);
        init();
    }

    public ShowCaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundOverlayColor = Color.argb(200, 0, 0, 0);
        init();
    }

    private void init(){
        steps = new ArrayList<>();

        this.setDrawingCacheEnabled(true);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void addStep(ShowCaseStepInfo step){
        steps.add(step);
    }

    public int getBackgroundOverlayColor() {
        return backgroundOverlayColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundOverlayColor);

        for(ShowCaseStep step : (List<ShowCaseStep>)steps){
            step.draw(canvas);
        }
    }

    /**
     * Only stores the colour, which shows on the next draw.
     */
    public void setBackgroundOverlayColor(int backgroundOverlayColor) {
        this.backgroundOverlayColor = backgroundOverlayColor;
    }


}
