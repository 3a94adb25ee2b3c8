/*
 * Shows a vertical list of cards, each either a hashtag or a user with a row of media thumbnails,
 * loaded from Parse cloud functions. onCreateView triggers the first load, and a pull-to-refresh
 * repeats it as a reset; getExploreData picks the cloud function from mShowType, sends skip and
 * exclude parameters, and turns the reply into two index-aligned lists (names or users, plus
 * per-card media lists). On a reset those lists back a new adapter; otherwise they are appended to
 * the existing one. Each ViewHolder fetches its user and media in the background and uses a bind
 * counter to drop callbacks that arrive after the holder was rebound. setShowType must run before
 * the view is created, because the load, adapter and holders all read mShowType.
 */
package com.quaratec.fragments;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.ViewHashTagActivity;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.UserUtils;
import com.quaratec.utility.Utils;
import com.quaratec.widget.AppBarPullRefreshLayout;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that displays the RecyclerView containing the Media objects that are pulled from
 * the Parse server via Parse Cloud functions. This is the class responsible for calling the cloud functions
 * @see MultiColumnImageCards for more info on the RecyclerView.Adapter
 */
public class MultiColumnCardViewFragment extends Fragment {

    /**
     * Values for mShowType; getExploreData treats any value other than SHOW_TYPE_HASHTAGS,
     * including the initial -1, as the users mode.
     */
    public static final int SHOW_TYPE_USERS = 0;
    public static final int SHOW_TYPE_HASHTAGS = 1;
    private RecyclerView mRecyclerView;
    private int mShowType = -1;
    /**
     * Object ids of every user received so far, sent as the exclude parameter on each call; ids
     * keep accumulating across refreshes, so a reset also excludes users already shown.
     */
    private List<String> mUserIds = new ArrayList<String>();
    /**
     * Set by the first completed cloud call; the overlay is restyled into a bottom loading bar
     * only after that.
     */
    private boolean mFirstLoadingDone = false;
    private boolean mIsRefreshing = false;
    /**
     * Set when an appended page comes back empty, so further non-reset loads return early until a
     * reset clears it.
     */
    private boolean mNoMoreContent = false;
    private RelativeLayout mRlOverlay;
    private AppBarPullRefreshLayout mPullRefreshLayout;
    private AppBarLayout mAppBar;
    private View mPbLoadingIndicator;
    /**
     * Edge length in pixels of one thumbnail square, computed lazily from the screen width and
     * then reused by every card.
     */
    private int mTriColumnSquareImageSize = -1;
    /**
     * Returns this so it can be chained when the fragment is built.
     */
    public MultiColumnCardViewFragment setShowType(int showType) {
        mShowType = showType;
        return this;
    }

    public int getShowType() {
        return mShowType;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_explore_swipe_data_tab, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.explore_swipe_data_tab_rv);
        mPullRefreshLayout = (AppBarPullRefreshLayout) rootView.findViewById(R.id.explore_swipe_data_tab_abprl);
        mRlOverlay = (RelativeLayout) rootView.findViewById(R.id.explore_swipe_data_tab_rl_screen_dimmer);
        mPbLoadingIndicator = rootView.findViewById(R.id.explore_swipe_data_tab_pb_screen_dimmer_pb);
        // Card height does not change the RecyclerView's own size, so layout of the list can skip
        // re-measuring it when items change.
        mRecyclerView.setHasFixedSize(true);
        // First load runs as a reset, so it always creates the adapter and layout manager.
        getExploreData(true);
        // An app bar handed in before the view existed was parked in mAppBar; it is passed on now
        // and the field is cleared so the reference is not kept.
        if (mAppBar != null) {
            mPullRefreshLayout.passAppBarForChangeListener(mAppBar);
            mAppBar = null;
        }

        // A pull refresh marks mIsRefreshing so that a paging load started meanwhile keeps the
        // dimming overlay hidden; the reset reload itself never shows the overlay.
        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mIsRefreshing = true;
                getExploreData(true);
            }
        });
        return rootView;
    }

    /**
     * Call cloud functions to get the data necessary to display the ImageCardView elements
     * @param doReset whether to reload the list from the start instead of appending to it
     */
    private void getExploreData(boolean doReset) {
        // Paging stops once a page came back empty, but a reset always goes through.
        if (mNoMoreContent && !doReset) {
            return;
        }
        String cloudFunction;
        if (mShowType == SHOW_TYPE_HASHTAGS) {
            cloudFunction = "exploreHashtags";
        } else {
            cloudFunction = "exploreUsers";
        }

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        // Paging only happens once an adapter exists; skip is the number of cards already shown,
        // e.g. 20 loaded cards sends skip 20.
        if (!doReset && mRecyclerView.getAdapter() != null) {
            // Runs once after the first completed load: the overlay becomes transparent and
            // non-clickable, and the progress indicator is resized to 40dp and pinned 20dp above
            // the bottom centre, so later page loads show a small bar instead of dimming the
            // screen.
            if (mRlOverlay.isClickable() && mFirstLoadingDone) {
                mRlOverlay.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.no_background));
                mRlOverlay.setClickable(false);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Utils.dpToPx(40), Utils.dpToPx(40));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.setMargins(0, 0, 0, Utils.dpToPx(20));
                mPbLoadingIndicator.setLayoutParams(layoutParams);
            }
            // During a pull refresh the refresh spinner is already visible, so the overlay stays
            // hidden.
            if (!mIsRefreshing) {
                mRlOverlay.setVisibility(View.VISIBLE);
            }
            parameters.put("skip", mRecyclerView.getAdapter().getItemCount());
        }
        // Sent on every call, resets included, so the server can leave out users already received.
        parameters.put("exclude", mUserIds);

        ParseCloud.callFunctionInBackground(cloudFunction, parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // Loading state is cleared on every reply, failed or not, before the payload is
                // inspected.
                mFirstLoadingDone = true;
                mIsRefreshing = false;
                mPullRefreshLayout.setRefreshing(false);
                mRlOverlay.setVisibility(View.GONE);
                // An error is only printed in debug builds; handling then continues with whatever
                // object came back.
                if (e != null) {
                    if (BuildConfig.DEBUG_MODE) {
                        e.printStackTrace();
                    }
                }

                if (object != null) {
                    List mainList = null;
                    List<ArrayList<Media>> mediaList = new ArrayList<ArrayList<Media>>();
                    // The hashtag reply is read as a list of maps from hashtag name to media list;
                    // each key and its value are added at the same index, e.g. [{a:[m1,m2]},
                    // {b:[m3]}] gives names [a, b] and media [[m1,m2],[m3]]. Several keys in one
                    // map follow HashMap iteration order.
                    if (mShowType == SHOW_TYPE_HASHTAGS) {
                        if (object instanceof List) {
                            List<String> nameList = new ArrayList<String>();
                            List objectList = (List)object;
                            try {
                                for (int i=0; i<objectList.size(); i++) { // See exploreHashtags cloud function for more info
                                    HashMap<String, ArrayList<Media>> map = (HashMap<String, ArrayList<Media>>) objectList.get(i);
                                    for (String key : map.keySet()) {
                                        nameList.add(key);
                                        mediaList.add(map.get(key));
                                    }
                                }
                                // Assigned only after the whole loop, so a cast failure part way
                                // leaves mainList null and nothing is applied.
                                mainList = nameList;
                            } catch (ClassCastException cce) {
                                if (BuildConfig.DEBUG_MODE) {
                                    cce.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // The user reply is read as a map with a users list and a media map keyed
                        // by user object id; a user with no media entry gets null at its index,
                        // which onBindViewHolder skips.
                        try {
                            List<ParseUser> userList = (List<ParseUser>) ((HashMap) object).get("users");
                            HashMap<String, List<Media>> userObjectIdToMediaArrayHashMap = (HashMap<String, List<Media>>) ((HashMap) object).get("media");
                            for (int i=0; i<userList.size(); i++) { // See exploreUsers cloud function for more info
                                // Ids are recorded even if a later cast in this block fails.
                                mUserIds.add(userList.get(i).getObjectId());
                                mediaList.add((ArrayList<Media>) userObjectIdToMediaArrayHashMap.get(userList.get(i).getObjectId()));
                            }
                            mainList = userList;
                        } catch (ClassCastException cce) {
                            if (BuildConfig.DEBUG_MODE) {
                                cce.printStackTrace();
                            }
                        }
                    }

                    // A null mainList means the reply was missing or of the wrong shape, and the
                    // list is left unchanged.
                    if (mainList != null) {
                        // A reset replaces the layout manager and adapter with ones built from
                        // this reply and re-enables paging.
                        if (doReset) {
                            mNoMoreContent = false;
                            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                            mRecyclerView.setAdapter(new MultiColumnImageCards(mainList, mediaList));
                        } else {
                            if (mRecyclerView.getAdapter() != null) {
                                // A non-empty page is appended; an empty one marks the end of
                                // content.
                                if (mainList.size() > 0) {
                                    ((MultiColumnImageCards) mRecyclerView.getAdapter()).addNewContent(mainList, mediaList);
                                } else {
                                    mNoMoreContent = true;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * If the view is not created yet, the app bar is stored and handed over in onCreateView;
     * returns this for chaining.
     */
    public MultiColumnCardViewFragment passAppBarForChangeListener(AppBarLayout appBarLayout) {
        if (mPullRefreshLayout != null) {
            mPullRefreshLayout.passAppBarForChangeListener(appBarLayout);
        } else {
            // It's possible this is called before the RecyclerView has been initialized in which case we probably won't be able to call this method on the mPullRefreshLayout view
            // Otherwise we will store it and pass it along when the RecyclerView is initialized
            mAppBar = appBarLayout;
        }
        return this;
    }

    /**
     * Detaches the app bar listener and the adapter before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        if (mPullRefreshLayout != null) {
            mPullRefreshLayout.passAppBarForChangeListener(null);
        }

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Holds either hashtag names or users, chosen by mShowType, plus a media list per card at the
     * same index; the item count comes from the media list, so the two lists must always grow
     * together.
     */
    private class MultiColumnImageCards extends RecyclerView.Adapter<MultiColumnImageCards.ViewHolder> {

        private List<String> mHashTagList;
        private List<ParseUser> mParseUserList;
        private List<ArrayList<Media>> mMediaArrayList;

        /**
         * Keeps the passed lists themselves, so later addNewContent calls grow those same lists.
         */
        public MultiColumnImageCards(List<?> mainList, List<ArrayList<Media>> mediaArrayList) {
            if (mShowType == MultiColumnCardViewFragment.SHOW_TYPE_HASHTAGS) {
                mHashTagList = (List<String>)mainList;
            } else {
                mParseUserList = (List<ParseUser>) mainList;
            }

            mMediaArrayList = mediaArrayList;
        }

        /**
         * The old size is read before addAll so it can serve as the insert start, e.g. 20 cards
         * plus 10 new ones notifies range (20, 10).
         */
        public void addNewContent(List<?> mainList, List<ArrayList<Media>> columnList) {
            int mainListSize;
            if (mShowType == MultiColumnCardViewFragment.SHOW_TYPE_HASHTAGS) {
                mainListSize = mHashTagList.size();
                mHashTagList.addAll((List<String>) mainList);
            } else {
                mainListSize = mParseUserList.size();
                mParseUserList.addAll((List<ParseUser>) mainList);
            }
            mMediaArrayList.addAll(columnList);
            this.notifyItemRangeInserted(mainListSize, mainList.size());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.multi_column_card, parent, false);

            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each bind bumps the holder's counter; background callbacks started for an earlier
            // bind compare against it and drop their results.
            holder.mBindCount++;
            if (mShowType == MultiColumnCardViewFragment.SHOW_TYPE_HASHTAGS) {
                holder.mTvName.setText(mHashTagList.get(position));
                holder.mBtnAction.setText(getString(R.string.hashtag_button));
                holder.setGoToHashTagsOnClick();
            } else {
                // Users are cast to the app's User subclass; a null entry shows a placeholder name
                // and keeps whatever button state the holder had.
                User user = (User) mParseUserList.get(position);
                if (user == null) {
                    String userName = "@" + getString(R.string.unknown_username);
                    holder.mTvName.setText(userName);
                } else {
                    holder.init(user);
                }
            }

            // Old thumbnails are removed before new ones are added, because recycled holders still
            // hold the previous card's views.
            List<Media> mediaList = mMediaArrayList.get(position);
            holder.mLlColumnContainer.removeAllViews();
            if (mediaList != null) {
                for (int i=0; i<mediaList.size(); i++) {
                    holder.addColumn(mediaList.get(i), i);
                }
            }
        }

        /**
         * Sizes one thumbnail as a square of a third of the screen width and uses padding for 2dp
         * gaps; position is the index within the card. For example, index 0 gets right padding
         * only, index 2 none, index 4 top and right.
         */
        private void setTriColumnView(View view, int position) {
            if (view != null){
                int spaceBetweenMediaContainers = Utils.dpToPx(2);
                int paddingRight = spaceBetweenMediaContainers;
                int paddingTop = 0;
                if (position >= 3) {
                    paddingTop = spaceBetweenMediaContainers;
                }

                if ((position+1) % 3 == 0) {
                    paddingRight = 0;
                }

                if (mTriColumnSquareImageSize == -1) {
                    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
                    // The division is on ints, so the result is already whole before rounding,
                    // e.g. 1080 or 1081 pixels both give 360.
                    mTriColumnSquareImageSize = Math.round(displayMetrics.widthPixels /3);
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mTriColumnSquareImageSize, mTriColumnSquareImageSize);

                view.setLayoutParams(params);
                view.setPadding(0, paddingTop, paddingRight, 0);
            }
        }

        @Override
        public int getItemCount() {
            return mMediaArrayList.size();
        }

        /**
         * Binds one card; for users it also owns the follow button and swaps its click listener
         * between follow and unfollow as the state changes.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final TextView mTvName;
            public final Button mBtnAction;
            public final LinearLayout mLlColumnContainer;
            private User mUser;
            /**
             * Counter read by init and addColumn to detect that a background fetch belongs to an
             * older bind.
             */
            private int mBindCount = 0;

            private boolean mIsTryingToFollow = false;
            private int mCurrentFollowStatus = 2;
            private final int STATUS_FOLLOWING = 0;
            private final int STATUS_REQUEST = 1;
            private final int STATUS_NOT_FOLLOWING = 2;

            public ViewHolder(View itemView) {
                super(itemView);
                mTvName = (TextView) itemView.findViewById(R.id.multi_column_card_tv_name);
                mBtnAction = (Button) itemView.findViewById(R.id.multi_column_card_btn_action);
                mLlColumnContainer = (LinearLayout) itemView.findViewById(R.id.multi_column_card_ll_column_container);
                // Hashtag buttons get a fixed style here; user buttons are styled on each bind
                // through setFollowUnfollowAction.
                if (mShowType == MultiColumnCardViewFragment.SHOW_TYPE_HASHTAGS) {
                    mBtnAction.setBackground(setDrawableColor(mBtnAction.getBackground(), R.color.primary));
                    mBtnAction.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                }
                mTvName.setAllCaps(true);
            }

            /**
             * Updates optimistically: the button switches to not-following and its follow listener
             * before the server replies, and on failure the earlier following or requested look
             * and the unfollow listener are restored from the status captured before the change.
             */
            View.OnClickListener unfollowUserClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBtnAction.setOnClickListener(followUserClickListener);
                    final int followStatus = UserUtils.getFollowStatusForUser(mUser.getObjectId());
                    setActionButtonNotFollowing();
                    UserUtils.unfollowUser(mUser, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object object, ParseException e) {
                            if (e != null) {
                                if (followStatus == UserUtils.FOLLOW_STATUS_FOLLOWING) {
                                    setActionButtonFollowing();
                                } else {
                                    setActionButtonRequested();
                                }
                                mBtnAction.setOnClickListener(unfollowUserClickListener);
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };

            /**
             * Anonymous users are sent to the sign-up prompt instead. Otherwise the button updates
             * optimistically, showing requested for private accounts and following for others, and
             * reverts to not-following with the follow listener if the call fails.
             */
            View.OnClickListener followUserClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                        mBtnAction.setOnClickListener(unfollowUserClickListener);
                        if (mUser.isPrivate()) {
                            setActionButtonRequested();
                        } else {
                            setActionButtonFollowing();
                        }
                        UserUtils.followUser(mUser, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e != null) {
                                    setActionButtonNotFollowing();
                                    mBtnAction.setOnClickListener(followUserClickListener);
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        Utils.promptGuestForSignUp(getActivity(), "Follow/Unfollow Button");
                    }
                }
            };

            /**
             * The follow button is set up at once from the unfetched user's id, while the username
             * is filled in only when the background fetch succeeds for the current bind.
             */
            public void init(User user) {
                mUser = user;
                final int bindCount = mBindCount;
                mUser.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e != null || object == null || bindCount != mBindCount) {
                            return;
                        }
                        mUser = (User) object;

                        String userName = "@";
                        if (mUser.getUsername() != null) {
                            userName += mUser.getUsername();
                        } else {
                            userName += getString(R.string.unknown_username);
                        }
                        mTvName.setText(userName);
                    }
                });
                setFollowUnfollowAction(mUser);
            }

            /**
             * The hashtag is looked up by the holder's adapter position at click time, so it
             * matches the card as currently bound.
             */
            public void setGoToHashTagsOnClick() {
                mBtnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent hashTagIntent = new Intent(getActivity().getApplicationContext(), ViewHashTagActivity.class);
                        hashTagIntent.putExtra("hashtag", mHashTagList.get(getAdapterPosition()));
                        getActivity().startActivity(hashTagIntent);
                    }
                });
            }

            /**
             * The media object is stored in SharedState and only its key travels in the intent;
             * the comment screen is started for a result with request code 996.
             */
            public void setMediaClickListener(View mediaImageView, final Media media) {
                mediaImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), CommentActivity.class);
                        intent.putExtra("sharedStateKey", SharedState.put(media));
                        getActivity().startActivityForResult(intent, 996);
                    }
                });
            }

            /**
             * With a user, the status from UserUtils picks one of three looks; following and
             * pending both attach the unfollow listener, anything else the follow listener.
             */
            public void setFollowUnfollowAction(User user) {
                // Setup the default button since it isn't dependent on the status of the current user
                if (user == null) {
                    setActionButtonNotFollowing();
                    mBtnAction.setOnClickListener(followUserClickListener);
                } else if (mUser != null) {
                    // Setup the button based on the status of the current user in relation to the owner of the profile
                    int followStatus = UserUtils.getFollowStatusForUser(mUser.getObjectId());
                    if (followStatus == UserUtils.FOLLOW_STATUS_FOLLOWING) {
                        setActionButtonFollowing();
                        mBtnAction.setOnClickListener(unfollowUserClickListener);
                    } else if (followStatus == UserUtils.FOLLOW_STATUS_PENDING) {
                        setActionButtonRequested();
                        mBtnAction.setOnClickListener(unfollowUserClickListener);
                    } else {
                        setActionButtonNotFollowing();
                        mBtnAction.setOnClickListener(followUserClickListener);
                    }
                }
            }

            /**
             * Filled primary background with white text.
             */
            public void setActionButtonFollowing() {
                mBtnAction.setText(getString(R.string.user_following));
                mBtnAction.setBackground(setDrawableColor(mBtnAction.getBackground(), R.color.primary));
                mBtnAction.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            }

            /**
             * White background with primary-coloured text.
             */
            public void setActionButtonNotFollowing() {
                mBtnAction.setText(getString(R.string.user_not_following));
                mBtnAction.setBackground(setDrawableColor(mBtnAction.getBackground(), R.color.white));
                mBtnAction.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
            }

            /**
             * Disabled-colour background with white text.
             */
            public void setActionButtonRequested() {
                mBtnAction.setText(getString(R.string.view_profile_status_requested));
                mBtnAction.setBackground(setDrawableColor(mBtnAction.getBackground(), R.color.button_disabled));
                mBtnAction.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            }

            /**
             * Mutating first gives this button its own drawable state, so recolouring does not
             * affect other views sharing the same background; null and other drawable types are
             * returned without a colour change.
             */
            private Drawable setDrawableColor(Drawable drawable, int colorResId) {
                if (drawable != null) drawable = drawable.mutate();
                if (drawable instanceof ShapeDrawable) {
                    ((ShapeDrawable)drawable).getPaint().setColor(ContextCompat.getColor(getActivity(), colorResId));
                } else if (drawable instanceof GradientDrawable) {
                    ((GradientDrawable)drawable).setColor(ContextCompat.getColor(getActivity(), colorResId));
                } else if (drawable instanceof ColorDrawable) {
                    ((ColorDrawable)drawable).setColor(ContextCompat.getColor(getActivity(), colorResId));
                }
                return drawable;
            }

            /**
             * Null media adds nothing. Each media is fetched in the background and its item view
             * is appended when the callback runs, so views are added in completion order, while
             * padding still follows columnPosition.
             */
            public void addColumn(final Media media, final int columnPosition) {
                if (media != null) {
                    final int bindCount = mBindCount;
                    media.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            // Drops the result if the holder was rebound after this fetch started.
                            if (bindCount != mBindCount) {
                                return;
                            }
                            Media fetchedMedia = (Media) object;
                            // Inflated without a parent; the container's size comes from
                            // setTriColumnView instead.
                            View multiColumnItemView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.multi_column_item, null);
                            ImageView thumbnail = (ImageView) multiColumnItemView.findViewById(R.id.multi_column_item_iv_thumbnail);
                            ImageView videoIndicator = (ImageView) multiColumnItemView.findViewById(R.id.multi_column_item_iv_video_indicator);
                            FrameLayout mediaContainer = (FrameLayout) multiColumnItemView.findViewById(R.id.multi_column_item_fl_container);
                            setTriColumnView(mediaContainer, columnPosition);
                            // If the fetch produced no object, an empty item with no thumbnail or
                            // click listener is still added.
                            if (fetchedMedia != null) {
                                if (fetchedMedia.getThumbnail() != null && fetchedMedia.getThumbnail().getUrl() != null) {
                                    Glide.with(getActivity().getApplicationContext())
                                            .load(fetchedMedia.getThumbnail().getUrl()).into(thumbnail);
                                }
                                setMediaClickListener(thumbnail, fetchedMedia);

                                if (fetchedMedia.getType() != null) {
                                    // The video badge shows only when the media type is exactly
                                    // video.
                                    videoIndicator.setVisibility(fetchedMedia.getType().equals("video") ? View.VISIBLE : View.GONE);
                                } else {
                                    videoIndicator.setVisibility(View.GONE);
                                }
                            } else {
                                videoIndicator.setVisibility(View.GONE);
                            }

                            mLlColumnContainer.addView(multiColumnItemView);
                        }
                    });
                }
            }
        }
    }
}
