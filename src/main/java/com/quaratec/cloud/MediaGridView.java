/*
 * Shows media thumbnails in a three-column grid and pages more in as the user scrolls. Each show*
 * method installs a new adapter: a fixed caller list, pages of latest media from a cloud call, a
 * Stream driven by a Parse query (one user's media or a hashtag search), or media a user is tagged
 * in from a cloud function. The paging adapters start loading in their constructors and ask for
 * the next page when the last position is bound; mIsLoading and mHasMore keep requests from
 * overlapping or running past the end. New items are appended and announced with
 * notifyItemRangeInserted. The single Listener set on the view gets load, empty, paging and click
 * events from whichever adapter is active; MediaHolder fills each square MediaGridItem cell.
 */
package com.quaratec.cloud;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MediaGridView extends RecyclerView {
    /**
     * Used as the log tag prefix in LatestAdapter.loadMore.
     */
    public static final String CLASS_NAME = MediaGridView.class.getSimpleName();

    public static final boolean DEBUG_THIS = false;
    /**
     * Always false, whatever DEBUG_THIS is, because the expression starts with a literal false.
     */
    public static final boolean DEBUG_METHOD_CALLS = false && DEBUG_THIS;

    /**
     * Page size for the Stream-based adapters, the tagged adapter and the "limit" sent by
     * TaggedInMediaStream; a page of a different size (rules vary per adapter) ends paging.
     */
    public final int QUERY_SET_SIZE = 15;

    /**
     * Shared by every adapter and read when each event fires, so it may be set before or after a
     * show* call; while null, events are dropped.
     */
    private Listener mListener;
    private GridLayoutManager manager;
    /**
     * Read only in initialize, during construction, so a later change leaves the existing
     * GridLayoutManager at its original column count.
     */
    protected int column_count = 3;

    /**
     * Kept for MediaHolder, which hands it to Glide when loading thumbnails.
     */
    private Context mContext;

    public MediaGridView(Context context) {
        super(context);
        initialize(context, null);
    }

    public MediaGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public MediaGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Every constructor ends here, so each instance gets a GridLayoutManager with column_count
     * columns (3 by default).
     */
    private void initialize(Context context, AttributeSet attrs) {
        mContext = context;
        manager = new GridLayoutManager(context, column_count);
        setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * The list is held by reference, not copied; a null list shows zero items.
     */
    public void showMediaList(List<Media> trending) {
        show(new MediaListAdapter(trending));
    }

    /**
     * Each call builds a fresh adapter whose constructor at once requests the first page from
     * offset 0.
     */
    public void showLatest() {
        show(new LatestAdapter());
    }

    /**
     * The hashtag is matched as a substring of each caption by the query built in
     * HashtagMediaQueryFactory.
     */
    public void showHashtags(String hashtag) {
        show(new MediaQueryAdapter(getContext(), new HashtagMediaQueryFactory(hashtag)));
    }

    public void showAll(ParseUser user) {
        show(new MediaQueryAdapter(getContext(), new MediaQueryFactory(user)));
    }

    public void showTaggedIn(ParseUser user) {
        show(new TaggedMediaAdapter(getContext(), new TaggedInMediaStream(user)));
    }

    /**
     * Reports zero items, so RecyclerView never asks it to create or bind a holder.
     */
    public void showEmpty() {
        show(new Adapter() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }

        });
    }

    /**
     * Replacing the adapter drops the old one's items from view; the paging adapters fill in later
     * through their own insert notifications.
     */
    private void show(Adapter adapter) {
        setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    /**
     * Pages through CloudManager.invokeLatest, using the current list size as the offset, and
     * keeps every loaded item in mLatestList.
     */
    class LatestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Media> mLatestList = new ArrayList<>();

        /**
         * mIsLoading blocks a second request while one is in flight; mHasMore is cleared after a
         * short page or a failure and is never set again.
         */
        private volatile boolean mHasMore;
        private volatile boolean mIsLoading;
        /**
         * Its own page size of 30, separate from QUERY_SET_SIZE.
         */
        private final int QUERY_SIZE_FOR_LATEST = 30;

        public LatestAdapter() {
            mHasMore = true;
            mIsLoading = false;

            loadMore();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            return new MediaHolder(new MediaGridItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Binding the last item triggers the next page; for example, after a first page of 30,
            // binding position 29 requests from offset 30, and loadMore's guard turns repeat binds
            // into no-ops.
            if(position == mLatestList.size() - 1) {
                loadMore();
            }

            // Always true, since onCreateViewHolder only ever returns MediaHolder.
            if (holder instanceof MediaHolder) {
                ((MediaHolder) holder).setMedia(mLatestList.get(position));

                ((MediaHolder) holder).mThumbnailImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onMediaClicked(mLatestList.get(position), position);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mLatestList.size();
        }

        /**
         * Tags the last position as type 1; onCreateViewHolder ignores the type, so both types get
         * the same MediaGridItem cell, though RecyclerView pools them apart.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == mLatestList.size() - 1) {
                return 1;
            }

            return 0;
        }

        private void loadMore() {
            // Fires onMediaLoadingMore before the request and onMediaLoadingMoreDone in its
            // callback, on success and failure alike.
            if(!mIsLoading && mHasMore) {
                if (mListener != null) {
                    mListener.onMediaLoadingMore();
                }

                mIsLoading = true;

                CloudManager.invokeLatest(mLatestList.size(), QUERY_SIZE_FOR_LATEST, new FunctionCallback<Object>(){
                    @Override
                    public void done(Object result, ParseException error) {
                        if(error == null && result != null) {
                            // The result is cast to a list and each element to Media; an element
                            // of another type would throw ClassCastException inside the callback.
                            List<Object> list = (List<Object>)result;
                            List<Media> mediaList = new ArrayList<>();

                            Dlog.d(CLASS_NAME + " .loadMore()", "syncLatest items = " + list.size(), DEBUG_THIS);

                            // A page shorter than 30, say 12 items, is taken as the end of the
                            // data.
                            if(list.size() < QUERY_SIZE_FOR_LATEST) {
                                mHasMore = false;
                            }

                            for(Object mediaObject : list) {
                                mediaList.add((Media) mediaObject);
                            }

                            mLatestList.addAll(mediaList);
                            mIsLoading = false;
                            // The start is computed after addAll: 30 items plus 12 new gives size
                            // 42, so the insert covers positions 30 to 41.
                            notifyItemRangeInserted(mLatestList.size() - mediaList.size(), mediaList.size());
                        }
                        else {
                            // An error or null result ends paging for good on this adapter, and
                            // nothing is inserted.
                            mIsLoading = false;
                            mHasMore = false;
                        }

                        if (mListener != null) {
                            mListener.onMediaLoadingMoreDone();
                        }
                    }
                });
            }
        }

    }

    /**
     * Displays a Stream<Media>, whose query comes from a subclass's getQuery, such as
     * MediaQueryFactory or HashtagMediaQueryFactory.
     */
    class MediaQueryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Stream<Media> mStream;

        private volatile boolean mHasMore;
        private volatile boolean mIsLoading;

        public MediaQueryAdapter(Context context, Stream<Media> stream) {
            mStream = stream;

            mHasMore = true;
            // Starts as loading, so a bind-triggered loadMore can't overlap the initial sync.
            mIsLoading = true;

            // Load our initial amount of data
            mStream.sync(QUERY_SET_SIZE, false, new Stream.Callback() {
                @Override
                public void done(int before, int after, Exception e) {
                    mIsLoading = false;
                    // When before is 0, onMediaLoaded is not fired even if items arrived.
                    if (before > 0) {
                        // We had previous data, report we have new data.
                        if (mListener != null) {
                            mListener.onMediaLoaded();
                        }
                    }

                    // Any count other than a full page of 15 stops paging, including 7, 0 and -1.
                    if (after != QUERY_SET_SIZE) {
                        // We have no more, stop.
                        mHasMore = false;
                    }

                    if (after == 0) {
                        if (mListener != null) {
                            mListener.onNoMediaFound();
                        }
                    }

                    // -1 means nothing to insert; otherwise the new items are the last after
                    // entries, so with size 15 and after 15 the insert starts at 0.
                    if (after != -1) {
                        notifyItemRangeInserted(mStream.size() - after, after);
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            return new MediaHolder(new MediaGridItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Reaching the last item asks for more; loadMore drops the call while a load is
            // running or paging has ended.
            if(position == mStream.size() - 1) {
                loadMore();
            }
            if (!mHasMore && holder instanceof LoadMoreViewHolder) {
                holder.itemView.setVisibility(View.GONE);
            }

            if (holder instanceof MediaHolder) {
                ((MediaHolder) holder).setMedia(mStream.get(position));

                ((MediaHolder) holder).mThumbnailImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onMediaClicked(mStream.get(position), position);
                        }
                    }
                });
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return mStream.size();
        }

        /**
         * With one item, position 0 gets type 1; otherwise the last position does, for example
         * position 14 of 15. As in the other adapters, the type does not change the cell that is
         * built.
         */
        @Override
        public int getItemViewType(int position) {
            int footer = 1;
            if (mStream.size() == 1) {
                footer = 0;
            }

            if (position == mStream.size() - footer) {
                return 1;
            }

            return 0;
        }

        /**
         * Only after == -1 stops later paging here; a short non-negative page leaves mHasMore set,
         * so reaching the end again issues another more() call.
         */
        private void loadMore() {
            if (!mIsLoading && mHasMore) {
                mIsLoading = true;

                if (mListener != null) {
                    mListener.onMediaLoadingMore();
                }

                mStream.more(QUERY_SET_SIZE, new Stream.Callback() {
                    @Override
                    public void done(int before, int after, Exception e) {
                        mIsLoading = false;
                        if (mListener != null) {
                            mListener.onMediaLoadingMoreDone();
                        }

                        if (after == -1) {
                            mHasMore = false;
                        } else {
                            try {
                                // Errors thrown while notifying are caught and passed to Dlog, so
                                // the callback never throws out.
                                notifyItemRangeInserted(mStream.size() - after, after);
                            } catch(Exception ex) {
                                Dlog.d("loadMore()", ex.getMessage(), DEBUG_THIS);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Pages media a user is tagged in through TaggedInMediaStream, which keeps all loaded items;
     * the adapter only counts and indexes into it.
     */
    class TaggedMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private volatile boolean mHasMore;
        private volatile boolean mIsLoading;

        private final TaggedInMediaStream mStream;

        public TaggedMediaAdapter(Context context, TaggedInMediaStream stream) {
            mStream = stream;
            mHasMore = true;
            mIsLoading = true;

            // With a null user the stream calls back at once with an error, which reaches the else
            // branch and onNoMediaFound.
            mStream.getMediaUserIsTaggedIn(new FunctionCallback<List<Media>>() {
                @Override
                public void done(List<Media> media, ParseException e) {
                    mIsLoading = false;
                    if(e == null && media != null) {
                        // Fewer than QUERY_SET_SIZE (15) results means the server has no more.
                        if (media.size() < QUERY_SET_SIZE) {
                            // all media fetched
                            mHasMore = false;
                        }

                        if (media.size() > 0) {
                            if (mListener != null) {
                                mListener.onMediaLoaded();
                            }

                            // The stream appends the page before calling back, so the insert
                            // starts at size minus page length: a first page of 15 fills positions
                            // 0 to 14.
                            notifyItemRangeInserted(mStream.size() - media.size(), media.size());
                        } else {
                            if (mListener != null) {
                                mListener.onNoMediaFound();
                            }
                        }
                    }
                    else {
                        // On a failed first load the listener hears onNoMediaFound rather than an
                        // error.
                        if (mListener != null) {
                            mListener.onNoMediaFound();
                        }
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            return new MediaHolder(new MediaGridItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if(position == mStream.size() - 1) {
                loadMore();
            }
            if (!mHasMore && holder instanceof LoadMoreViewHolder) {
                holder.itemView.setVisibility(View.GONE);
            }

            if (holder instanceof MediaHolder) {
                ((MediaHolder) holder).setMedia(mStream.get(position));

                ((MediaHolder) holder).mThumbnailImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onMediaClicked(mStream.get(position), position);
                        }
                    }
                });
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return mStream.size();
        }

        @Override
        public int getItemViewType(int position) {
            int footer = 1;
            if (mStream.size() == 1) {
                footer = 0;
            }

            if (position == mStream.size() - footer) {
                return 1;
            }

            return 0;
        }

        private void loadMore() {
            if (!mIsLoading && mHasMore) {
                mIsLoading = true;

                if (mListener != null) {
                    mListener.onMediaLoadingMore();
                }

                // Each call continues after the oldest item loaded so far, because the stream
                // sends the last item's creation date as beforeDate.
                mStream.getMediaUserIsTaggedIn(new FunctionCallback<List<Media>>() {
                    @Override
                    public void done(List<Media> media, ParseException e) {
                        mIsLoading = false;
                        // A failure ends paging but still sends onMediaLoadingMoreDone, so a
                        // progress indicator can be cleared.
                        if(media == null || e != null) {
                            mHasMore = false;
                            if (mListener != null) {
                                mListener.onMediaLoadingMoreDone();
                            }
                        }
                        else {
                            // Any count other than exactly 15 ends paging.
                            if (media.size() != QUERY_SET_SIZE) {
                                // no more media to load
                                mHasMore = false;
                            }

                            if (mListener != null) {
                                mListener.onMediaLoadingMoreDone();
                            }

                            try {
                                notifyItemRangeInserted(mStream.size() - media.size(), media.size());
                            } catch (Exception ex) {
                                // Insert errors are printed only when BuildConfig.DEBUG_MODE is
                                // on; otherwise they are swallowed.
                                if (BuildConfig.DEBUG_MODE) ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows a caller-supplied list with no paging and no loading events; only clicks reach the
     * listener.
     */
    class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Media> mMediaList;

        public MediaListAdapter(List<Media> mediaList) {
            mMediaList = mediaList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            return new MediaHolder(new MediaGridItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ((MediaHolder) holder).setMedia(mMediaList.get(position));

            ((MediaHolder) holder).mThumbnailImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onMediaClicked(mMediaList.get(position), position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mMediaList == null ? 0 : mMediaList.size();
        }
    }

    /**
     * Builds the query for one user's media: only items with file, medium and thumbnail set and a
     * type in HomeStream.SUPPORTED_MEDIA_TYPES, newest first, with the fromUser pointer fetched.
     */
    class MediaQueryFactory extends Stream<Media> {
        private final ParseUser mUser;

        public MediaQueryFactory(ParseUser user) {
            mUser = user;
        }

        @Override
        protected ParseQuery<Media> getQuery() {
            ParseQuery<Media> query = ParseQuery.getQuery(Media.class);
            query.whereEqualTo("fromUser", mUser);
            query.whereExists("file");
            query.whereExists("medium");
            query.whereExists("thumbnail");
            query.whereContainedIn("type", Arrays.asList(HomeStream.SUPPORTED_MEDIA_TYPES));
            query.include("fromUser");

            query.addDescendingOrder("createdAt");

            return query;
        }
    }

    class HashtagMediaQueryFactory extends Stream<Media> {
        private final String mHashtag;

        public HashtagMediaQueryFactory(String hashtag) {
            mHashtag = hashtag;
        }

        /**
         * Unions three sets, the current user's own media, media whose owner is not private and
         * media from users the current user tracks, then keeps captions containing the hashtag.
         * getCurrentUser() is dereferenced for the tracking relation, so a logged-in user is
         * required.
         */
        @Override
        protected ParseQuery<Media> getQuery() {
            // User's media
            ParseQuery<Media> userMediaQuery = ParseQuery.getQuery(Media.class);
            userMediaQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());

            // Get private users
            ParseQuery<ParseUser> privateUserQuery = ParseQuery.getQuery(ParseUser.class);
            privateUserQuery.whereEqualTo("private", true);

            // Public media
            ParseQuery<Media> publicMediaQuery = ParseQuery.getQuery(Media.class);
            publicMediaQuery.whereDoesNotMatchQuery("fromUser", privateUserQuery);

            // Users the current user is following's media
            ParseRelation<ParseUser> trackingRelation = ParseUser.getCurrentUser().getRelation("tracking");
            ParseQuery<ParseUser> trackingUserQuery = trackingRelation.getQuery();
            // Raise the max limit of followed users taken into account
            trackingUserQuery.setLimit(1000);
            // With descending updatedAt, only the 1000 most recently updated tracked users count
            // when more exist.
            trackingUserQuery.orderByDescending("updatedAt");
            ParseQuery<Media> trackingMediaQuery = ParseQuery.getQuery(Media.class);
            trackingMediaQuery.whereMatchesQuery("fromUser", trackingUserQuery);

            List<ParseQuery<Media>> mediaQueries = new ArrayList<>();
            mediaQueries.add(userMediaQuery);
            mediaQueries.add(publicMediaQuery);
            mediaQueries.add(trackingMediaQuery);

            ParseQuery<Media> hashTagMediaQuery = ParseQuery.or(mediaQueries);
            // A substring match, so a tag also matches captions containing longer tags that begin
            // with it.
            hashTagMediaQuery.whereContains("caption", mHashtag);
            hashTagMediaQuery.include("fromUser");
            hashTagMediaQuery.whereExists("file");
            hashTagMediaQuery.whereExists("medium");
            hashTagMediaQuery.whereExists("thumbnail");
            hashTagMediaQuery.whereContainedIn("type", Arrays.asList(MediaStream.SUPPORTED_MEDIA_TYPES));
            hashTagMediaQuery.addDescendingOrder("createdAt");
            return hashTagMediaQuery;
        }
    }

    public class LoadMoreViewHolder extends ViewHolder {
        public LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds one grid cell and its child views, found by id in the layout MediaGridItem inflates.
     */
    public class MediaHolder extends ViewHolder {
        private ImageView mThumbnailImageView;
        private ImageView mPlayImageView;

        private Media mMedia;
        public boolean setThemeBorder = false;
        public View v;

        public MediaHolder(View view) {
            super(view);

            v = view;
            mThumbnailImageView = (ImageView) view.findViewById(R.id.view_media_grid_item_iv_thumbnail);
            mPlayImageView = (ImageView) view.findViewById(R.id.view_media_grid_item_iv_media_type_video);
        }

        public void setMedia(Media media) {
            mMedia = media;

            // The old bitmap is cleared first so a recycled cell never shows the previous item; on
            // a null media or type the cell stays blank and the play icon, padding and background
            // keep their last state.
            mThumbnailImageView.setImageBitmap(null);

            if (media == null || media.getType() == null) {
                return;
            }

            // The play overlay appears only when the type is exactly "video".
            mPlayImageView.setVisibility(mMedia.getType().equals("video") ? View.VISIBLE : View.GONE);

            if (mMedia.getThumbnail() != null && mMedia.getThumbnail().getUrl() != null) {
                // Loads through Glide into the thumbnail view, skipping the memory cache when
                // CoPhotoApplication.PRE_ART_RUNTIME is true; with no thumbnail URL the cell stays
                // blank.
                Glide.with(mContext)
                        .load(mMedia.getThumbnail().getUrl())
                        .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                        .into(mThumbnailImageView);
            }

            // Give the item a 1dp padding
            int padding = Utils.dpToPx(1);
            // One dp on each side, converted to pixels by Utils.dpToPx, leaves a thin gap between
            // neighbouring cells.
            v.setPadding(padding, padding, padding, padding);

            // Reset drawable back to the normal background
            v.setBackgroundResource(R.drawable.grid_item_normal_background);
        }
    }

    /**
     * onMediaLoaded and onNoMediaFound follow a first load; onMediaLoadingMore and
     * onMediaLoadingMoreDone bracket page requests; onMediaClicked carries the item and its
     * bind-time position.
     */
    public interface Listener {
        void onMediaLoaded();

        void onMediaClicked(Media media, int position);

        void onNoMediaFound();

        void onMediaLoadingMore();

        void onMediaLoadingMoreDone();
    }

    /**
     * May be called at any time; passing null silences all adapter events.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Inflates view_media_grid_item into itself (attachToRoot true), so MediaHolder's findViewById
     * calls find the child views.
     */
    class MediaGridItem extends RelativeLayout {
        public MediaGridItem(Context context) {
            super(context);
            initialize(context);
        }

        public MediaGridItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            initialize(context);
        }

        public MediaGridItem(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initialize(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec for both dimensions measures the cell as a square as wide as
            // its column.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

        private void initialize(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.view_media_grid_item, this, true);
        }
    }

    /**
     * A centred black "Loading..." label on white, measured square like the grid cells.
     */
    class LoadingMore extends TextView {
        public LoadingMore(Context context) {
            super(context);
            initialize(context);
        }

        public LoadingMore(Context context, AttributeSet attrs) {
            super(context, attrs);
            initialize(context);
        }

        public LoadingMore(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initialize(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Same square measuring as MediaGridItem: the width spec is used for the height too.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

        private void initialize(Context context) {
            setTextColor(context.getResources().getColor(R.color.black));
            setBackgroundColor(context.getResources().getColor(R.color.white));
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            setText("Loading...");
        }
    }

    /**
     * Holds every page fetched so far in mMediaList; each cloud call returns just one page, which
     * is appended here before the caller's callback runs.
     */
    class TaggedInMediaStream {
        private final ParseUser mUser;
        private List<Media> mMediaList;

        public TaggedInMediaStream(ParseUser user) {
            mUser = user;
        }

        /**
         * Sends userId and limit QUERY_SET_SIZE, plus beforeDate set to the createdAt of the last
         * stored item once a page exists, so each call picks up where the last left off.
         */
        public void getMediaUserIsTaggedIn(@NonNull final FunctionCallback<List<Media>> callback) {
            if (mUser == null) {
                // Reports a missing user through the callback, synchronously, with
                // OBJECT_NOT_FOUND instead of throwing.
                callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND, "User object null"));
            } else {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", mUser.getObjectId());
                params.put("limit", QUERY_SET_SIZE);

                if (mMediaList != null) {
                    Date from = mMediaList.get(mMediaList.size() - 1).getCreatedAt();
                    params.put("beforeDate", from);
                }

                ParseCloud.callFunctionInBackground("getMediaUserTaggedIn", params, new FunctionCallback<HashMap<String, List<Media>>>() {
                    @Override
                    public void done(HashMap<String, List<Media>> result, ParseException e) {
                        if (e == null) {
                            if (result != null) {
                                if (mMediaList == null) {
                                    // The first page's list becomes the backing list itself; later
                                    // pages are added to it.
                                    mMediaList = result.get("results");
                                } else {
                                    mMediaList.addAll(result.get("results"));
                                }
                                // The callback gets only the new page while size() reports the
                                // running total; the adapters rely on this to compute insert
                                // positions.
                                callback.done(result.get("results"), null);
                            } else {
                                // A null result is reported as an empty page and leaves the stored
                                // list untouched.
                                callback.done(new ArrayList<Media>(), null);
                            }
                        }
                        else {
                            callback.done(null, e);
                        }
                    }
                });
            }
        }

        public int size() {
            // Zero until the first successful page arrives.
            return mMediaList != null ? mMediaList.size() : 0;
        }

        public Media get(int index) {
            // Out-of-range or pre-load indexes return null rather than throwing;
            // MediaHolder.setMedia shows a blank cell for null.
            if (mMediaList == null || index >= mMediaList.size() || index < 0) {
                return null;
            }

            return mMediaList.get(index);
        }
    }
}
