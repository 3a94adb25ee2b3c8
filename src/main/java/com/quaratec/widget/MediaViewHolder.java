/*
 * Renders one media post as a vertical layout: a header with the author's avatar, name, date and
 * locality, the media itself in a SocialMediaView, a caption, and rows for like, comment and tag
 * counts. setMedia binds a Media, fetching it and its author synchronously, fills every view,
 * registers this holder as the media's listener and starts a sync. onActionCompleted and sync
 * later refresh the counts and like state from the Media. Liking runs through toggleLike from the
 * like button or a double tap; both inputs are switched off while an action is pending and
 * switched back on when it completes, when a guest is refused, or when the heart overlay finishes
 * fading. Comment and menu taps go to a Listener set by the host, and clearView detaches
 * everything.
 */
package com.quaratec.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.ViewLikesActivity;
import com.quaratec.cloud.Media;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.parse.FunctionCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

/**
 * Acts both as the Media's callback target and as the double-tap handler of its own
 * SocialMediaView, so the same instance is registered with each and later removed from each.
 */
public class MediaViewHolder extends LinearLayout implements Media.Listener, SocialMediaView.OnDoubleTapListener {

    /**
     * Flags
     */
    public static final boolean DEBUG_THIS = false;
    /**
     * Passed as the last argument of each Dlog.d call in this class; while false, those calls are
     * given a false flag.
     */
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = MediaViewHolder.class.getName();

    /**
     * Views
     */
    private SocialMediaView mSocialMediaView;
    private TextView mTvUsername, mTvLocation, mTvDate, mTvMediaCaption;
    private ImageView mIvUserProfileImage, mIvLikeMediaOverlay;

    /**
     * Divider
     **/
    public View mViewBottomDivider;

    /**
     * Held weakly so this view does not keep the activity alive by itself; get() can return null
     * once the activity is gone, and the field itself is null after clearView.
     */
    private WeakReference<Activity> mActivity = null;
    private Listener mListener = null;
    private Media mMedia = null;

    /**
     * The like toggle listener is removed and restored at runtime as a lock against repeated like
     * requests, so any new code path that disables it must restore it as well.
     */
    private ImageButton mIbTagMedia, mIbLikeToggle, mIbCreateComment, mIbAdditionalAction,
            mIbTotalLikesDrawable, mIbTotalCommentsDrawable, mIbTotalTagsDrawable;
    private TextView mTvTotalLikes, mTvTotalComments, mTvTotalTags;
    private View mViewDivider;

    /**
     * Accepts only an Activity, because the handlers below start activities for a result and cast
     * the host to CommentActivity.
     */
    public MediaViewHolder(Activity context) {
        super(context);
        mActivity = new WeakReference<>(context);
        initialize();
    }

    private void initialize() {
        final String methodTag = " .initialize()";
        Dlog.d(CLASS_NAME + methodTag, "initialize", DEBUG_METHOD_CALLS);
        // Inflates with attachToRoot true, so the layout's views become children of this
        // LinearLayout and findViewById on either this or view reaches them.
        View view = FontUtil.inflate(LayoutInflater.from(mActivity.get()), R.layout.media_post_non_card, this, true);
        setOrientation(LinearLayout.VERTICAL);

        final View headerView = findViewById(R.id.view_media_header_container);
        mIvUserProfileImage = headerView.findViewById(R.id.view_media_header_iv_user_profile_image);
        mTvUsername = headerView.findViewById(R.id.view_media_header_tv_username);
        mTvLocation = headerView.findViewById(R.id.view_media_header_tv_location);
        mTvDate = headerView.findViewById(R.id.view_media_header_tv_date);

        mSocialMediaView = view.findViewById(R.id.media_post_item_smv_shared_media_item);

        mTvMediaCaption = view.findViewById(R.id.media_post_item_tv_caption);

        mTvTotalLikes = view.findViewById(R.id.media_post_item_tv_total_likes);
        mIbTotalLikesDrawable = view.findViewById(R.id.media_post_item_ib_total_likes_drawable);
        mIbLikeToggle = view.findViewById(R.id.media_post_item_ib_like_toggle);
        mIbCreateComment = view.findViewById(R.id.media_post_item_ib_create_comment);

        mTvTotalComments = view.findViewById(R.id.media_post_item_tv_total_comments);
        mIbTotalCommentsDrawable = view.findViewById(R.id.media_post_item_ib_total_comments_drawable);

        mIbTagMedia = view.findViewById(R.id.media_post_item_ib_tag_media);
        mTvTotalTags = view.findViewById(R.id.media_post_item_tv_total_tags);
        mIbTotalTagsDrawable = view.findViewById(R.id.media_post_item_ib_total_tags_drawable);

        mIvLikeMediaOverlay = view.findViewById(R.id.media_post_item_iv_like_unlike_media_item_overlay);
        mIbAdditionalAction = view.findViewById(R.id.media_post_item_ib_additional_actions);

        mViewDivider = view.findViewById(R.id.media_post_item_view_divider);
        mViewBottomDivider = view.findViewById(R.id.media_post_item_view_bottom_divider);

        // The divider must already live in a LinearLayout for this cast to work; its left and
        // right margins are set to 6dp each, converted to pixels for the current density.
        LinearLayout.LayoutParams dividerLayoutParams = (LinearLayout.LayoutParams) mViewDivider.getLayoutParams();
        dividerLayoutParams.setMargins(Utils.dpToPx(6), 0, Utils.dpToPx(6), 0);
        mViewDivider.setLayoutParams(dividerLayoutParams);

        // Removes any line limit set in the layout so long captions show in full.
        mTvMediaCaption.setMaxLines(Integer.MAX_VALUE);

        // The heart overlay stays hidden until a double-tap animation makes it visible.
        mIvLikeMediaOverlay.setVisibility(View.GONE);

        mTvUsername.setOnClickListener(setOnClickViewProfile);
        mIvUserProfileImage.setOnClickListener(setOnClickViewProfile);
        mSocialMediaView.setOnDoubleTapListener(MediaViewHolder.this);
        mTvTotalLikes.setOnClickListener(setOnClickViewLikes);
        mIbTotalLikesDrawable.setOnClickListener(setOnClickViewLikes);
        mIbTagMedia.setOnClickListener(setOnClickGoToTagPeople);
        mIbLikeToggle.setOnClickListener(setOnClickToggleLike);
        // The comments-count drawable is assigned twice; the later setOnClickListener replaces the
        // earlier, so the drawable opens comments while the count text reports a count click.
        mIbTotalCommentsDrawable.setOnClickListener(setOnClickCommentCount);
        mTvTotalComments.setOnClickListener(setOnClickCommentCount);
        mIbCreateComment.setOnClickListener(setOnClickViewComments);
        mIbTotalCommentsDrawable.setOnClickListener(setOnClickViewComments);
        mIbTotalTagsDrawable.setOnClickListener(setOnClickToggleTags);
        mTvTotalTags.setOnClickListener(setOnClickToggleTags);
        mIbAdditionalAction.setOnClickListener(setOnClickMoreOptions);
    }

    /**
     * Sends an analytics event, then flips tag visibility on the media view. Like the other
     * handlers, it assumes mActivity still refers to a live activity.
     */
    public OnClickListener setOnClickToggleTags = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_single_post_view), mActivity.get().getString(R.string.ga_action_click), mActivity.get().getString(R.string.ga_label_tag_btn));
            toggleTags();
        }
    };

    public OnClickListener setOnClickViewLikes = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_single_post_view), mActivity.get().getString(R.string.ga_action_click), mActivity.get().getString(R.string.ga_label_likes));

            // The Media is handed over through SharedState, and only the returned key travels in
            // the Intent extra "sharedStateKey". The result reaches the host activity under
            // request code 333.
            Intent intent = new Intent(mActivity.get(), ViewLikesActivity.class);
            intent.putExtra("sharedStateKey", SharedState.put(mMedia));
            mActivity.get().startActivityForResult(intent, 333);
        }
    };

    public OnClickListener setOnClickToggleLike = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_single_post_view), mActivity.get().getString(R.string.ga_action_toggle), mActivity.get().getString(R.string.ga_label_like_icon));
            // Both like inputs are switched off before the request starts, so a second tap cannot
            // send a second like or unlike. They are switched back on in onActionCompleted, sync,
            // the guest branch of toggleLike, or when the fade-out ends.
            mIbLikeToggle.setOnClickListener(null);
            mSocialMediaView.setOnDoubleTapListener(null);
            toggleLike();
        }
    };

    /**
     * This handler and the two below do nothing when no Listener is set, so they are safe to tap
     * before setListener or after clearView.
     */
    public OnClickListener setOnClickCommentCount = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onClickCommentCount();
            }
        }
    };

    public OnClickListener setOnClickViewComments = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onClickViewComments();
            }
        }
    };

    public OnClickListener setOnClickMoreOptions = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onClickMoreOptions();
            }
        }
    };

    /**
     * Opens tag editing for the bound media; the button is only visible when setMedia found an
     * image posted by the current user.
     */
    public OnClickListener setOnClickGoToTagPeople = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final String methodTag = " .tagPeople()";
            Dlog.d(CLASS_NAME + methodTag, "MediaActionProvider.tagPeople: " + String.valueOf(mMedia), DEBUG_METHOD_CALLS);
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_comments), mActivity.get().getString(R.string.ga_action_click), mActivity.get().getString(R.string.ga_label_tag_btn));
            CoPhotoApplication.gotoTagPeople(mActivity.get(), mMedia);
        }
    };

    /**
     * Changes only the icon; the count text is updated separately through updateLikes.
     */
    private void toggleLikeImage(boolean likeMedia) {
        if (likeMedia) {
            mIbLikeToggle.setImageResource(R.drawable.ic_vector_like_selected);
        } else {
            mIbLikeToggle.setImageResource(R.drawable.ic_vector_like_unselected);
        }
    }

    public OnClickListener setOnClickViewProfile = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_single_post_view), mActivity.get().getString(R.string.ga_action_click), mActivity.get().getString(R.string.ga_label_profile_icon));
            // Needs a bound mMedia, because getFromUser is called on it with no null check.
            CoPhotoApplication.startViewProfileActivity(mActivity.get(), mMedia.getFromUser(), false);
        }
    };

    /**
     * Does nothing when media is null, so the previous binding stays on screen. hiResPreferred is
     * only passed on to the SocialMediaView.
     */
    public void setMedia(Media media, boolean hiResPreferred) {
        final String methodTag = " .setMedia()";
        Dlog.d(CLASS_NAME + methodTag, "setMedia: " + media, DEBUG_METHOD_CALLS);

        if (media != null) {
            mMedia = media;

            // fetchIfNeeded blocks until the object is loaded. A failure is printed and binding
            // continues with whatever data the object already has.
            try {
                mMedia.fetchIfNeeded();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            ParseUser fromUser = null;

            // Also a blocking fetch; if it throws, fromUser stays null and the header falls back
            // to the cleared state below.
            try {
                fromUser = mMedia.getFromUser().fetchIfNeeded();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // If the author could not be fetched, the name and date are cleared, the avatar shows
            // the default picture and the tag button is hidden.
            if (fromUser != null) {

                // The tag button appears only when the type is exactly "image" and the author's
                // object id equals the current user's, so a video or another user's post hides it.
                if (mMedia.getType() != null && mMedia.getType().equals("image") && TextUtils.equals(fromUser.getObjectId(), ParseUser.getCurrentUser().getObjectId()))
                    mIbTagMedia.setVisibility(View.VISIBLE);
                else mIbTagMedia.setVisibility(View.GONE);

                mTvUsername.setText(fromUser.getUsername());
                mTvDate.setText(Utils.formatDate(mMedia.getCreatedAt()));

                // getParseFile is looked up three times here. The remote picture loads only when
                // the file and its URL both exist, with the default avatar as placeholder;
                // otherwise the default avatar itself is loaded. Both paths use the circular
                // transform.
                if (fromUser.getParseFile("picture") != null && fromUser.getParseFile("picture").getUrl() != null) {
                    Glide.with(mActivity.get())
                            .load(fromUser.getParseFile("picture").getUrl())
                            .placeholder(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(mIvUserProfileImage);
                } else {
                    Glide.with(mActivity.get())
                            .load(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(mIvUserProfileImage);
                }
            } else {
                mIbTagMedia.setVisibility(View.GONE);
                mTvUsername.setText("");
                mTvDate.setText("");
                Glide.with(mActivity.get())
                        .load(R.drawable.default_profile_pic_small)
                        .transform(new GlideCircleTransform(mActivity.get()))
                        .into(mIvUserProfileImage);
            }

            // An empty or null locality hides the location row entirely instead of leaving a blank
            // line.
            if (!TextUtils.isEmpty(mMedia.getLocality())) {
                mTvLocation.setVisibility(View.VISIBLE);
                mTvLocation.setText(mMedia.getLocality());
            } else {
                mTvLocation.setVisibility(View.GONE);
            }

            // The media view is bound first because later steps read the like status back through
            // mSocialMediaView.getMedia(). Tag editing is turned off and video autoplay and tap
            // control are configured on each bind.
            mSocialMediaView.setMedia(mMedia, hiResPreferred);
            mSocialMediaView.setTagEditing(false);
            mSocialMediaView.shouldAutoPlay();
            mSocialMediaView.tapToControlVideo();

            // The movement method makes clickable spans in the highlighted caption respond to
            // taps. It is set even when the caption is hidden.
            mTvMediaCaption.setMovementMethod(LinkMovementMethod.getInstance());
            if (!Utils.isNullOrEmpty(mMedia.getCaption())) {
                mTvMediaCaption.setText(Utils.highlightTags(mMedia.getCaption(), mActivity.get()));
                mTvMediaCaption.setVisibility(View.VISIBLE);
            } else {
                mTvMediaCaption.setVisibility(View.GONE);
            }

            // Counts are filled from the Media as it was fetched. Tags start at 0, which hides the
            // tag row until a getTags callback reports the real number.
            setCommentCountString();

            updateLikes(mMedia.getTotalLikes());
            updateTags(0);

            // Reads the like status through the media view, which holds the same object bound just
            // above.
            toggleLikeImage(mSocialMediaView.getMedia().getLikeStatus());

            // This holder is registered as the media's listener before sync is started, so any
            // callback raised by that sync can reach onActionCompleted here.
            mMedia.setListener(MediaViewHolder.this);
            mMedia.sync();
        }
    }

    /**
     * Lets a caller show a count it already knows without reading mMedia. It uses the same three
     * ranges as setCommentCountString.
     */
    public void setCommentCount(int size) {
        String commentsString;

        // The plural resource is chosen by range: below 1000, from 1000 to 999999, and 1000000 and
        // above. For example, 2500 takes the over-one-thousand resource with 2500 as both the
        // quantity and the format argument. A negative number falls into the first range.
        if (size < 1000) {
            commentsString = getResources().getQuantityString(R.plurals.plurals_display_comment_count, size, size);
        } else if (size < 1000000) {
            commentsString = getResources().getQuantityString(R.plurals.plurals_display_comment_count_over_one_thousand, size, size);
        } else {
            commentsString = getResources().getQuantityString(R.plurals.plurals_display_comment_count_over_one_million, size, size);
        }

        mTvTotalComments.setText(commentsString);
    }

    /**
     * Reads the total from mMedia, so it must only run while a media is bound; the sync callback
     * checks this first.
     */
    private void setCommentCountString() {
        int size = mMedia.getTotalComments();

        String commentsString;

        if (size < 1000) {
            commentsString = getResources().getQuantityString(R.plurals.plurals_display_comment_count, size, size);
        } else if (size < 1000000) {
            commentsString = getResources().getQuantityString(R.plurals.plurals_display_comment_count_over_one_thousand, size, size);
        } else {
            commentsString = getResources().getQuantityString(R.plurals.plurals_display_comment_count_over_one_million, size, size);
        }

        mTvTotalComments.setText(commentsString);
    }

    /**
     * Called through the Media listener when an action finishes. An error still leads to a refresh
     * from the Media, so the UI shows whatever state the object now holds.
     */
    @Override
    public void onActionCompleted(final Media media, final int action, final Exception ex) {
        // The toast shows on failure only; the refresh below runs in both cases.
        if (ex != null) {
            Toast.makeText(mActivity.get(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
        }

        // Tag count comes from an asynchronous getTags call. A null result, such as on a failed
        // call, shows zero tags and hides the tag row.
        media.getTags(new FunctionCallback<Media.MediaTags>() {
            @Override
            public void done(Media.MediaTags result, ParseException parseException) {
                if (result != null) {
                    updateTags(result.size());
                } else {
                    updateTags(0);
                }

                updateLikes(media.getTotalLikes());

                toggleLikeImage(media.getLikeStatus());

                setCommentCountString();

                // Restores both like inputs that the toggle handler or the fade-in switched off.
                mIbLikeToggle.setOnClickListener(MediaViewHolder.this.setOnClickToggleLike);
                mSocialMediaView.setOnDoubleTapListener(MediaViewHolder.this);

                // The result is forwarded only when the host is a CommentActivity. Any other host
                // throws a ClassCastException here, which is swallowed and printed only in debug
                // builds; the same catch covers a cleared activity reference.
                try {
                    ((CommentActivity) mActivity.get()).onActionCompleted(media, action, ex);
                } catch (Exception error) {
                    if (BuildConfig.DEBUG_MODE) {
                        error.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Refreshes tag, like and comment displays from the bound media and hides tag markers at once.
     * With no media bound, only the tag hiding happens.
     */
    public void sync() {
        if (mMedia != null) {
            // Captured in a final local so the callback updates from the media it was started for,
            // even if mMedia is replaced or cleared before it returns.
            final Media media = mMedia;
            media.getTags(new FunctionCallback<Media.MediaTags>() {
                @Override
                public void done(Media.MediaTags result, ParseException parseException) {
                    if (result != null) {
                        updateTags(result.size());
                    } else {
                        updateTags(0);
                    }

                    updateLikes(media.getTotalLikes());

                    toggleLikeImage(media.getLikeStatus());

                    // setCommentCountString reads mMedia, which clearView may have set to null
                    // while getTags was pending.
                    if (mMedia != null) {
                        setCommentCountString();
                    }

                    // Re-enables the like inputs here too, so a sync finishing after a like
                    // request also releases the lock.
                    mIbLikeToggle.setOnClickListener(MediaViewHolder.this.setOnClickToggleLike);
                    mSocialMediaView.setOnDoubleTapListener(MediaViewHolder.this);

                }
            });
        }
        // Tag markers are hidden immediately, not after the callback, so the image shows without
        // tags while the count loads.
        if (mSocialMediaView != null) {
            mSocialMediaView.setTagsVisible(false);
        }
    }

    /**
     * Formats a like count with the same three ranges as the comment counts; toggleLike passes the
     * stored total plus or minus one, so it can receive -1 when the stored total is 0.
     */
    private void updateLikes(int size) {
        String likesString;

        if (size < 1000) {
            likesString = getResources().getQuantityString(R.plurals.plurals_display_like_count, size, size);
        } else if (size < 1000000) {
            likesString = getResources().getQuantityString(R.plurals.plurals_display_like_count_over_one_thousand, size, size);
        } else {
            likesString = getResources().getQuantityString(R.plurals.plurals_display_like_count_over_one_million, size, size);
        }

        mTvTotalLikes.setText(likesString);
    }

    /**
     * Sets the tag text only when size is above zero. At zero or below, the count text and its
     * drawable are hidden and the old text is left in place.
     */
    private void updateTags(int size) {
        final String methodTag = " .updateTags()";
        Dlog.d(CLASS_NAME + methodTag, "updateTagsCount: " + size, DEBUG_METHOD_CALLS);

        String taggedString;

        if (size < 1000) {
            taggedString = getResources().getQuantityString(R.plurals.plurals_display_tag_count, size, size);
        } else if (size < 1000000) {
            taggedString = getResources().getQuantityString(R.plurals.plurals_display_tag_count_over_one_thousand, size, size);
        } else {
            taggedString = getResources().getQuantityString(R.plurals.plurals_display_tag_count_over_one_million, size, size);
        }

        if (size > 0) {
            mIbTotalTagsDrawable.setVisibility(View.VISIBLE);
            mTvTotalTags.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
            mTvTotalTags.setText(taggedString);
        } else {
            mIbTotalTagsDrawable.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
            mTvTotalTags.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Flips the media view's tag overlay; the tag markers follow that flag.
     */
    private void toggleTags() {
        if (mSocialMediaView.getTagsVisible()) {
            mSocialMediaView.setTagsVisible(false);
        } else {
            mSocialMediaView.setTagsVisible(true);
        }
    }

    /**
     * Returns true so the gesture is treated as handled. A double tap never unlikes: on an already
     * liked post it only plays the heart animation.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_single_post_view), mActivity.get().getString(R.string.ga_action_double_tap), mActivity.get().getString(R.string.ga_label_post));

        boolean likeStatus = mSocialMediaView.getMedia().getLikeStatus();
        if (likeStatus) {
            startLikeAnimation(false);
        } else {
            startLikeAnimation(true);
            toggleLike();
        }

        return true;
    }

    /**
     * Updates the icon and count before calling like or unlike, so the screen changes at once
     * while the Media handles the request. For example, a post with 10 likes that is not liked
     * shows 11 and the filled icon right away.
     */
    private void toggleLike() {
        // The current user must not be an anonymous user; an anonymous user gets the sign-up
        // prompt and no change to the like state.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            boolean currentLikeStatus = mSocialMediaView.getMedia().getLikeStatus();
            final String methodTag = " .toggleLike()";
            Dlog.d(CLASS_NAME + methodTag, "toggleLike: currentLikeStatus = " + currentLikeStatus, DEBUG_METHOD_CALLS);

            if (currentLikeStatus) {
                toggleLikeImage(false);
                updateLikes(mSocialMediaView.getMedia().getTotalLikes() - 1);
                mSocialMediaView.getMedia().unlike();
            } else {
                toggleLikeImage(true);
                updateLikes(mSocialMediaView.getMedia().getTotalLikes() + 1);
                mSocialMediaView.getMedia().like();
            }
        } else {
            // The inputs switched off by the click handler are turned back on here, since no
            // action runs that would restore them later.
            Utils.promptGuestForSignUp(mActivity.get(), "Like Toggle");
            mIbLikeToggle.setOnClickListener(setOnClickToggleLike);
            mSocialMediaView.setOnDoubleTapListener(MediaViewHolder.this);
        }
    }

    /**
     * Treats only the value 1 as liked; 0, negatives and other numbers count as not liked.
     */
    private boolean isLiked(int likeStatus) {
        return likeStatus == 1;
    }

    /**
     * Always plays a 300ms fade-in from fully transparent to fully opaque, whatever the show
     * argument is.
     */
    private void startLikeAnimation(boolean show) {
        if (mIvLikeMediaOverlay != null) {
            mIvLikeMediaOverlay.startAnimation(setupFadeAnimation(300, 0.0f, 1.0f, mIvLikeMediaOverlay));
        }
    }

    /**
     * Returns null when animatedView is null, which callers must check. A fade-in (start below
     * end) chains a 200ms fade-out when it ends, and the fade-out hides the view. For example, a
     * fade-in from 0.0 to 1.0 over 300ms is followed by a fade-out from 1.0 to 0.0 over 200ms.
     */
    public AlphaAnimation setupFadeAnimation(int duration, final float start, final float end, final View animatedView) {
        AlphaAnimation mAnimation = null;
        if (animatedView != null) {
            mAnimation = new AlphaAnimation(start, end);
            mAnimation.setDuration(duration);
            mAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only the fade-out ends the sequence: it hides the overlay and restores both
                    // like inputs taken away when the fade-in started.
                    if (end < start) {
                        animatedView.setVisibility(View.GONE);
                        mSocialMediaView.setOnDoubleTapListener(MediaViewHolder.this);
                        mIbLikeToggle.setOnClickListener(MediaViewHolder.this.setOnClickToggleLike);
                    } else {
                        // Builds a new 200ms fade-out and starts it on the same view, so fading
                        // out relies on this nested listener.
                        animatedView.startAnimation(setupFadeAnimation(200, 1.0f, 0.0f, animatedView));
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    // A fade-in blocks the like inputs and shows the overlay for the whole
                    // in-and-out sequence; a fade-out leaves them as they are.
                    if (start < end) {
                        mSocialMediaView.setOnDoubleTapListener(null);
                        mIbLikeToggle.setOnClickListener(null);
                        animatedView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        return mAnimation;

    }

    // Listener for the MediaViewHolder
    public void setListener(Listener listener) {
        // Replaces any earlier listener; null turns the comment and menu taps into no-ops.
        mListener = listener;
    }

    /**
     * Callbacks for the taps this view does not handle itself.
     */
    public interface Listener {
        void onClickViewComments();

        void onClickCommentCount();

        void onClickMoreOptions();
    }

    // Header view tag
    private class HeaderViewHolder {
        /**
         * Caches the header views so bindHeader looks them up only once per holder.
         */
        public ImageView mAvatarImageView;
        public TextView mUsernameTextView;
        public TextView mLocationTextView;
        public TextView mDateTextView;
    }

    // Bind header into adapter
    public void bindHeader(Media media) {
        // The cached holder is stored as a view tag under its own resource id, so other tags set
        // on this view do not clash with it.
        HeaderViewHolder holder = (HeaderViewHolder) getTag(R.id.camo_photo_view_header);

        // The view lookup runs only on the first call; later calls reuse the stored references.
        if (null == holder) {
            holder = new HeaderViewHolder();
            holder.mAvatarImageView = findViewById(R.id.view_media_header_iv_user_profile_image);
            holder.mUsernameTextView = findViewById(R.id.view_media_header_tv_username);
            holder.mLocationTextView = findViewById(R.id.view_media_header_tv_location);
            holder.mDateTextView = findViewById(R.id.view_media_header_tv_date);
            setTag(R.id.camo_photo_view_header, holder);
        }

        // Bind data
        holder.mUsernameTextView.setText(media.getFromUser().getUsername());
        holder.mDateTextView.setText(Utils.formatDate(media.getCreatedAt()));

        // Unlike setMedia, this reads the author without fetching it and without a null check, so
        // the media's author must already be loaded.
        if (media.getFromUser().getParseFile("picture") != null && media.getFromUser().getParseFile("picture").getUrl() != null) {

            Glide.with(mActivity.get()).load(media.getFromUser().getParseFile("picture").getUrl())
                    .placeholder(R.drawable.default_profile_pic_small)
                    .transform(new GlideCircleTransform(mActivity.get()))
                    .into(holder.mAvatarImageView);

        } else {
            Glide.with(mActivity.get()).load(R.drawable.default_profile_pic_small)
                    .transform(new GlideCircleTransform(mActivity.get()))
                    .into(holder.mAvatarImageView);
        }

        // Hides the locality row when it is empty, matching setMedia.
        if (!TextUtils.isEmpty(media.getLocality())) {
            holder.mLocationTextView.setVisibility(VISIBLE);
            holder.mLocationTextView.setText(media.getLocality());
        } else {
            holder.mLocationTextView.setVisibility(GONE);
        }

        // The header taps are wired again on every bind so they open the profile of the author
        // bound here.
        holder.mAvatarImageView.setOnClickListener(setOnClickViewProfile);
        holder.mUsernameTextView.setOnClickListener(setOnClickViewProfile);
    }

    // Blocks scrolling while a touch lands inside a zoomed image
    public boolean allowScroll(MotionEvent event) {
        // Scrolling stays allowed unless a zoomed image exists and the touch falls inside it.
        boolean allowed = true;

        // Get zoomed view entity
        ZoomableImageView zoomedView = (ZoomableImageView) findViewById(R.id.tagImage);

        // Check if it is zoomed
        if ((null != zoomedView) && (zoomedView.isZoomed())) {
            // Get touched coordinate
            int touchedRawX = (int) event.getRawX();
            // Raw coordinates are screen coordinates, which matches the on-screen location used
            // for the bounds below.
            int touchedRawY = (int) event.getRawY();

            // Compute the boundary rectangle of visible-drawing-box
            int[] loc = new int[2];
            // Bounds are the view's full on-screen rectangle. Rect.contains counts the left and
            // top edges as inside and the right and bottom edges as outside. For example, a 1080
            // by 1080 view at (0, 200) gives bounds (0, 200, 1080, 1280), so a touch at (500, 700)
            // returns false.
            zoomedView.getLocationOnScreen(loc);
            Rect bound = new Rect();
            bound.left = loc[0];
            bound.top = loc[1];
            bound.right = bound.left + zoomedView.getWidth();
            bound.bottom = bound.top + zoomedView.getHeight();

            // Check if touched coordinate is inside visible-drawing-box...
            allowed = !bound.contains(touchedRawX, touchedRawY);
        }

        // True when no zoomed image is present, when it is not zoomed, or when the touch lands
        // outside it.
        return allowed;
    }

    /**
     * Delegates entirely to the media view and leaves the bound media and listeners in place.
     */
    public void reset() {
        mSocialMediaView.reset();
    }

    /**
     * Detaches this holder so it is no longer a target of media or host callbacks, then destroys
     * the media view.
     */
    public void clearView() {
        if (mMedia != null) {
            // Removing the listener first stops later Media callbacks from reaching this holder.
            mMedia.setListener(null);
            mMedia = null;
        }
        mListener = null;
        // After this, mActivity is null rather than an empty reference, so handlers and binders
        // that call mActivity.get() must not run on this holder again.
        mActivity = null;
        mSocialMediaView.destroy(true);
    }
}
