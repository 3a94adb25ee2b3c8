/*
 * Relative layout that builds its own list, a header container stacked over it and a scrollbar
 * frame, and hands the list out through ICamoListViewContainer. init creates the list with this
 * view's attributes, forwards its item clicks to the SectionAdapter, and adds the list before the
 * header. The inner list overrides touch interception so a RecyclerView row can decide whether the
 * list may take over a gesture.
 */
package com.quaratec.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quaratec.R;
import com.quaratec.adapters.SectionAdapter;
import com.quaratec.widget.HomeFeedViewHolder;

public class HeaderListView extends RelativeLayout implements ICamoListViewContainer {

	public static final boolean DEBUG_THIS = false;
	public static final String CLASS_NAME = HeaderListView.class.getName();
	
	private static final int FADE_DELAY = 1000;
	private static final int FADE_DURATION = 2000;

	private SectionAdapter mAdapter;
	private InternalListView mListView;
	private RelativeLayout mHeader;
	private FrameLayout mScrollView;
	
	private Listener mListener;
	
	public HeaderListView(Context context) {
		super(context);
		
		init(context, null);
	}
	
	public HeaderListView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		init(context, attributeSet);
	}
	
	private void init(Context context, AttributeSet attrs) {
		
		// ListView
		mListView = new InternalListView(getContext().getApplicationContext(),
				attrs);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mListView.setLayoutParams(params);
		mListView.setVerticalScrollBarEnabled(false);
		// Clicks are forwarded only once an adapter is set; before setAdapter they are dropped.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if (mAdapter != null) {
					
					mAdapter.onItemClick(parent, view, position, id);
				}
			}
		});
		// Added before the header, so the header, added second, draws on top of the list.
		addView(mListView);
		
		// Header
		mHeader = new RelativeLayout(getContext().getApplicationContext());
		params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mHeader.setLayoutParams(params);
		// Header children sit at the bottom of the header's own area.
		mHeader.setGravity(Gravity.BOTTOM);
		addView(mHeader);
		
		// Scroll View
		Drawable scrollBarDrawable =
		        ContextCompat.getDrawable(getContext(), R.drawable.scrollbar_handle_holo_light);
		
		mScrollView = new FrameLayout(getContext().getApplicationContext());
		// Without the drawable the frame gets no layout params here; with it, the frame is one
		// drawable wide, full height, at the right edge, 2 dp in.
		if (scrollBarDrawable != null) {
			
			params = new RelativeLayout.LayoutParams(scrollBarDrawable.getIntrinsicWidth(),
					LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.rightMargin = (int)(dpToPx(2.0f));
			mScrollView.setLayoutParams(params);
		}
		ImageView scrollIndicator = new ImageView(context);
		scrollIndicator.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scrollIndicator.setImageDrawable(scrollBarDrawable);
        
		// FIT_XY stretches the handle to fill the frame's whole height.
		scrollIndicator.setScaleType(ImageView.ScaleType.FIT_XY);
		mScrollView.addView(scrollIndicator);
	}

	/**
	 * Kept as well as handed to the list, because item clicks are routed back through mAdapter.
	 */
	public void setAdapter(SectionAdapter adapter) {
		
		mAdapter = adapter;
		mListView.setAdapter(adapter);
	}
	
	public void setListener(Listener listener) {
		
		this.mListener = listener;
	}
	
	public void setDivider(Drawable divider) {
		
		mListView.setDivider(divider);
	}
	
	public void setDividerHeight(int dividerHeight) {
		
		mListView.setDividerHeight(dividerHeight);
	}
	
	@Override
	public ListView getListView() {
		
		return mListView;
	}
	
	public void addHeaderView(View v) {
		
		mListView.addHeaderView(v);
	}
	
	/**
	 * Removes only views inside the header container; views added with addHeaderView live in the
	 * list and stay.
	 */
	public void clearHeader() {
		mHeader.removeAllViews();
	}
	
	private float dpToPx(float dp) {
		
		// Example: on a display with density 2, 2 dp becomes 4 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getContext().getResources().getDisplayMetrics());
	}
	
    protected class InternalListView extends ListView {
	    
	    public InternalListView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

        @Override
        protected int computeVerticalScrollExtent() {
            return super.computeVerticalScrollExtent();
        }

        @Override
        protected int computeVerticalScrollOffset() {
            return super.computeVerticalScrollOffset();
        }

        @Override
        protected int computeVerticalScrollRange() {
            return super.computeVerticalScrollRange();
        }

        /**
         * Before the list takes a gesture, the touched row, if it is a RecyclerView, is asked
         * whether the list may scroll; false keeps the event with the child. Its items must use
         * HomeFeedViewHolder, since the holder is cast unchecked.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {

            View v = getViewAtTouchedPosition(ev);
            if (v != null && v instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) v;
                // The event coordinates are relative to this list, so subtracting the row's left
                // and top gives a point inside the row.
                View touchedChild = rv.findChildViewUnder(ev.getX() - v.getLeft(),
                        ev.getY() - v.getTop());
                if (touchedChild != null) {
                    HomeFeedViewHolder vh =
                            (HomeFeedViewHolder) rv.getChildViewHolder(touchedChild);

                    if (!vh.allowScroll(v, ev))
                        return false;
                }
            }
            return super.onInterceptTouchEvent(ev);
        }

        /**
         * Converts raw screen coordinates into this list's space and returns the first child whose
         * hit rectangle holds the point, or null. Example: raw y 500 with the list at screen y 200
         * tests y 300.
         */
        private View getViewAtTouchedPosition(MotionEvent motionEvent) {

            Rect rect = new Rect();
            int count = this.getChildCount();
            int[] listViewCoords = new int[2];
            this.getLocationOnScreen(listViewCoords);
            int x = (int) motionEvent.getRawX() - listViewCoords[0];
            int y = (int) motionEvent.getRawY() - listViewCoords[1];
            View child;
            for (int i = 0; i < count; i++) {
                child = this.getChildAt(i);
                child.getHitRect(rect);
                if (rect.contains(x, y)) {
                    return child;
                }
            }
            return null;
        }
    }
	
	public interface Listener {
		
		void onLoadMore();
	}
}
