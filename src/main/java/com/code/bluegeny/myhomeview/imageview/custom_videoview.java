/*
 * A VideoView that reads a video's dimensions and rotation from the file's metadata when its path
 * is set. It then measures itself at the width it is offered, with a height that matches the
 * video's aspect ratio, and inverts that ratio for rotated video. If the metadata cannot be read
 * or parsed, it uses 640×480 with no rotation.
 */
package com.code.bluegeny.myhomeview.imageview;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

public class custom_videoview extends VideoView {
    private int videoWidth;
    private int videoHeight;
    private int rotation = 0;
    private float scale = 1.0f;
    private boolean ready = false;

    public custom_videoview(Context context) {
        super(context);
    }

    public custom_videoview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public custom_videoview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public void setScale(float scale)
    {
        this.scale = scale;
    }


    @Override
    public void setVideoPath(String path) {
        super.setVideoPath(path);
        ready = false;
        // The metadata is read synchronously from the file on the calling thread, using a
        // retriever of its own.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final String height = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            final String width = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            final String rotate = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            videoHeight = Integer.parseInt(height);
            videoWidth = Integer.parseInt(width);
            rotation = Integer.parseInt(rotate);
        } catch (Exception ex) {
            CrashReporter.recordException(ex);
            videoHeight = 480;
            videoWidth = 640;
            rotation = 0;
        } finally {
            // Release failures are swallowed so they cannot disturb the values chosen above.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(heightMeasureSpec);

        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Before any path is set both sizes are 0, so the default VideoView measurement applies.
        if (videoWidth > 0 && videoHeight > 0) {
            float videoRatio = (float)videoHeight/videoWidth;

            int height = (int)(widthSize * videoRatio);
            int heightAdj = (int)(widthSize * 1.0f / videoRatio);

            // At 90 or 270 degrees the ratio is inverted; for example, 1920×1080 metadata at width
            // 1080 gives a height of 607 unrotated or 1920 rotated.
            if (rotation == 90 || rotation == 270)
                setMeasuredDimension(widthSize, heightAdj);
            else
                setMeasuredDimension(widthSize, height);

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }


}
