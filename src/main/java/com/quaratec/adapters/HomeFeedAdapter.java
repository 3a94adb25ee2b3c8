/*
 * Feeds a RecyclerView with a mixed home feed held in its own HomeFeed instance: media cards,
 * forum thread cards and a card of three suggested users, with a suggested variant for both media
 * and threads. HomeFeed reports each data change back through the FeedChangeListener callbacks
 * here. Those callbacks turn it into RecyclerView notify calls and pass the event on to one
 * optional HomeFeedListener. Binding asks HomeFeed for the object at a position and fills the
 * holder's views. When the bound position comes within LOAD_MORE_THRESHOLD of the end, it requests
 * the next page once, until onMoreLoaded clears the in-flight flag. The activity and fragment are
 * held weakly, and detaching from the RecyclerView drops the action provider and listener.
 */
package com.quaratec.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.feed.HomeFeed;
import com.quaratec.utility.FeedActionPicker;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.quaratec.widget.HomeFeedForumThreadViewHolder;
import com.quaratec.widget.HomeFeedSuggestedUserViewHolder;
import com.quaratec.widget.HomeFeedViewHolder;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Basic recycler view adapter for the home feed.
 */
public class HomeFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements HomeFeed.FeedChangeListener {

    public static final String CLASS_NAME = HomeFeedAdapter.class.getSimpleName();

    //if user scrolls to n items away from the end of feed load more items
    public static final int LOAD_MORE_THRESHOLD = 6;

    //debug
    public static final boolean DEBUG_THIS = BuildConfig.DEBUG_MODE && false;

    public static final boolean DEBUG_METHOD_CALLS = BuildConfig.DEBUG_MODE && false;

    /**
     * View type codes returned by HomeFeed.getViewTypeForPosition and switched on in
     * onCreateViewHolder; the codes are only compared, and the numbering has gaps.
     */
    public static final int VIEW_TYPE_MEDIA = 0;
    public static final int VIEW_TYPE_FORUM_THREAD = 1;
    public static final int VIEW_TYPE_AD = 2; // did not implement yet

    /**
     * A suggested-users card holds three users at once and is bound from a map rather than from a
     * single feed object.
     */
    public static final int VIEW_TYPE_SUGGESTED_USERS = 3;
    public static final int VIEW_TYPE_SUGGESTED_ = 4; // not set yet
    public static final int VIEW_TYPE_SUGGESTED_FORUM_THREAD = 5;
    /**
     * Suggested media shares the media layout and holder class with VIEW_TYPE_MEDIA; only the last
     * holder constructor argument differs.
     */
    public static final int VIEW_TYPE_SUGGESTED_MEDIA = 7;

    /**
     * Weak references keep the adapter from holding the activity and fragment alive; each use
     * calls get() at that moment.
     */
    private WeakReference<Activity> mActivity;
    private WeakReference<Fragment> mFragment;
    /**
     * Passed to each FeedActionPicker built when an action button is clicked; clearAdapter sets it
     * to null.
     */
    private FeedActionPicker.MediaActionProvider mMediaActionProvider;

    /**
     * Created in the constructor and never replaced, so every position, count and view type in
     * this adapter refers to this one feed.
     */
    private HomeFeed mHomeFeedData = null;
    /**
     * Optional outward listener; each forward checks it for null, so events arriving before
     * setLoadListener or after clearAdapter are dropped.
     */
    private HomeFeedListener mHomeFeedListener = null;

    /**
     * Guards the automatic next-page request in onBindViewHolder so repeated binds near the end
     * ask only once; it is set there and cleared only in onMoreLoaded, while loadMoreItems neither
     * sets nor reads it.
     */
    private boolean mIsLoadingMore = false;

    /**
     * Asks HomeFeed for the following page; nothing is returned, and the result arrives later
     * through the listener callbacks such as onMoreLoaded.
     */
    public void loadMoreItems() {
        mHomeFeedData.getNextSet();
    }

    /**
     * Starts the first load, passing the flag on to HomeFeed; like the other loaders it returns
     * nothing and relies on HomeFeed calling back.
     */
    public void initItems(boolean getSuggestedUsers) {
        mHomeFeedData.getFirstSet(getSuggestedUsers);
    }

    /**
     * Requests the page before the current one, again with results reported only through the
     * callbacks.
     */
    public void loadMorePrevItems() {
        mHomeFeedData.getPrevSet();
    }


    public HomeFeedAdapter(Activity activity,
                           Fragment fragment,
                           FeedActionPicker.MediaActionProvider mediaActionProvider) {

        mActivity = new WeakReference<>(activity);
        mFragment = new WeakReference<>(fragment);

        mHomeFeedData = new HomeFeed();
        mMediaActionProvider = mediaActionProvider;

        // Registering here routes HomeFeed's data changes into the notify calls below; without it
        // the RecyclerView would never learn of loaded items.
        mHomeFeedData.setFeedChangeListener(this);

    }

    /**
     * Once the RecyclerView lets go of the adapter, clearAdapter drops the action provider and
     * outward listener, so later HomeFeed callbacks are no longer passed outside.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        clearAdapter();
    }

    /**
     * Leaves the feed data and the weak references untouched; only the outward links are cut.
     */
    public void clearAdapter() {
        mMediaActionProvider = null;
        mHomeFeedListener = null;
    }

    /**
     * Only forwards the event; no item change is notified, because nothing has been inserted yet.
     */
    @Override
    public void onMoreLoading() {
        if (mHomeFeedListener != null) {
            mHomeFeedListener.onMoreLoading();
        }
    }

    @Override
    public void onMoreLoaded(int position, int nItemsLoaded) {

        // Clearing the flag first lets the next bind near the new end request another page.
        mIsLoadingMore = false;

        // A single item landing at position 0 is treated as a whole refresh instead of an insert.
        if (position == 0 && nItemsLoaded == 1) {
            notifyDataSetChanged();

        } else {

            // Each loaded item is announced one at a time, with the position advanced after each
            // call: position 20 with 3 items notifies inserts at 20, 21 and 22. This assumes
            // HomeFeed placed the block contiguously from that position.
            for (int i = 0; i < nItemsLoaded; i++) {
                notifyItemInserted(position++);
            }
        }

        if (mHomeFeedListener != null) {
            mHomeFeedListener.onMoreLoaded();
        }
    }

    /**
     * Announces one insertion and reports it outward as onMoreLoaded; unlike onMoreLoaded, it
     * leaves mIsLoadingMore as it is.
     */
    @Override
    public void onOneItemLoaded(int position) {
        notifyItemInserted(position);
        if (mHomeFeedListener != null) {
            mHomeFeedListener.onMoreLoaded();
        }
    }

    /**
     * The given position is not used; the whole list is refreshed instead of a single removal.
     */
    @Override
    public void onItemRemoved(int positionOfRemovedItem) {
        notifyDataSetChanged();
    }

    /**
     * Rebinds only the changed position, which reruns onBindViewHolder for it.
     */
    @Override
    public void onItemChanged(int positionOfMedia) {
        notifyItemChanged(positionOfMedia);
    }


    @Override
    public void onLoadException() {
        if (mHomeFeedListener != null) {
            mHomeFeedListener.onLoadException();
        }
    }

    @Override
    public void onNoItemsFound() {
        if (mHomeFeedListener != null) {
            mHomeFeedListener.onNoItemsFound();
        }
    }

    /**
     * Refreshes every row before telling the listener, so the listener sees the adapter already
     * updated.
     */
    @Override
    public void onItemsRemoved() {
        notifyDataSetChanged();
        if (mHomeFeedListener != null) {
            mHomeFeedListener.onItemsRemoved();
        }
    }

    /**
     * Same order as onItemsRemoved: full refresh first, then the listener.
     */
    @Override
    public void onFirstItemsLoaded() {
        notifyDataSetChanged();
        if (mHomeFeedListener != null) {
            mHomeFeedListener.onFirstItemsLoaded();
        }
    }

    /**
     * Passes the request straight through; the adapter itself has no access to the scroll
     * position.
     */
    @Override
    public void scrollToTop() {
        if (mHomeFeedListener != null) {
            mHomeFeedListener.scrollToTop();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setLoadListener(HomeFeedListener homeFeedListener) {
        mHomeFeedListener = homeFeedListener;
    }

    /**
     * Outward events a host can receive; each mirrors the HomeFeed callback of the same name,
     * except that a single-item load is also reported as onMoreLoaded.
     */
    public interface HomeFeedListener {
        void onMoreLoading();

        void onMoreLoaded();

        void onLoadException();

        void onNoItemsFound();

        void onItemsRemoved();

        void onFirstItemsLoaded();

        void scrollToTop();

    }

    /**
     * Inflates the card layout for the view type and wraps it in the matching holder, passing the
     * activity and fragment read from the weak references at creation time.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(mActivity.get());

        // Each case leaves this labelled block with break itemView, which ends the switch and the
        // block together before the return.
        itemView:
        {

            switch (viewType) {

                case VIEW_TYPE_MEDIA: {
                    View mediaCard = FontUtil.inflate(inflater, R.layout.media_post_card, viewGroup, false);
                    viewHolder = new HomeFeedViewHolder(mActivity.get(), mFragment.get(), mediaCard, false);
                    break itemView;
                }
                case VIEW_TYPE_FORUM_THREAD: {
                    View threadCard = FontUtil.inflate(inflater, R.layout.forum_thread_post_card, viewGroup, false);
                    viewHolder = new HomeFeedForumThreadViewHolder(mActivity.get(), mFragment.get(), threadCard, false);
                    break itemView;
                }
                case VIEW_TYPE_AD: {
                    viewHolder = null;
                    break itemView;
                }

                case VIEW_TYPE_SUGGESTED_USERS: {
                    View suggestedUserCards = FontUtil.inflate(inflater, R.layout.suggested_user_post_card, viewGroup, false);
                    viewHolder = new HomeFeedSuggestedUserViewHolder(mActivity.get(), mFragment.get(), suggestedUserCards);
                    break itemView;
                }
                // Suggested media reuses the regular media layout and holder class; the true last
                // argument is all that separates it from VIEW_TYPE_MEDIA.
                case VIEW_TYPE_SUGGESTED_MEDIA: {
                    View mediaCard = FontUtil.inflate(inflater, R.layout.media_post_card, viewGroup, false);
                    viewHolder = new HomeFeedViewHolder(mActivity.get(), mFragment.get(), mediaCard, true);
                    break itemView;
                }
                // Same pattern for threads: forum_thread_post_card with true instead of false.
                case VIEW_TYPE_SUGGESTED_FORUM_THREAD: {
                    View threadCard = FontUtil.inflate(inflater, R.layout.forum_thread_post_card, viewGroup, false);
                    viewHolder = new HomeFeedForumThreadViewHolder(mActivity.get(), mFragment.get(), threadCard, true);
                    break itemView;
                }

                // Any type code without its own case, such as 4, gets a regular media card.
                default: {
                    View mediaCard = FontUtil.inflate(inflater, R.layout.media_post_card, viewGroup, false);
                    viewHolder = new HomeFeedViewHolder(mActivity.get(), mFragment.get(), mediaCard, false);
                    break itemView;
                }
            }

        } // end itemView:
        return viewHolder;
    }


    /**
     * Dispatches on the holder's class rather than the view type, and reads the holder's
     * isSuggestedContent flag to choose which HomeFeed getter serves the position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder != null) {

            if (viewHolder instanceof HomeFeedViewHolder) {
                setupMediaViewHolder(viewHolder, position, ((HomeFeedViewHolder) viewHolder).isSuggestedContent);
            } else if (viewHolder instanceof HomeFeedForumThreadViewHolder) {
                setupForumThreadViewHolder(viewHolder, position, ((HomeFeedForumThreadViewHolder) viewHolder).isSuggestedContent);
            } else if (viewHolder instanceof HomeFeedSuggestedUserViewHolder) {
                setupSuggestedUserViewHolder(viewHolder, position);
            }

            //if we are near the end, load more items
            if (((position + LOAD_MORE_THRESHOLD) >= getItemCount()) && (!mIsLoadingMore) && getItemCount() > LOAD_MORE_THRESHOLD) {
                // The condition fires when the bound position is within LOAD_MORE_THRESHOLD of the
                // end, no page is in flight and the feed holds more than the threshold. With 30
                // items, binding position 24 gives 30 >= 30 and requests a page, while position 23
                // gives 29 and does not. A feed of 6 or fewer items never triggers it from here.
                mIsLoadingMore = true;
                // Calls HomeFeed directly instead of loadMoreItems; the flag set above is what
                // keeps later binds from repeating the request.
                mHomeFeedData.getNextSet();
            }

        }
    }

    /**
     * Fills a thread card in a fixed order. It picks the regular or suggested thread for the
     * position and wires the action button. It then shows the owner's name, date and avatar, the
     * title and text, and the counts and votes. Last, it chooses between the date and the
     * suggestion reason.
     */
    private void setupForumThreadViewHolder(RecyclerView.ViewHolder viewHolder,
                                            final int position,
                                            boolean isSuggestedThread) {

        if (viewHolder != null) {
            final HomeFeedForumThreadViewHolder mFTViewHolder = (HomeFeedForumThreadViewHolder) viewHolder;
            HashMap<String, String> metadata = null;


            final ForumThread mThread;
            // Suggested threads also carry a metadata map whose "source" entry becomes the reason
            // text below; for regular threads metadata stays null.
            if (isSuggestedThread) {
                mThread = mHomeFeedData.getSuggestedForumThread(position);
                metadata = mHomeFeedData.getSuggestedForumThreadMetaData(position);
            } else {
                mThread = mHomeFeedData.getForumThread(position);
            }

            mThread.getSelfFavoriteStatus();

            // The holder receives the thread object itself, in addition to the views filled below.
            mFTViewHolder.setForumThread(mThread);

            // setups that don't affect by item
            mFTViewHolder.mSocialMediaView.setTagEditing(false);
            // Tag editing is switched off and gestures are bound again on every bind, since a
            // recycled holder may arrive from any earlier row.
            mFTViewHolder.mSocialMediaView.setupGestures(mActivity.get());

            // Thread cards always hide the location view.
            mFTViewHolder.mTvLocation.setVisibility(View.GONE);

            // Final copies let the click listener capture this bind's thread and holder; a later
            // rebind installs a new listener in its place.
            final ForumThread finalMThread = mThread;
            final RecyclerView.ViewHolder finalViewHolder = viewHolder;
            mFTViewHolder.mIbAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker is built per click, so it uses the activity and provider as they
                    // are at click time.
                    FeedActionPicker actionPicker = new FeedActionPicker(mActivity.get(), mMediaActionProvider);
                    actionPicker.launchThreadAction(finalMThread, finalViewHolder);
                }
            });


            // set using data from Thread Object
            ParseUser threadOwner = mThread.getCreator();

            if (threadOwner != null) {
                try {
                    // Parse's fetchIfNeeded loads the user's fields from the server when they are
                    // not yet available locally, and waits for the result. On a ParseException the
                    // trace is printed only in debug builds, and binding goes on with whatever the
                    // object already holds.
                    threadOwner.fetchIfNeeded();
                } catch (ParseException e) {
                    if (BuildConfig.DEBUG_MODE) {
                        e.printStackTrace();
                    }
                }
                // The date is the thread's creation time, formatted by Utils.formatDate.
                mFTViewHolder.mTvUsername.setText(threadOwner.getUsername());
                mFTViewHolder.mTvDate.setText(Utils.formatDate(mThread.getCreatedAt()));

                // A URL from the owner's "picture" file is loaded with the default avatar as
                // placeholder and cropped to a circle. Without a file or URL, the default image
                // itself is loaded as a circle.
                if (threadOwner.getParseFile("picture") != null
                        && threadOwner.getParseFile("picture").getUrl() != null) {
                    Glide.with(mActivity.get())
                            .load(threadOwner.getParseFile("picture").getUrl())
                            .placeholder(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(mFTViewHolder.mIvProfilePicture);
                } else {
                    // use the default profile pic
                    Glide.with(mActivity.get())
                            .load(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(mFTViewHolder.mIvProfilePicture);
                }
            } else {
                // With no owner, the default avatar still replaces whatever image a recycled
                // holder was showing.
                Glide.with(mActivity.get())
                        .load(R.drawable.default_profile_pic_small)
                        .transform(new GlideCircleTransform(mActivity.get()))
                        .into(mFTViewHolder.mIvProfilePicture);
            }

            // set the title if there is a title
            if (!TextUtils.isEmpty(mThread.getTitle())) {
                // Long titles are cut after three lines with an ellipsis at the end; an empty or
                // null title hides the view.
                mFTViewHolder.mTvTitleOverlay.setEllipsize(TextUtils.TruncateAt.END);
                mFTViewHolder.mTvTitleOverlay.setMaxLines(3);
                mFTViewHolder.mTvTitleOverlay.setText(mThread.getTitle());
                mFTViewHolder.mTvTitleOverlay.setVisibility(View.VISIBLE);
            } else {
                mFTViewHolder.mTvTitleOverlay.setVisibility(View.GONE);
            }

            // set the text if there is text!
            if (!TextUtils.isEmpty(mThread.getPostText())) {
                mFTViewHolder.mTvThreadText.setEllipsize(TextUtils.TruncateAt.END);
                mFTViewHolder.mTvThreadText.setMaxLines(3);
                // Tags in the post text are highlighted by Utils.highlightTags with the activity
                // as context, under the same three-line limit.
                mFTViewHolder.mTvThreadText.setText(Utils.highlightTags(
                        mThread.getPostText(),
                        mActivity.get()));

                mFTViewHolder.mTvThreadText.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared as well as hidden, so a recycled holder keeps no trace of a
                // previous thread's text.
                mFTViewHolder.mTvThreadText.setText("");
                mFTViewHolder.mTvThreadText.setVisibility(View.GONE);
            }

            // set the reply count and total votes for those overlays
            mFTViewHolder.setResponseCount(mThread.getTotalPosts());
            // Vote state and total both come from the thread; the holder decides how they are
            // drawn.
            mFTViewHolder.updateFavorites(mThread.hasCurrentUserVoted(), mThread.getTotalVotes());

            // suggested content with a reason: show the reason instead of the date
            if (((HomeFeedForumThreadViewHolder) viewHolder).isSuggestedContent) {
                // A suggested thread with a "source" reason shows that reason in place of the
                // date. Without one, or for a regular thread, the date shows and the reason hides.
                // Both views are set in every branch because holders are reused across rows.
                if ((metadata != null) && (metadata.get("source") != null)) {
                    mFTViewHolder.mTvDate.setVisibility(View.GONE);
                    mFTViewHolder.mTvSuggestedContentReason.setVisibility(View.VISIBLE);
                    mFTViewHolder.mTvSuggestedContentReason.setText((metadata.get("source")));
                } else {
                    mFTViewHolder.mTvDate.setVisibility(View.VISIBLE);
                    mFTViewHolder.mTvSuggestedContentReason.setVisibility(View.GONE);
                }
            } else {
                mFTViewHolder.mTvDate.setVisibility(View.VISIBLE);
                mFTViewHolder.mTvSuggestedContentReason.setVisibility(View.GONE);
            }

        } // end viewHolder
    }


    /**
     * Fills a media card in the same order as a thread card. It picks regular or suggested media
     * and resets the parts that do not depend on the item. It then fills date, owner, avatar and
     * locality, wires the action button, and chooses between date and reason.
     */
    private void setupMediaViewHolder(RecyclerView.ViewHolder viewHolder, final int position, boolean isSuggestedMedia) {

        if (viewHolder != null) {
            HomeFeedViewHolder mMViewHolder = (HomeFeedViewHolder) viewHolder;

            HashMap<String, String> metadata = null;

            final Media mMedia;
            if (isSuggestedMedia) {
                mMedia = mHomeFeedData.getSuggestedMedia(position);
                // The metadata map for the position supplies the "source" entry used as the reason
                // text below.
                metadata = mHomeFeedData.getSuggestedForumThreadMetaData(position);
            } else {
                mMedia = mHomeFeedData.getMedia(position);
            }

            mMViewHolder.setMedia(mMedia, false);

            // setups that don't affect by item
            mMViewHolder.mSocialMediaView.setTagEditing(false);
            // Setup that does not depend on the item is repeated on each bind: tag editing off,
            // gestures bound, tag count and like overlay hidden.
            mMViewHolder.mSocialMediaView.setupGestures(mActivity.get());
            mMViewHolder.mTvTotalTags.setVisibility(View.GONE);
            mMViewHolder.mIvLikeMediaOverlay.setVisibility(View.GONE);

            // The avatar is reset to the default circular picture first, so a recycled holder
            // drops the previous owner's avatar even when no media is found.
            if (mActivity != null) {
                CloudManager.setCircularImageWithGlide(mActivity.get(), null, R.drawable.default_profile_pic_small, mMViewHolder.mAvatarImageView);
            }

            // With no media at the position, only the setup above and the date-or-reason choice
            // below are applied.
            if (mMedia != null) {

                // set the date
                if (mMedia.getCreatedAt() != null) {
                    // A missing creation time leaves an empty date rather than the previous row's.
                    mMViewHolder.mDateTextView.setText(Utils.formatDate(mMedia.getCreatedAt()));
                } else {
                    mMViewHolder.mDateTextView.setText("");
                }

                // set the owner name and avatar
                if (mMedia.getFromUser() != null) {
                    // The owner's name and avatar; the avatar follows the same URL-or-default rule
                    // as on thread cards.
                    mMViewHolder.mUsernameTextView.setText(mMedia.getFromUser().getUsername());

                    if (mActivity != null && mMedia.getFromUser().getParseFile("picture") != null
                            && mMedia.getFromUser().getParseFile("picture").getUrl() != null) {
                        Glide.with(mActivity.get())
                                .load(mMedia.getFromUser().getParseFile("picture").getUrl())
                                .placeholder(R.drawable.default_profile_pic_small)
                                .transform(new GlideCircleTransform(mActivity.get()))
                                .into(mMViewHolder.mAvatarImageView);
                    } else {
                        // use the default profile pic
                        Glide.with(mActivity.get())
                                .load(R.drawable.default_profile_pic_small)
                                .transform(new GlideCircleTransform(mActivity.get()))
                                .into(mMViewHolder.mAvatarImageView);
                    }
                } else {
                    // user not available
                    mMViewHolder.mUsernameTextView.setText(mActivity.get().getResources().getString(R.string.unknown_username));
                    // Media without an owner gets the unknown_username string and the default
                    // avatar.
                    Glide.with(mActivity.get())
                            .load(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(mMViewHolder.mAvatarImageView);
                }


                // The locality shows only when it is non-empty; otherwise the view is hidden.
                if (!TextUtils.isEmpty(mMedia.getLocality())) {
                    mMViewHolder.mLocationTextView.setText(mMedia.getLocality());
                    mMViewHolder.mLocationTextView.setVisibility(View.VISIBLE);
                } else {
                    mMViewHolder.mLocationTextView.setVisibility(View.GONE);
                }


                // settup up item specific behaviours
                final RecyclerView.ViewHolder finalViewHolder = viewHolder;
                // The listener captures this bind's media and holder; the picker is built at click
                // time with the current activity and provider.
                mMViewHolder.mIbAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeedActionPicker actionPicker = new FeedActionPicker(mActivity.get(), mMediaActionProvider);
                        actionPicker.launchMediaAction(mMedia, finalViewHolder);
                    }
                });

            }

            // suggested content with a reason: show the reason instead of the date
            if (((HomeFeedViewHolder) viewHolder).isSuggestedContent) {
                // Same date-or-reason rule as on thread cards, driven by the holder's own
                // isSuggestedContent flag.
                if ((metadata != null) && (metadata.get("source") != null)) {
                    mMViewHolder.mDateTextView.setVisibility(View.GONE);
                    mMViewHolder.mTvSuggestedContentReason.setVisibility(View.VISIBLE);
                    mMViewHolder.mTvSuggestedContentReason.setText((metadata.get("source")));
                } else {
                    mMViewHolder.mDateTextView.setVisibility(View.VISIBLE);
                    mMViewHolder.mTvSuggestedContentReason.setVisibility(View.GONE);
                }
            } else {
                mMViewHolder.mDateTextView.setVisibility(View.VISIBLE);
                mMViewHolder.mTvSuggestedContentReason.setVisibility(View.GONE);
            }

        } // end viewHolder
    }

    /**
     * Fills a card of up to three suggested users from one map that HomeFeed supplies for the
     * position.
     */
    private void setupSuggestedUserViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder != null) {


            HomeFeedSuggestedUserViewHolder suggestedUsersViewHolder = (HomeFeedSuggestedUserViewHolder) viewHolder;
            // The map carries three entries. "users" is a list of ParseUser. "media" holds media
            // lists keyed by user objectId. "metadata" holds per-user maps keyed by objectId, each
            // with a "source" reason. The casts below are unchecked and depend on that layout.
            final HashMap<String, Object> dataObject = mHomeFeedData.getHashMapOfSuggestedUsers(position);

            ArrayList<ParseUser> userList = (ArrayList<ParseUser>) dataObject.get("users");
            HashMap<String, ArrayList<Media>> mediaList = (HashMap<String, ArrayList<Media>>) dataObject.get("media");
            HashMap<String, HashMap<String, String>> metadataList = (HashMap<String, HashMap<String, String>>) dataObject.get("metadata");

            //init needed variables
            User user1 = null;
            // Each slot stays null unless it is filled from the list below.
            User user2 = null;
            User user3 = null;

            ArrayList<Media> user1MediaList = null;
            ArrayList<Media> user2MediaList = null;
            ArrayList<Media> user3MediaList = null;

            //start getting over our data.
            //get out user objects.
            for (int i = 0; i < 3; i++) {
                // The loop reads list indexes 0, 1 and 2 in turn. It casts each entry to User,
                // stores it in the holder's matching slot and calls setActionButtonUnfollow for it
                // before names and pictures are set.
                if (i == 0) {
                    user1 = (User) userList.get(i);

                    // sets up holder data
                    suggestedUsersViewHolder.mUser1 = user1;
                    suggestedUsersViewHolder.setActionButtonUnfollow(user1);
                }

                if (i == 1) {
                    user2 = (User) userList.get(i);

                    // sets up holder data
                    suggestedUsersViewHolder.mUser2 = user2;
                    suggestedUsersViewHolder.setActionButtonUnfollow(user2);
                }
                if (i == 2) {
                    user3 = (User) userList.get(i);

                    // sets up holder data
                    suggestedUsersViewHolder.mUser3 = user3;
                    suggestedUsersViewHolder.setActionButtonUnfollow(user3);
                }
            }

            //pull media lists from the maps as planned.
            if (user1 != null) {
                // Media lists are looked up by the user's objectId; a user with no entry gets
                // null, which is passed on to setUserMediaUI unchanged.
                user1MediaList = mediaList.get(user1.getObjectId());
            }
            if (user2 != null) {
                user2MediaList = mediaList.get(user2.getObjectId());
            }
            if (user3 != null) {
                user3MediaList = mediaList.get(user3.getObjectId());
            }


            // set the user data stuff.
            if (user1 == null) {
                // An empty slot shows the unknown_username string as its name.
                String unknownUsername = mActivity.get().getString(R.string.unknown_username);
                suggestedUsersViewHolder.mTvName1.setText(unknownUsername);
            } else {

                // A user with an empty username also shows the unknown_username string.
                String displayName = "";
                if (!TextUtils.isEmpty(user1.getUsername())) {
                    displayName = user1.getUsername();
                } else {
                    displayName = mActivity.get().getString(R.string.unknown_username);
                }
                suggestedUsersViewHolder.mTvName1.setText(displayName);

                // The avatar uses the same URL-or-default circular load as the other cards.
                if (mActivity != null && user1.getParseFile("picture") != null
                        && user1.getParseFile("picture").getUrl() != null) {

                    Glide.with(mActivity.get())
                            .load(user1.getParseFile("picture").getUrl())
                            .placeholder(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(suggestedUsersViewHolder.ivMultiColumnCardAvatar1);

                } else {
                    // use the default profile pic
                    Glide.with(mActivity.get())
                            .load(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(suggestedUsersViewHolder.ivMultiColumnCardAvatar1);
                }

                // The id is copied to a final local so that the click listener opens this user's
                // profile through CoPhotoApplication.startViewProfileActivity.
                final String user1Id = user1.getObjectId();
                suggestedUsersViewHolder.ivMultiColumnCardAvatar1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CoPhotoApplication.startViewProfileActivity(mActivity.get(), user1Id);
                    }
                });

                //set the metadata
                if (metadataList != null) {
                    // The reason text is the "source" entry of this user's metadata map, found by
                    // objectId.
                    String reason = metadataList.get(user1.getObjectId()).get("source");
                    suggestedUsersViewHolder.tvMultiColumnCardReasonAdded1.setText(reason);
                }

            }

            // Slots 2 and 3 repeat slot 1's steps with their own views and avatar listeners.
            if (user2 == null) {
                String unknownUsername = mActivity.get().getString(R.string.unknown_username);
                suggestedUsersViewHolder.mTvName2.setText(unknownUsername);
            } else {
                String displayName = "";
                if (!TextUtils.isEmpty(user2.getUsername())) {
                    displayName = user2.getUsername();
                } else {
                    displayName = mActivity.get().getString(R.string.unknown_username);
                }
                suggestedUsersViewHolder.mTvName2.setText(displayName);

                if (mActivity != null && user2.getParseFile("picture") != null
                        && user2.getParseFile("picture").getUrl() != null) {
                    Glide.with(mActivity.get())
                            .load(user2.getParseFile("picture").getUrl())
                            .placeholder(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(suggestedUsersViewHolder.ivMultiColumnCardAvatar2);

                } else {
                    // use the default profile pic
                    Glide.with(mActivity.get())
                            .load(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(suggestedUsersViewHolder.ivMultiColumnCardAvatar2);
                }

                final String user2Id = user2.getObjectId();
                suggestedUsersViewHolder.ivMultiColumnCardAvatar2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CoPhotoApplication.startViewProfileActivity(mActivity.get(), user2Id);
                    }
                });

                //set the metadata
                if (metadataList != null) {
                    String reason = metadataList.get(user2.getObjectId()).get("source");
                    suggestedUsersViewHolder.tvMultiColumnCardReasonAdded2.setText(reason);
                }

            }

            if (user3 == null) {
                String unknownUsername = mActivity.get().getResources().getString(R.string.unknown_username);
                suggestedUsersViewHolder.mTvName3.setText(unknownUsername);
            } else {
                String displayName = "";
                if (!TextUtils.isEmpty(user3.getUsername())) {
                    displayName = user3.getUsername();
                } else {
                    displayName = mActivity.get().getResources().getString(R.string.unknown_username);
                }
                suggestedUsersViewHolder.mTvName3.setText(displayName);

                if (mActivity != null && user3.getParseFile("picture") != null
                        && user3.getParseFile("picture").getUrl() != null) {
                    Glide.with(mActivity.get())
                            .load(user3.getParseFile("picture").getUrl())
                            .placeholder(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(suggestedUsersViewHolder.ivMultiColumnCardAvatar3);

                } else {
                    // use the default profile pic
                    Glide.with(mActivity.get())
                            .load(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(suggestedUsersViewHolder.ivMultiColumnCardAvatar3);
                }

                final String user3Id = user3.getObjectId();
                suggestedUsersViewHolder.ivMultiColumnCardAvatar3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CoPhotoApplication.startViewProfileActivity(mActivity.get(), user3Id);
                    }
                });


                //set the metadata
                if (metadataList != null) {
                    String reason = metadataList.get(user3.getObjectId()).get("source");
                    suggestedUsersViewHolder.tvMultiColumnCardReasonAdded3.setText(reason);
                }

            }

            //setup and redisplay follow/unfollow actions for the users
            suggestedUsersViewHolder.setFollowUnfollowAction(user1, user2, user3);

            //setup and redisplay media lists
            suggestedUsersViewHolder.setUserMediaUI(user1MediaList, 1);
            // After setFollowUnfollowAction receives all three users, each media list goes to its
            // numbered slot, 1 to 3, with null lists passed as they are.
            suggestedUsersViewHolder.setUserMediaUI(user2MediaList, 2);
            suggestedUsersViewHolder.setUserMediaUI(user3MediaList, 3);

        }
    }

    /**
     * The id is the position itself, so an item's id changes whenever items before it are inserted
     * or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The count and the view types both come from HomeFeed, which keeps them consistent with the
     * getters used in binding.
     */
    @Override
    public int getItemCount() {
        return mHomeFeedData.getFeedSize();
    }

    @Override
    public int getItemViewType(int i) {
        return mHomeFeedData.getViewTypeForPosition(i);
    }

    /**
     * Frees the media resources of a media card when its holder is recycled; thread and
     * suggested-user holders pass through with only the superclass call.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof HomeFeedViewHolder) {

            try {
                // For video media with a live player, mFirstTap is set back to true and the player
                // is released before the view is reset and destroyed.
                if (((HomeFeedViewHolder) holder).mSocialMediaView.getMedia().getType().equals("video")) {
                    if (((HomeFeedViewHolder) holder).mSocialMediaView.getVideoView() != null &&
                            ((HomeFeedViewHolder) holder).mSocialMediaView.getVideoView().getMediaPlayer() != null) {

                        ((HomeFeedViewHolder) holder).mSocialMediaView.mFirstTap = true;
                        ((HomeFeedViewHolder) holder).mSocialMediaView.getVideoView().getMediaPlayer().release();
                    }
                }

                ((HomeFeedViewHolder) holder).mSocialMediaView.reset();
                ((HomeFeedViewHolder) holder).mSocialMediaView.destroy(false);

            } catch (NullPointerException e) {
                // Any null along the getter chain, such as a holder with no media, aborts the rest
                // of the cleanup; the trace prints only in debug builds.
                if (BuildConfig.DEBUG_MODE) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Positions at or past the feed size are ignored; any resulting notify comes back through
     * HomeFeed's callbacks.
     */
    public void removeItem(int positionOfItem) {
        if (mHomeFeedData != null) {
            if (mHomeFeedData.getFeedSize() > positionOfItem) {
                mHomeFeedData.removeItem(positionOfItem);
            }
        }
    }

    /**
     * Removes by object rather than by position, leaving HomeFeed to find where it sits.
     */
    public void removeItem(ParseObject itemObject) {
        if (mHomeFeedData != null) {
            mHomeFeedData.removeItem(itemObject);
        }
    }

    /**
     * Passes the changed object to HomeFeed; any rebind comes back through the FeedChangeListener
     * callbacks rather than from here.
     */
    public void itemChanged(ParseObject itemObject) {
        if (mHomeFeedData != null) {
            mHomeFeedData.itemChanged(itemObject);
        }
    }

    /**
     * removes all items in this adapter.
     */
    public void removeItems() {
        // Any refresh of the list comes back through HomeFeed's callbacks, such as onItemsRemoved.
        if (mHomeFeedData != null) {
            mHomeFeedData.removeAll();
        }
    }
}
