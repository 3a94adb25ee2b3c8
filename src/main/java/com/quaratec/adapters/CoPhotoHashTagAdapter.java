/*
 * Shows each Media item of a MediaStream as a post card in a RecyclerView. onCreateViewHolder
 * inflates the card layout, and onBindViewHolder fills in the username, date, avatar and locality
 * for the item at that position. It also turns tag editing off, hides the tag total and the like
 * overlay, and wires the action button to a FeedActionPicker built from the provider given at
 * construction. setMediaStream can replace the stream, and with no stream the list is empty.
 */
package com.quaratec.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.MediaStream;
import com.quaratec.utility.FeedActionPicker;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.Utils;
import com.quaratec.widget.HomeFeedViewHolder;

public class CoPhotoHashTagAdapter extends RecyclerView.Adapter<HomeFeedViewHolder> {

	public static final String CLASS_NAME = HomeFeedAdapter.class.getSimpleName();
	public static final boolean DEBUG_THIS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;

	private Activity mActivity;
	private MediaStream mStream;
	private FeedActionPicker.MediaActionProvider mMediaActionProvider;

	public CoPhotoHashTagAdapter(Activity activity, MediaStream stream, FeedActionPicker.MediaActionProvider mediaActionProvider) {
		mActivity = activity;
		mStream = stream;
		mMediaActionProvider = mediaActionProvider;
	}

	@Override
	public HomeFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The card is inflated without attaching it to the parent, because RecyclerView attaches
		// it itself.
		View courseCard = FontUtil.inflate(
				LayoutInflater.from(mActivity), R.layout.media_post_card, parent, false);
		return new HomeFeedViewHolder(mActivity, null, courseCard, false);
	}

	@Override
	public void onBindViewHolder(HomeFeedViewHolder holder, int position) {
		final Media media = mStream.get(position);

		holder.setMedia(media, false);
		holder.mSocialMediaView.setTagEditing(false);

		holder.mTvTotalTags.setVisibility(View.GONE);
		holder.mIvLikeMediaOverlay.setVisibility(View.GONE);

		// Resets the avatar to the default picture first, so a recycled holder never keeps the
		// previous user's image. It is replaced below only when the full user, picture file and
		// URL chain is present.
		CloudManager.setCircularImageWithGlide(mActivity, null, R.drawable.default_profile_pic_small, holder.mAvatarImageView);

		if (media.getFromUser() != null) {
			holder.mUsernameTextView.setText(media.getFromUser().getUsername());
		}
		holder.mDateTextView.setText(Utils.formatDate(media.getCreatedAt()));

		if (media.getFromUser() != null) {
			if (media.getFromUser().getParseFile("picture") != null) {
				if (media.getFromUser().getParseFile("picture").getUrl() != null) {
					CloudManager.setCircularImageWithGlide(mActivity, media.getFromUser().getParseFile("picture").getUrl(), R.drawable.default_profile_pic_small, holder.mAvatarImageView);
				}
			}
		}

		// TextUtils.isEmpty is true for both null and "", so either hides the location row.
		if (!TextUtils.isEmpty(media.getLocality())) {
			holder. mLocationTextView.setText(media.getLocality());
			holder. mLocationTextView.setVisibility(View.VISIBLE);
		} else {
			holder. mLocationTextView.setVisibility(View.GONE);
		}

		// media is final, so the listener launches the action for the item bound here. Rebinding
		// the holder replaces the listener.
		holder.mIbAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new FeedActionPicker(mActivity, mMediaActionProvider).launchMediaAction(media, null);
			}
		});
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it follows the row, not the Media shown in it.
		return position;
	}

	@Override
	public int getItemCount() {
		return (mStream != null) ? mStream.size() : 0;
	}

	/**
	 * A null stream is refused and the old one kept, returning false. No observers are notified
	 * here, so the list only redraws when notified elsewhere.
	 */
	public boolean setMediaStream(MediaStream stream) {
		if (stream != null) {
			mStream = stream;
			return true;
		} else {
			return false;
		}
	}

	public MediaStream getMediaStream() {
		return mStream;
	}
}
