// Stand-in for com.baoyz.widget.PullRefreshLayout, which no registry serves: the support library's SwipeRefreshLayout
// does the pull-to-refresh work.
package com.baoyz.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class PullRefreshLayout extends SwipeRefreshLayout {
	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullRefreshLayout(Context context) {
		super(context);
	}

	public PullRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(final OnRefreshListener listener) {
		super.setOnRefreshListener(listener == null ? null : listener::onRefresh);
	}
}
