/*
 * Image view whose measured height is its measured width divided by a ratio, 2 by default, so its
 * shape stays fixed whatever height the layout offers.
 */
package com.quaratec.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CoverImageView extends ImageView {
	
	public final float DEFAULT_ASPECT_RATIO = 2.0f;
	
	private float ratio;

	public CoverImageView(Context context) {
		super(context);
		
		ratio = DEFAULT_ASPECT_RATIO;
	}
	
	public CoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ratio = DEFAULT_ASPECT_RATIO;
	}

	/**
	 * Only this constructor applies center-crop scaling; the other two keep the scale type from
	 * attributes or the default.
	 */
	public CoverImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		ratio = DEFAULT_ASPECT_RATIO;

		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Scale the height of the image based on the current width and the
		// aspect ratio
		int height = (int)(getMeasuredWidth() / ratio);
		
		// Example: width 720 with ratio 2 gives height 360; the float result is truncated toward
		// zero.
		setMeasuredDimension(getMeasuredWidth(), height);
	}

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public float getRatio() {
        return ratio;
    }
}
