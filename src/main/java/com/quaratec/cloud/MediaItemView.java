/*
 * A square media cell for a grid: it inflates its layout into itself and shows one Media's
 * thumbnail through the cloud image loader. A badge is shown when the media type is "video". A tap
 * on the thumbnail is passed to the listener along with the current media. The click handler reads
 * mListener and mMedia only when the tap happens, so setMedia and setListener may be called in
 * either order.
 */
package com.quaratec.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quaratec.R;
import com.quaratec.utility.Dlog;

//*****************************************************************************
public class MediaItemView extends RelativeLayout
{
	public interface Listener
	{
		void onClick(Media media);
	}

	public static final String CLASS_NAME = MediaItemView.class.getName();
	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_THIS = false;

	private Listener mListener;
	private ImageView mIvMediaThumbnail;
	private ImageView mIvMediaTypeVideo;
	private Media mMedia;


	//=========================================================================
	public MediaItemView(Context context)
	{
		super(context);
		initialize(context);
	}

	//=========================================================================
	public MediaItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	//=========================================================================
	public MediaItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	//=========================================================================
	private void initialize(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		// With attachToRoot true, inflate returns this view itself, so the findViewById calls
		// below search the children that were just attached.
		View view = inflater.inflate(R.layout.view_media_grid_item, this, true);

		mIvMediaThumbnail = (ImageView)view.findViewById(R.id.view_media_grid_item_iv_thumbnail);
		mIvMediaTypeVideo = (ImageView)view.findViewById(R.id.view_media_grid_item_iv_media_type_video);

		mIvMediaThumbnail.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View clickedView)
			{
				// With no listener set, taps are ignored. If setMedia was never called, the
				// listener receives null.
				if (mListener != null)
					mListener.onClick(mMedia);
			}
		});
	}

	//=========================================================================
	public void setMedia(Media media)
	{
		mMedia = media;

		// A null media keeps the fields as they are, so the previous thumbnail and badge stay on
		// screen.
		if (mMedia != null)
		{
			// Clears the old bitmap before loading, so a reused cell does not show the previous
			// thumbnail while the new one loads.
			mIvMediaThumbnail.setImageBitmap(null);

			if (mIvMediaTypeVideo != null && mMedia != null)
			{
				try
				{
					// If getType() returns null, the NPE is caught below and the badge keeps its
					// previous visibility.
					mIvMediaTypeVideo.setVisibility(mMedia.getType().equals("video") ? View.VISIBLE : View.GONE);
				}
				catch (NullPointerException e)
				{
					Dlog.d(CLASS_NAME + " .setMedia()", "Exception " + e.getMessage(), DEBUG_THIS);
				}
			}

			// Unlike the type check, nothing guards this line: a null thumbnail throws here.
			CloudManager.getImageLoader().load(mMedia.getThumbnail().getUrl()).into(mIvMediaThumbnail);

			setBackgroundResource(0);
			setPadding(0,0,0,0);
		}
	}

	//=========================================================================
	public void setListener(Listener listener)
	{
		mListener = listener;
	}


}
