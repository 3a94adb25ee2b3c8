/*
 * Image view, built on ZoomableImageView, that always measures square and can be given an explicit
 * size through its layout params. The three-argument resize scales a source size down to a maximum
 * width while keeping the aspect ratio. It passes the result to the two-argument resize, which
 * forwards to resizePhoto.
 */
package com.quaratec.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quaratec.utility.Dlog;

public class AllMediaImageView extends ZoomableImageView {

    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = AllMediaImageView.class.getSimpleName();

    // Private Parameters
    private int mWidth;
    private int mHeight;

    /* Constructors */
    public AllMediaImageView(Context context) {
        super(context);
    }

    public AllMediaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AllMediaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured height is replaced by the measured width. Any height resizePhoto puts in
        // the layout params only shapes the incoming spec, and the final measured size is width by
        // width.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    public void resizePhoto(int newWidth, int newHeight) {
        mWidth = newWidth;
        mHeight = newHeight;
        // Writes into the existing params object, so the view must already have layout params.
        getLayoutParams().width = mWidth;
        getLayoutParams().height = mHeight;
        setLayoutParams(getLayoutParams());
        requestLayout();
        invalidate();
    }

    public void resize(int newWidth, int newHeight) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
        if (DEBUG_METHOD_CALLS) Dlog.i(CLASS_NAME + " - resize: newWidth = " + newWidth + "  newHeight = " + newHeight, false);
        resizePhoto(newWidth, newHeight);
    }

    public void resize(int maxWidth, int videoWidth, int videoHeight) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
        if (DEBUG_METHOD_CALLS) Dlog.i(CLASS_NAME + " - resize: maxWidth = " + maxWidth + "  videoWidth = " + videoWidth + "  videoHeight = " + videoHeight, false);
        // Downscale only: a source no wider than maxWidth keeps its own size. Example: maxWidth
        // 720 and a 1920x1080 source give ratio 0.375 and height round(405.0) = 405, so
        // resize(720, 405).
        if (videoWidth > maxWidth) {
            double ratio = ((double) maxWidth / videoWidth);
            ratio = ratio * 1.0f;
            int newHeight = (int) Math.round(videoHeight * ratio);
            resize(maxWidth, newHeight);
        } else {
            resize(videoWidth, videoHeight);
        }
    }

}
