package com.quaratec.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.ViewLikesActivity;
import com.quaratec.cloud.Media;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.parse.FunctionCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

/**
 * ViewHolder for a single media post in the home feed.
 */
public class HomeFeedViewHolder
        extends RecyclerView.ViewHolder
        implements Media.Listener, SocialMediaView.OnDoubleTapListener, SocialMediaView.TwoFingerTripleTapListener {

    /* Basic required debug information */
    public static final String CLASS_NAME = HomeFeedViewHolder.class.getName();
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    /* Class properties */
    public View mHeaderView = null;
    public ImageView mAvatarImageView = null;
    public TextView mUsernameTextView = null;
    public TextView mLocationTextView = null;
    public TextView mDateTextView = null;
    public TextView mTvSuggestedContentReason = null;
    public SocialMediaView mSocialMediaView = null;
    public TextView mTvMediaCaption = null;
    public TextView mTvTotalLikes = null;
    public ImageButton mIbLikeToggle = null;
    public ImageButton mIbCreateComment = null;
    public TextView mTvTotalComments = null;
    public TextView mTvTotalTags = null;
    public ImageView mIvLikeMediaOverlay = null;
    public ImageButton mIbAction = null;
    public View mPinchToZoomShowcase;

    /**
     * Last item bound by setMedia; a null argument leaves it unchanged.
     */
    public Media mMedia;

    /**
     * WeakReference storage of instantiated parent class.
     */
    public WeakReference<Fragment> mFragment;

    /**
     * WeakReference storage of instantiated parent class.
     */
    public WeakReference<Activity> mActivity;

    public final FrameLayout mFlMediaActionContainer;
    public final LinearLayout mLlMediaStatsContainer;
    public final ImageButton mIbTotalLikesDrawable, mTvTotalCommentsDrawables, mIbTotalTagsDrawable;
    public final ImageButton mIbTagMedia;


    public boolean isSuggestedContent = false;


    public View.OnClickListener viewLikesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_home_activity), mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_likes));

            Intent viewLikesIntent = new Intent(mActivity.get(), ViewLikesActivity.class);
            Media mediaItem = mSocialMediaView.getMedia();
            if (mediaItem != null) {
                viewLikesIntent.putExtra("sharedStateKey", SharedState.put(mediaItem));
                // Started from the activity with request 333, so the result returns to the
                // activity even when a fragment hosts the row.
                mActivity.get().startActivityForResult(viewLikesIntent, 333);
            }
        }
    };

    public View.OnClickListener commentsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_home_activity), mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_comment));
            // Started from a live fragment so request 996 returns to the fragment's
            // onActivityResult; otherwise the activity receives it.
            if ((mFragment != null && mFragment.get() != null) && (mActivity.get() != null)) {
                final Media media = mSocialMediaView.getMedia();
                if (media != null) {
                    Intent viewCommentsIntent = new Intent(mActivity.get(), CommentActivity.class);
                    // Tell the comment screen which element was tapped
                    if (v.getId() == mIbCreateComment.getId()) {
                        // 2 means the compose button, 1 the comment count or its icon, 0 the image
                        // or caption. The activity-only branch below sends no value.
                        viewCommentsIntent.putExtra("CLICKED_ON_COMMENT", 2);
                    } else if ((v.getId() == mTvTotalComments.getId()) || (v.getId() == mTvTotalCommentsDrawables.getId())) {
                        viewCommentsIntent.putExtra("CLICKED_ON_COMMENT", 1);
                    } else {
                        viewCommentsIntent.putExtra("CLICKED_ON_COMMENT", 0);
                    }
                    // The media travels by the key SharedState.put returns rather than inside the
                    // intent.
                    viewCommentsIntent.putExtra("sharedStateKey", SharedState.put(media));
                    mFragment.get().startActivityForResult(viewCommentsIntent, 996);
                }
            } else if (mActivity.get() != null) {
                final Media media = mSocialMediaView.getMedia();
                if (media != null) {
                    Intent viewCommentsIntent = new Intent(mActivity.get(), CommentActivity.class);
                    viewCommentsIntent.putExtra("sharedStateKey", SharedState.put(media));
                    mActivity.get().startActivityForResult(viewCommentsIntent, 996);
                }
            }

        }
    };

    public View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_home_activity), mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_profile_icon));
            Media media = mSocialMediaView.getMedia();
            if (media != null && media.getFromUser() != null) {
                CoPhotoApplication.startViewProfileActivity(mActivity.get(), media.getFromUser(), false);
            }
        }
    };

    public View.OnClickListener goToTagMedia = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_home_activity), mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_tag_btn));
            final Media media = mSocialMediaView.getMedia();
            if (media != null) {
                Dlog.d(CLASS_NAME + " .tagPeople()", "MediaActionProvider.tagPeople: " + media, DEBUG_THIS);
                CoPhotoApplication.gotoTagPeople(mActivity.get(), media);
            }
        }
    };

    public View.OnClickListener toggleLikesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_home_activity), mActivity.get().getString(R.string.ga_action_toggle),
                    mActivity.get().getString(R.string.ga_label_like_icon));

            // We need to prevent data races by turning the listener off as necessary and
            // then turning it back on once we have a definitive result in `onActionCompleted`
            mIbLikeToggle.setOnClickListener(null);
            mSocialMediaView.setOnDoubleTapListener(null);

            // On the unlike path only onActionCompleted turns the like button and double tap back
            // on; on the like path the fade animation's end also restores them.
            HomeFeedViewHolder.this.toggleLike();
        }
    };


    public View.OnClickListener toggleTagsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_home_activity), mActivity.get().getString(R.string.ga_action_toggle),
                    mActivity.get().getString(R.string.ga_label_tag_btn));
            HomeFeedViewHolder.this.toggleTags();
        }
    };

    /**
     * Constructor method that is called first and responsible for the initialization and
     * pre-processing phase of object.
     *
     * @param activity     instance (mandatory)
     * @param fragment     hosting fragment, may be null
     * @param view         instance (mandatory)
     * @param isSugContent whether this item is suggested content
     */
    public HomeFeedViewHolder(Activity activity, Fragment fragment, View view, boolean isSugContent) {
        super(view);

        // Hold weak references to the hosting activity and fragment
        this.mActivity = new WeakReference<Activity>(activity);
        // fragment may be null; get() then returns null, and commentsClickListener falls back to
        // starting from the activity.
        this.mFragment = new WeakReference<Fragment>(fragment);

        if (mHeaderView == null)
            mHeaderView = view.findViewById(R.id.view_media_header_container);

        this.isSuggestedContent = isSugContent;

        /* Initialize pointers to the standard media header views. */
        mAvatarImageView = (ImageView) mHeaderView.findViewById(R.id.view_media_header_iv_user_profile_image);
        mUsernameTextView = (TextView) mHeaderView.findViewById(R.id.view_media_header_tv_username);
        mLocationTextView = (TextView) mHeaderView.findViewById(R.id.view_media_header_tv_location);
        mDateTextView = (TextView) mHeaderView.findViewById(R.id.view_media_header_tv_date);
        mTvSuggestedContentReason = (TextView) mHeaderView.findViewById(R.id.view_media_header_tv_suggested_content_reason);

        /* Initialize pointers for the specialty center views. */
        mSocialMediaView = (SocialMediaView) view.findViewById(R.id.media_post_item_smv_shared_media_item);

        mTvMediaCaption = (TextView) view.findViewById(R.id.media_post_item_tv_caption);
        mTvTotalLikes = (TextView) view.findViewById(R.id.media_post_item_tv_total_likes);
        mIbTotalLikesDrawable = (ImageButton) view.findViewById(R.id.media_post_item_ib_total_likes_drawable);
        mIbLikeToggle = (ImageButton) view.findViewById(R.id.media_post_item_ib_like_toggle);
        mIbCreateComment = (ImageButton) view.findViewById(R.id.media_post_item_ib_create_comment);
        mTvTotalComments = (TextView) view.findViewById(R.id.media_post_item_tv_total_comments);
        mTvTotalCommentsDrawables = (ImageButton) view.findViewById(R.id.media_post_item_ib_total_comments_drawable);
        mTvTotalTags = (TextView) view.findViewById(R.id.media_post_item_tv_total_tags);
        mIbTotalTagsDrawable = (ImageButton) view.findViewById(R.id.media_post_item_ib_total_tags_drawable);
        mIbTagMedia = (ImageButton) view.findViewById(R.id.media_post_item_ib_tag_media);
        mIvLikeMediaOverlay = (ImageView) view.findViewById(R.id.media_post_item_iv_like_unlike_media_item_overlay);
        mIbAction = (ImageButton) view.findViewById(R.id.media_post_item_ib_additional_actions);
        mPinchToZoomShowcase = view.findViewById(R.id.media_post_item_layout_pinch_zoom_showcase);


        mFlMediaActionContainer = (FrameLayout) view.findViewById(R.id.media_post_item_fl_action_items_container);
        mLlMediaStatsContainer = (LinearLayout) view.findViewById(R.id.media_post_item_ll_media_stat_details);

        // Wire up callback to handle the tapping of the media item view
        mSocialMediaView.setOnDoubleTapListener(this);
        mSocialMediaView.setOnTwoFingerTripleTapListener(this);

        mAvatarImageView.setOnClickListener(profileClickListener);
        mUsernameTextView.setOnClickListener(profileClickListener);
        // Wire up callback to handle the taping on the image for commenting of media
        // In addition wire up handler to comment when the user taps on the help text in 'media comment details'
        // container toolbar row
        mSocialMediaView.setOnClickListener(commentsClickListener);

        // Likes count and its icon open the likers list; comment count, its icon, compose button,
        // caption and the image itself all open comments.
        mTvTotalLikes.setOnClickListener(viewLikesClickListener);
        mIbTotalLikesDrawable.setOnClickListener(viewLikesClickListener);
        mTvTotalComments.setOnClickListener(commentsClickListener);
        mTvTotalCommentsDrawables.setOnClickListener(commentsClickListener);
        mIbCreateComment.setOnClickListener(commentsClickListener);
        mTvMediaCaption.setOnClickListener(commentsClickListener);

        // Wire up callback to handle the like or unlike media item by tapping the like button/icon
        mIbLikeToggle.setOnClickListener(toggleLikesClickListener);

        // Wire up callback to handle displaying faces of tags in media
        // These will be displayed on a drawn layer over the media view
        mIbTotalTagsDrawable.setOnClickListener(toggleTagsClickListener);
        mTvTotalTags.setOnClickListener(toggleTagsClickListener);

        // Wire up callback to handle tagging people in a specific single media item view
        mIbTagMedia.setOnClickListener(goToTagMedia);
    }

    private void setLikeDrawable(boolean isLiked) {
        if (isLiked)
            this.mIbLikeToggle.setImageResource(R.drawable.ic_vector_like_selected);
        else
            this.mIbLikeToggle.setImageResource(R.drawable.ic_vector_like_unselected);

    }

    /**
     * Binds a post to this recycled holder. A null item is ignored and the views keep the previous
     * post. The holder registers as the media's listener before sync, so a sync response can reach
     * this holder.
     */
    public void setMedia(Media mediaItem, boolean hiResPreferred) {
        Dlog.d(CLASS_NAME + " .setMedia()", "setMedia: " + mediaItem, DEBUG_THIS);

        if (mediaItem != null) {
            this.mMedia = mediaItem;

            // Configure video playback behaviour before binding the media
            mSocialMediaView.shouldAutoPlay();
            mSocialMediaView.tapToControlVideo();

            mSocialMediaView.setMedia(mediaItem, hiResPreferred);

            // LinkMovementMethod lets clickable spans in the highlighted caption receive taps.
            mTvMediaCaption.setMovementMethod(LinkMovementMethod.getInstance());
            String mediaCaption = mediaItem.getCaption();
            if (!TextUtils.isEmpty(mediaCaption)) {
                mTvMediaCaption.setEllipsize(TextUtils.TruncateAt.END);
                mTvMediaCaption.setMaxLines(3);
                mTvMediaCaption.setText(Utils.highlightTags(mediaCaption, this.mActivity.get()));
                mTvMediaCaption.setVisibility(View.VISIBLE);
            } else {
                // Clearing the text keeps a recycled row from holding the previous post's caption.
                mTvMediaCaption.setText("");
                mTvMediaCaption.setVisibility(View.GONE);
            }

            final int totalComments = mediaItem.getTotalComments();
            String stringTotalComments;
            // Three plural resources by magnitude: below 1000, below 1,000,000, and above. The raw
            // count is passed as both quantity and format argument, so 1500 selects the
            // over-one-thousand resource with 1500; any shortening is up to that resource.
            if (totalComments < 1000) {
                stringTotalComments = this.mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_comment_count, totalComments, totalComments);
            } else if (totalComments < 1000000) {
                stringTotalComments = this.mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_comment_count_over_one_thousand, totalComments, totalComments);
            } else {
                stringTotalComments = this.mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_comment_count_over_one_million, totalComments, totalComments);
            }
            mTvTotalComments.setText(stringTotalComments);

            setLikesText(mediaItem.getTotalLikes());

            // Reset the tags display until the tags are known
            updateTags(0);

            // Indicates visually to user whether the object is liked or not
            setLikeDrawable(mediaItem.getLikeStatus()); // Indication graphic change

            // Wire up this view to receive updates from the media item object
            mediaItem.setListener(this);
            // Check if server has newer data on the object
            mediaItem.sync();
        }
    }

    private void setLikesText(int totalLikes) {
        String stringTotalLikes;
        // Same thresholds and arguments as the comment count in setMedia.
        if (totalLikes < 1000) {
            stringTotalLikes = this.mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_like_count, totalLikes, totalLikes);
        } else if (totalLikes < 1000000) {
            stringTotalLikes = this.mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_like_count_over_one_thousand, totalLikes, totalLikes);
        } else {
            stringTotalLikes = this.mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_like_count_over_one_million, totalLikes, totalLikes);
        }
        mTvTotalLikes.setText(stringTotalLikes);
    }

    /**
     * Updates the tagging information of this {@link #mMedia}
     *
     * @param totalNumberOfTags that {@link #mMedia} is tagged in.
     */
    private void updateTags(int totalNumberOfTags) {
        Dlog.d(CLASS_NAME + " .updateTags()", "updateTagsCount: " + totalNumberOfTags, DEBUG_THIS);
        String stringTotalTags;
        // Same thresholds and arguments as the comment count in setMedia.
        if (totalNumberOfTags < 1000) {
            stringTotalTags = this.mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_tag_count, totalNumberOfTags, totalNumberOfTags);
        } else if (totalNumberOfTags < 1000000) {
            stringTotalTags = this.mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_tag_count_over_one_thousand, totalNumberOfTags, totalNumberOfTags);
        } else {
            stringTotalTags = this.mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_tag_count_over_one_million, totalNumberOfTags, totalNumberOfTags);
        }
        // Zero hides the icon and the label and leaves the old text; the text is only set when
        // there is a count to show.
        if (totalNumberOfTags > 0) {
            mIbTotalTagsDrawable.setVisibility(View.VISIBLE);
            mTvTotalTags.setVisibility(View.VISIBLE);
            mTvTotalTags.setText(stringTotalTags);
        } else {
            mIbTotalTagsDrawable.setVisibility(View.GONE);
            mTvTotalTags.setVisibility(View.GONE);
        }
    }

    public void toggleTags() {
        if (mSocialMediaView.getTagsVisible()) {
            mSocialMediaView.setTagsVisible(false);
        } else {
            mSocialMediaView.setTagsVisible(true);
        }
    }

    public void toggleLike() {

        // Only perform action if the current user is not an anonymous guest.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            // Checks the current status of the like as defined
            // by the user coming into this method. If `true` (liked), we will obviously
            // want to do an unlike otherwise a simple `like` must be done.
            boolean currentLikeStatus = mSocialMediaView.getMedia().getLikeStatus();
            Dlog.d(CLASS_NAME + " .toggleLike()", "toggleLike: currentLikeStatus = " + currentLikeStatus, DEBUG_THIS);

            if (currentLikeStatus) { // We want to unlike the media at this point
                setLikeDrawable(false);
                // The count and icon change before the server answers: 41 likes shows 40 at once,
                // and onActionCompleted later replaces both with the media's own values.
                setLikesText(mSocialMediaView.getMedia().getTotalLikes()-1);
                mSocialMediaView.getMedia().unlike();
            } else { // The media is not yet liked so we 'like' it
                startLikeAnimation();
                setLikeDrawable(true);
                // Same immediate display for a like: 41 likes shows 42 before like() reports back.
                setLikesText(mSocialMediaView.getMedia().getTotalLikes()+1);
                mSocialMediaView.getMedia().like();
            }
        } else {
            // Guest user, so prompt for signup
            mIbLikeToggle.setOnClickListener(toggleLikesClickListener);
            mSocialMediaView.setOnDoubleTapListener(this);
            Utils.promptGuestForSignUp(this.mActivity.get(), "Like Toggle");
        }
    }

    private boolean isLiked(int likeStatus) {
        return likeStatus == 1;
    }

    private void startLikeAnimation() {
        if (mIvLikeMediaOverlay != null) {
            mIvLikeMediaOverlay.startAnimation(setupFadeAnimation(300, 0.0f, 1.0f, mIvLikeMediaOverlay));
        }
    }

    /**
     * Builds a fade from start to end alpha over duration ms. A fade-in (start < end) shows the
     * view and blocks like input, then chains a 200 ms fade-out that hides the view and restores
     * input.
     */
    public AlphaAnimation setupFadeAnimation(int duration, final float start, final float end, final View targetView) {
        // Stays null when targetView is null, so callers must check before starting it.
        AlphaAnimation fadeAnimation = null;

        if (targetView != null) {
            fadeAnimation = new AlphaAnimation(start, end);
            fadeAnimation.setDuration(duration);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Set the target view visible, but only if it is fading in.
                    if (start < end) {
                        // While the overlay fades in, double tap and the like button are off, so
                        // repeated taps cannot stack likes during the sequence.
                        mSocialMediaView.setOnDoubleTapListener(null);
                        mIbLikeToggle.setOnClickListener(null);
                        targetView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Set the target view invisible, but only if it is fading out.
                    if (end < start) {
                        targetView.setVisibility(View.GONE);
                        // Input comes back only when the fade-out ends: 300 ms in plus 200 ms out,
                        // about 500 ms after the tap.
                        mSocialMediaView.setOnDoubleTapListener(HomeFeedViewHolder.this);
                        mIbLikeToggle.setOnClickListener(toggleLikesClickListener);
                    } else { // Otherwise start the second half of the animation
                        // This call has end < start, so its own end hides the view instead of
                        // chaining again.
                        Animation fadeOutAnimation = setupFadeAnimation(200, 1.0f, 0.0f, targetView);
                        targetView.startAnimation(fadeOutAnimation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return fadeAnimation;
    }

    @Override
    public void onActionCompleted(final Media mediaItem, int action, Exception e) {
        // A failed action does not return early: after the toast, the count and icon are still
        // reset from mediaItem, replacing the values shown on tap.
        if (e != null) {
            Toast.makeText(this.mActivity.get(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
        }
        // Check to see if any tags on this media item
        mediaItem.getTags(new FunctionCallback<Media.MediaTags>() {
            @Override
            public void done(Media.MediaTags mediaTags, ParseException e) {
                if (mediaItem != mMedia) return;
                // A null result, including one that comes with a ParseException, is shown as no
                // tags.
                if (mediaTags != null) // When media item is tagged
                {
                    int totalTags = mediaTags.size();
                    updateTags(totalTags); // Updates tags display if any are returned

                } else // When media item is NOT tagged
                {
                    updateTags(0); // Updates tags display if any are returned
                }

                // Update the like count to match media object
                setLikesText(mediaItem.getTotalLikes());

                // Indicates visually to user whether the object is liked or not
                setLikeDrawable(mediaItem.getLikeStatus()); // Indication graphic change

                // Re-enables following actions that were disabled and turned off before
                mIbLikeToggle.setOnClickListener(toggleLikesClickListener);
                mSocialMediaView.setOnDoubleTapListener(HomeFeedViewHolder.this);
            }
        });
    }

    /**
     * Returns false only when the image in vw is zoomed and the touch lands inside its on-screen
     * bounds, so a zoomed image keeps the gesture. Raw coordinates match the screen coordinates
     * from getLocationOnScreen.
     */
    public boolean allowScroll(View vw, MotionEvent ev) {

        boolean allowToScroll = true;
        ZoomableImageView zoomableImg = (ZoomableImageView) vw.findViewById(R.id.tagImage);
        int inImgAreaX, inImgAreaY;

        // Block scrolling when the touch lands on a zoomed image
        if (zoomableImg != null && zoomableImg.isZoomed()) {
            inImgAreaX = (int) ev.getRawX();
            inImgAreaY = (int) ev.getRawY();
            int[] loc = new int[2];
            zoomableImg.getLocationOnScreen(loc);
            Rect imgRect = new Rect();
            imgRect.left = loc[0];
            imgRect.top = loc[1];
            imgRect.right = imgRect.left + zoomableImg.getWidth();
            imgRect.bottom = imgRect.top + zoomableImg.getHeight();

            // contains excludes the right and bottom edges: left 0 with width 1080 gives right
            // 1080, and x = 1080 counts as outside.
            boolean inImageRect = imgRect.contains(inImgAreaX, inImgAreaY);

            if (inImageRect) allowToScroll = false;
        }
        return allowToScroll;
    }

    /**
     * @param e the triggering touch event
     * @return always true
     */
    @Override
    public boolean onTwoFingerTripleTap(MotionEvent e) {

        Utils.showFeedPostPhotoOrVideoDialog(mActivity.get());

        return true;
    }

    /**
     * @param e the triggering touch event
     * @return always true
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {

        Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_home_activity), mActivity.get().getString(R.string.ga_action_double_tap),
                mActivity.get().getString(R.string.ga_label_post));

        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {

            // Checks the current status of the like. A double tap only ever likes,
            // it never unlikes.
            boolean currentLikeStatus = this.mSocialMediaView.getMedia().getLikeStatus();
            if (currentLikeStatus) {
                // Already liked, so only show the animation
                startLikeAnimation();
            } else { // The media is not yet liked so we 'like' it
                startLikeAnimation();
                // toggleLike sees the unliked status and takes its like branch, which starts the
                // overlay animation again.
                toggleLike();
            }
        } else {
            Utils.promptGuestForSignUp(mActivity.get(), "Like Toggle");
        }

        return true;
    }
}
