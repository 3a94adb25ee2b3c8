/*
 * Shows a pull-to-refresh feed of media posts for one hashtag, which is read from the launching
 * intent's extras. onCreate builds the list with a placeholder adapter and, unless a saved scroll
 * position exists, calls load, which syncs a new HashTagStream and installs a fresh adapter for it
 * once the callback succeeds. Scrolling near the end calls loadMorePosts, which asks the current
 * stream for its next page and notifies the adapter of the new rows. The mIsLoadingMore and
 * mMorePostsExist flags gate paging, and mMediaActionProvider lets feed rows delete or report a
 * post.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.R;
import com.quaratec.adapters.CoPhotoHashTagAdapter;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.HashTagStream;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.Stream;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FeedActionPicker;
import com.quaratec.utility.ReportDialogBuilder;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;

/**
 * The activity registers itself as the swipe layout's listener, so a pull-down gesture calls
 * onRefresh.
 */
public class ViewHashTagActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    public static final String CLASS_NAME = ViewHashTagActivity.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    /**
     * A RESULT_OK result with this request code carries a shared-state key naming a media item to
     * remove from the feed.
     */
    private static final int REQUEST_CODE_VIEW_MEDIA = 0;
    public static final String PARAM_HASHTAG = "hashtag";
    /**
     * The layout manager's scroll state is saved under this key, and its presence in onCreate
     * skips the first load.
     */
    private static final String BUNDLE_FEED_KEY = "hashtagRecyclerViewBundleKey";
    MaterialDialog mLoadingDialog;
    private SwipeRefreshLayout mSwipeLayout;
    private Activity mActivity;
    private RecyclerView mHashTagRecyclerView;
    private HashTagStream mStream;
    private String mHashTag;

    private int visibleThreshold = 3; // The minimum amount of items to have below your current scroll position and after triggering a new load request
    /**
     * These are snapshots from the latest scroll check; loadMorePosts' callback reuses
     * totalItemCount to find where the new rows start.
     */
    private int firstVisibleItem = 0;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;
    private CoPhotoHashTagAdapter mHashTagAdapter = null;
    /**
     * Makes the first load call sync even without refresh, because onCreate has already set an
     * adapter; it is cleared as soon as a sync starts.
     */
    private boolean mFirstLoad = true;
    /**
     * True while a more() request is outstanding, so further scrolling does not start a second
     * page request.
     */
    private boolean mIsLoadingMore = false;

    private boolean mUndoReport = false;
    /**
     * Cleared when a sync or a successful page returns zero new items, which stops scroll paging
     * until the next sync sets it again.
     */
    private boolean mMorePostsExist = true;

    private FeedActionPicker mFeedActionPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);
        mActivity = this;
        // The launching intent must carry extras, because getExtras() returns null without them
        // and this line would throw.
        mHashTag = getIntent().getExtras().getString("hashtag");

        // Window features must be requested before setContentView, or the framework throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // The dialog stays up until hideProgress runs after a load finishes or fails, or when
        // paging starts.
        mLoadingDialog = Utils.showLoadingDialog(this);

        // mMediaActionProvider is set by a field initializer, so it is already non-null when
        // onCreate runs.
        mFeedActionPicker = new FeedActionPicker(mActivity, mMediaActionProvider);

        setContentView(R.layout.activity_view_hashtag);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.primary, R.color.gray, R.color.white, R.color.primary);

        // mStream is still null here, so this adapter is only a placeholder until load's sync
        // callback replaces it.
        mHashTagAdapter = new CoPhotoHashTagAdapter(mActivity, mStream, mMediaActionProvider);

        // When a saved layout exists, onRestoreInstanceState restores the position and triggers
        // the load instead.
        final boolean restoredLayout = savedInstanceState != null && savedInstanceState.getParcelable(BUNDLE_FEED_KEY) != null;
        {
            mHashTagRecyclerView = (RecyclerView) findViewById(R.id.rv_hashtag_feed);
            final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);

            mHashTagRecyclerView.setLayoutManager(mLayoutManager);
            mHashTagRecyclerView.setAdapter(mHashTagAdapter);
            mHashTagRecyclerView.setHasFixedSize(true);
            mHashTagRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // No check is made while a page is loading or after the stream has reported no
                    // more items.
                    if (!mIsLoadingMore && mMorePostsExist) {
                        visibleItemCount = mLayoutManager.getChildCount();
                        totalItemCount = mLayoutManager.getItemCount();
                        firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                        // Example: 10 rows visible, 40 in total and the first visible at 27 gives
                        // 40 - 10 = 30 <= 27 + 3 = 30, so the next page loads.
                        if (mHashTagAdapter != null && totalItemCount > 0 && totalItemCount-visibleItemCount <= (firstVisibleItem + visibleThreshold)) {
                            Dlog.d(CLASS_NAME + ".onScroll()", "LOAD MORE", DEBUG_THIS);
                            loadMorePosts();
                        }
                    }
                }
            });

            if (!restoredLayout) {
                load(false, false);
            }
        }

        //Setup the toolbar as an ActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mHashTag);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_hash_tag, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case falls through to the super call, so that result is returned even for handled
        // items.
        switch(item.getItemId()) {
            case android.R.id.home:
                Utils.trackThisEventWithGA(this, getString(R.string.ga_category_view_hash_tag_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_back));
                onBackPressed();
                break;
            case R.id.menuRefresh:
                Utils.trackThisEventWithGA(this, getString(R.string.ga_category_view_hash_tag_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_refresh_btn));
                // refresh = true forces a new sync even though the feed is already loaded.
                load(true, false);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        Dlog.d(CLASS_NAME + " .onResume()", "onResume", DEBUG_THIS);
        super.onResume();
        loadAds();
    }

    private void loadAds() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Dlog.d(CLASS_NAME + " .onActivityResult()", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode, DEBUG_THIS);
        // Only a media result with RESULT_OK removes the item; without a stream or adapter the
        // item is deleted on its own through deleteEventually.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_VIEW_MEDIA) {
                Media media = (Media) SharedState.get(data.getExtras().getString("sharedStateKey"));
                if (media != null) {
                    if (mHashTagAdapter != null && mStream != null) {
                        mStream.delete(media);
                        mHashTagAdapter.notifyDataSetChanged();
                    } else {
                        media.deleteEventually();
                    }
                }
            }
        } else if (resultCode == CommentActivity.RESULT_CODE_COMMENT_CREATED){
            //User commented on the media
            if (data != null && data.getExtras() != null && data.getExtras().containsKey("sharedStateKey")) {
                Media media = (Media) SharedState.get(data.getExtras().getString("sharedStateKey"));
                if (media != null) {
                    // Only the row of the commented media is redrawn, found by its position in the
                    // current stream.
                    int positionOfCommentedMedia = mStream.findPosition(media);
                    mHashTagAdapter.notifyItemChanged(positionOfCommentedMedia);
                }
            } else {
                // Without a shared-state key in the result, the whole list is redrawn instead.
                mHashTagAdapter.notifyDataSetChanged();
            }
        }
    }

    //*****************LIFE CYCLE METHODS********************************
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the layout manager's scroll state is saved, not the stream, which is synced again
        // after restore.
        if (outState != null && mHashTagRecyclerView != null && mHashTagRecyclerView.getLayoutManager() != null) {
            outState.putParcelable(BUNDLE_FEED_KEY, mHashTagRecyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Because refresh is true in both calls, load always re-syncs here, and the restoredState
        // flag only matters in load's non-sync branch.
        if (mHashTagRecyclerView != null) {
            //Restore layoutManager state
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(BUNDLE_FEED_KEY);
            if (savedRecyclerLayoutState != null) {
                mHashTagRecyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
            }

            load(true, true);
        } else {
            load(true, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the swipe spinner so it is not left running while the activity is in the
        // background.
        setInProgress(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    //*********************************************************************

    private void load(boolean refresh, final boolean restoredState) {
        // refresh forces a new sync, and restoredState keeps the non-sync branch from redrawing a
        // list whose position was just restored.
        Dlog.d(CLASS_NAME + " .load()", "load: refresh = " + refresh + ", adapter = " + (mHashTagAdapter == null ? "null" : "set"), DEBUG_THIS);
        // self keeps the activity for the asynchronous callback below.
        final Activity self = mActivity;
        if (ConnectionUtils.isConnectedToInternet(mActivity.getApplicationContext())) {
            //This initial loading will set the adapter
            if (refresh || mFirstLoad || (mHashTagAdapter == null && mHashTag != null)) {
                mFirstLoad = false;
                // A new stream is built for each sync, and mStream is replaced only on success, so
                // a failed refresh keeps the current feed on screen.
                final HashTagStream stream = new HashTagStream(mHashTag);
                setInProgress(true);
                stream.sync(new Stream.Callback() {
                    @Override
                    public void done(int count, int actual, Exception e) {
                        // A callback that arrives after the activity is finishing is dropped
                        // without touching views.
                        if (self != null && !mActivity.isFinishing()) {
                            if (e != null) {
                                setInProgress(false);
                                hideProgress();
                                Utils.showNoInternetDialog(self);
                                return;
                            }
                            // A first page with zero items turns off scroll paging until the next
                            // sync.
                            mMorePostsExist = actual != 0;
                            setInProgress(false);
                            mStream = stream;
                            // A new adapter is built over the new stream rather than updating the
                            // old one, so the list starts from the fresh data.
                            mHashTagAdapter = new CoPhotoHashTagAdapter(self, mStream, mMediaActionProvider);
                            hideProgress();
                            if (mHashTagRecyclerView != null) {
                                mHashTagRecyclerView.setAdapter(mHashTagAdapter);
                            }
                            mHashTagAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                // No sync happens here: the adapter is attached if none is set, otherwise the list
                // is redrawn unless restoring.
                if(mHashTagRecyclerView.getAdapter() == null) {
                    hideProgress();
                    mHashTagRecyclerView.setAdapter(mHashTagAdapter);
                } else if (!restoredState) {
                    mHashTagAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // When offline, the current data is left as it is and only the no-internet dialog is
            // shown.
            hideProgress();
            Utils.showNoInternetDialog(mActivity);
        }
    }

    //Loading More handled by 'more' method in Stream
    public void loadMorePosts() {
        // Offline calls do nothing and leave both flags unchanged, so the next qualifying scroll
        // tries again.
        Dlog.d(CLASS_NAME + " .onLoadMore()", "loadMorePosts: isLoadingMore = " + mIsLoadingMore, DEBUG_THIS);
        hideProgress();
        if (ConnectionUtils.isConnectedToInternet(mActivity.getApplicationContext())) {
            mIsLoadingMore = true;
            setInProgress(true);
            mStream.more(new Stream.Callback() {
                @Override
                public void done(int count, int actual, Exception exception) {
                    // The flag is reset before the result is checked, so a failed page can be
                    // retried by the next scroll.
                    mIsLoadingMore = false;
                    setInProgress(false);
                    // Only a successful empty page ends paging; an exception leaves
                    // mMorePostsExist true.
                    if (exception == null && actual == 0) {
                        mMorePostsExist = false;
                    }
                    if (exception == null) {
                        if (actual > 0) {
                            // The stream object is the same but now holds the extra page, so the
                            // adapter is given it again before notifying.
                            mHashTagAdapter.setMediaStream(mStream);
                            // totalItemCount still holds the count from the last scroll check,
                            // taken before this page arrived, so only rows from that point onward
                            // are reported as inserted; e.g. 20 before and 30 now starts at position 20.
                            if (totalItemCount > 0 && totalItemCount < mStream.size()) {
                                mHashTagAdapter.notifyItemRangeInserted(totalItemCount, mStream.size() - totalItemCount);
                            } else {
                                // A full redraw is used when the snapshot is zero or not below the
                                // new size, where a range insert could not be computed.
                                mHashTagAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Can be called repeatedly, because it only dismisses a dialog that is still showing.
     */
    private void hideProgress() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private void setInProgress(boolean inProgress) {
        // Drives only the swipe layout's spinner, so it must not run before onCreate sets
        // mSwipeLayout.
        mSwipeLayout.setRefreshing(inProgress);
    }

    @Override
    public void onRefresh() {
        // A pull-down gesture forces a full resync, the same as the refresh menu item.
        load(true, false);
    }

    /**
     * Handed to both the adapters and FeedActionPicker; only the media delete and report actions
     * do anything here.
     */
    private FeedActionPicker.MediaActionProvider mMediaActionProvider = new FeedActionPicker.MediaActionProvider() {
        @Override
        public void delete(Media media) {
            Dlog.d(CLASS_NAME + " .delete()", "MediaActionProvider.delete: " + media, DEBUG_METHOD_CALLS);
            Utils.trackThisEventWithGA(ViewHashTagActivity.this, getString(R.string.ga_category_view_hash_tag_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_delete_post));
            // Removes the post from the current stream and redraws the whole list, so mStream must
            // already be set by a successful sync.
            mStream.delete(media);
            mHashTagAdapter.notifyDataSetChanged();
        }
        @Override
        public void delete(ForumThread thread) {
        }
        @Override
        public void report(Media media) {
            Dlog.d(CLASS_NAME + " .reportDialogBuilder()", "MediaActionProvider.reportDialogBuilder: " + media, DEBUG_METHOD_CALLS);
            ReportDialogBuilder reportDialogBuilder = new ReportDialogBuilder(ViewHashTagActivity.this, media);
            // The report flow runs in a dialog with an undo snackbar on the root content view and
            // leaves the list unchanged.
            reportDialogBuilder.useUndoSnackbar(findViewById(android.R.id.content)).startReportOptionDialog();
        }
        @Override
        public void report(ForumThread thread) {
        }
        @Override
        public void editThread(ForumThread forumThread, RecyclerView.ViewHolder holder) {

        }
        @Override
        public void editMediaCaption(Media media, RecyclerView.ViewHolder holder) {

        }

    };


}
