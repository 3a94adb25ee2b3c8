/*
 * Shows the users who liked one media item, each with a follow button. onCreate builds the
 * toolbar, the list and a click-absorbing progress overlay. With extras present and a connection,
 * fetchLikes takes the Media out of SharedState by key, wraps it in a LikedStream and attaches
 * LikedStreamAdapter. update then syncs the stream or just redraws the list. The adapter renders
 * one row per loaded liker plus a trailing loading row while fewer users are loaded than the
 * media's total like count, and each button's state is read from and written back to the stream by
 * position.
 */
package com.quaratec.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.LikedStream;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.UserUtils;
import com.quaratec.utility.Utils;
import com.parse.FunctionCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

public class ViewLikesActivity extends AppCompatActivity {

	/**
	 * Used as the tag prefix for Dlog calls in this class.
	 */
	public static final String CLASS_NAME = ViewLikesActivity.class.getSimpleName();
	/**
	 * Passed as the enable flag to every Dlog.d call here, so these debug logs stay silent while
	 * it is false.
	 */
	public static final boolean DEBUG_THIS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;

	/**
	 * View types returned by getItemViewType: a liker row, or the single extra loading row at the
	 * end.
	 */
	private static final int ROW_TYPE_TRACKER = 0;
	private static final int ROW_TYPE_LOADING = 1;

	//VARIABLES
	private ParseUser mUser;
	private Media mMedia;
	private LikedStream mLikedStream;
	private boolean mRefreshOnBack = false;
	/**
	 * Total likes reported by the media; getItemCount compares the loaded count against it to
	 * decide whether to append a loading row.
	 */
	private int mTotalCount;

	//VIEWS
	private View mProgress;
	private RecyclerView mTrackersList;
	private LikedStreamAdapter mTrackersStreamAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.trackThisActivityWithGA(this);
		// If the activity was started without extras, nothing is fetched and the list has no
		// adapter.
		final Bundle extras = getIntent().getExtras();
		setContentView(R.layout.activity_tagged_people);

		// Initialize the action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Likers");
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Initialize the RecyclerView
		mTrackersList = (RecyclerView) findViewById(R.id.lvTaggedPeopleList);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this); // Creates a vertical linear layout manager
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mTrackersList.setLayoutManager(mLayoutManager);
		mTrackersList.setHasFixedSize(true);

		// Progress overlay swallows clicks
		mProgress = findViewById(R.id.flProgress);
		mProgress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});

		// Without a connection only the dialog is shown; no adapter is attached and no later retry
		// happens in this class.
		if (extras != null) {
			if (ConnectionUtils.isConnectedToInternet(getApplicationContext())) {
				fetchLikes(extras);
			} else {
				Utils.showNoInternetDialog(this);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The overlay is hidden on every resume; nothing in this class makes it visible again.
		mProgress.setVisibility(View.INVISIBLE);
	}

	private void fetchLikes(final Bundle extras) {
		Dlog.d(CLASS_NAME + " .fetchlikes()", "fetchlikes", DEBUG_THIS);

		// Check if the shared key matches
		String mediaKey = extras.getString("sharedStateKey");
		// A missing or empty key ends setup silently, leaving an empty screen.
		if ( !TextUtils.isEmpty(mediaKey) ) {

			// Fetch the object and check if it exists
			mMedia = (Media) SharedState.get(mediaKey);
			if (mMedia != null) {
				mUser = mMedia.getFromUser();
				// If the media has no owner, setup stops here and the SharedState entry is not
				// removed.
				if (mUser != null)  {
					// Set before the adapter is attached so that the first getItemCount already
					// has the total to compare against.
					mTotalCount = mMedia.getTotalLikes();
					// Remove the object from the shared state
					SharedState.remove(mediaKey);

					// Fetch likers
					mLikedStream = new LikedStream(mMedia);
					// The adapter must exist before update runs, because both branches of update
					// call notifyDataSetChanged on it.
					mTrackersStreamAdapter = new LikedStreamAdapter(mLikedStream);
					mTrackersList.setAdapter(mTrackersStreamAdapter);
					// On a freshly created stream size() is 0, so this unforced call always takes
					// the sync branch.
					update(false);
				}
			}
		}
	}

	//region Update Stream Adapter with Sync
	// This method is responsible for refreshing our activity
	private void update(boolean force) {
		Dlog.d(CLASS_NAME + " .update()", "update: syncStream = " + force, DEBUG_THIS);

		// Check if we need to sync the stream
		if ( mLikedStream.size() != 0 && !force ) {
			// Just update the current view
			mTrackersStreamAdapter.notifyDataSetChanged();
		} else {
			// Sync the stream and update the view on completion
			mLikedStream.sync(new FunctionCallback<Object>() {
				@Override
				public void done(Object o, ParseException e) {
					// The list is redrawn whether or not the sync reported an error.
					mTrackersStreamAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	//endregion

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Utils.trackThisEventWithGA(this, getString(R.string.ga_category_view_likers), getString(R.string.ga_action_click), getString(R.string.ga_label_back));
			// The toolbar's up arrow goes through onBackPressed so that it returns the same result
			// as the hardware back key.
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Check if we need to refresh the upper activity
		if (mRefreshOnBack) {
			// Set the result to ok to refresh the upper activity
			setResult(RESULT_OK);
			this.finish();
		} else {
			// Closing the activity
			super.onBackPressed();
		}
	}

	//Adapter class for our activity
	private class LikedStreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		// Current user's ID
		private final String mUserObjectID = ParseUser.getCurrentUser().getObjectId();

		private final LikedStream mLikedStream;
		private final LayoutInflater mInflater;

		public LikedStreamAdapter(LikedStream trackers) {
			mLikedStream = trackers;
			mInflater = getLayoutInflater();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Stays null for any view type other than the two returned by getItemViewType.
			RecyclerView.ViewHolder holder = null;
			// Inflate the layout
			switch (viewType) {
				case ROW_TYPE_TRACKER: {
					// Create the parent row
					View row = mInflater.inflate(R.layout.liker_row_item, null);
					holder = new ViewHolder(row);
					break;
				}
				case ROW_TYPE_LOADING: {
					// Inflate the Loading state view
					View loading = mInflater.inflate(R.layout.tracker_row_loading, null);
					holder = new LoadingViewHolder(loading);
					break;
				}
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holderRaw, final int position) {
			// Loading rows carry no data, so only liker rows are bound.
			if (holderRaw.getItemViewType() == ROW_TYPE_TRACKER) {
				// ViewHolder
				final ViewHolder holder = (ViewHolder) holderRaw;

				// Get the required data
				final ParseUser user = this.mLikedStream.get(position);

				if (user != null) {

					ParseFile pPicture = user.getParseFile("picture");

					String userName = user.getUsername();

					// Put the value in the view
					holder.mUserNameTextView.setText(userName);

					// A null URL makes the helper show the small default profile picture.
					if ( pPicture != null ) {
						CloudManager.setCircularImageWithGlide(ViewLikesActivity.this, pPicture.getUrl(), R.drawable.default_profile_pic_small, holder.mAvatarImageView);
					} else {
						CloudManager.setCircularImageWithGlide(ViewLikesActivity.this, null, R.drawable.default_profile_pic_small, holder.mAvatarImageView);
					}

					// The listener is replaced on every bind so that a recycled row opens the
					// profile of the user it now shows.
					holder.view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Utils.trackThisEventWithGA(ViewLikesActivity.this, getString(R.string.ga_category_view_likers), getString(R.string.ga_action_click), getString(R.string.ga_label_list_item));
							CoPhotoApplication.startViewProfileActivity(ViewLikesActivity.this, user, false);
						}
					});

					// Mark the tracker as blank if it's the same as current user's ID
					if ( user.getObjectId().equals(this.mUserObjectID) ) {
						holder.mTrackButton.setImageDrawable(null);
						holder.mTrackButton.setOnClickListener(null);
					} else {
						// The status stored in the stream at this position decides which icon and
						// action the button gets.
						updateTrackButton(holder.mTrackButton, mLikedStream.getTrackerStatus(position), user, position);
					}

				} else {
					holder.mTrackButton.setImageDrawable(null);
					holder.mTrackButton.setOnClickListener(null);
				}
			}
		}

		// Status: 0 = tracking, -1 = request pending, -2 = not tracking
		private void updateTrackButton(final ImageView trackButton, final int status, final ParseUser tracker, final int position) {
			if ( status == 0 ) {
				CloudManager.setCircularImageWithGlide(ViewLikesActivity.this, null, R.drawable.notif_follow_accept, trackButton);
				trackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.trackThisEventWithGA(ViewLikesActivity.this, getString(R.string.ga_category_view_likers), getString(R.string.ga_action_click), getString(R.string.ga_label_untrack));
						UserUtils.unfollowUser((User) tracker, null);
						updateTrackButton(trackButton, -2, tracker, position);
						// Update the tracker status in the stream
						mLikedStream.setTrackerStatus(position, -2);
					}
				});
			} else if ( status == -1 ) {
				CloudManager.setCircularImageWithGlide(ViewLikesActivity.this, null, R.drawable.notif_requesting_track, trackButton);
				trackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.trackThisEventWithGA(ViewLikesActivity.this, getString(R.string.ga_category_view_likers), getString(R.string.ga_action_click), getString(R.string.ga_label_track));
						// Tapping a pending request also calls unfollowUser, which moves the row
						// back to not tracking (-2).
						UserUtils.unfollowUser((User) tracker, null);
						updateTrackButton(trackButton, -2, tracker, position);
						mLikedStream.setTrackerStatus(position, -2);
					}
				});
			} else if ( status == -2 ) {
				CloudManager.setCircularImageWithGlide(ViewLikesActivity.this, null, R.drawable.notif_follow_request, trackButton);
				trackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Verify that the current user is not a guest
						if ( !ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()) ) {
							UserUtils.followUser((User) tracker, null);
							// Check if tracker is a private user
							if (((User) tracker).isPrivate()) {
								updateTrackButton(trackButton, -1, tracker, position);
								mLikedStream.setTrackerStatus(position, -1);
							} else {
								updateTrackButton(trackButton, 0, tracker, position);
								mLikedStream.setTrackerStatus(position, 0);
							}
						} else {
							// Guests are asked to sign up, and the button status stays unchanged.
							Utils.promptGuestForSignUp(ViewLikesActivity.this, "View Likes Follow User");
						}
					}
				});
			} else {
				// Clear the button for any other status
				trackButton.setImageDrawable(null);
				trackButton.setOnClickListener(null);
			}
		}

		@Override
		public int getItemCount() {
			// Example: with 20 likers loaded and a total of 50 this returns 21, the last row being
			// the loading row; with 50 of 50 loaded it returns 50. An empty stream returns 0 even
			// when the total is positive, so no loading row appears before the first sync.
			int count = 0;
			if ( mLikedStream.size() != 0 ) {
				count += mLikedStream.size();
				if ( count < mTotalCount ) {
					count++;
				}
			}
			return count;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Only position == size() gets the loading type, which by getItemCount can only be the
			// extra last row.
			return position == mLikedStream.size() ? ROW_TYPE_LOADING : ROW_TYPE_TRACKER;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			public View view;
			public ImageView mAvatarImageView;
			public TextView mUserNameTextView;
			public TextView mTimeStampTextView;
			public ImageView mTrackButton;

			public ViewHolder(View itemView) {
				super(itemView);
				view = itemView;
				mAvatarImageView = (ImageView) itemView.findViewById(R.id.ivProfilePhoto);
				mUserNameTextView = (TextView) itemView.findViewById(R.id.tvUserName);
				mTimeStampTextView = (TextView) itemView.findViewById(R.id.tvTime);
				mTrackButton = (ImageView) itemView.findViewById(R.id.ivTrackButton);
			}
		}

		public class LoadingViewHolder extends RecyclerView.ViewHolder {
			public LoadingViewHolder(View itemView) {
				super(itemView);
			}
		}
	}
}
