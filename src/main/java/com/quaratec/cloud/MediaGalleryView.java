/*
 * Shows a horizontally scrolling row of square media tiles followed by a "See More" footer tile,
 * inflating its container layout when constructed. setMedia rebuilds the row from scratch on each
 * call. Each tile reports its clicks back to this view, which passes them to the listener given to
 * setMediaListener, while footer clicks go to the listener given to setListener. Either listener
 * may be null, in which case those clicks are ignored.
 */
package com.quaratec.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratec.R;
import com.quaratec.utility.Dlog;

import java.util.ArrayList;
import java.util.List;

public class MediaGalleryView extends HorizontalScrollView implements MediaItemView.Listener {
	
	public static final boolean DEBUG_THIS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;
	public static final String CLASS_NAME = MediaGalleryView.class.getName();
	
    public MediaGalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public MediaGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public MediaGalleryView(Context context) {
        super(context);
        initialize(context);
    }
	
	/**
	 * Row that holds the tiles, found in the inflated layout during initialize, so setMedia relies
	 * on that layout containing this id.
	 */
	private LinearLayout mMediaContainer;
	
	private void initialize(Context context) {
		Dlog.v(CLASS_NAME + ".initialize()", "initialize", DEBUG_THIS);
		// With attachToRoot true the inflated layout is added as this scroll view's child and the
		// returned root is this view, so the lookup below searches the inflated tree.
		final View root = LayoutInflater.from(context).inflate(R.layout.view_media_gallery, this, true);
		mMediaContainer = (LinearLayout)root.findViewById(R.id.view_media_gallery_layout);
	}
	
	public void setMedia(List<Media> med) {		
		// A null list is treated as empty, so the row then shows only the footer.
		if (med == null) med = new ArrayList<Media>();
		// Tile side of 140 dp converted to pixels; at a display density of 2.0 each tile is 280 px
		// square.
		final int viewDim = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());		
		// Clearing first makes each call replace the previous tiles instead of appending to them.
		mMediaContainer.removeAllViews();		
		Media m;
		for (int i=0; i<med.size(); i++) {
			m = med.get(i);
			MediaItemView view = new MediaItemView(getContext().getApplicationContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(viewDim, viewDim);
			view.setLayoutParams(lp);
			view.setMedia(m);
			// Tile clicks come back to onClick at the end of this class.
			view.setListener(this);
			mMediaContainer.addView(view);
		}
        // Add the footer
        TextView footerTextView = new TextView(getContext().getApplicationContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(viewDim, viewDim);
        footerTextView.setLayoutParams(lp);
        footerTextView.setGravity(Gravity.CENTER);
        footerTextView.setBackgroundColor(getResources().getColor(R.color.primary));
        footerTextView.setTextColor(getResources().getColor(R.color.white));
        footerTextView.setSingleLine(false);
        footerTextView.setLines(2);
        footerTextView.setText("See\nMore");
        footerTextView.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickFooter();
				}
			}
		});        
        // The footer is added after the loop, so it always sits after every tile.
        mMediaContainer.addView(footerTextView);
	}
    
	private MediaItemView.Listener mMediaListener;
	public void setMediaListener(MediaItemView.Listener listener) {
		mMediaListener = listener;
	}
	
	private Listener mListener;
	public void setListener(Listener listener) {
		mListener = listener;
	}
	public interface Listener {
		public void onClickFooter();
	}

	/**
	 * Relays a tile click to the media listener; the click is dropped if none is set.
	 */
	@Override
	public void onClick(Media media) {
		if (mMediaListener != null)
			mMediaListener.onClick(media);
	}
}
