/*
 * Video view on CoPhotoVideoView that, once given the video's pixel size, measures to the largest
 * box with that aspect ratio inside the offered width and height. When no height is offered, it
 * fits inside a square of the width instead. Until both dimensions are positive it measures as the
 * parent class does. resize stores a new size and asks for layout and redraw.
 */
package com.quaratec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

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
        // Zero or negative dimensions, the state before setVideoDimensions is called, take the
        // fallback branch.
        if (mVideoWidth > 0 && mVideoHeight > 0) {

            // The parent's offered size is used; the laid-out size applies only when the width
            // is unspecified.
            int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int width;
            int height;

            if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED && getWidth() > 0) {
                widthSize = getWidth();
            }
            width = widthSize;

            // Without an offered height, fall back to a square area
            int heightSize = widthSize;
            if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
                heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            }
            height = heightSize;

            // Dividing both sides by the larger ratio fits the video inside the box. Example:
            // 1920x1080 into 1080x1080 gives hRatio 1.0 and wRatio ≈1.778, so width
            // ceil(1920/1.778) = 1080 and height ceil(1080/1.778) = 608.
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

    /**
     * Stores the size only; call resize, or otherwise request a layout, for it to take effect.
     */
    public void setVideoDimensions(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public void resize(int width, int height) {
        setVideoDimensions(width, height);
        requestLayout();
        invalidate();
    }

}
