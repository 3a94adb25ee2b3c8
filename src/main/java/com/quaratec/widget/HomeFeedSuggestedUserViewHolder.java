/*
 * Binds one home-feed row that suggests three users, each shown as a card with a name, avatar,
 * reason text, a follow button and a row of up to three media thumbnails. The constructor resolves
 * every per-card view once, and the caller then drives binding through setFollowUserAction-style
 * calls and setUserMediaUI for each user index 1 to 3. Button state lives in the view itself plus
 * the listener attached to it, and the three mUser fields are the reference keys that the styling
 * and click code use to pick which button to change. A click on a follow button swaps its listener
 * to the opposite action, restyles it at once and then fires the follow or unfollow call without
 * waiting for a result.
 */
package com.quaratec.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.UserUtils;
import com.quaratec.utility.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HomeFeedSuggestedUserViewHolder extends RecyclerView.ViewHolder {
    /**
     * Held weakly so a recycled holder does not keep the activity alive; every later get() assumes
     * the activity is still there when a bind or click happens.
     */
    public WeakReference<Activity> mActivity;
    public WeakReference<Fragment> mFragment;

    public final TextView mTvName1;
    public final TextView mTvName2;
    public final TextView mTvName3;
    public final Button mBtnAction1;
    public final Button mBtnAction2;
    public final Button mBtnAction3;
    public final ImageView ivMultiColumnCardAvatar1;
    public final ImageView ivMultiColumnCardAvatar2;
    public final ImageView ivMultiColumnCardAvatar3;

    public final TextView tvMultiColumnCardReasonAdded1;
    public final TextView tvMultiColumnCardReasonAdded2;
    public final TextView tvMultiColumnCardReasonAdded3;

    /**
     * Public, so other code may assign these; the button methods match users against them by
     * reference, not by object id, so a user must be this same instance to change its button.
     */
    public User mUser1 = null;
    public User mUser2 = null;
    public User mUser3 = null;

    /**
     * Root item view, kept so setUserMediaUI can look up the per-user media cards later.
     */
    private View view;

    public HomeFeedSuggestedUserViewHolder(Activity activity, Fragment fragment, View itemView) {
        super(itemView);

        mActivity = new WeakReference<>(activity);
        mFragment = new WeakReference<>(fragment);
        view = itemView;
        // The three cards share one inner layout and so repeat the same child IDs; each lookup
        // goes through its own card container first, or all three fields would resolve to the
        // first card's views.
        mTvName1 = (TextView) itemView.findViewById(R.id.suggestedUserCard1).findViewById(R.id.multi_column_card_tv_name);
        mTvName2 = (TextView) itemView.findViewById(R.id.suggestedUserCard2).findViewById(R.id.multi_column_card_tv_name);
        mTvName3 = (TextView) itemView.findViewById(R.id.suggestedUserCard3).findViewById(R.id.multi_column_card_tv_name);

        tvMultiColumnCardReasonAdded1 = (TextView) itemView.findViewById(R.id.suggestedUserCard1).findViewById(R.id.tvMultiColumnCardReasonAdded);
        tvMultiColumnCardReasonAdded2 = (TextView) itemView.findViewById(R.id.suggestedUserCard2).findViewById(R.id.tvMultiColumnCardReasonAdded);
        tvMultiColumnCardReasonAdded3 = (TextView) itemView.findViewById(R.id.suggestedUserCard3).findViewById(R.id.tvMultiColumnCardReasonAdded);

        mBtnAction1 = (Button) itemView.findViewById(R.id.suggestedUserCard1).findViewById(R.id.multi_column_card_btn_action);
        mBtnAction2 = (Button) itemView.findViewById(R.id.suggestedUserCard2).findViewById(R.id.multi_column_card_btn_action);
        mBtnAction3 = (Button) itemView.findViewById(R.id.suggestedUserCard3).findViewById(R.id.multi_column_card_btn_action);

        ivMultiColumnCardAvatar1 = (ImageView) itemView.findViewById(R.id.suggestedUserCard1).findViewById(R.id.ivMultiColumnCardAvatar);
        ivMultiColumnCardAvatar2 = (ImageView) itemView.findViewById(R.id.suggestedUserCard2).findViewById(R.id.ivMultiColumnCardAvatar);
        ivMultiColumnCardAvatar3 = (ImageView) itemView.findViewById(R.id.suggestedUserCard3).findViewById(R.id.ivMultiColumnCardAvatar);

        View rlMultiColumnCardContainer1 = itemView.findViewById(R.id.suggestedUserCard1).findViewById(R.id.multi_column_card_rl_container);
        View rlMultiColumnCardContainer2 = itemView.findViewById(R.id.suggestedUserCard2).findViewById(R.id.multi_column_card_rl_container);
        View rlMultiColumnCardContainer3 = itemView.findViewById(R.id.suggestedUserCard3).findViewById(R.id.multi_column_card_rl_container);

        int ADDITIONAL_PADDING_FOR_HOME_FEED = Utils.dpToPx(8);

        // setPadding replaces all four sides, so this adds an 8dp left inset and also sets any
        // existing top, right and bottom padding to zero.
        rlMultiColumnCardContainer1.setPadding(ADDITIONAL_PADDING_FOR_HOME_FEED, 0, 0, 0);
        rlMultiColumnCardContainer2.setPadding(ADDITIONAL_PADDING_FOR_HOME_FEED, 0, 0, 0);
        rlMultiColumnCardContainer3.setPadding(ADDITIONAL_PADDING_FOR_HOME_FEED, 0, 0, 0);

        // Null-checked because the shared card layout may lack these views; when present they are
        // forced visible for the home-feed use of the card.
        if (ivMultiColumnCardAvatar1 != null) ivMultiColumnCardAvatar1.setVisibility(View.VISIBLE);
        if (ivMultiColumnCardAvatar2 != null) ivMultiColumnCardAvatar2.setVisibility(View.VISIBLE);
        if (ivMultiColumnCardAvatar3 != null) ivMultiColumnCardAvatar3.setVisibility(View.VISIBLE);

        if (tvMultiColumnCardReasonAdded1 != null) tvMultiColumnCardReasonAdded1.setVisibility(View.VISIBLE);
        if (tvMultiColumnCardReasonAdded2 != null) tvMultiColumnCardReasonAdded2.setVisibility(View.VISIBLE);
        if (tvMultiColumnCardReasonAdded3 != null) tvMultiColumnCardReasonAdded3.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the comment screen for the given media; the media goes into SharedState and only the
     * returned key travels in the Intent extra. The activity is read at click time, not at bind
     * time.
     */
    public void setMediaClickListener(View view, final Media media) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startCommentIntent = new Intent(mActivity.get().getApplicationContext(), CommentActivity.class);
                startCommentIntent.putExtra("sharedStateKey", SharedState.put(media));
                mActivity.get().startActivityForResult(startCommentIntent, 996);
            }
        });
    }

    /**
     * Each slot is handled on its own; a null argument falls back to whatever that slot's mUser
     * field currently holds.
     */
    public void setFollowUnfollowAction(User user1, User user2, User user3) {
        setupUser(user1, mUser1);
        setupUser(user2, mUser2);
        setupUser(user3, mUser3);
    }

    /**
     * Picks the button by comparing against mUser1..3 by reference. Both branches do the same
     * thing on different users; the second only runs when no user was passed, using the slot's
     * field value. Following and pending statuses both get the following look with an unfollow
     * listener; not-following gets the follow look and a follow listener.
     */
    private void setupUser(User userPassedIn, User userClassVariable) {

        if (userPassedIn != null) {
            // Styles the button as follow first, so a status outside the three handled cases still
            // leaves a defined look, though no listener is set for it.
            setActionButtonUnfollow(userPassedIn);
            switch (UserUtils.getFollowStatusForUser(userPassedIn.getObjectId())) {
                case UserUtils.FOLLOW_STATUS_FOLLOWING:
                case UserUtils.FOLLOW_STATUS_PENDING:
                    setActionButtonFollowing(userPassedIn);

                    // The listener must match the look just applied, since each listener flips the
                    // button to the opposite state on click.
                    if (userPassedIn == mUser1) mBtnAction1.setOnClickListener(unfollowUserClickListenerUser1);
                    else if (userPassedIn == mUser2) mBtnAction2.setOnClickListener(unfollowUserClickListenerUser2);
                    else if (userPassedIn == mUser3) mBtnAction3.setOnClickListener(unfollowUserClickListenerUser3);

                    break;
                case UserUtils.FOLLOW_STATUS_NOT_FOLLOWING:
                    setActionButtonUnfollow(userPassedIn);

                    if (userPassedIn == mUser1) mBtnAction1.setOnClickListener(followUserClickListenerUser1);
                    else if (userPassedIn == mUser2) mBtnAction2.setOnClickListener(followUserClickListenerUser2);
                    else if (userPassedIn == mUser3) mBtnAction3.setOnClickListener(followUserClickListenerUser3);

                    break;
            }
        } else if (userClassVariable != null) {
            // Reached only when userPassedIn is null, so this re-reads the status of the user
            // already bound to the slot.
            switch (UserUtils.getFollowStatusForUser(userClassVariable.getObjectId())) {
                case UserUtils.FOLLOW_STATUS_FOLLOWING:
                case UserUtils.FOLLOW_STATUS_PENDING:
                    setActionButtonFollowing(userClassVariable);

                    if (userClassVariable == mUser1) mBtnAction1.setOnClickListener(unfollowUserClickListenerUser1);
                    else if (userClassVariable == mUser2) mBtnAction2.setOnClickListener(unfollowUserClickListenerUser2);
                    else if (userClassVariable == mUser3) mBtnAction3.setOnClickListener(unfollowUserClickListenerUser3);

                    break;
                case UserUtils.FOLLOW_STATUS_NOT_FOLLOWING:
                    setActionButtonUnfollow(userClassVariable);

                    if (userClassVariable == mUser1) mBtnAction1.setOnClickListener(followUserClickListenerUser1);
                    else if (userClassVariable == mUser2) mBtnAction2.setOnClickListener(followUserClickListenerUser2);
                    else if (userClassVariable == mUser3) mBtnAction3.setOnClickListener(followUserClickListenerUser3);

                    break;
            }
        }

    }

    /**
     * Applies the filled style: primary background with white text. A user that is none of
     * mUser1..3 by reference leaves every button untouched.
     */
    public void setActionButtonFollowing(User user) {
        if (user == mUser1) {
            mBtnAction1.setText(mActivity.get().getString(R.string.user_following));
            mBtnAction1.setBackground(setDrawableColor(mBtnAction1.getBackground(), R.color.primary));
            mBtnAction1.setTextColor(ContextCompat.getColor(mActivity.get(), R.color.white));

        } else if (user == mUser2) {
            mBtnAction2.setText(mActivity.get().getString(R.string.user_following));
            mBtnAction2.setBackground(setDrawableColor(mBtnAction2.getBackground(), R.color.primary));
            mBtnAction2.setTextColor(ContextCompat.getColor(mActivity.get(), R.color.white));

        } else if (user == mUser3) {
            mBtnAction3.setText(mActivity.get().getString(R.string.user_following));
            mBtnAction3.setBackground(setDrawableColor(mBtnAction3.getBackground(), R.color.primary));
            mBtnAction3.setTextColor(ContextCompat.getColor(mActivity.get(), R.color.white));
        }
    }

    /**
     * Applies the outlined style, the reverse of the following look: white background with primary
     * text.
     */
    public void setActionButtonUnfollow(User user) {

        if (user == mUser1) {
            mBtnAction1.setText(mActivity.get().getString(R.string.user_not_following));
            mBtnAction1.setBackground(setDrawableColor(mBtnAction1.getBackground(), R.color.white));
            mBtnAction1.setTextColor(ContextCompat.getColor(mActivity.get(), R.color.primary));

        } else if (user == mUser2) {
            mBtnAction2.setText(mActivity.get().getString(R.string.user_not_following));
            mBtnAction2.setBackground(setDrawableColor(mBtnAction2.getBackground(), R.color.white));
            mBtnAction2.setTextColor(ContextCompat.getColor(mActivity.get(), R.color.primary));

        } else if (user == mUser3) {
            mBtnAction3.setText(mActivity.get().getString(R.string.user_not_following));
            mBtnAction3.setBackground(setDrawableColor(mBtnAction3.getBackground(), R.color.white));
            mBtnAction3.setTextColor(ContextCompat.getColor(mActivity.get(), R.color.primary));
        }
    }

    /**
     * Used after following a private user, where the follow awaits approval; the button uses the
     * disabled color with white text.
     */
    public void setActionButtonRequested(User user) {

        if (user == mUser1) {
            mBtnAction1.setText(mActivity.get().getString(R.string.view_profile_status_requested));
            mBtnAction1.setBackground(setDrawableColor(mBtnAction1.getBackground(), R.color.button_disabled));
            mBtnAction1.setTextColor(ContextCompat.getColor(mActivity.get(), R.color.white));

        } else if (user == mUser2) {
            mBtnAction2.setText(mActivity.get().getString(R.string.view_profile_status_requested));
            mBtnAction2.setBackground(setDrawableColor(mBtnAction2.getBackground(), R.color.button_disabled));
            mBtnAction2.setTextColor(ContextCompat.getColor(mActivity.get(), R.color.white));

        } else if (user == mUser3) {
            mBtnAction3.setText(mActivity.get().getString(R.string.view_profile_status_requested));
            mBtnAction3.setBackground(setDrawableColor(mBtnAction3.getBackground(), R.color.button_disabled));
            mBtnAction3.setTextColor(ContextCompat.getColor(mActivity.get(), R.color.white));
        }
    }

    /**
     * mutate() detaches the drawable from state shared with other drawables loaded from the same
     * resource, so recoloring one button does not recolor the others. Shape, gradient and
     * solid-color backgrounds are recolored in place; any other type, and null, are returned
     * unchanged.
     */
    private Drawable setDrawableColor(Drawable backgroundDrawable, int color) {
        if (backgroundDrawable != null) backgroundDrawable = backgroundDrawable.mutate();

        // Recolor the background according to its drawable type
        if (backgroundDrawable instanceof ShapeDrawable) {
            ((ShapeDrawable) backgroundDrawable).getPaint().setColor(ContextCompat.getColor(mActivity.get(), color));

        } else if (backgroundDrawable instanceof GradientDrawable) {
            ((GradientDrawable) backgroundDrawable).setColor(ContextCompat.getColor(mActivity.get(), color));

        } else if (backgroundDrawable instanceof ColorDrawable) {
            ((ColorDrawable) backgroundDrawable).setColor(ContextCompat.getColor(mActivity.get(), color));
        }

        // Return the recolored drawable
        return backgroundDrawable;

    }

    /**
     * Swaps the listener first so the next tap follows again, updates the button before the
     * network call, and passes a null callback, so a failed unfollow is not reflected back in the
     * UI. The event is then logged with the untrack label.
     */
    private View.OnClickListener unfollowUserClickListenerUser1 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mBtnAction1.setOnClickListener(followUserClickListenerUser1);
            setActionButtonUnfollow(mUser1);
            UserUtils.unfollowUser(mUser1, null);
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_explore), mActivity.get().getString(R.string.ga_action_click), mActivity.get().getString(R.string.ga_label_untrack));
        }
    };

    /**
     * Same flow as the first unfollow listener, for the second card.
     */
    private View.OnClickListener unfollowUserClickListenerUser2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mBtnAction2.setOnClickListener(followUserClickListenerUser2);
            setActionButtonUnfollow(mUser2);
            UserUtils.unfollowUser(mUser2, null);
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_explore), mActivity.get().getString(R.string.ga_action_click), mActivity.get().getString(R.string.ga_label_untrack));
        }
    };

    /**
     * Same flow as the first unfollow listener, for the third card.
     */
    private View.OnClickListener unfollowUserClickListenerUser3 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mBtnAction3.setOnClickListener(followUserClickListenerUser3);
            setActionButtonUnfollow(mUser3);
            UserUtils.unfollowUser(mUser3, null);
            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_explore), mActivity.get().getString(R.string.ga_action_click), mActivity.get().getString(R.string.ga_label_untrack));
        }
    };

    /**
     * Guest (anonymous) sessions get a sign-up prompt and no state change. Signed-in users get the
     * listener swapped to unfollow, the requested look when the target is private or the following
     * look otherwise, then the follow call with no callback and a track event.
     */
    private View.OnClickListener followUserClickListenerUser1 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                mBtnAction1.setOnClickListener(unfollowUserClickListenerUser1);

                if (mUser1.isPrivate()) setActionButtonRequested(mUser1);
                else setActionButtonFollowing(mUser1);

                UserUtils.followUser(mUser1, null);
                Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_explore), mActivity.get().getString(R.string.ga_action_click), mActivity.get().getString(R.string.ga_label_track));
            } else {
                Utils.promptGuestForSignUp(mActivity.get(), "Follow/Unfollow Button");
            }
        }
    };

    /**
     * Same flow as the first follow listener, for the second card.
     */
    private View.OnClickListener followUserClickListenerUser2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                mBtnAction2.setOnClickListener(unfollowUserClickListenerUser2);

                if (mUser2.isPrivate()) setActionButtonRequested(mUser2);
                else setActionButtonFollowing(mUser2);

                UserUtils.followUser(mUser2, null);
                Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_explore), mActivity.get().getString(R.string.ga_action_click), mActivity.get().getString(R.string.ga_label_track));
            } else {
                Utils.promptGuestForSignUp(mActivity.get(), "Follow/Unfollow Button");
            }
        }
    };

    /**
     * Same flow as the first follow listener, for the third card.
     */
    private View.OnClickListener followUserClickListenerUser3 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                mBtnAction3.setOnClickListener(unfollowUserClickListenerUser3);

                if (mUser3.isPrivate()) setActionButtonRequested(mUser3);
                else setActionButtonFollowing(mUser3);

                UserUtils.followUser(mUser3, null);
                Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getString(R.string.ga_category_explore), mActivity.get().getString(R.string.ga_action_click), mActivity.get().getString(R.string.ga_label_track));
            } else {
                Utils.promptGuestForSignUp(mActivity.get(), "Follow/Unfollow Button");
            }
        }
    };

    /**
     * whichUser selects which user's row of three media cards to fill; values 1, 2 and 3 each map
     * to their own card IDs. Only the first three list items are shown and later ones are ignored.
     */
    public void setUserMediaUI(ArrayList<Media> mediaArrayList, int whichUser) {

        ImageView mediaThumbnail1 = null;
        ImageView mediaThumbnail2 = null;
        ImageView mediaThumbnail3 = null;

        ImageView videoIndicator1 = null;
        ImageView videoIndicator2 = null;
        ImageView videoIndicator3 = null;

        if (whichUser == 1) {
            mediaThumbnail1 = (ImageView) view.findViewById(R.id.suggestedUser1MediaCard1).findViewById(R.id.multi_column_item_iv_thumbnail);
            mediaThumbnail2 = (ImageView) view.findViewById(R.id.suggestedUser1MediaCard2).findViewById(R.id.multi_column_item_iv_thumbnail);
            mediaThumbnail3 = (ImageView) view.findViewById(R.id.suggestedUser1MediaCard3).findViewById(R.id.multi_column_item_iv_thumbnail);

            videoIndicator1 = (ImageView) view.findViewById(R.id.suggestedUser1MediaCard1).findViewById(R.id.multi_column_item_iv_video_indicator);
            videoIndicator2 = (ImageView) view.findViewById(R.id.suggestedUser1MediaCard2).findViewById(R.id.multi_column_item_iv_video_indicator);
            videoIndicator3 = (ImageView) view.findViewById(R.id.suggestedUser1MediaCard3).findViewById(R.id.multi_column_item_iv_video_indicator);

        } else if (whichUser == 2) {
            mediaThumbnail1 = (ImageView) view.findViewById(R.id.suggestedUser2MediaCard1).findViewById(R.id.multi_column_item_iv_thumbnail);
            mediaThumbnail2 = (ImageView) view.findViewById(R.id.suggestedUser2MediaCard2).findViewById(R.id.multi_column_item_iv_thumbnail);
            mediaThumbnail3 = (ImageView) view.findViewById(R.id.suggestedUser2MediaCard3).findViewById(R.id.multi_column_item_iv_thumbnail);

            videoIndicator1 = (ImageView) view.findViewById(R.id.suggestedUser2MediaCard1).findViewById(R.id.multi_column_item_iv_video_indicator);
            videoIndicator2 = (ImageView) view.findViewById(R.id.suggestedUser2MediaCard2).findViewById(R.id.multi_column_item_iv_video_indicator);
            videoIndicator3 = (ImageView) view.findViewById(R.id.suggestedUser2MediaCard3).findViewById(R.id.multi_column_item_iv_video_indicator);

        } else if (whichUser == 3) {
            mediaThumbnail1 = (ImageView) view.findViewById(R.id.suggestedUser3MediaCard1).findViewById(R.id.multi_column_item_iv_thumbnail);
            mediaThumbnail2 = (ImageView) view.findViewById(R.id.suggestedUser3MediaCard2).findViewById(R.id.multi_column_item_iv_thumbnail);
            mediaThumbnail3 = (ImageView) view.findViewById(R.id.suggestedUser3MediaCard3).findViewById(R.id.multi_column_item_iv_thumbnail);

            videoIndicator1 = (ImageView) view.findViewById(R.id.suggestedUser3MediaCard1).findViewById(R.id.multi_column_item_iv_video_indicator);
            videoIndicator2 = (ImageView) view.findViewById(R.id.suggestedUser3MediaCard2).findViewById(R.id.multi_column_item_iv_video_indicator);
            videoIndicator3 = (ImageView) view.findViewById(R.id.suggestedUser3MediaCard3).findViewById(R.id.multi_column_item_iv_video_indicator);
        }

        // A null list leaves all three slots as they were, including any image and click listener
        // from an earlier bind.
        if (mediaArrayList != null) {
            for (int i = 0; i < mediaArrayList.size(); i++) {
                Media media = mediaArrayList.get(i);

                if (media != null) {
                    // A thumbnail is loaded and made clickable only when both the thumbnail and
                    // its URL exist; otherwise that slot keeps its previous image.
                    if (media.getThumbnail() != null && media.getThumbnail().getUrl() != null) {
                        if (i == 0) {
                            // Glide is given the application context, so the load is not tied to
                            // the activity lifecycle.
                            Glide.with(mActivity.get().getApplicationContext()).load(media.getThumbnail().getUrl()).into(mediaThumbnail1);
                            setMediaClickListener(mediaThumbnail1, media);

                        } else if (i == 1) {
                            Glide.with(mActivity.get().getApplicationContext()).load(media.getThumbnail().getUrl()).into(mediaThumbnail2);
                            setMediaClickListener(mediaThumbnail2, media);

                        } else if (i == 2) {
                            Glide.with(mActivity.get().getApplicationContext()).load(media.getThumbnail().getUrl()).into(mediaThumbnail3);
                            setMediaClickListener(mediaThumbnail3, media);
                        }
                    }

                    // The video badge shows only for the exact type string "video"; any other
                    // non-null type hides it.
                    if (media.getType() != null) {
                        if (i == 0) {
                            if(videoIndicator1 != null) {
                                videoIndicator1.setVisibility(media.getType().equals("video") ? View.VISIBLE : View.GONE);
                            }

                        } else if (i == 1) {
                            if(videoIndicator2 != null) {
                                videoIndicator2.setVisibility(media.getType().equals("video") ? View.VISIBLE : View.GONE);
                            }
                        } else if (i == 2) {
                            videoIndicator3.setVisibility(media.getType().equals("video") ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        if (i == 0) {
                            videoIndicator1.setVisibility(View.GONE);
                        } else if (i == 1) {
                            videoIndicator2.setVisibility(View.GONE);
                        } else if (i == 2) {
                            videoIndicator3.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (i == 0) {
                        videoIndicator1.setVisibility(View.GONE);
                    } else if (i == 1) {
                        videoIndicator2.setVisibility(View.GONE);
                    } else if (i == 2) {
                        videoIndicator3.setVisibility(View.GONE);
                    }
                }
            }
            // Clears the slots past the end of a short list. For a list of size 1 this runs for i
            // = 1 and 2, clearing the second and third slots; for three or more items it does not
            // run.
            for (int i = mediaArrayList.size(); i < 3; i++) {
                if (i == 0) clearMediaSlot(mediaThumbnail1, videoIndicator1);
                else if (i == 1) clearMediaSlot(mediaThumbnail2, videoIndicator2);
                else clearMediaSlot(mediaThumbnail3, videoIndicator3);
            }
        }
    }

    /**
     * Cancels any pending Glide load first so a late result cannot fill a recycled slot, then
     * removes the image and the click listener so an empty slot does not open old media.
     */
    private void clearMediaSlot(ImageView thumbnail, ImageView videoIndicator) {
        if (thumbnail != null) {
            Glide.clear(thumbnail);
            thumbnail.setImageDrawable(null);
            thumbnail.setOnClickListener(null);
        }
        // The badge is hidden on its own null check, so it is cleared even when the thumbnail view
        // is absent.
        if (videoIndicator != null) videoIndicator.setVisibility(View.GONE);
    }
}
