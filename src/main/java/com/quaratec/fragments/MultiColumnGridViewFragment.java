/*
 * Shows one paged result set from a Parse cloud function in a RecyclerView grid: three square
 * media cells for trending or latest, or two square cells for forum threads. onCreateView picks
 * the column count from the show type and starts a refresh load. getExploreData calls the cloud
 * function and either replaces the adapter on a refresh or appends to it on a load-more; the media
 * adapter asks for a load-more when its last cell is bound. Shared flags (mNoMoreContent,
 * mLoadMorePending, mIsRefreshing, mFirstLoadingDone) decide which requests run and how
 * setLoadingMore drives the screen-dimmer overlay. setShowType must be called before the view is
 * created, because onCreateView reads it, while passAppBarForChangeListener works on either side
 * of view creation.
 */
package com.quaratec.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.ForumThreadActivity;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.widget.AppBarPullRefreshLayout;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This {@link Fragment} subclass is used to display content within a three column grid. It is also
 * used to display a special two column grid for dislaying {@link com.quaratec.cloud.ForumThread}
 * items.
 *
 */
public class MultiColumnGridViewFragment extends Fragment {
    /**
     * Show types passed to setShowType. Any value other than trending or latest, including the
     * default -1, calls the forum cloud function, but only SHOW_TYPE_FORUMS selects the two column
     * thread grid and thread adapter.
     */
    public final static int SHOW_TYPE_TRENDING = 0;
    public final static int SHOW_TYPE_LATEST = 1;
    public final static int SHOW_TYPE_FORUMS = 2;

    /**
     * Set by the first reply of any kind; until then setLoadingMore(true) leaves the overlay's
     * layout-defined look untouched.
     */
    private boolean mFirstLoadingDone = false;
    /**
     * Set when a page comes back empty, and by every trending request; a non-empty refresh reply
     * clears it again. While it is set, load-more calls do nothing.
     */
    private boolean mNoMoreContent;
    private boolean mIsRefreshing = false; // Variable will let us check if the user is or isn't refreshing the set of data within the rv adapter
    private boolean mLoadMorePending = false; // Set while a load-more request is waiting for its reply

    private View mPbLoadingIndicator;
    private RecyclerView mRecyclerView;
    private AppBarPullRefreshLayout mPullRefreshLayout;
    private RelativeLayout mRlOverlay;

    private AppBarLayout mAppBar;  // This variable will allow us to defer adding the AppBarLayout's onOffSetChangedListener until the view has been created.
    private int mShowType = -1;
    /**
     * Side length in pixels of each square cell, computed on the first bind and then reused; -1
     * means not yet computed.
     */
    private int mMultiColumnSquareImageSize = -1;
    /**
     * 3 for media grids and 2 for forums, set in onCreateView; used both as the GridLayoutManager
     * span count and to decide cell spacing.
     */
    private int mGridColumnCount = -1;

    /**
     * Sets the show type so that the correct {@link ParseCloud} function can be called.
     * @param type
     * @return
     */
    public MultiColumnGridViewFragment setShowType(int type){
        mShowType = type;
        return this;
    }

    /**
     * Gets the show type of the currently displayed set of data.
     * @return
     */
    public int getShowType(){
        return mShowType;
    }

    // Note: Since much of the data shown are pagnated list we're going to use a gridlayoutmanager
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_explore_swipe_data_tab, container, false);

        // Link Views
        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.explore_swipe_data_tab_rv);
        mPullRefreshLayout = (AppBarPullRefreshLayout)rootView.findViewById(R.id.explore_swipe_data_tab_abprl);
        mRlOverlay = (RelativeLayout)rootView.findViewById(R.id.explore_swipe_data_tab_rl_screen_dimmer);
        mPbLoadingIndicator = rootView.findViewById(R.id.explore_swipe_data_tab_pb_screen_dimmer_pb);

        // Initialize UI
        mRecyclerView.setHasFixedSize(true); // No grid items will change size
        if(mShowType != SHOW_TYPE_FORUMS){
            mGridColumnCount = 3;
        }else{
            mGridColumnCount = 2;
        }
        // The first load is a refresh, so the layout manager and adapter are only created when its
        // reply brings a non-empty list; until then the grid has no adapter.
        getExploreData(true);

        if(mAppBar != null){ // The AppBarLayout was passed before the view existed, OK to add the listener now
            mPullRefreshLayout.passAppBarForChangeListener(mAppBar);
            mAppBar = null;
        }

        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marking the refresh keeps setLoadingMore from showing the dimmer overlay; the
                // flag is cleared when any reply arrives.
                mIsRefreshing = true;
                getExploreData(true);
            }
        });

        return rootView;
    }

    /***
     * Loads the data for the current show type from the matching cloud function.
     */
    private void getExploreData(final boolean refreshExistingData) {
        // A refresh always runs. A load-more is skipped while an earlier load-more is still
        // pending, once a page came back empty, or once trending has already paged.
        if((!mNoMoreContent && !mLoadMorePending) || refreshExistingData){
            String cloudFunctionName = "exploreForum";
            if(mShowType == SHOW_TYPE_TRENDING){
                cloudFunctionName = "trending";
                // Trending is marked exhausted as soon as a request is sent, so after each
                // non-empty refresh (which clears the flag) at most one load-more goes out.
                mNoMoreContent = true;
            }else if(mShowType == SHOW_TYPE_LATEST){
                cloudFunctionName = "latest";
            }

            HashMap<String, Object> params = new HashMap<>();
            // The skip offset is the number of items the adapter already holds; with 30 cells
            // shown the request asks for items after the first 30. Without an adapter, no skip is
            // sent and the request is not marked pending.
            if(!refreshExistingData){ // Loading more content, skip the items already shown
                if(mRecyclerView.getAdapter() != null){
                    setLoadingMore(true);
                    params.put("skip", mRecyclerView.getAdapter().getItemCount());
                    mLoadMorePending = true;
                }
            }

            ParseCloud.callFunctionInBackground(cloudFunctionName, params, new FunctionCallback<Object>() {
                public void done(Object object, ParseException e) {
                    // Every reply, whether it succeeded or not, stops the pull-to-refresh spinner
                    // and hides the overlay. Only a load-more reply clears the pending flag.
                    setLoadingMore(false);
                    if(!refreshExistingData) mLoadMorePending = false;

                    if(e != null && BuildConfig.DEBUG_MODE)
                        e.printStackTrace();

                    // A null or non-list reply, such as one that comes with an error, changes
                    // nothing beyond the loading state.
                    if(object != null && object instanceof ArrayList){
                        if(((ArrayList) object).size() > 0){
                            try{
                                // Only the first element decides the item type; a list whose first
                                // element does not match the show type is dropped.
                                if(mShowType != SHOW_TYPE_FORUMS){
                                    if(((ArrayList) object).get(0) instanceof Media){
                                        if(refreshExistingData){
                                            mNoMoreContent = false;
                                            // A refresh replaces the layout manager and adapter
                                            // outright. The adapter keeps the reply's own list, so
                                            // later pages are appended to that same list.
                                            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), mGridColumnCount));
                                            mRecyclerView.setAdapter(new MultiColumnMediaGrid((ArrayList<Media>) object));
                                        }else{
                                            // Appending relies on the current adapter being the
                                            // media grid; if it is not, the cast throws the
                                            // ClassCastException caught below.
                                            if(mRecyclerView.getAdapter() != null){
                                                ((MultiColumnMediaGrid)mRecyclerView.getAdapter()).addNewContent((ArrayList<Media>) object);
                                            }
                                        }
                                    }
                                }else{
                                    if(((ArrayList) object).get(0) instanceof ForumThread){
                                        if(refreshExistingData){
                                            mNoMoreContent = false;

                                            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), mGridColumnCount));
                                            mRecyclerView.setAdapter(new MultiColumnForumThreadGrid((ArrayList<ForumThread>) object));
                                        }else{
                                            if(mRecyclerView.getAdapter() != null){
                                                ((MultiColumnForumThreadGrid)mRecyclerView.getAdapter()).addNewContent((ArrayList<ForumThread>)object);
                                            }
                                        }
                                    }
                                }
                            }catch (ClassCastException ee){
                                // A failed cast drops the page and is only logged.
                                ee.printStackTrace();
                            }
                        }else{
                            // An empty page marks the end of content, even on a refresh, and in
                            // that case the existing adapter is left in place.
                            mNoMoreContent = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * This will apply the square size and the necessary padding to separate the grid items.
     * @param view
     * @param position
     */
    private void setMultiColumnView(View view, final int position){
        // Spacing with 3 columns: position 0 gets no top and 2dp right; position 2 gets no right
        // because (2+1)%3 is 0; position 3 gets 2dp top because it is past the first row. The
        // padding sits inside the cell, so the cell's size stays width divided by columns.
        if(view != null){
            int STANDARD_SPACING = Utils.dpToPx(2);
            int spaceTop = 0;
            if(position >= mGridColumnCount){
                spaceTop = STANDARD_SPACING;
            }
            int spaceRight = STANDARD_SPACING;
            if((position + 1) % mGridColumnCount == 0){
                spaceRight = 0;
            }

            // The division is done on integers before rounding, so a 1080 pixel wide screen with 3
            // columns gives 360 pixel cells, and a 1081 pixel screen drops the spare pixel.
            if(mMultiColumnSquareImageSize == -1){
                DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
                mMultiColumnSquareImageSize = Math.round(dm.widthPixels / mGridColumnCount);
            }

            // Apply padding and image width
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = mMultiColumnSquareImageSize;
            lp.height = mMultiColumnSquareImageSize;
            view.setLayoutParams(lp);

            view.setPadding(0, spaceTop, spaceRight, 0);
        }
    }

    /**
     * Called with true only for load-mores and with false on every reply.
     */
    private void setLoadingMore(boolean loadingMore){
        if(loadingMore){
            // Runs at most once, because it clears clickable: the overlay gets the no_background
            // colour and stops taking touches, and the indicator becomes 40dp square, bottom
            // centred, 20dp above the edge.
            if(mRlOverlay.isClickable() && mFirstLoadingDone){
                // We want the screen dimmer to be a bit transparent for content refresh
                mRlOverlay.setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.no_background));
                mRlOverlay.setClickable(false);

                RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(Utils.dpToPx(40), Utils.dpToPx(40));
                rlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rlLayoutParams.setMargins(0, 0, 0, Utils.dpToPx(20));
                mPbLoadingIndicator.setLayoutParams(rlLayoutParams);
            }

            if(!mIsRefreshing){ // We are lazy loading content, show screen dimmer
                mRlOverlay.setVisibility(View.VISIBLE);
            }
        }else{
            mFirstLoadingDone = true;
            mIsRefreshing = false; // Don't forget to reset back

            // Nah, need to remove our screen dimmer
            mPullRefreshLayout.setRefreshing(false);
            mRlOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the AppBarLayout to the pull-refresh layout if the view exists, or else keeps it for
     * onCreateView. Only the last one passed before the view exists is kept. Returns this for
     * chaining.
     */
    public MultiColumnGridViewFragment passAppBarForChangeListener(AppBarLayout abl){
        if(mPullRefreshLayout != null){
            mPullRefreshLayout.passAppBarForChangeListener(abl);
        }else{
            mAppBar = abl; // Due to a race condition lets note that we can't pass the AppBarLayout to the AppBarPullRefreshLayout instance
        }

        return this;
    }

    @Override
    public void onDestroy() {
        // Passes null to detach the app bar listener, and drops the adapter from the grid before
        // the fragment is destroyed.
        if(mPullRefreshLayout != null){
            mPullRefreshLayout.passAppBarForChangeListener(null);
        }

        if(mRecyclerView != null){
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Media adapter that holds the reply's list directly and grows it in place; binding its last
     * cell is what pages trending and latest.
     */
    private class MultiColumnMediaGrid extends RecyclerView.Adapter<MultiColumnMediaGrid.ViewHolder> {
        private List<Media> mMediaList;

        public MultiColumnMediaGrid(List<Media> mediaList){
            mMediaList = mediaList;
        }

        /**
         * Appends the new items and notifies only the new range. With 30 items shown and 30 new
         * ones, it notifies 30 items inserted at position 30, so existing cells are not rebound.
         */
        public void addNewContent(List<Media> newContent){
            int nameListSize = mMediaList.size();
            mMediaList.addAll(newContent);
            notifyItemRangeInserted(nameListSize, newContent.size());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_column_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Media media = mMediaList.get(position);

            // Size and spacing are applied on every bind because cells are recycled across
            // positions.
            setMultiColumnView(holder.mFlContainer, position);
            // A null element clears the cell and the bound item, so a fetch still running for the
            // holder's previous item is ignored when it returns.
            if(media == null){
                Glide.with(getActivity().getApplicationContext()).load("").into(holder.mIvThumbnail);
                holder.mIvVideoIndicator.setVisibility(View.GONE);
                holder.mBoundMedia = null;
            }else{
                holder.init(media);

                // Binding the last item requests the next page; getExploreData skips it while a
                // load-more is pending (mLoadMorePending) or after an empty page (mNoMoreContent).
                if(position == getItemCount() - 1){ // Last item being displayed, load the next set of media
                    getExploreData(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mMediaList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView mIvThumbnail;
            public final ImageView mIvVideoIndicator;
            private final FrameLayout mFlContainer;
            /**
             * The item this holder currently shows; init's callback compares it by identity.
             */
            private Media mBoundMedia;

            public ViewHolder(View view) {
                super(view);

                mFlContainer = (FrameLayout)view.findViewById(R.id.multi_column_item_fl_container);
                mIvThumbnail = (ImageView)view.findViewById(R.id.multi_column_item_iv_thumbnail);
                mIvVideoIndicator = (ImageView)view.findViewById(R.id.multi_column_item_iv_video_indicator);
            }

            /**
             * Passes the Media through SharedState and sends only the returned key as the intent
             * extra.
             */
            public void setMediaClickListener(final Media media){
                if(media != null){
                    mIvThumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), CommentActivity.class);
                            intent.putExtra("sharedStateKey", SharedState.put(media));
                            getActivity().startActivity(intent);
                        }
                    });
                }
            }

            public void init(Media media){
                // The fetch can finish after the holder has been rebound to another item. The
                // identity check against mBoundMedia drops such stale replies, and the
                // getActivity() check drops replies that arrive after the fragment has detached.
                mBoundMedia = media;
                final Media requested = media;
                media.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        Media media = (Media) object;
                        if (media != null && requested == mBoundMedia && getActivity() != null) {
                            setMediaClickListener(media);
                            if(media.getThumbnail() != null && media.getThumbnail().getUrl() != null){
                                Glide.with(getActivity().getApplicationContext()).load(media.getThumbnail().getUrl()).into(mIvThumbnail);
                            }else{
                                Glide.with(getActivity().getApplicationContext()).load("").into(mIvThumbnail);
                            }

                            if(media.getType() != null){
                                // Only the exact type string video shows the indicator; any other
                                // type, or none, hides it.
                                mIvVideoIndicator.setVisibility(media.getType().equals("video") ? View.VISIBLE : View.GONE);
                            }else{
                                mIvVideoIndicator.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Forum thread adapter with the same list and append handling as the media grid, but binding a
     * cell does not request further pages.
     */
    private class MultiColumnForumThreadGrid extends RecyclerView.Adapter<MultiColumnForumThreadGrid.ViewHolder> {
        private List<ForumThread> mForumThreadList;

        public MultiColumnForumThreadGrid(List<ForumThread> threadList){
            mForumThreadList = threadList;
        }

        public void addNewContent(List<ForumThread> newContent){
            int nameListSize = mForumThreadList.size();
            mForumThreadList.addAll(newContent);
            notifyItemRangeInserted(nameListSize, newContent.size());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.forum_thread_multi_column_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ForumThread forumThread = mForumThreadList.get(position);

            setMultiColumnView(holder.mFlContainer, position);
            // A null element clears every field and the bound thread, so a pending fetch for the
            // previous thread is ignored.
            if(forumThread == null){
                Glide.with(getActivity().getApplicationContext()).load("").into(holder.mIvThumbnail);
                holder.mTvThreadTitle.setText("");
                holder.mTvCreationDate.setText("");
                holder.mTvResponseCount.setText("");
                holder.mTvThreadCategory.setText("");
                holder.mBoundThread = null;
            }else{
                holder.init(forumThread);
            }
        }

        @Override
        public int getItemCount() {
            return mForumThreadList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final RelativeLayout mFlContainer;
            private final TextView mTvThreadTitle;
            private final TextView mTvCreationDate;
            private final TextView mTvResponseCount;
            private final TextView mTvThreadCategory;
            public final ImageView mIvThumbnail;
            private ForumThread mBoundThread;

            public ViewHolder(View view) {
                super(view);

                mFlContainer = (RelativeLayout)view.findViewById(R.id.forum_thread_multi_column_item_fl_container);
                mIvThumbnail = (ImageView)view.findViewById(R.id.forum_thread_multi_column_item_iv_thumbnail);
                mTvThreadTitle = (TextView)view.findViewById(R.id.forum_thread_multi_column_item_tv_thread_title);
                mTvResponseCount = (TextView)view.findViewById(R.id.forum_thread_multi_column_item_tv_thread_response_count);
                mTvCreationDate = (TextView)view.findViewById(R.id.forum_thread_multi_column_item_tv_thread_creation_date);
                mTvThreadCategory = (TextView)view.findViewById(R.id.forum_thread_multi_column_item_tv_thread_category);
            }

            public void setForumThreadClickListener(final ForumThread thread){
                if(thread != null){
                    mIvThumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), ForumThreadActivity.class);
                            intent.putExtra("sharedStateKey", SharedState.put(thread));
                            getActivity().startActivity(intent);
                        }
                    });
                }
            }

            public void init(ForumThread forumThread){
                // Thumbnail priority: the video thumbnail when the thread has a file and a
                // thumbnail, else the file itself, else the forum banner, else cleared. Stale
                // replies and replies after detachment are dropped, as in the media holder.
                mBoundThread = forumThread;
                final ForumThread requested = forumThread;
                forumThread.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        ForumThread forumThread = (ForumThread) object;
                        if(forumThread != null && requested == mBoundThread && getActivity() != null){
                            setForumThreadClickListener(forumThread);
                            if(forumThread.getFile() != null && forumThread.getFile().getUrl() != null){
                                if(forumThread.getVideoThumbnail() != null && forumThread.getVideoThumbnail().getUrl() != null){
                                    Glide.with(getActivity().getApplicationContext()).load(forumThread.getVideoThumbnail().getUrl()).into(mIvThumbnail);
                                }else{
                                    Glide.with(getActivity().getApplicationContext()).load(forumThread.getFile().getUrl()).into(mIvThumbnail);
                                }
                            }else if(forumThread.getForum() != null && forumThread.getForum().getBanner() != null){
                                Glide.with(getActivity().getApplicationContext()).load(forumThread.getForum().getBanner().getUrl()).into(mIvThumbnail);
                            }else{
                                Glide.with(getActivity().getApplicationContext()).load("").into(mIvThumbnail);
                            }

                            mTvThreadTitle.setText(forumThread.getTitle());
                            mTvCreationDate.setText(Utils.formatDate(forumThread.getCreatedAt()));
                            // The response count shows getTotalPosts as a decimal string, and the
                            // category shows the forum title, or blank when there is no forum.
                            mTvResponseCount.setText(String.valueOf(forumThread.getTotalPosts()));
                            mTvThreadCategory.setText(forumThread.getForum() != null ? forumThread.getForum().getTitle() : "");
                        }
                    }
                });
            }
        }
    }
}
