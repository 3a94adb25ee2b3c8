/*
 * Binds one forum thread into a home-feed list row and routes the row's taps back to the thread.
 * The constructor looks up the header and body views and attaches click and gesture handlers.
 * setForumThread picks video, image or forum banner for the media view and registers this holder
 * as the thread's listener. Voting is optimistic: the count and icon change before favorite or
 * unfavorite is called, and voteSaveDone puts back the thread's own values on error. Because
 * holders are reused, both thread callbacks compare the reported thread with the one the media
 * view currently shows.
 */
package com.quaratec.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.ForumThread;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

/**
 * One instance acts as the gesture listener for the media view and as the listener for the thread
 * it shows, so all vote state for the row passes through here.
 */
public class HomeFeedForumThreadViewHolder extends RecyclerView.ViewHolder
        implements SocialMediaView.OnDoubleTapListener,
                   SocialMediaView.TwoFingerTripleTapListener,
                   ForumThread.ForumThreadListener {

    public static final String CLASS_NAME = HomeFeedForumThreadViewHolder.class.getName();
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public boolean isSuggestedContent;

    /**
     * Encapsulated Views
     */
    public ImageView mIvProfilePicture = null;

    public TextView mTvLocation;
    public TextView mTvDate = null;
    public TextView mTvSuggestedContentReason = null;
    public SocialMediaView mSocialMediaView = null;
    /**
     * Both hosts are held weakly so a reused holder does not keep them reachable; every handler
     * reads them through get() at the moment it runs.
     */
    public WeakReference<Activity> mActivity;
    public WeakReference<Fragment> mFragment;

    public TextView mTvThreadText = null;
    public TextView mTvTotalFavorites = null;
    public ImageButton mIbVoteIcon = null;
    public ImageButton mIbCreateResponse = null;
    public TextView mTvTotalResponses = null;
    public FrameLayout mFlMediaActionContainer;
    public LinearLayout mLlMediaStatsContainer;
    public ImageButton mIbAction;

    public TextView mTvUsername = null;
    public TextView mTvTitleOverlay;

    public ImageButton mIbTotalLikesIcon;
    public ImageButton mIbTotalResponsesIcon;

    public HomeFeedForumThreadViewHolder(Activity activity, Fragment fragment, View itemView, boolean isSuggestedContent) {
        super(itemView);
        mActivity = new WeakReference<>(activity);
        mFragment = new WeakReference<>(fragment);
        this.isSuggestedContent = isSuggestedContent;

        // Header views are found only inside this container. The listener wiring below
        // dereferences the profile image and username views, so layouts used with this holder need
        // the container.
        View headerContainer = itemView.findViewById(R.id.view_media_header_container);
        if (headerContainer != null) {
            mIvProfilePicture = (ImageView) headerContainer.findViewById(R.id.view_media_header_iv_user_profile_image);
            mTvUsername = (TextView) headerContainer.findViewById(R.id.view_media_header_tv_username);
            mTvDate = (TextView) headerContainer.findViewById(R.id.view_media_header_tv_date);
            mTvSuggestedContentReason = (TextView) headerContainer.findViewById(R.id.view_media_header_tv_suggested_content_reason);
            mTvLocation = (TextView) headerContainer.findViewById(R.id.view_media_header_tv_location);
        }

        mSocialMediaView = (SocialMediaView) itemView.findViewById(R.id.forum_thread_post_item_smv_media);
        mTvTitleOverlay = (TextView) itemView.findViewById(R.id.forum_thread_post_item_tv_title_overlay);
        mTvThreadText = (TextView) itemView.findViewById(R.id.forum_thread_post_item_tv_caption);
        mTvTotalFavorites = (TextView) itemView.findViewById(R.id.forum_thread_post_item_tv_total_likes);
        mIbTotalLikesIcon = (ImageButton) itemView.findViewById(R.id.forum_thread_post_item_ib_total_likes_drawable);
        mIbVoteIcon = (ImageButton) itemView.findViewById(R.id.forum_thread_post_item_ib_vote_icon);
        mIbCreateResponse = (ImageButton) itemView.findViewById(R.id.forum_thread_post_item_ib_create_comment);
        mTvTotalResponses = (TextView) itemView.findViewById(R.id.forum_thread_post_item_tv_total_comments);
        mIbTotalResponsesIcon = (ImageButton) itemView.findViewById(R.id.forum_thread_post_item_ib_total_comments_drawable);
        mFlMediaActionContainer = (FrameLayout) itemView.findViewById(R.id.forum_thread_post_item_fl_action_items_container);
        mLlMediaStatsContainer = (LinearLayout) itemView.findViewById(R.id.forum_thread_post_item_ll_media_stat_details);
        mIbAction = (ImageButton) itemView.findViewById(R.id.forum_thread_post_item_ib_additional_actions);

        // Double tap adds a favorite, and a two-finger triple tap opens the post dialog; both
        // reach this holder through the media view.
        mSocialMediaView.setOnDoubleTapListener(this);
        mSocialMediaView.setOnTwoFingerTripleTapListener(this);
        mIvProfilePicture.setOnClickListener(profileClickListener);
        mTvUsername.setOnClickListener(profileClickListener);

        // Body views and the likes views both open the same thread screen with the same request
        // code; the two listeners differ only in the analytics label they send.
        mSocialMediaView.setOnClickListener(responsesClickListener);
        mTvTotalFavorites.setOnClickListener(viewFavoritesClickListener);
        mIbTotalLikesIcon.setOnClickListener(viewFavoritesClickListener);
        mTvTotalResponses.setOnClickListener(responsesClickListener);
        mIbTotalResponsesIcon.setOnClickListener(responsesClickListener);
        mIbCreateResponse.setOnClickListener(responsesClickListener);
        mTvThreadText.setOnClickListener(responsesClickListener);
        mIbVoteIcon.setOnClickListener(toggleFavoritesClickListener);
    }

    /**
     * Swaps the whole drawable rather than tinting it, and needs the Activity still alive to load
     * it.
     */
    private void setVoteButtonColor(boolean selfFavoriteStatus) {
        Drawable icon;
        if(selfFavoriteStatus) {
            icon = ContextCompat.getDrawable(mActivity.get(), R.drawable.forum_vote_selected);
            mIbVoteIcon.setImageDrawable(icon);
        } else {
            icon = ContextCompat.getDrawable(mActivity.get(), R.drawable.forum_vote);
            mIbVoteIcon.setImageDrawable(icon);
        }
    }

    /**
     * A null thread changes nothing, so the row keeps its previous content. A file with a video
     * thumbnail plays as video; a file without one is shown as a cropped image. With no file, the
     * forum banner is shown if one exists. The title overlay appears only in the two image cases.
     */
    public void setForumThread(ForumThread forumThread) {
        boolean needsTextOverlay = false;

        Dlog.d(CLASS_NAME + " .setMedia()", "setMedia: " + forumThread, (DEBUG_THIS && DEBUG_METHOD_CALLS));
        if (forumThread != null) {
            mSocialMediaView.setForumThread(forumThread);
            // Thread callbacks now come here. A thread this holder showed earlier may still report
            // back, which is why the callbacks check identity.
            forumThread.setForumThreadListener(this);
            // The return value is dropped. In this class, counts and icon are filled only by
            // voteStatusQueryDone and the toggle path, not by this method.
            forumThread.getSelfFavoriteStatus();
            if (forumThread.getFile() != null && forumThread.getFile().getUrl() != null) {
                // A thumbnail URL is what separates a video from a still image; without one the
                // file URL is loaded as an image.
                if (forumThread.getVideoThumbnail() != null && forumThread.getVideoThumbnail().getUrl() != null) {
                    mSocialMediaView.shouldAutoPlay();
                    mSocialMediaView.tapToControlVideo();
                    mSocialMediaView.setVideoPath(forumThread.getFile().getUrl(), forumThread.getVideoThumbnail().getUrl());

                } else {
                    mSocialMediaView.shouldCropImagesToFit(true);
                    mSocialMediaView.setImagePath(forumThread.getFile().getUrl());

                    needsTextOverlay = true;
                }
            } else {
                if (forumThread.getForum() != null && forumThread.getForum().getBanner() != null) {
                    mSocialMediaView.shouldCropImagesToFit(true);
                    mSocialMediaView.setImagePath(forumThread.getForum().getBanner().getUrl());

                    needsTextOverlay = true;
                }
            }

            if(needsTextOverlay) {
                mTvTitleOverlay.setVisibility(View.VISIBLE);
            } else {
                mTvTitleOverlay.setVisibility(View.GONE);
            }

            // make links in the TextView clickable
            mTvThreadText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Picks the plural resource by size: 999 uses the plain string, 1000 through 999999 the
     * thousand string, and 1000000 or more the million string. The raw count goes in unchanged as
     * both the plural quantity and the format argument in every branch. Zero and negative values
     * take the plain branch.
     */
    public void setResponseCount(int totalResponses) {
        String responsesCount;
        if(totalResponses < 1000) {      //display actual comment count
            responsesCount = mActivity.get().getResources().getQuantityString(
                    R.plurals.plurals_display_comment_count,
                    totalResponses,
                    totalResponses);
        } else if(totalResponses < 1000000) {     //display thousand / million comment count
            responsesCount = mActivity.get().getResources().getQuantityString(
                    R.plurals.plurals_display_comment_count_over_one_thousand,
                    totalResponses,
                    totalResponses);
        } else {
            responsesCount = mActivity.get().getResources().getQuantityString(
                    R.plurals.plurals_display_comment_count_over_one_million,
                    totalResponses,
                    totalResponses);
        }

        mTvTotalResponses.setText(responsesCount);
    }

    /**
     * Uses the same thresholds as setResponseCount, so 1500 likes selects the over-one-thousand
     * string. It also sets the vote icon, so callers get the text and the icon together.
     */
    public void updateFavorites(boolean selfFavoriteStatus, int totalLikes) {
        Dlog.d(CLASS_NAME + " .updateFavorites()", "updateFavorites: totalLikes = " + totalLikes + ", selfFavoriteStatus = " + selfFavoriteStatus, (DEBUG_THIS && DEBUG_METHOD_CALLS));

        String favorites;
        if(totalLikes < 1000) {      //display actual likes count
            favorites = mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_forum_favorite_count, totalLikes, totalLikes);
        } else if(totalLikes < 1000000) {     //display thousand / million likes count
            favorites = mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_forum_favorite_count_over_one_thousand, totalLikes, totalLikes);
        } else {
            favorites = mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_forum_favorite_count_over_one_million, totalLikes, totalLikes);
        }

        mTvTotalFavorites.setText(favorites);
        setVoteButtonColor(selfFavoriteStatus);
    }

    /**
     * Anonymous users are sent to sign-up instead of voting. For others, the new total is computed
     * from getTotalVotes() before favorite or unfavorite runs. Example: 10 votes, already voted,
     * shows 9 with the plain icon, then unfavorites.
     */
    public void toggleFavorite() {
        if(!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            if (mSocialMediaView.getForumThread().hasCurrentUserVoted()) {
                setVoteButtonColor(false);
                updateFavorites(false, (mSocialMediaView.getForumThread().getTotalVotes() - 1));
                mSocialMediaView.getForumThread().unfavorite();
            } else {
                setVoteButtonColor(true);
                updateFavorites(true, (mSocialMediaView.getForumThread().getTotalVotes() + 1));
                mSocialMediaView.getForumThread().favorite();
            }
        } else {
            // No save starts on this path, so voteSaveDone will not re-attach the listeners that
            // the toggle click removed; they are restored here.
            mIbVoteIcon.setOnClickListener(toggleFavoritesClickListener);
            mSocialMediaView.setOnDoubleTapListener(this);
            Utils.promptGuestForSignUp(mActivity.get(), "Favorite Toggle");
        }
    }
    /**
     * SocialMediaView.TwoFingerTripleTapListener implementation
     */
    @Override
    public boolean onTwoFingerTripleTap(MotionEvent e) {
        // Returning true consumes the gesture so the media view does no further handling.
        Utils.showFeedPostPhotoOrVideoDialog(mActivity.get());
        return true;
    }

    /**
     * SocialMediaView.OnDoubleTapListener implementation
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The event is tracked before the guest check, so guest double taps are counted too.
        Utils.trackThisEventWithGA(mActivity.get(),
                mActivity.get().getString(R.string.ga_category_home_activity),
                mActivity.get().getString(R.string.ga_action_double_tap),
                mActivity.get().getString(R.string.ga_label_post));

        if(!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            // Double tap only ever adds a favorite; on a thread already voted it does nothing but
            // still consumes the tap.
            if (!mSocialMediaView.getForumThread().hasCurrentUserVoted()) {
                toggleFavorite();
            }
        } else {
            Utils.promptGuestForSignUp(mActivity.get(), "Favorite Toggle");
        }

        return true;
    }

    public View.OnClickListener viewFavoritesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_home_activity),
                    mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_likes));

            // The fragment is passed along with the Activity, so the result for request code 1002
            // can be delivered to either host.
            CoPhotoApplication.goToForumThread(mActivity.get(), mFragment.get(), mSocialMediaView.getForumThread(), 1002);
        }
    };

    public View.OnClickListener responsesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_home_activity),
                    mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_comment));

            CoPhotoApplication.goToForumThread(mActivity.get(), mFragment.get(), mSocialMediaView.getForumThread(), 1002);
        }
    };

    public View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_home_activity),
                    mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_profile_icon));

            ForumThread forumThread = mSocialMediaView.getForumThread();
            // The creator comes from the thread the media view holds at click time, not from one
            // captured when the row was bound.
            CoPhotoApplication.startViewProfileActivity(mActivity.get(), forumThread.getCreator(), false);
        }
    };

    public View.OnClickListener toggleFavoritesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.trackThisEventWithGA(mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_home_activity),
                    mActivity.get().getString(R.string.ga_action_toggle),
                    mActivity.get().getString(R.string.ga_label_like_icon));

            //these listeners get re-activated in voteSaveDone()
            mIbVoteIcon.setOnClickListener(null);
            mSocialMediaView.setOnDoubleTapListener(null);
            // toggleFavorite re-attaches these listeners itself for anonymous users, since no save
            // callback follows in that case.
            toggleFavorite();
        }
    };

    /**
     * ForumThreadListener implementation
     */
    @Override
    public void topResponseRemoved(ForumThread forumThread, Exception e) {
        //do nothing
    }

    /**
     * ForumThreadListener implementation
     */
    @Override
    public void voteSaveDone(ForumThread forumThread, Exception e) {
        // Listeners are restored on every save result, success or failure, and whatever thread it
        // is for, so the vote button is never left detached after a save reports back.
        mIbVoteIcon.setOnClickListener(toggleFavoritesClickListener);
        mSocialMediaView.setOnDoubleTapListener(this);

        if (e != null) {
            // The stack trace is printed only in debug builds; the user sees only the toast below.
            if(BuildConfig.DEBUG_MODE) {
                e.printStackTrace();
            }
            // On failure the optimistic change is replaced by the thread's own vote total, and the
            // button shows the thread's own vote status, if this holder still shows the thread.
            if (forumThread == mSocialMediaView.getForumThread()) {
                setVoteButtonColor(forumThread.hasCurrentUserVoted());
                updateFavorites(forumThread.hasCurrentUserVoted(), forumThread.getTotalVotes());
            }
            // The toast is shown even when the failed thread is no longer on this row, because the
            // vote was still the user's action.
            Toast.makeText(mActivity.get(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ForumThreadListener implementation
     */
    @Override
    public void voteStatusQueryDone(ForumThread forumThread, boolean hasCurrentUserVoted, Exception e) {
        // Results for a thread this holder no longer shows are ignored.
        if (forumThread != mSocialMediaView.getForumThread()) {
            return;
        }
        // The status shown is read from the thread's getter, then passed into updateFavorites
        // together with the thread's total.
        boolean selfFavoriteStatus = forumThread.hasCurrentUserVoted();
        updateFavorites(selfFavoriteStatus, forumThread.getTotalVotes());
        // The response count is refreshed here as well, so both counts update together once the
        // status query for the shown thread finishes.
        setResponseCount(forumThread.getTotalPosts());
    }
}
