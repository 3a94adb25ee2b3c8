package com.quaratec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.quaratec.R;

/**
 * A row of dots, one per item of the linked RecyclerView's adapter, with the dot of the current
 * page in the primary colour.
 */
public class RecyclerViewPositionIndicator extends View {

	public static final String CLASS_NAME = RecyclerViewPositionIndicator.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;

	private static final int DOT_SIZE_DP = 8;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mDotSize;
	private RecyclerView mRecyclerView;
	private int mCount = 0;
	private int mCurrentPosition = 0;

	public RecyclerViewPositionIndicator(Context context) {
		this(context, null);
	}

	public RecyclerViewPositionIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerViewPositionIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mDotSize = Math.round(DOT_SIZE_DP * getResources().getDisplayMetrics().density);
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		mRecyclerView = recyclerView;
	}

	/**
	 * Takes the dot count from the adapter of the RecyclerView and lays the row out again.
	 */
	public void remeasure() {
		mCount = (mRecyclerView != null && mRecyclerView.getAdapter() != null) ? mRecyclerView.getAdapter().getItemCount() : 0;
		setCurrentIndicatorPosition(mCurrentPosition);
		requestLayout();
	}

	/**
	 * Positions past either end mark the first or last dot.
	 */
	public void setCurrentIndicatorPosition(int position) {
		mCurrentPosition = Math.max(0, Math.min(position, mCount - 1));
		invalidate();
	}

	/**
	 * Dots are one dot size apart.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = Math.max(0, mCount * 2 - 1) * mDotSize + getPaddingLeft() + getPaddingRight();
		final int height = mDotSize + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final float radius = mDotSize / 2f;
		final float contentWidth = Math.max(0, mCount * 2 - 1) * mDotSize;
		final float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2f;
		final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(ContextCompat.getColor(getContext(), i == mCurrentPosition ? R.color.primary : R.color.light_gray));
			canvas.drawCircle(left + i * 2 * mDotSize + radius, centerY, radius, mPaint);
		}
	}
}
