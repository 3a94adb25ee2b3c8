/*
 * Shows one user's followers or followed accounts as a paged list, with a button on each row to
 * follow or unfollow that account. onCreate reads a boolean that picks the direction, builds the
 * list and, when online, hands the extras to fetchTrackers. fetchTrackers takes the User that the
 * caller left in SharedState under a key, removes that entry, and wraps the user in a
 * TrackersStream that the adapter reads. While the stream holds fewer users than the total count,
 * the adapter adds one loading row, and binding that row asks the stream for more. Track-button
 * clicks write the new status back into the stream by position; unfollowing from the following
 * view makes back finish with RESULT_OK.
 */
package com.quaratec.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import com.quaratec.cloud.TrackersStream;
import com.quaratec.cloud.User;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.UserUtils;
import com.quaratec.utility.Utils;
import com.quaratec.views.DividerItemDecoration;
import com.parse.FunctionCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

/**
 * The single screen serves both directions, and mTrackers decides titles, counts, stream contents
 * and analytics categories.
 */
public class TrackersActivity extends BaseActivity
{
    /**
     * Used as the tag prefix in the Dlog.d calls below.
     */
    public static final String CLASS_NAME = TrackersActivity.class.getSimpleName();

    /**************************************************************************************************/
    /* DEBUG */
    public static final boolean DEBUG_THIS = false;
    /**
     * Passed to each Dlog.d call in this class as its last argument.
     */
    public static final boolean DEBUG_METHOD_CALLS = false;
    /**************************************************************************************************/

    public static final String PARAM_TRACKERS = "trackers";

    public static final int REQUEST_TRACKING = 333;

    /**
     * View type for a real user row, returned for every position below the stream size.
     */
    private static final int ROW_TYPE_TRACKER = 0;
    /**
     * View type for the extra row at index equal to the stream size, which triggers loading the
     * next page.
     */
    private static final int ROW_TYPE_LOADING = 1;

    /**
     * Set only when an unfollow happens in the following view, and read only by onBackPressed.
     */
    private boolean mRefreshOnBack = false;

    /**
     * Set once in fetchTrackers from SharedState; it stays null when the key is missing or holds
     * nothing.
     */
    private User mUser;
    /**
     * The count the list pages up to; it starts from the user's follower or following total and is
     * lowered to the stream size when a load-more call adds nothing.
     */
    private int mTotalCount;
    /**
     * True shows followers, false shows followed accounts; it is false when the intent has no
     * extras.
     */
    private boolean mTrackers;

    /**
     * Shared with the adapter, which holds the same instance; both read size and status from it.
     */
    private TrackersStream mTrackersStream;

    private RecyclerView mTrackersList;
    private View mProgress;

    /**
     * Stays null unless fetchTrackers finds a user, so update must not run before that.
     */
    private TrackersStreamAdapter mTrackersStreamAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);

        Bundle args = getIntent().getExtras();

        if(args != null)
        {
            // A missing key reads as false, so the screen falls back to the following view.
            mTrackers = args.getBoolean(PARAM_TRACKERS);
        }

        setContentView(R.layout.activity_trackers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null)
        {
            // With mTrackers true the title is the followers label, otherwise the following label.
            String title = (mTrackers) ? getString(R.string.followers_label) : getString(R.string.following_label);

            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
        }

        /* Setup trackers list. */
        mTrackersList = (RecyclerView) findViewById(R.id.lvTrackersList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mTrackersList.setLayoutManager(mLayoutManager);
        // The list's own size does not depend on its rows, so adding rows does not relayout the
        // RecyclerView itself.
        mTrackersList.setHasFixedSize(true);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        mTrackersList.addItemDecoration(itemDecoration);

        mProgress = findViewById(R.id.flProgress);
        /* Swallow clicks on the progress overlay. */
        mProgress.setOnClickListener(new View.OnClickListener()
        {
            // The body is empty on purpose; having any listener makes the overlay clickable, so
            // taps stop there instead of reaching the list below.
            @Override
            public void onClick(View v)
            {

            }
        });

        // Offline, only the dialog shows, and the list gets no adapter and stays empty.
        if(ConnectionUtils.isConnectedToInternet(getApplicationContext()))
        {
            // Without extras there is no shared-state key to read, so nothing is fetched.
            if(args != null)
                fetchTrackers(args);
        }
        else
        {
            Utils.showNoInternetDialog(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The progress overlay is hidden on every resume, including the first one after onCreate.
        mProgress.setVisibility(View.INVISIBLE);
    }

    private void fetchTrackers(Bundle args)
    {
        Dlog.d(CLASS_NAME + " .fetchTrackers()", "fetchTrackers", DEBUG_METHOD_CALLS);

        /* Get user from shared state. */
        String key = args.getString("sharedStateKey");

        // An empty or missing key leaves mUser, the stream and the adapter all null.
        if(!TextUtils.isEmpty(key))
        {
            // The cast requires the stored object to be a User; a wrong type throws
            // ClassCastException.
            mUser = (User) SharedState.get(key);

            if(mUser != null)
            {
                /* Compute total count. */
                mTotalCount = (mTrackers) ? mUser.getTotalFollowers() : mUser.getTotalFollowing();

                /* Clean up shared state. */
                SharedState.remove(key);

                // The stream is created empty; the boolean tells it which relation to load for
                // mUser.
                mTrackersStream = new TrackersStream(mUser, mTrackers);
                mTrackersStreamAdapter = new TrackersStreamAdapter(mTrackersStream);

                mTrackersList.setAdapter(mTrackersStreamAdapter);

                // The new stream has size 0, so update(false) still starts a sync.
                update(false);
            }
        }
    }

    private void update(boolean forceSync)
    {
        // Passing forceSync true resyncs even a non-empty stream; false only redraws unless the
        // stream is empty.
        Dlog.d(CLASS_NAME + " .update()", "update: syncStream = " + forceSync, DEBUG_METHOD_CALLS);
        /* If list is empty or its forced to sync stream, sync it. Otherwise, just notify adaptor of data change. */
        if(mTrackersStream.size() == 0 || forceSync)
            mTrackersStream.sync(new FunctionCallback<Object>()
            {
                @Override
                public void done(Object o, ParseException e)
                {
                    // The callback redraws whatever the stream now holds without reading o or e.
                    mTrackersStreamAdapter.notifyDataSetChanged();
                }
            });
        else
        {
            // No network call on this path; the adapter just rebinds from the current stream
            // contents.
            mTrackersStreamAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean wasOptionHandled = false;

        /* Home/Up behaves like the back button. */
        if (item.getItemId() == (android.R.id.home))
        {
            // Up is routed through onBackPressed, so the RESULT_OK logic below also covers the
            // toolbar arrow.
            wasOptionHandled = true;
            onBackPressed();
        }
        else
            wasOptionHandled = super.onOptionsItemSelected(item);

        return wasOptionHandled;
    }

    @Override
    public void onBackPressed()
    {
        String category;
        /* If tracking changed, finish with RESULT_OK so the caller can refresh; otherwise go back like normal. */
        if(mRefreshOnBack)
        {
            // The analytics category follows the same boolean as the title, so events are filed
            // under the view the user was in.
            category = (mTrackers) ? getString(R.string.ga_category_trackers) : getString(R.string.ga_category_tracking);

            Utils.trackThisEventWithGA(this,
                                       category,
                                       getString(R.string.ga_action_click),
                                       getString(R.string.ga_label_back));

            // RESULT_OK tells a caller that started this screen for a result that the user's
            // following list changed; the normal back path leaves the default result.
            setResult(RESULT_OK);
            finish();
        }
        else
            super.onBackPressed();
    }

    /**********************************************************************************************/
    /** Trackers Stream Adapter **/
    /**********************************************************************************************/
    private class TrackersStreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final TrackersStream mTrackersStream;

        private final LayoutInflater mInflater;

        /**
         * Evaluated when the adapter is built, so a current Parse user must exist by then; a null
         * current user throws NullPointerException here.
         */
        private final String mUserObjectID = ParseUser.getCurrentUser().getObjectId();

        public TrackersStreamAdapter(TrackersStream trackersStream)
        {
            mTrackersStream = trackersStream;
            // Uses the activity's inflater, since the adapter is an inner class of it.
            mInflater = getLayoutInflater();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder viewHolder;

            // Only the loading type gets the bare holder; every other value inflates a user row.
            if(viewType == ROW_TYPE_LOADING)
            {
                View loadingRow = mInflater.inflate(R.layout.tracker_row_loading, null);
                viewHolder = new ViewHolderLoading(loadingRow);
            }
            else
            {
                View trackerRow = mInflater.inflate(R.layout.tracker_row_item, null);
                viewHolder = new ViewHolder(trackerRow);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
        {
            // The row at index equal to the stream size is the loading row, and binding it starts
            // the next page fetch. Example: with 20 loaded and a total of 35, the list shows 21
            // rows and binding row 20 calls more().
            if(position == mTrackersStream.size())
            {
                mTrackersStream.more(new FunctionCallback<Object>()
                {
                    @Override
                    public void done(Object object, ParseException e)
                    {
                        // position is the old stream size. If the size has not grown, lowering
                        // mTotalCount to it removes the loading row. Example: still 20 after the
                        // call sets the total to 20, so getItemCount drops from 21 to 20.
                        if(mTrackersStream.size() == position)
                        {
                            /* This would imply that for some reason load more failed so now there are no more items to fetch. */
                            mTotalCount = mTrackersStream.size();
                        }

                        // Redraws the whole list in either case, so new rows appear or the loading
                        // row disappears.
                        notifyDataSetChanged();
                    }
                });
            }
            else
            {
                /* Check view type. */
                if(holder.getItemViewType() == ROW_TYPE_TRACKER)
                {
                    /* Bind information to row view. */
                    final ParseUser user = mTrackersStream.get(position);

                    // A missing user at this position only clears the track button, so it shows no
                    // image and has no action.
                    if(user != null)
                    {
                        /* Get the avatar file. */
                        final ParseFile parseFile = user.getParseFile("picture");
                        // The username is always shown; the full name row below is hidden when the
                        // name is empty or null.
                        String userName = user.getUsername();
                        ((ViewHolder) holder).mUserNameTextView.setText(userName);

                        /* Check to see if this user has a name. */
                        String fullName = user.getString("name");

                        if(!TextUtils.isEmpty(fullName))
                        {
                            ((ViewHolder) holder).mFullNameTextView.setText(fullName);
                            ((ViewHolder) holder).mFullNameTextView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            ((ViewHolder) holder).mFullNameTextView.setVisibility(View.GONE);
                        }

                        /* Retrieve image in parse file. */
                        if(parseFile != null)
                        {
                            // The avatar loads from the file's URL, with the small default profile
                            // image as the drawable argument.
                            CloudManager.setCircularImageWithGlide(TrackersActivity.this, parseFile.getUrl(), R.drawable.default_profile_pic_small, ((ViewHolder) holder).mAvatarImageView);
                        }
                        else
                        {
                            // Rows without a picture pass a null URL and the same default
                            // drawable.
                            CloudManager.setCircularImageWithGlide(TrackersActivity.this, null, R.drawable.default_profile_pic_small, ((ViewHolder) holder).mAvatarImageView);
                        }

                        /* Set OnClickListeners. */
                        ((ViewHolder) holder).view.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The category is worked out at click time from mTrackers, the
                                // same boolean as the title.
                                String category = (mTrackers) ? getString(R.string.ga_category_trackers) : getString(R.string.ga_category_tracking);

                                Utils.trackThisEventWithGA(TrackersActivity.this,
                                                           category,
                                                           getString(R.string.ga_action_click),
                                                           getString(R.string.ga_label_list_item));

                                // Tapping anywhere on the row opens that user's profile; the track
                                // button has its own listener below.
                                CoPhotoApplication.startViewProfileActivity(TrackersActivity.this, user, false);
                            }
                        });

                        /* For current user, we do not show any track options. */
                        if(user.getObjectId().equals(mUserObjectID))
                        {
                            ((ViewHolder) holder).mTrackButton.setImageDrawable(null);
                            ((ViewHolder) holder).mTrackButton.setOnClickListener(null);
                        }
                        else
                        {
                            /* Update track button if necessary. */
                            updateTrackButton(((ViewHolder) holder).mTrackButton, mTrackersStream.getTrackerStatus(position), user, position);
                        }
                    }
                    else
                    {
                        ((ViewHolder) holder).mTrackButton.setImageDrawable(null);
                        ((ViewHolder) holder).mTrackButton.setOnClickListener(null);
                    }
                }
            }
        }

        /**
         * Status codes: 0 shows notif_follow_accept, and a click unfollows and goes to -2. -1
         * shows notif_requesting_track, and a click unfollows and goes to -2. -2 shows
         * notif_follow_request, and a click follows and goes to -1 for a private user or 0
         * otherwise. Every branch sets its own listener, so a recycled button never keeps the
         * action from its previous row.
         */
        private void updateTrackButton(final ImageView trackButton, int trackerStatus, final ParseUser user, final int position)
        {
            // Status 0 means following: the accept image shows and a click unfollows.
            if(trackerStatus == 0)
            {
                /* Set the image to a known button, skipping the load while the activity is finishing. */
                if(!TrackersActivity.this.isFinishing())
                    CloudManager.setCircularImageWithGlide(TrackersActivity.this, null, R.drawable.notif_follow_accept, trackButton);

                // A new listener is set on every call, replacing any listener from the row this
                // button was recycled from.
                trackButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // An anonymous Parse user is linked to the anonymous provider; such guests
                        // get a sign-up prompt instead of an unfollow.
                        if(!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
                        {

                            String category = (mTrackers) ? getString(R.string.ga_category_trackers) : getString(R.string.ga_category_tracking);

                            Utils.trackThisEventWithGA(TrackersActivity.this,
                                                       category,
                                                       getString(R.string.ga_action_click),
                                                       getString(R.string.ga_label_untrack));

                            // Only the following view sets the refresh flag; unfollowing someone
                            // from a followers list leaves it false.
                            if(!mTrackers)
                            {
                                /* The user changed his/her own tracking list, so flag for a refresh on exit. */
                                mRefreshOnBack = true;
                            }

                            // The callback is null, so the button changes right away without
                            // waiting for the server.
                            UserUtils.unfollowUser((User) user, null);

                            // The recursive call redraws this same button in the -2 state and
                            // gives it the follow listener.
                            updateTrackButton(trackButton, -2, user, position);

                            /* Save information to stream. */
                            mTrackersStream.setTrackerStatus(position, -2);
                        }
                        else
                            Utils.promptGuestForSignUp(TrackersActivity.this, "Follow/Unfollow Button");
                    }
                });
            }
            else if(trackerStatus == -1)
            {
                /* Set the image to a known button. */
                CloudManager.setCircularImageWithGlide(TrackersActivity.this, null, R.drawable.notif_requesting_track, trackButton);

                // Status -1 is a pending request to a private user; a click withdraws it the same
                // way as an unfollow and moves to -2.
                trackButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String category = (mTrackers) ? getString(R.string.ga_category_trackers) : getString(R.string.ga_category_tracking);

                        Utils.trackThisEventWithGA(TrackersActivity.this,
                                                   category,
                                                   getString(R.string.ga_action_click),
                                                   getString(R.string.ga_label_track));

                        // The request is withdrawn through unfollowUser, with no callback, before
                        // the button is redrawn.
                        UserUtils.unfollowUser((User) user, null);

                        updateTrackButton(trackButton, -2, user, position);

                        /* Save information to stream. */
                        mTrackersStream.setTrackerStatus(position, -2);
                    }
                });
            }
            else if(trackerStatus == -2)
            {
                /* Set the image to a known button. */
                CloudManager.setCircularImageWithGlide(TrackersActivity.this, null, R.drawable.notif_follow_request, trackButton);

                // Status -2 means not following: the request image shows and a click follows.
                trackButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
                        {
                            String category = (mTrackers) ? getString(R.string.ga_category_trackers) : getString(R.string.ga_category_tracking);

                            Utils.trackThisEventWithGA(TrackersActivity.this,
                                                       category,
                                                       getString(R.string.ga_action_click),
                                                       getString(R.string.ga_label_track));

                            // The follow call also has a null callback; the next state is picked
                            // locally from the user's privacy flag.
                            UserUtils.followUser((User) user, null);

                            /* The next state depends on the user's privacy setting. */
                            if(((User) user).isPrivate())
                            {
                                // A private user needs approval, so the button moves to the
                                // pending state instead of following.
                                updateTrackButton(trackButton, -1, user, position);
                            }
                            else
                            {
                                // A public user is followed right away, so the button moves
                                // straight to state 0.
                                updateTrackButton(trackButton, 0, user, position);
                            }

                            /* Save information to stream. */
                            mTrackersStream.setTrackerStatus(position, ((User) user).isPrivate() ? -1 : 0);
                        }
                        else
                            Utils.promptGuestForSignUp(TrackersActivity.this, "Follow/Unfollow Button");
                    }
                });
            }
            else
            {
                /* Unknown state, remove image and action. */
                trackButton.setImageDrawable(null);
                // Any status other than 0, -1 or -2 leaves the button blank and without an action.
                trackButton.setOnClickListener(null);
            }
        }

        @Override
        /* Because we have a custom loading row, we need to add 1 here to expand the list by one. */
        public int getItemCount()
        {
            // An empty stream gives 0 rows even when the total is above zero, so no loading row
            // shows before the first sync fills the stream. Otherwise the count is the stream size
            // plus one while more remain. Example: size 35 and total 35 gives 35, with no loading
            // row.
            return (mTrackersStream.size() == 0) ? 0 : mTrackersStream.size() + ((mTotalCount > mTrackersStream.size()) ? 1 : 0);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public int getItemViewType(int position)
        {
            // getItemCount only includes the index equal to the size while more users remain, so
            // this returns the loading type just for that extra last row.
            return (position == mTrackersStream.size()) ? ROW_TYPE_LOADING : ROW_TYPE_TRACKER;
        }

        /**********************************************************************************************/
        /** Item View Holder **/
        /**********************************************************************************************/
        private class ViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * The row's root view; its click listener opens the profile.
             */
            public View view;
            public ImageView mAvatarImageView;
            public TextView mUserNameTextView;
            public TextView mFullNameTextView;
            /**
             * Its image and listener are replaced on every bind, or cleared for the current user
             * and for missing users.
             */
            public ImageView mTrackButton;

            public ViewHolder(View itemView)
            {
                super(itemView);
                view = itemView;

                // Looks up every child once here, so binding never calls findViewById.
                mAvatarImageView = (ImageView) itemView.findViewById(R.id.ivProfilePhoto);
                mUserNameTextView = (TextView) itemView.findViewById(R.id.tvUserName);
                mFullNameTextView = (TextView) itemView.findViewById(R.id.tvFullName);
                mTrackButton = (ImageView) itemView.findViewById(R.id.ivTrackButton);
            }
        }

        /**
         * The loading row binds no data, so its holder keeps no view references.
         */
        private class ViewHolderLoading extends RecyclerView.ViewHolder
        {
            public ViewHolderLoading(View itemView)
            {
                super(itemView);
            }
        }
    }
}
