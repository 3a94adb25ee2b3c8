package com.quaratec.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider (android:listDivider) after every item of a linear list:
 * under each row of a VERTICAL_LIST, right of each column of any other (horizontal) list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	/** The value of LinearLayoutManager.VERTICAL */
	public static final int VERTICAL_LIST = 1;

	private final Drawable mDivider;
	private final int mOrientation;

	public DividerItemDecoration(Context context, int orientation) {
		final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
		mDivider = a.getDrawable(0);
		a.recycle();
		mOrientation = orientation;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (mDivider == null) {
			return;
		}
		for (int i = 0; i < parent.getChildCount(); i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			if (mOrientation == VERTICAL_LIST) {
				final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
				mDivider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + mDivider.getIntrinsicHeight());
			} else {
				final int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
				mDivider.setBounds(left, parent.getPaddingTop(), left + mDivider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
			}
			mDivider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (mDivider == null) {
			outRect.set(0, 0, 0, 0);
		} else if (mOrientation == VERTICAL_LIST) {
			outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
		}
	}
}
