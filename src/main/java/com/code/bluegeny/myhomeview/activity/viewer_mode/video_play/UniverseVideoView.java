/*
 * Measures itself to the largest size inside its measure specs that keeps the video's aspect
 * ratio, once setVideoSize gives it the frame size; until then it measures like a plain VideoView.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.video_play;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class UniverseVideoView extends VideoView
{
    private int videoWidth;
    private int videoHeight;

    public UniverseVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public UniverseVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Values of zero or below leave measuring to VideoView.
     */
    public void setVideoSize(int w, int h)
    {
        this.videoWidth = w;
        this.videoHeight = h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if( this.videoWidth > 0 && this.videoHeight > 0 )
        {
            int width = getDefaultSize(this.videoWidth, widthMeasureSpec);
            int height = getDefaultSize(this.videoHeight, heightMeasureSpec);

            // Example: a 1920x1080 video with 1080x1920 available gives 1920*1920 > 1080*1080, so
            // height becomes 1080*1080/1920 = 607 and width stays 1080.
            if( this.videoWidth * height  > width *this.videoHeight)
            {
                height = width * this.videoHeight / this.videoWidth;
            }
            else if( this.videoWidth * height  < width * this.videoHeight)
            {
                width = height * this.videoWidth / this.videoHeight;
            }
            setMeasuredDimension(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }
    }
}
