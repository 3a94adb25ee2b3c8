/*
 * A SwipeRefreshLayout that decides whether pull-to-refresh may start by asking a separately
 * registered ScrollView rather than its own child. The refresh gesture is blocked while that view
 * can still scroll up, and is allowed when no view is set or it has been collected.
 */
package com.quaratec.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

public class TestSwipeRefreshLayout extends SwipeRefreshLayout {

    private WeakReference<ScrollView> mScrollView;

    public TestSwipeRefreshLayout(Context context) {
        super(context);
    }

    public TestSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(final ScrollView scrollView) {
        mScrollView = new WeakReference<>(scrollView);
    }

    @Override
    public boolean canChildScrollUp() {
        return mScrollView != null
            && mScrollView.get() != null
            && mScrollView.get().canScrollVertically(-1);
    }
}
