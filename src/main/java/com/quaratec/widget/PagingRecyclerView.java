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

/**
 * Pages one full view width (or height) per fling or swipe, and snaps to the nearest page whenever
 * scrolling stops.
 */
public class PagingRecyclerView extends RecyclerView {

    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = true;
    public static final String CLASS_NAME = PagingRecyclerView.class.getSimpleName();

    public interface MotionListener {
        void motionSide(int position);
    }

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private boolean mHorizontalScroll = false;
    private boolean mScrollingFurther = false;
    private float mTouchDownX = 0f;
    private float mTouchDownY = 0f;
    private boolean mTouchHandled = true;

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
     * The adapter is read only here. If an adapter is set after the layout manager, it stays null
     * and forward flings do nothing until setLayoutManager runs again.
     */
    private void init() {
        mLayout = getLayoutManager();
        mAdapter = getAdapter();

        if (mLayout != null) {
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
        // A positive velocity moves toward later positions. A velocity of exactly zero counts as
        // backward.
        boolean scrollFurther = true;
        if (mHorizontalScroll) {
            scrollFurther = velocityX > 0;
        } else {
            scrollFurther = velocityY > 0;
        }

        if (scrollFurther) {
            if (mAdapter != null) {
                pageMore();
            }
        } else {
            pageLess();
        }

        // Passing zero velocity stops the default fling from moving content, so the paging smooth
        // scroll alone decides where it lands.
        return super.fling(0, 0);
    }

    //pages to the left (or up)
    private void pageLess() {
        // Never goes below the first position.
        int newPosition = getCurrentPosition() - 1;
        if (newPosition < 0) {
            newPosition = 0;
        }
        smoothScrollToPosition(newPosition);
    }

    //pages to the right (or down)
    private void pageMore() {
        int newPosition = getCurrentPosition() + 1;
        if (newPosition > mAdapter.getItemCount()) {
            newPosition = mAdapter.getItemCount();
        }
        smoothScrollToPosition(newPosition);
    }

    public int getCurrentPosition() {
        int currentPosition;
        if (mHorizontalScroll) {
            // Assumes every page is exactly one view wide. Offset 1700 px at width 1080 gives
            // 1.57, which rounds to 2. Before layout, 0/0 is NaN, which rounds to 0.
            currentPosition = Math.round(this.computeHorizontalScrollOffset() * 1.0f / (this.getWidth() * 1.0f));
        } else {
            currentPosition = Math.round(this.computeVerticalScrollOffset() * 1.0f / (this.getHeight() * 1.0f));
        }

        Dlog.d(CLASS_NAME+".getCurrentPosition()", "CURRENT_POSITION: " + currentPosition, DEBUG_CLASS);

        return currentPosition;
    }

    @Override
    public void onScrollStateChanged(int newState) {
        // When the scroll settles, it snaps to the nearest whole page. This also notifies the
        // listener.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            int currentRoundedPosition = getCurrentPosition();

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
                // A new gesture may trigger one page move; the move happens on ACTION_UP.
                mTouchHandled = false;
                mTouchDownX = e.getX();
                mTouchDownY = e.getY();
                break;

            case MotionEvent.ACTION_UP:
                if (!mTouchHandled) {
                    mTouchHandled = true;
                    if (mHorizontalScroll) {
                        // Dragging right (or down) pages back. Equal start and end coordinates
                        // fall through to the default handling.
                        if (mTouchDownX < currX) {
                            pageLess();
                            // Returns without calling super, so the default handling never sees
                            // this ACTION_UP.
                            return handled;
                        } else if (currX < mTouchDownX) {
                            pageMore();
                            return handled;
                        }
                    } else {
                        if (mTouchDownY < currY) {
                            pageLess();
                            return handled;
                        } else if (currY < mTouchDownY) {
                            pageMore();
                            return handled;
                        }
                    }
                }
        }

        handled = super.onTouchEvent(e);

        return handled;
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // The listener hears the target position before the scroll starts.
        pageScrolled(position);

        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                int yDelta = calculateCurrentDistanceToPosition(targetPosition);
                return new PointF(0, yDelta);
            }

            private int calculateCurrentDistanceToPosition(int targetPosition) {
                return mScrollingFurther ?
                        getWidth() * (getCurrentPosition() + targetPosition) :
                        getWidth() * (getCurrentPosition() - targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel. At density 2, 5dp is 10 px, giving 0.1 ms/px, so 1080 px
                // takes about 108 ms.
                return 1f / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, displayMetrics);
            }
        };
        smoothScroller.setTargetPosition(position);
        // Requires setLayoutManager to have been called first.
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

    /**
     * Held weakly, so the caller must keep the listener alive or notifications stop silently.
     */
    public void setMotionListener(final MotionListener listener) {
        mMotionListener = new WeakReference<>(listener);
    }
}
