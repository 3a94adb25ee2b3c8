/*
 * Image view that measures itself square by passing one of its two measure specs for both
 * dimensions, and reports each loaded bitmap to an optional listener.
 */
package com.quaratec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * NOTE: This will square the width or the height but NOT both.
 * By default it will square the WIDTH.
 */
public class SquareImageView extends ImageView
{
    /**
     * False by default, so width drives both sides; true makes height drive both.
     */
    private boolean mSizeToHeight;

    public interface OnImageLoadedListener
    {
        void onImageLoaded(Bitmap bmp);
    }

    private OnImageLoadedListener mOnImageLoadedListener;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSizeToHeight(boolean sizeToHeight)
    {
        mSizeToHeight = sizeToHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a width spec of EXACTLY 300 px with sizeToHeight false measures 300 by 300,
        // whatever the height spec was.
        if (mSizeToHeight)
        {
            // Hard code all photos to be square
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
        else
        {
            // Hard code all photos to be square
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The listener fires only for a BitmapDrawable holding a non-null bitmap, and only after
        // the superclass has applied it; other drawable types and null notify nothing.
        if(drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null && mOnImageLoadedListener != null)
        {
            mOnImageLoadedListener.onImageLoaded(((BitmapDrawable)drawable).getBitmap());
        }
    }

    /**
     * Only one listener is kept; setting another replaces it, and null stops notifications.
     */
    public void setOnImageLoadedListener(OnImageLoadedListener onImageLoadedListener) {
        this.mOnImageLoadedListener = onImageLoadedListener;
    }
}
