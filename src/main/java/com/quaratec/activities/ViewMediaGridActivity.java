/*
 * Shows the current user's liked posts as a three-column grid of square thumbnails, loaded page by
 * page from the "getUsersLikedContent" cloud function. getLikedMedia sends the creation date of
 * the last item received as a "beforeDate" cursor, marks every returned item as liked and moves
 * the cursor forward. onCreate requests the first page and installs the grid adapter. Binding the
 * last cell requests the next page, which addNewContent appends. setLoadingMore shows a
 * full-screen dimmer for the first load and a small bottom spinner for later pages, and tapping a
 * thumbnail passes its Media to CommentActivity through SharedState.
 */
package com.quaratec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ViewMediaGridActivity extends AppCompatActivity {

    private View mPbLoadingIndicator;
    private RecyclerView mRecyclerView;
    /**
     * Paging cursor: null for the first request, then the created date of the last item in the
     * latest non-empty page.
     */
    private Date mLastItemDate;
    private RelativeLayout mRlOverlay;
    /**
     * Becomes true once any request has finished, which switches later loading indicators to the
     * small spinner.
     */
    private boolean mFirstLoadingDone;
    /**
     * -1 means the cell size is not computed yet; setMultiColumnView fills it once from the screen
     * width.
     */
    private int mMultiColumnSquareImageSize = -1;
    private final int COLUMN_COUNT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_media_grid);
        mRecyclerView = (RecyclerView) findViewById(R.id.activity_view_media_grid_grid);
        mRlOverlay = (RelativeLayout) findViewById(R.id.view_media_rl_screen_dimmer);
        mPbLoadingIndicator = findViewById(R.id.view_media_pb_screen_dimmer_pb);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.back_arrow);
            ab.setTitle("Posts You Like");
        }

        getLikedMedia(new FunctionCallback<List<Media>>() {
            @Override
            public void done(List<Media> mediaList, ParseException e) {
                // On error only the stack trace is printed and no adapter is set. A successful
                // call with a null list still installs an adapter, whose getItemCount then returns
                // 0.
                if (e == null) {
                    mRecyclerView.setLayoutManager(new GridLayoutManager(ViewMediaGridActivity.this, COLUMN_COUNT));
                    mRecyclerView.setAdapter(new MultiColumnMediaGrid(mediaList));
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getLikedMedia(@NonNull final FunctionCallback<List<Media>> callback) {
        HashMap<String, Object> params = new HashMap<>();
        // The first request sends no beforeDate and so asks for the newest page.
        if (mLastItemDate != null) {
            params.put("beforeDate", mLastItemDate);
        }
        setLoadingMore(true);
        ParseCloud.callFunctionInBackground("getUsersLikedContent", params, new FunctionCallback<List<Media>>() {
            @Override
            public void done(List<Media> likedMedia, ParseException e) {
                // The cursor moves only on a non-empty successful page; an empty or failed page
                // leaves it unchanged.
                if (e == null && likedMedia != null && likedMedia.size() > 0) {
                    for (int i = 0; i < likedMedia.size(); i++) {
                            likedMedia.get(i).setLikeStatus(true);
                    }
                    // Example: if a page of 12 ends with an item created at time T, the next
                    // request sends beforeDate = T.
                    mLastItemDate = likedMedia.get(likedMedia.size() - 1).getCreatedAt();
                }

                // The caller's callback runs before the loading indicator is hidden and
                // mFirstLoadingDone is set.
                callback.done(likedMedia, e);
                setLoadingMore(false);
            }
        });
    }

    private void setLoadingMore(boolean isLoading) {
        if (isLoading) {
            // This runs only while the overlay is clickable, and it turns clickability off, so the
            // switch to a transparent, pass-through overlay with a 40dp spinner 20dp above the
            // bottom happens at most once, and never during the first load.
            if (mRlOverlay.isClickable() && mFirstLoadingDone) {
                mRlOverlay.setBackgroundColor(ContextCompat.getColor(ViewMediaGridActivity.this, R.color.no_background));
                mRlOverlay.setClickable(false);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Utils.dpToPx(40), Utils.dpToPx(40));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.setMargins(0, 0, 0, Utils.dpToPx(20));
                mPbLoadingIndicator.setLayoutParams(layoutParams);
            }
            mRlOverlay.setVisibility(View.VISIBLE);
        } else {
            // Any finished request, successful or not, counts as the first load being done.
            mFirstLoadingDone = true;
            mRlOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.trackThisScreen("Settings_Posts_You've_Liked");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Utils.trackThisEventWithGA(this, getString(R.string.ga_category_posts_you_like), getString(R.string.ga_action_click), getString(R.string.ga_label_back));
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class MultiColumnMediaGrid extends RecyclerView.Adapter<MultiColumnMediaGrid.ViewHolder> {

        private List<Media> mMediaList;
        /**
         * True while a page request is running; it stays true after an empty or failed page, which
         * stops any further paging.
         */
        private boolean mLoadingOrNoMoreContent = false;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView mIvThumbnail;
            private final FrameLayout mFlContainer;
            public final ImageView mIvVideoIndicator;
            private Media mBoundMedia;

            public ViewHolder(View view) {
                super(view);
                mFlContainer = (FrameLayout) view.findViewById(R.id.multi_column_item_fl_container);
                mIvThumbnail = (ImageView) view.findViewById(R.id.multi_column_item_iv_thumbnail);
                mIvVideoIndicator = (ImageView) view.findViewById(R.id.multi_column_item_iv_video_indicator);
            }

            /**
             * A null media leaves the thumbnail without a click action; init has already cleared
             * it.
             */
            public void setMediaClickListener(final Media media) {
                if (media != null) {
                    mIvThumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ViewMediaGridActivity.this.getApplicationContext(), CommentActivity.class);
                            // SharedState.put returns a key, which is sent under "sharedStateKey",
                            // the same extra name ViewLikesActivity reads its Media from.
                            intent.putExtra("sharedStateKey", SharedState.put(media));
                            startActivity(intent);
                        }
                    });
                }
            }

            public void init(final Media media) {
                // The holder is cleared first. The click listener and images are set after the
                // fetch completes, only if the holder is still bound to this media. A null
                // result leaves the holder cleared.
                mBoundMedia = media;
                mIvThumbnail.setOnClickListener(null);
                Glide.with(getApplicationContext())
                        .load("")
                        .into(mIvThumbnail);
                mIvVideoIndicator.setVisibility(View.GONE);
                media.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        Media m = (Media) parseObject;
                        if (m != null && mBoundMedia == media) {
                            setMediaClickListener(m);
                            if (m.getThumbnail() != null && m.getThumbnail().getUrl() != null) {
                                Glide.with(getApplicationContext())
                                        .load(m.getThumbnail().getUrl())
                                        .into(mIvThumbnail);
                            } else {
                                Glide.with(getApplicationContext())
                                        .load("")
                                        .into(mIvThumbnail);
                            }
                            if (m.getType() != null) {
                                // Only the type "video" shows the play indicator; any other type
                                // hides it.
                                mIvVideoIndicator.setVisibility(m.getType().equals("video") ? View.VISIBLE : View.GONE);
                            } else {
                                mIvVideoIndicator.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }

        public MultiColumnMediaGrid(List<Media> mediaList) {
            this.mMediaList = mediaList;
        }

        public void addNewContent(List<Media> mediaList) {
            // Example: with 24 items and a page of 12, the old size 24 is the start, so rows 24 to
            // 35 are announced as inserted.
            int nameListSize = mMediaList.size();
            mMediaList.addAll(mediaList);
            notifyItemRangeInserted(nameListSize, mediaList.size());
        }

        @Override
        public MultiColumnMediaGrid.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.multi_column_item, parent, false);
            return new MultiColumnMediaGrid.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MultiColumnMediaGrid.ViewHolder holder, int position) {
            final Media m = mMediaList.get(position);
            // Every cell is sized and padded by position before its content is set.
            setMultiColumnView(holder.mFlContainer, position);

            if (m == null) {
                // Clearing mBoundMedia makes any fetch still pending from an earlier binding of
                // this holder drop its result.
                holder.mBoundMedia = null;
                Glide.with(ViewMediaGridActivity.this.getApplicationContext())
                        .load("")
                        .into(holder.mIvThumbnail);
                holder.mIvVideoIndicator.setVisibility(View.GONE);
            } else {
                holder.init(m);
                // Load the next page when the last item is bound
                if (!mLoadingOrNoMoreContent && position == getItemCount() - 1) {
                    mLoadingOrNoMoreContent = true;
                    getLikedMedia(new FunctionCallback<List<Media>>() {
                        @Override
                        public void done(List<Media> mediaList, ParseException e) {
                            // A null, empty or failed page leaves mLoadingOrNoMoreContent true, so
                            // paging stops for the life of this adapter.
                            if (mediaList != null && mediaList.size() != 0) {
                                addNewContent(mediaList);
                                mLoadingOrNoMoreContent = false;
                            }
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return (mMediaList != null) ? mMediaList.size() : 0;
        }
    }

    private void setMultiColumnView(View view, int position) {
        if (view != null) {
            // Gap between cells, applied as padding inside each square cell so that the three
            // cells still span the screen width.
            int STANDARD_SPACING = Utils.dpToPx(2);
            int spacingRight = STANDARD_SPACING;
            int spacingTop = 0;
            // Every row after the first gets a top gap.
            if (position >= COLUMN_COUNT) {
                spacingTop = STANDARD_SPACING;
            }
            // The last column gets no right gap. Example: position 5 gives (5+1) % 3 == 0, so no
            // right gap, and since 5 >= 3 it has a top gap.
            if (((position + 1) % COLUMN_COUNT) == 0) {
                spacingRight = 0;
            }
            if (mMultiColumnSquareImageSize == -1) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // Integer division truncates before rounding, so a 1081px-wide screen gives 360px
                // cells.
                mMultiColumnSquareImageSize = Math.round(displayMetrics.widthPixels / COLUMN_COUNT);
            }

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Width and height are equal, so each cell is a square one third of the screen width.
            layoutParams.width = mMultiColumnSquareImageSize;
            layoutParams.height = mMultiColumnSquareImageSize;

            view.setLayoutParams(layoutParams);
            view.setPadding(0, spacingTop, spacingRight, 0);
        }
    }
}
