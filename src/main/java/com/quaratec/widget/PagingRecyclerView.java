/*
 * Turns RecyclerView scrolling into one-page steps, where a page is the view's full width when the
 * layout manager scrolls horizontally and its full height otherwise. Flings and finished swipes
 * are reduced to a direction, and pageMore or pageLess turn the current scroll offset into a
 * target position. That target goes to smoothScrollToPosition, which tells the motion listener and
 * starts a scroller whose vector is the pixel distance from the rounded current page. Each time
 * scrolling comes to rest, the view snaps to the nearest page the same way. The orientation and
 * layout manager are read in setLayoutManager, and smoothScrollToPosition relies on them.
 */
package com.quaratec.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.quaratec.utility.Dlog;

import java.lang.ref.WeakReference;

public class PagingRecyclerView extends RecyclerView {

    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = true;
    public static final String CLASS_NAME = PagingRecyclerView.class.getSimpleName();

    /**
     * Receives the target position of every page scroll just before it starts, including the snaps
     * made when scrolling comes to rest.
     */
    public interface MotionListener {
        void motionSide(int position);
    }

    private Adapter mAdapter;
    private LayoutManager mLayout;
    /**
     * Stays false until a layout manager that scrolls horizontally is set, and picks which offset
     * and size the page math uses.
     */
    private boolean mHorizontalScroll = false;
    private float mTouchDownX = 0f;
    private float mTouchDownY = 0f;
    /**
     * Set false on ACTION_DOWN, so only the first ACTION_UP after a down can page. It is true
     * again once that gesture has been handled.
     */
    private boolean mTouchHandled = true;

    /**
     * Held weakly so the view does not keep the listener alive; once the listener is collected, it
     * is simply not notified.
     */
    private WeakReference<MotionListener> mMotionListener = null;

    public PagingRecyclerView(Context context) {

        super(context);
    }

    public PagingRecyclerView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public PagingRecyclerView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    /**
     * The adapter read here is read again before each forward page, so an adapter set or replaced
     * after the layout manager is still used.
     */
    private void init() {
        mLayout = getLayoutManager();
        mAdapter = getAdapter();

        if (mLayout != null) {
            // Orientation is read once, here; with no layout manager the page math stays vertical.
            mHorizontalScroll = mLayout.canScrollHorizontally();
        }
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        init();
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        boolean scrollFurther = true;
        // A positive velocity on the scrolling axis counts as forward, and zero or negative as
        // backward; a velocityX of 0 in a horizontal list therefore pages back.
        if (mHorizontalScroll) {
            scrollFurther = velocityX > 0;
        } else {
            scrollFurther = velocityY > 0;
        }

        if (scrollFurther) {
            if (getAdapter() != null) {
                pageMore();
            }
        } else {
            pageLess();
        }

        // Zero velocities stop the base class from adding a fling of its own on top of the page
        // scroll that has just started.
        return super.fling(0, 0);
    }

    //pages to the left (or up)
    private void pageLess() {
        // Example with width 1000: offset 1500 gives page 1.5, ceil gives 2, target 1; offset 2000
        // also gives target 1.
        int newPosition = getPagePosition(false) - 1;
        if (newPosition < 0) {
            newPosition = 0;
        }
        smoothScrollToPosition(newPosition);
    }

    //pages to the right (or down)
    private void pageMore() {
        mAdapter = getAdapter();
        if (mAdapter == null) {
            return;
        }
        // Example with width 1000: offset 1500 floors to 1, target 2. The clamp keeps it at or
        // below the last item, and at 0 when there are no items.
        int newPosition = getPagePosition(true) + 1;
        if (newPosition >= mAdapter.getItemCount()) {
            newPosition = Math.max(0, mAdapter.getItemCount() - 1);
        }
        smoothScrollToPosition(newPosition);
    }

    // The page a move starts from: the page behind the offset going forward, ahead of it going back.
    private int getPagePosition(boolean forward) {
        float page = mHorizontalScroll ?
                this.computeHorizontalScrollOffset() * 1.0f / (this.getWidth() * 1.0f) :
                this.computeVerticalScrollOffset() * 1.0f / (this.getHeight() * 1.0f);
        return (int) (forward ? Math.floor(page) : Math.ceil(page));
    }

    private void cancelDefaultTouch(MotionEvent e) {
        // Works on a copy so the caller's event keeps its action; the copy comes from a pool and
        // is recycled once used.
        final MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    public int getCurrentPosition() {
        int currentPosition;
        if (mHorizontalScroll) {
            // Rounds to the nearest page: with width 1000, offset 1400 gives 1 and 1600 gives 2.
            currentPosition = Math.round(this.computeHorizontalScrollOffset() * 1.0f / (this.getWidth() * 1.0f));
        } else {
            currentPosition = Math.round(this.computeVerticalScrollOffset() * 1.0f / (this.getHeight() * 1.0f));
        }

        Dlog.d(CLASS_NAME+".getCurrentPosition()", "CURRENT_POSITION: " + currentPosition, DEBUG_CLASS);

        return currentPosition;
    }

    @Override
    public void onScrollStateChanged(int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            int currentRoundedPosition = getCurrentPosition();

            // Snaps to the nearest page each time scrolling stops; the listener is told this
            // position as well.
            smoothScrollToPosition(currentRoundedPosition);
        }
        super.onScrollStateChanged(newState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean handled = false;

        final float currX = e.getX();
        final float currY = e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchHandled = false;
                mTouchDownX = e.getX();
                mTouchDownY = e.getY();
                break;

            case MotionEvent.ACTION_UP:
                // Any difference between the down and up coordinates pages, even a single pixel.
                // Equal coordinates, as in a tap, fall through to the default handling.
                if (!mTouchHandled) {
                    mTouchHandled = true;
                    if (mHorizontalScroll) {
                        // A finger moving right (or down) drags the content back, so it pages to
                        // the earlier position.
                        if (mTouchDownX < currX) {
                            cancelDefaultTouch(e);
                            pageLess();
                            // The default handling gets a cancel instead of this ACTION_UP, so it
                            // resets its drag state without starting its own fling.
                            return handled;
                        } else if (currX < mTouchDownX) {
                            cancelDefaultTouch(e);
                            pageMore();
                            return handled;
                        }
                    } else {
                        if (mTouchDownY < currY) {
                            cancelDefaultTouch(e);
                            pageLess();
                            return handled;
                        } else if (currY < mTouchDownY) {
                            cancelDefaultTouch(e);
                            pageMore();
                            return handled;
                        }
                    }
                }
        }

        // Moves, downs and unmoved releases reach the base class, which keeps dragging working
        // between down and up.
        handled = super.onTouchEvent(e);

        return handled;
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // The listener hears of the requested position before the scroll begins, even when it is
        // the page already shown.
        pageScrolled(position);

        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                int delta = calculateCurrentDistanceToPosition(targetPosition);
                return mHorizontalScroll ? new PointF(delta, 0) : new PointF(0, delta);
            }

            private int calculateCurrentDistanceToPosition(int targetPosition) {
                int pageSize = mHorizontalScroll ? getWidth() : getHeight();
                // Example: width 1000, target 3, current rounded page 1 gives a vector of 2000
                // pixels forward. A negative result points back.
                return pageSize * (targetPosition - getCurrentPosition());
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Gives milliseconds per pixel as one over 5dp in pixels: at density 2, 5dp is 10
                // pixels, so 0.1 ms per pixel and about 100 ms per 1000-pixel page.
                return 1f / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, displayMetrics);
            }
        };
        smoothScroller.setTargetPosition(position);
        mLayout.startSmoothScroll(smoothScroller);
    }

    private void pageScrolled(int newPosition) {
        if (mMotionListener != null) {
            final MotionListener listener = mMotionListener.get();
            if (listener != null) {
                listener.motionSide(newPosition);
            }
        }
    }

    public void setMotionListener(final MotionListener listener) {
        mMotionListener = new WeakReference<>(listener);
    }
}
