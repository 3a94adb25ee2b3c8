/*
 * RecyclerView that, before intercepting a touch, finds the child under it through
 * ScrollableWithPhotoViewChildUtil and, if that child is itself a RecyclerView, lets the child's
 * view holder veto interception.
 */
package com.quaratec.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quaratec.utility.ScrollableWithPhotoViewChildUtil;
import com.quaratec.widget.HomeFeedViewHolder;

public class RecyclerViewCoPhotoViewChild extends RecyclerView
{

    public RecyclerViewCoPhotoViewChild(Context context) {
        super(context);
    }

    public RecyclerViewCoPhotoViewChild(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewCoPhotoViewChild(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        ScrollableWithPhotoViewChildUtil scrollableWithPhotoViewChildUtil =
                new ScrollableWithPhotoViewChildUtil();
        View v = scrollableWithPhotoViewChildUtil.getViewAtTouchedPosition(this, ev);
        if (v != null && v instanceof RecyclerView) {
            RecyclerView rvHorizontal = (RecyclerView) v;
            // The holder is cast to HomeFeedViewHolder without a check, so any RecyclerView child
            // must be bound with that holder type.
            HomeFeedViewHolder vh =
                    (HomeFeedViewHolder) getChildViewHolder(v);

            // A false from allowScroll returns false, leaving the gesture to the child; otherwise
            // the default decision applies.
            if (!vh.allowScroll(v, ev))
                return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
