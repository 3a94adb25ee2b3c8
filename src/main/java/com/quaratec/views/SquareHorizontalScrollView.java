/*
 * Measures the horizontal scroller by handing its width constraint to both dimensions, so the
 * parent's width limit also decides the height.
 */
package com.quaratec.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller that is as tall as it is wide.
 */
public class SquareHorizontalScrollView extends HorizontalScrollView {

	public SquareHorizontalScrollView(Context context) {
		super(context);
	}

	public SquareHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec stands in for the height spec, so an exact width of 360 px yields a
		// height of 360 px.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
