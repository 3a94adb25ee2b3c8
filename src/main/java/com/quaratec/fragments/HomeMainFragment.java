/*
 * Shows a vertically scrolling feed of Media posts and ForumThreads through HomeFeedAdapter, which
 * is wrapped by a MoPub native-ad adapter when the remote switches turn ads on. A load can start
 * from onCreateView, from swipe-to-refresh or from a local ACTION_UPLOAD_DONE broadcast. Each load
 * sets mIsLoadingMore and the spinner, and the adapter's HomeFeedListener callbacks clear them and
 * refresh ads once items arrive or the load fails. Item actions picked in FeedActionPicker come
 * back through mMediaActionProvider, and results from edit or comment screens come back through
 * onActivityResult; both update or remove single rows or rebind the whole list. The upload
 * receiver is registered in onResume and unregistered in onPause, and onDestroy detaches listeners
 * and nulls the adapter so that late async callbacks stop touching it.
 */
package com.quaratec.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.HomeMainActivity;
import com.quaratec.adapters.HomeFeedAdapter;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FeedActionPicker;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.ReportDialogBuilder;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.widget.HomeFeedViewHolder;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** Shows a feed of media (images or videos) in an endless scroll. */
@SuppressWarnings("WeakerAccess")
public class HomeMainFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, HomeFeedAdapter.HomeFeedListener {
    /**
     * Bundle key for the layout manager's scroll state, written in onSaveInstanceState and read
     * back in onCreateView and onViewStateRestored.
     */
    private static final String BUNDLE_FEED_KEY = "homeFragmentFeedBundleKey";
    public static final boolean DEBUG_CLASS = true;
    /**
     * Gates the lifecycle and callback logging sent through Dlog; because it is a compile-time
     * true, those log calls run.
     */
    public static final boolean DEBUG_METHOD_CALLS = true;
    public static final String CLASS_NAME = HomeMainFragment.class.getSimpleName();
    public static final int REQUEST_CODE_VIEW_MEDIA = 0;
    /**
     * Passed as the request code when the edit-text screen is opened for media and for threads,
     * and also matched as a result code in onActivityResult, which switches on resultCode rather
     * than requestCode.
     */
    public static final int MEDIA_CAPTION_EDITED = 1001;
    /**
     * Result codes that onActivityResult handles for an edited or deleted forum thread; the
     * returning screen has to set these as its result code.
     */
    public static final int FORUM_THREAD_EDITED = 1002;
    public static final int FORUM_THREAD_DELETED = 1003;

    /**
     * Fade animations for the dimming overlay, built once the view is inflated;
     * showProgressOverlay and hideProgressOverlay do nothing while these are null.
     */
    private AlphaAnimation mProgressOverlayFadeIn;
    private AlphaAnimation mProgressOverlayFadeOut;
    private RelativeLayout mRlProgressOverlay;
    private SwipeRefreshLayout mSwipeLayout;
    private TextView mTvNoPosts;
    private AlphaAnimation mTvNoPostsFadeInAnimation;
    private AlphaAnimation mTvNoPostsFadeOutAnimation;
    /**
     * Shared by both delete flows: it is reset to false when a delete snackbar appears, set to
     * true by that snackbar's Undo action, and read on dismissal to decide whether the delete goes
     * ahead.
     */
    private boolean mUndoDelete;
    /**
     * Wraps mHomeFeedAdapter and becomes the recycler's adapter only when ads are enabled and an
     * ad unit id exists; otherwise it stays null and the plain adapter is bound directly.
     */
    private MoPubRecyclerAdapter mHomeFeedAdAdapter;
    /**
     * Built in onResume; the load callbacks call refreshAds only when this is non-null, so no ad
     * refresh happens before the first resume with ads enabled.
     */
    private RequestParameters mAdRequestParams;

    private RecyclerView mHomeFeedRecyclerView = null;
    private LinearLayoutManager mLayoutManager;
    private HomeFeedAdapter mHomeFeedAdapter = null;

    /**
     * True while a feed load is running; onRefresh ignores pulls while it is set. The
     * first-loaded, more-loaded, no-items and exception callbacks clear it, and so does a missing
     * connection.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Starts true, so a showProgressOverlay call does nothing until hideProgressOverlay has run
     * once.
     */
    private boolean mProgressOverlayShown = true;
    private ParseSwitches mParseSwitches;

    /**
     * Reacts to the local ACTION_UPLOAD_DONE broadcast by loading items into the current list
     * without clearing it; it is registered only between onResume and onPause.
     */
    private BroadcastReceiver mUploadDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG_METHOD_CALLS) Dlog.d(CLASS_NAME + " .mUploadDoneReceiver()", "mUploadDoneReceiver.onReceive: " + intent.getAction(), true);

            // Passing false selects loadMorePrevItems instead of clearing and reinitialising the
            // adapter.
            loadNewestItemsForFeed(false);
        }
    };

    private FeedActionPicker.MediaActionProvider mMediaActionProvider = new FeedActionPicker.MediaActionProvider() {
        @Override
        public void editThread(final ForumThread thread, final RecyclerView.ViewHolder viewHolder) {
            // Uses the same request code as media caption edits; the edit screen's result code
            // decides how onActivityResult refreshes the row.
            CoPhotoApplication.goToEditPostTextActivity(getActivity(), HomeMainFragment.this, thread, MEDIA_CAPTION_EDITED);
        }

        @Override
        public void report(ForumThread thread) {
            ReportDialogBuilder reportDialog = new ReportDialogBuilder(getActivity(), thread);
            // Thread reports send the "Comments"/"Video" analytics pair; the media report path
            // below sets no analytics.
            reportDialog.setGoogleAnalytics("Comments", "Video");
            reportDialog.useUndoSnackbar(getActivity().findViewById(android.R.id.content)).startReportOptionDialog();
        }

        @Override
        public void delete(final ForumThread thread) {
            Dlog.d(CLASS_NAME, "MediaActionProvider.delete: " + thread, true);

            // Deletion waits: the row stays and nothing is sent until the short snackbar is
            // dismissed without Undo having been pressed.
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.deleting_media_item,
                    Snackbar.LENGTH_SHORT).setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);

                    // If Undo was pressed the item stays in place; otherwise the row is removed
                    // locally first and the server delete follows.
                    if (!mUndoDelete) {

                        if (mHomeFeedAdapter != null) mHomeFeedAdapter.removeItem(thread);
                        GoogleAnalyticsUtils.trackThisEvent("More", "Delete", "Thread");
                        Map<String, Object> params = new HashMap<>();

                        // Threads are deleted through the "delete" cloud function, given the
                        // object id and a "Thread" type, while media deletes its own ParseObject.
                        params.put("id", thread.getObjectId());
                        params.put("type", "Thread");

                        ParseCloud.callFunctionInBackground("delete", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                // On failure the row has already left the list and is not put
                                // back; only an error snackbar appears.
                                if (e != null) {
                                    if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                                    Snackbar.make(mSwipeLayout, R.string.dialog_cannot_delete_message, Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    super.onShown(snackbar);
                    // Resets the shared undo flag each time a delete snackbar appears, so an
                    // earlier Undo does not cancel this delete.
                    mUndoDelete = false;
                }
            }).setAction(R.string.undo_action, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only sets the flag; the delete decision is made in onDismissed, which fires
                    // after the action has been clicked.
                    mUndoDelete = true;
                }
            }).show();
        }

        @Override
        public void report(Media media) {
            if (DEBUG_METHOD_CALLS) Dlog.d(CLASS_NAME + " .reportDialogBuilder()", "MediaActionProvider.reportDialogBuilder: " + media, true);

            ReportDialogBuilder reportDialog = new ReportDialogBuilder(getActivity(), media);
            // Unlike the thread report, this one sets no analytics before the dialog opens.
            reportDialog.useUndoSnackbar(getActivity().findViewById(android.R.id.content)).startReportOptionDialog();
        }

        @Override
        public void editMediaCaption(Media media, RecyclerView.ViewHolder viewHolder) {
            CoPhotoApplication.goToEditPostTextActivity(getActivity(), HomeMainFragment.this, media, MEDIA_CAPTION_EDITED);
        }

        @Override
        public void delete(final Media media) {
            Dlog.d(CLASS_NAME, "MediaActionProvider.delete: " + media, true);

            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.deleting_media_item,
                    Snackbar.LENGTH_SHORT).setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);

                    if (!mUndoDelete) {

                        if (mHomeFeedAdapter != null) {
                            mHomeFeedAdapter.removeItem(media);
                        }
                        // Any type other than "video" is tracked as a photo delete.
                        if (media.getType().equals("video")) {
                            GoogleAnalyticsUtils.trackThisEvent("More", "Delete", "Video");
                        } else {
                            GoogleAnalyticsUtils.trackThisEvent("More", "Delete", "Photo");
                        }

                        // Deletes the Media object directly; a failure shows an error snackbar,
                        // but the removed row stays removed.
                        media.deleteInBackground(new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                                    Snackbar.make(mSwipeLayout, R.string.dialog_cannot_delete_message, Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    super.onShown(snackbar);
                    mUndoDelete = false;
                }
            }).setAction(R.string.undo_action, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mUndoDelete = true;
                }
            }).show();
        }
    };
    private FeedActionPicker mFeedActionPicker;

    /**
     * An empty public constructor lets the framework recreate the fragment by reflection.
     */
    public HomeMainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG_METHOD_CALLS) Dlog.d(CLASS_NAME + " .onCreate()", "onCreate", true);
        super.onCreate(savedInstanceState);
        // Lets this fragment add to the options menu, which onResume redraws.
        setHasOptionsMenu(true);

        Utils.trackThisFragmentWithGA(getActivity(), this);
        // Singleton of remote switches that ad setup, loading callbacks and teardown all read; it
        // has to be set before onCreateView runs.
        mParseSwitches = ParseSwitches.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (DEBUG_METHOD_CALLS) Dlog.d(CLASS_NAME + " .onCreateView()", "onCreateView", true);

        super.onCreateView(inflater, container, savedInstanceState);

        // Built for each view so that it holds the current activity; it sends the chosen actions
        // to mMediaActionProvider.
        mFeedActionPicker = new FeedActionPicker(getActivity(), mMediaActionProvider);

        // The last two arguments ensure LayoutParams are inflated properly.
        View view = inflater.inflate(R.layout.fragment_home_main, container, false);
        mTvNoPosts = (TextView) view.findViewById(R.id.fragment_home_tv_no_feed);
        // 500 ms fades for the empty-feed message, alpha 0 to 1 for in and 1 to 0 for out.
        mTvNoPostsFadeInAnimation = Utils.setupFadeAnimation(
                500, 0f, 1f, mTvNoPosts);
        mTvNoPostsFadeOutAnimation = Utils.setupFadeAnimation(
                500, 1f, 0f, mTvNoPosts);

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.primary,
                R.color.gray,
                R.color.white,
                R.color.primary);
        // Starts the pull spinner before any load; an adapter callback or handleNoInternet turns
        // it off. It has to come after mSwipeLayout is assigned, because setInProgress
        // dereferences it.
        setInProgress(true);

        mRlProgressOverlay = (RelativeLayout) view.findViewById(R.id.fragment_home_rl_dimming_loading_overlay);
        // 300 ms fades for the dimming overlay, used by showProgressOverlay and
        // hideProgressOverlay.
        mProgressOverlayFadeIn = Utils.setupFadeAnimation(300, 0f, 1f, mRlProgressOverlay);
        mProgressOverlayFadeOut = Utils.setupFadeAnimation(300, 1f, 0f, mRlProgressOverlay);

        // The fragment is both the feed listener and the load listener, so load results arrive in
        // onFirstItemsLoaded, onMoreLoaded, onLoadException and onNoItemsFound.
        mHomeFeedAdapter = new HomeFeedAdapter(getActivity(), this, mMediaActionProvider);
        mHomeFeedAdapter.setLoadListener(this);
        // Stable ids let RecyclerView keep each row's identity across the notifyDataSetChanged
        // calls used below.
        mHomeFeedAdapter.setHasStableIds(true);

        // The first load gets true until suggested users have been selected; later reloads pass
        // whether the current user is anonymous.
        if (!Utils.hasSelectedSuggestedUsers(getActivity())) {
            mHomeFeedAdapter.initItems(true);
        } else {
            mHomeFeedAdapter.initItems(false);
        }

        // A fresh start (no bundle or no saved layout state), an unbound recycler or a running
        // load builds the list view. Only when a recycler already exists, saved layout state is
        // present and no load is running is the existing recycler kept and a new feed loaded.
        if (savedInstanceState == null || savedInstanceState.getParcelable(BUNDLE_FEED_KEY) == null ||
                mHomeFeedRecyclerView == null || mIsLoadingMore) {
            initFeedView(view);
        } else {
            loadNewFeed();
        }

        return view;
    }

    private void initFeedView(View view) {
        mHomeFeedRecyclerView = (RecyclerView) view.findViewById(R.id.rv_home_feed);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mHomeFeedRecyclerView.setLayoutManager(mLayoutManager);
        // With ads enabled and an ad unit id set, MoPub places ads at server-defined positions
        // inside the content of mHomeFeedAdapter and moves them along with content changes.
        if (mParseSwitches.areAdsEnabled() && mParseSwitches.getAdUnitId() != null) {
            ViewBinder adViewBinder = new ViewBinder.Builder(R.layout.ad_post_card)
                    .titleId(R.id.ad_post_item_tv_ad_title)
                    .textId(R.id.ad_post_item_tv_ad_description)
                    .mainImageId(R.id.ad_post_item_aiv_ad_image)
                    .iconImageId(R.id.ad_post_item_iv_ad_icon)
                    .privacyInformationIconImageId(R.id.ad_post_item_iv_ad_privacy_icon)
                    .callToActionId(R.id.ad_post_item_btn_ad_call_to_action)
                    .build();
            MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
            MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(adViewBinder);

            // An ad adapter left from a previous view is destroyed before it is replaced.
            if (mHomeFeedAdAdapter != null) {
                mHomeFeedAdAdapter.destroy();
            }
            mHomeFeedAdAdapter = new MoPubRecyclerAdapter(getActivity(), mHomeFeedAdapter, adPositioning);
            mHomeFeedAdAdapter.registerAdRenderer(adRenderer);
            mHomeFeedAdAdapter.setContentChangeStrategy(MoPubRecyclerAdapter.ContentChangeStrategy.MOVE_ALL_ADS_WITH_CONTENT);
            mHomeFeedRecyclerView.setAdapter(mHomeFeedAdAdapter);
        } else {
            mHomeFeedRecyclerView.setAdapter(mHomeFeedAdapter);
        }
        // Declares that content changes do not alter the RecyclerView's own size.
        mHomeFeedRecyclerView.setHasFixedSize(true);
        mHomeFeedRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Swipe-to-refresh works only when item 0 is the first visible row: at position 0
                // the pull is on, at position 3 it is off, so dragging up through the list is not
                // taken as a refresh.
                int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

                if (firstVisibleItemPosition > 0) {
                    mSwipeLayout.setEnabled(false);
                } else {
                    mSwipeLayout.setEnabled(true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Any scroll closes the host activity's floating action menu if it is open.
                if (getActivity() instanceof HomeMainActivity &&
                        ((HomeMainActivity) getActivity()).fabMenu != null && ((HomeMainActivity) getActivity()).fabMenu.isOpened()) {
                    ((HomeMainActivity) getActivity()).fabMenu.close(true);
                }
                if (getActivity() instanceof HomeMainActivity) {
                    int firstVisItemPos = mLayoutManager.findFirstVisibleItemPosition();
                    RecyclerView.ViewHolder holderFirstPos = recyclerView.findViewHolderForLayoutPosition(firstVisItemPos);

                    // The pinch-to-zoom hint is shown only once: the flag is saved through Utils
                    // before the hint appears, and only when the top visible row is a feed holder
                    // showing an image.
                    if (!Utils.hasShownHomeScreenPinchZoom(getActivity())) {
                        if (holderFirstPos instanceof HomeFeedViewHolder &&
                                ((HomeFeedViewHolder) holderFirstPos).mSocialMediaView.getMedia().getType().equals("image")) {
                            final View view = ((HomeFeedViewHolder) holderFirstPos).mPinchToZoomShowcase;
                            Utils.setHomeScreenPinchZoomShown(getActivity(), true);

                            // Show the pinch-to-zoom hint once, then hide it after a few seconds.
                            view.setVisibility(View.VISIBLE);
                            // Hides the hint again after 3000 ms.
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    view.setVisibility(View.GONE);
                                }
                            }, 3000L);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.checkForAppUpdates(getActivity(), true);

        getActivity().supportInvalidateOptionsMenu(); // Re-draw the options menu.

        // Returning to this screen closes a floating action menu left open.
        if (getActivity() instanceof HomeMainActivity &&
                ((HomeMainActivity) getActivity()).fabMenu != null && ((HomeMainActivity) getActivity()).fabMenu.isOpened()) {
            ((HomeMainActivity) getActivity()).fabMenu.close(true);
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        // Paired with the unregister in onPause, so upload broadcasts trigger loads only while the
        // fragment is resumed.
        localBroadcastManager.registerReceiver(mUploadDoneReceiver, new IntentFilter("ACTION_UPLOAD_DONE"));

        // Ads load on every resume with five requested assets and keywords from the remote
        // switches; the built parameters are kept for the later refreshAds calls.
        if (mParseSwitches.areAdsEnabled() && mHomeFeedAdAdapter != null && mParseSwitches.getAdUnitId() != null) {
            final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                    RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.ICON_IMAGE,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);
            mAdRequestParams = new RequestParameters.Builder()
                    .desiredAssets(desiredAssets)
                    .keywords(mParseSwitches.getAdKeywords())
                    .build();
            mHomeFeedAdAdapter.loadAds(mParseSwitches.getAdUnitId(), mAdRequestParams);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the layout manager's scroll position goes into the bundle; the feed items are not
        // saved.
        outState.putParcelable(BUNDLE_FEED_KEY, mHomeFeedRecyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // When a bundle and a recycler both exist, the scroll position is restored and the
        // existing items are rebound.
        if (mHomeFeedRecyclerView != null && savedInstanceState != null) {
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(BUNDLE_FEED_KEY);
            mHomeFeedRecyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);

            loadRestoredFeed();
        }

    }

    @Override
    public void onPause() {
        Dlog.d(CLASS_NAME + " .onPause()", "onPause", true);
        super.onPause();
        // Stops the spinner so it does not keep spinning while paused; mIsLoadingMore is left as
        // it is.
        setInProgress(false);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        localBroadcastManager.unregisterReceiver(mUploadDoneReceiver);
    }

    private void showProgressOverlay() {
        // The shown flag makes repeated calls do nothing, so each fade runs once per change; the
        // null checks cover calls made before the view exists.
        if (!mProgressOverlayShown && mRlProgressOverlay != null && mProgressOverlayFadeIn != null) {
            mProgressOverlayShown = true;
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeIn);
        }
    }

    private void hideProgressOverlay() {
        if (mProgressOverlayShown && mRlProgressOverlay != null && mProgressOverlayFadeOut != null) {
            mProgressOverlayShown = false;
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeOut);
        }
    }

    /**
     * With refresh true the adapter is cleared and reinitialised; with false it is asked for
     * loadMorePrevItems and keeps its current items. The loading flag is set before the connection
     * check and cleared again when there is no connection.
     */
    private void loadNewestItemsForFeed(boolean refresh) {
        mIsLoadingMore = true;

        if (ConnectionUtils.isConnectedToInternet(getActivity().getApplicationContext())) {
            mTvNoPosts.setVisibility(View.GONE);

            setInProgress(true);

            if (mHomeFeedAdapter != null) {
                if (refresh) {
                    mHomeFeedAdapter.removeItems();
                    // The flag is whether the current Parse user is an anonymous one.
                    mHomeFeedAdapter.initItems(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
                } else {
                    mHomeFeedAdapter.loadMorePrevItems();
                }
            }
        } else {
            mIsLoadingMore = false;
            handleNoInternet();
        }
    }

    /**
     * A full initial load that also dims the list with the progress overlay; onCreateView uses it
     * when it keeps an existing recycler.
     */
    private void loadNewFeed() {
        mIsLoadingMore = true;

        if (ConnectionUtils.isConnectedToInternet(getActivity().getApplicationContext())) {
            mTvNoPosts.setVisibility(View.GONE);

            setInProgress(true);
            showProgressOverlay();

            if (mHomeFeedAdapter != null) {
                mHomeFeedAdapter.initItems(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
            }

        } else {
            mIsLoadingMore = false;
            handleNoInternet();
        }
    }

    /**
     * Fetches nothing: it only rebinds what the adapter already holds and leaves mIsLoadingMore
     * and the spinner alone.
     */
    private void loadRestoredFeed() {
        if (ConnectionUtils.isConnectedToInternet(getActivity().getApplicationContext())) {
            mTvNoPosts.setVisibility(View.GONE);

            if (mHomeFeedAdapter != null) {
                mHomeFeedAdapter.notifyDataSetChanged();
            }
        } else {
            handleNoInternet();
        }
    }

    /**
     * Turns off every loading indicator, shows the empty message if needed, then opens the
     * no-internet dialog.
     */
    private void handleNoInternet() {
        hideProgressOverlay();
        setInProgress(false);
        showNoPostsMsgIfNeeded();
        Utils.showNoInternetDialog(getActivity());
    }

    /**
     * The message is made visible first; with no adapter or zero items it fades in, and otherwise
     * it is hidden again with a fade-out.
     */
    private void showNoPostsMsgIfNeeded() {
        mTvNoPosts.setVisibility(View.VISIBLE);

        if (mHomeFeedAdapter == null || mHomeFeedAdapter.getItemCount() < 1) {
            mTvNoPosts.startAnimation(mTvNoPostsFadeInAnimation);
        } else if (mTvNoPosts.getVisibility() == View.VISIBLE) {
            mTvNoPosts.setVisibility(View.GONE);
            mTvNoPosts.startAnimation(mTvNoPostsFadeOutAnimation);
        }
    }

    /**
     * Needs mSwipeLayout, so it may run only after onCreateView has assigned it.
     */
    private void setInProgress(boolean isInProgress) {
        mSwipeLayout.setRefreshing(isInProgress);
    }

    @Override
    public void onRefresh() {
        // A pull closes the host's floating action menu before any load starts.
        if (getActivity() != null && ((HomeMainActivity) getActivity()).fabMenu != null)
            ((HomeMainActivity) getActivity()).fabMenu.close(true);
        // A pull during a running load is ignored; otherwise it adds items without clearing the
        // list.
        if (!mIsLoadingMore) {
            loadNewestItemsForFeed(false);
        }
    }

    /**
     * Shows the item's row as returned at once and again once it is refetched. If the fetch fails,
     * the whole list is rebound instead.
     */
    private <T extends ParseObject> void showAndRefetch(T item) {
        mHomeFeedAdapter.itemChanged(item);
        item.fetchInBackground(new GetCallback<T>() {
            @Override
            public void done(T fetched, ParseException e) {
                // onDestroy nulls the adapter, so a fetch that finishes afterwards returns without
                // touching it.
                if (mHomeFeedAdapter == null) return;
                if (e != null) {
                    if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                    mHomeFeedAdapter.notifyDataSetChanged();
                } else {
                    mHomeFeedAdapter.itemChanged(fetched);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Dlog.d(CLASS_NAME + " .onActivityResult()", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode, DEBUG_METHOD_CALLS);
        super.onActivityResult(requestCode, resultCode, data);

        if (mHomeFeedAdapter != null) {
            // The changed object is looked up in SharedState through the "sharedStateKey" extra; a
            // key that resolves to no object leaves the list unchanged.
            switch (resultCode) {
                // These three result codes all redraw one Media row at once and again after it is
                // refetched from the server.
                case CommentActivity.RESULT_CODE_COMMENT_CREATED:
                case MEDIA_CAPTION_EDITED:
                case 1338:
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("sharedStateKey")) {
                        Media media = (Media) SharedState.get(data.getExtras().getString("sharedStateKey"));

                        // A missing extra falls back to a full rebind.
                        if (media != null) {
                            showAndRefetch(media);
                        }
                    } else {
                        mHomeFeedAdapter.notifyDataSetChanged();
                    }
                    break;
                // Same handling as above, but the shared object is a ForumThread.
                case FORUM_THREAD_EDITED:
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("sharedStateKey")) {
                        ForumThread forumThread = (ForumThread) SharedState.get(data.getExtras().getString("sharedStateKey"));

                        if (forumThread != null) {
                            showAndRefetch(forumThread);
                        }
                    } else {
                        mHomeFeedAdapter.notifyDataSetChanged();
                    }
                    break;
                case FORUM_THREAD_DELETED:
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("sharedStateKey")) {
                        ForumThread forumThread = (ForumThread) SharedState.get(data.getExtras().getString("sharedStateKey"));

                        if (forumThread != null) {
                            // Only the row is removed; no thread delete is requested here.
                            mHomeFeedAdapter.removeItem(forumThread);
                        }
                    } else {
                        mHomeFeedAdapter.notifyDataSetChanged();
                    }
                    break;
                case CommentActivity.RESULT_DELETE_MEDIA:
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("sharedStateKey")) {
                        Media media = (Media) SharedState.get(data.getExtras().getString("sharedStateKey"));

                        if (media != null) {
                            // Media deleted from the comment screen is removed from the server
                            // without a callback, and its row goes at once with no undo snackbar.
                            media.deleteInBackground();
                            mHomeFeedAdapter.removeItem(media);
                        }
                    } else {
                        mHomeFeedAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_METHOD_CALLS);

        // Detaching the listeners and nulling the adapter keeps later refresh, scroll and async
        // fetch callbacks from reaching the destroyed fragment's views.
        if (mSwipeLayout != null) {
            mSwipeLayout.setOnRefreshListener(null);
        }

        if (mHomeFeedRecyclerView != null) {
            mHomeFeedRecyclerView.clearOnScrollListeners();
        }

        if (mHomeFeedAdapter != null) {
            mHomeFeedAdapter.setLoadListener(null);
            mHomeFeedAdapter.clearAdapter();
            mHomeFeedAdapter = null;
        }

        // Destroys the ad adapter when the switches still report ads enabled with an ad unit id.
        if (mParseSwitches.areAdsEnabled() && mParseSwitches.getAdUnitId() != null && mHomeFeedAdAdapter != null) {
            mHomeFeedAdAdapter.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onFirstItemsLoaded() {
        // Ends a first load: clears the spinner, overlay and loading flag, then refreshes ads
        // against the new content when ad parameters exist.
        setInProgress(false);
        hideProgressOverlay();
        mIsLoadingMore = false;

        if (mParseSwitches.areAdsEnabled() && mHomeFeedAdAdapter != null
                && mParseSwitches.getAdUnitId() != null && mAdRequestParams != null) {
            mHomeFeedAdAdapter.refreshAds(mParseSwitches.getAdUnitId(), mAdRequestParams);
        }
    }

    @Override
    public void onMoreLoading() {
        // We don't care about this at the minute.
    }

    @Override
    public void onMoreLoaded() {
        // Same cleanup after a further page of items has arrived.
        mIsLoadingMore = false;
        setInProgress(false);
        hideProgressOverlay();

        if (mParseSwitches.areAdsEnabled() && mHomeFeedAdAdapter != null
                && mParseSwitches.getAdUnitId() != null && mAdRequestParams != null) {
            mHomeFeedAdAdapter.refreshAds(mParseSwitches.getAdUnitId(), mAdRequestParams);
        }
    }

    @Override
    public void onItemsRemoved() {
        // We don't care about this at the minute.
    }

    @Override
    public void onLoadException() {
        // A failed load clears the indicators; the empty message appears only when the adapter
        // holds no items.
        mIsLoadingMore = false;
        setInProgress(false);
        hideProgressOverlay();

        if (mHomeFeedAdapter != null && mHomeFeedAdapter.getItemCount() < 1)
            showNoPostsMsgIfNeeded();

        if (mParseSwitches.areAdsEnabled() && mHomeFeedAdAdapter != null
                && mParseSwitches.getAdUnitId() != null && mAdRequestParams != null) {
            mHomeFeedAdAdapter.refreshAds(mParseSwitches.getAdUnitId(), mAdRequestParams);
        }
    }

    @Override
    public void onNoItemsFound() {
        // Same as a failure: indicators off, empty message only for an empty list, then an ad
        // refresh.
        mIsLoadingMore = false;
        setInProgress(false);
        hideProgressOverlay();

        if (mHomeFeedAdapter != null && mHomeFeedAdapter.getItemCount() < 1)
            showNoPostsMsgIfNeeded();

        if (mParseSwitches.areAdsEnabled() && mHomeFeedAdAdapter != null
                && mParseSwitches.getAdUnitId() != null && mAdRequestParams != null) {
            mHomeFeedAdAdapter.refreshAds(mParseSwitches.getAdUnitId(), mAdRequestParams);
        }
    }

    @Override
    public void scrollToTop() {
        // Offset 0 puts item 0's top flush with the top of the list; nothing happens before the
        // view is built.
        if (mLayoutManager != null) {
            mLayoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    /**
     * Returns null before onCreateView has run and after onDestroy.
     */
    public HomeFeedAdapter getHomeFeedAdapter() {
        return mHomeFeedAdapter;
    }
}
