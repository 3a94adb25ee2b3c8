/*
 * Pull-to-refresh layout that won't start a pull unless a linked AppBarLayout is fully expanded,
 * at vertical offset 0. passAppBarForChangeListener links an app bar by adding an offset listener,
 * or unlinks the current one when given null.
 */
package com.quaratec.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baoyz.widget.PullRefreshLayout;

public class AppBarPullRefreshLayout extends PullRefreshLayout {

    private AppBarLayout mAppBarLayout;
    private boolean mAllowRefresh = true;
    private AppBarLayout.OnOffsetChangedListener mOffsetListener;

    public AppBarPullRefreshLayout(Context context) {
        super(context);
    }

    public AppBarPullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits, so while refresh is blocked the parent's interception never sees the
        // events and no pull can begin.
        return mAllowRefresh && super.onInterceptTouchEvent(ev);
    }

    public void passAppBarForChangeListener(AppBarLayout appBar) {
        if (appBar == null) {
            if (mAppBarLayout == null) return;
            // Unlinking keeps mAllowRefresh at its last value.
            mAppBarLayout.removeOnOffsetChangedListener(mOffsetListener);
            mAppBarLayout = null;
        } else {
            mAppBarLayout = appBar;
            mAppBarLayout.addOnOffsetChangedListener(mOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // The offset is 0 only when the bar is fully expanded and negative once
                    // scrolled, so any scroll blocks refresh.
                    mAllowRefresh = verticalOffset == 0;
                }
            });
        }
    }

}
