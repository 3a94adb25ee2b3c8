package com.quaratec.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AllMediaVideoView extends CoPhotoVideoView {

    private int mVideoWidth;
    private int mVideoHeight;
    protected int _overrideWidth = 640;
    protected int _overrideHeight = 480;

    public boolean mFirstTouch = true;

    /* Constructors */
    public AllMediaVideoView(Context context) { super(context); }

    public AllMediaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AllMediaVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until video dimensions are set, normal measuring applies.
        if (mVideoWidth > 0 && mVideoHeight > 0) {

            // Before super.onMeasure this is the previous pass's value, and the laid-out size wins
            // over it when available.
            int widthSize = getMeasuredWidth();
            int width;
            int height;

            if (getWidth() > 0) {
                widthSize = getWidth();
            }
            width = widthSize;

            // Without a laid out height, fall back to a square area
            int heightSize = widthSize;
            if (getHeight() > 0) {
                heightSize = getHeight();
            }
            height = heightSize;

            // The video is fitted inside the area by its larger ratio. For example, 1920x1080 in
            // 1080x1080 gives wRatio 1.78 and hRatio 1.0, so the result is 1080x608.
            float hRatio = (float) mVideoHeight / height;
            float wRatio = (float) mVideoWidth / width;

            if (hRatio > wRatio) {
                height = (int) Math.ceil((float) mVideoHeight / hRatio);
                width = (int) Math.ceil((float) mVideoWidth / hRatio);
            } else {
                height = (int) Math.ceil((float) mVideoHeight / wRatio);
                width = (int) Math.ceil((float) mVideoWidth / wRatio);
            }

            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    public void setVideoDimensions(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    /**
     * Stores the size and requests layout so onMeasure fits the new aspect ratio.
     */
    public void resize(int width, int height) {
        setVideoDimensions(width, height);
        requestLayout();
        invalidate();
    }

}
