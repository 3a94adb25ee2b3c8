package com.quaratec.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.R;
import com.quaratec.activities.ForumQuoteResponseActivity;
import com.quaratec.adapters.ForumThreadAdapter;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumResponseParcelableWrapper;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.User;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.ReportDialogBuilder;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.quaratec.views.SquareHorizontalScrollView;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Binds one row of a forum thread: either the thread's opening post or one response with its
 * votes, quote and attachments. The activity, adapter and bound objects are held in weak
 * references so the holder does not keep them alive.
 */
public class ForumThreadViewHolder extends RecyclerView.ViewHolder {
    public final static boolean DEBUG_THIS = false;
    public final static boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = ForumThreadViewHolder.class.getName();
    private WeakReference<Activity> mActivity;
    private WeakReference<ForumThreadAdapter> mAdapter;
    private WeakReference<ForumThread> mForumThread;
    private WeakReference<ForumResponse> mResponse;
    private int mResponseLikeCount;
    private int mResponseDislikeCount;
    private boolean mCurrentUserLikes = false;
    private boolean mCurrentUserDislikes = false;
    private ParseUser mBoundUser;
    public LinearLayout mLlItemContainer;
    public TextView mTvHeadingLabel;
    private ImageView mIvUserProfilePicture;
    private TextView mTvUsername;
    private TextView mTvDate;
    private final FrameLayout mFlQuotedContainer;
    private final TextView mTvQuotedText;
    private final ImageView mIvQuotedUserProfilePicture;
    private TextView mTvResponseText;
    private LinearLayout mLlCommentVoteContainer;
    private ImageView mIvLikeResponseIcon;
    private TextView mTvLikeCount;
    private ImageView mIvDislikeResponseIcon;
    private TextView mTvDislikeCount;
    private final LinearLayout mLlAttachmentContainer;
    private final SquareHorizontalScrollView mShsvScrollResponseAttachments;
    private final LinearLayout mLlResponseAttachments;
    private final SocialMediaView mSmvResponseMedia;

    /**
     * Vote counts start at zero until a response is bound. The item layout must contain every id
     * looked up below.
     */
    public ForumThreadViewHolder(Activity activity, ForumThreadAdapter adapter, View itemView) {
        super(itemView);
        mActivity = new WeakReference<>(activity);
        mAdapter = new WeakReference<>(adapter);
        mResponseLikeCount = 0;
        mResponseDislikeCount = 0;
        mLlItemContainer = (LinearLayout) itemView.findViewById(R.id.forum_thread_response_item_ll_item_container);
        mTvHeadingLabel = (TextView) itemView.findViewById(R.id.forum_thread_response_item_tv_heading_label);
        mIvUserProfilePicture = (ImageView) itemView.findViewById(R.id.forum_thread_response_item_iv_user_profile_picture);
        mTvUsername = (TextView) itemView.findViewById(R.id.forum_thread_response_item_tv_username);
        mTvDate = (TextView) itemView.findViewById(R.id.forum_thread_response_item_tv_date);
        mFlQuotedContainer = (FrameLayout) itemView.findViewById(R.id.forum_thread_response_item_fl_quoted_container);
        mTvQuotedText = (TextView) itemView.findViewById(R.id.forum_thread_response_item_tv_quoted_text);
        mIvQuotedUserProfilePicture = (ImageView) itemView.findViewById(R.id.forum_thread_response_item_iv_quoted_user_profile_picture);
        mTvResponseText = (TextView) itemView.findViewById(R.id.forum_thread_response_item_tv_response_text);
        mLlCommentVoteContainer = (LinearLayout) itemView.findViewById(R.id.forum_thread_response_item_ll_response_vote_container);
        mIvLikeResponseIcon = (ImageView) itemView.findViewById(R.id.forum_thread_response_item_iv_like_response);
        mTvLikeCount = (TextView) itemView.findViewById(R.id.forum_thread_response_item_tv_like_count);
        mIvDislikeResponseIcon = (ImageView) itemView.findViewById(R.id.forum_thread_response_item_iv_dislike_response);
        mTvDislikeCount = (TextView) itemView.findViewById(R.id.forum_thread_response_item_tv_dislike_count);
        mLlAttachmentContainer = (LinearLayout) itemView.findViewById(R.id.forum_thread_response_item_ll_response_attachment_container);
        mShsvScrollResponseAttachments = (SquareHorizontalScrollView) itemView.findViewById(R.id.forum_thread_response_item_shsv_horizontal_scroll_response_attachments);
        mLlResponseAttachments = (LinearLayout) itemView.findViewById(R.id.forum_thread_response_item_ll_response_attachments);
        mSmvResponseMedia = (SocialMediaView) itemView.findViewById(R.id.forum_thread_response_item_smv_response_media);
    }//end constructor

    /**
     * Order matters: setForumThread runs last, so for a thread post its text and date overwrite
     * anything setResponse wrote, and it hides the vote, quote and attachment views. If both a
     * response and a thread are passed, the thread's text and date win and the votes stay hidden.
     */
    public void setUpPostView(ParseUser user, ForumResponse forumResponse, ForumThread forumThread) {
        //setting user
        setUser(user);
        //setting response
        setResponse(forumResponse);
        //setting forumThread
        setForumThread(forumThread);
    }//end method setUpPostView

    /**
     * Only stores the reference. Unlike the private overload, it touches no views.
     */
    public void setForumThread(WeakReference<ForumThread> mThread) {
        mForumThread = mThread;
    }//end public setForumThread method

    private void setForumThread(ForumThread forumThread) {
        if (forumThread != null) {
            mForumThread = new WeakReference<>(forumThread);
            //set forum thread text
            mTvResponseText.setText(Utils.highlightTags(forumThread.getString("text"), mActivity.get()));
            mTvResponseText.setMovementMethod(LinkMovementMethod.getInstance());
            //set date
            mTvDate.setText(Utils.formatDate(forumThread.getCreatedAt()));
            //remove vote listeners and hide the response-only views
            unsetLikeDislikeClickListeners();
            mTvHeadingLabel.setVisibility(View.GONE);
            mLlCommentVoteContainer.setVisibility(View.GONE);
            mFlQuotedContainer.setVisibility(View.GONE);
            mLlAttachmentContainer.setVisibility(View.GONE);
        }//end if
    }//end method setForumThread

    private void setUser(final ParseUser user) {
        mBoundUser = user;
        if (user != null) {
            //display default picture and no username until the fetch completes
            Glide.with(mActivity.get())
                    .load("")
                    .placeholder(R.drawable.default_profile_pic_small)
                    .transform(new GlideCircleTransform(mActivity.get()))
                    .into(mIvUserProfilePicture);
            mTvUsername.setText(null);
            //show user profile
            user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // The holder was bound to another user meanwhile.
                    if (user != mBoundUser) return;
                    if (e == null) {
                        // Other results leave the default picture and an empty username.
                        if (parseObject != null && parseObject instanceof ParseUser) {
                            User fetchedUser = (User) parseObject;
                            //set profile picture
                            if (fetchedUser.getParseFile("picture") != null) {
                                Glide.with(mActivity.get())
                                        .load(fetchedUser.getParseFile("picture").getUrl())
                                        .placeholder(R.drawable.default_profile_pic_small)
                                        .transform(new GlideCircleTransform(mActivity.get()))
                                        .into(mIvUserProfilePicture);
                            } else {
                                // This is the same request chain as the fetched case, so the
                                // default avatar gets the same placeholder and circular crop.
                                Glide.with(mActivity.get())
                                        .load("")
                                        .placeholder(R.drawable.default_profile_pic_small)
                                        .transform(new GlideCircleTransform(mActivity.get()))
                                        .into(mIvUserProfilePicture);
                            }
                            //set username
                            mTvUsername.setText(fetchedUser.getUsername());
                            //set profile link
                            mIvUserProfilePicture.setOnClickListener(setGoToUserProfileOnClick);
                            mTvUsername.setOnClickListener(setGoToUserProfileOnClick);
                        }
                    }
                }
            });
        } else {
            //display default picture
            Glide.with(mActivity.get())
                    .load("")
                    .placeholder(R.drawable.default_profile_pic_small)
                    .transform(new GlideCircleTransform(mActivity.get()))
                    .into(mIvUserProfilePicture);
            //display default username
            mTvUsername.setText(R.string.unknown_username);
            //disable profile link
            mIvUserProfilePicture.setOnClickListener(null);
            mTvUsername.setOnClickListener(null);
        }//end if
    }//end method setUser

    private void setResponse(ForumResponse forumResponse) {
        if (forumResponse != null) {
            //set reference
            mResponse = new WeakReference<>(forumResponse);
            // Long press on the item opens the options dialog
            mLlItemContainer.setOnLongClickListener(setResponseOnLongClick);
            // Set date
            mTvDate.setText(Utils.formatDate(forumResponse.getCreatedAt()));
            // Set user response votes
            List<String> thumbsUpList = null;
            List<String> thumbsDownList = null;
            try {
                // The cast to List<String> is unchecked: it only throws when the stored value is
                // not a List at all, and element types are never checked. On a throw the list
                // stays null and the count shows 0.
                thumbsUpList = (List<String>) forumResponse.get("thumbsUps");
            } catch (ClassCastException e) {
                if (BuildConfig.DEBUG_MODE) e.printStackTrace();
            }
            try {
                thumbsDownList = (List<String>) forumResponse.get("thumbsDowns");
            } catch (ClassCastException error) {
                if (BuildConfig.DEBUG_MODE) error.printStackTrace();
            }
            //set likes
            if (thumbsUpList != null)
                mResponseLikeCount = thumbsUpList.size();
            else mResponseLikeCount = 0;
            // The displayed count is this field, which the vote handlers then adjust locally.
            mTvLikeCount.setText(String.valueOf(mResponseLikeCount));
            //set dislikes
            if (thumbsDownList != null)
                mResponseDislikeCount = thumbsDownList.size();
            else mResponseDislikeCount = 0;
            mTvDislikeCount.setText(String.valueOf(mResponseDislikeCount));
            //show the votes
            mLlCommentVoteContainer.setVisibility(View.VISIBLE);
            //set up the vote logic
            mCurrentUserLikes = doesCurrentUserExistsIn(thumbsUpList);
            mCurrentUserDislikes = doesCurrentUserExistsIn(thumbsDownList);
            //-set up the vote icons
            if (mCurrentUserLikes) {
                setCurrentUserLikeIcons();
                setCurrentUserLikeClickListeners();
            } else if (mCurrentUserDislikes) {
                setCurrentUserDislikeIcons();
                setCurrentUserDislikeClickListeners();
            } else {
                resetLikeDislikeIcons();
                resetLikeDislikeClickListeners();
            }//end if
            //-show attachment container if comment has attachments(images or video)
            showResponseFileAttachments();
            // Presence of the key decides whether the quote block is shown, even if its value is
            // empty.
            if (forumResponse.has("quotedText")) {
                //Get the quoted user
                ParseUser quotedUser = forumResponse.getQuotedUser();
                if (quotedUser != null) {
                    // Set go to user onClick
                    mIvQuotedUserProfilePicture.setOnClickListener(setGoToQuotedUserProfileOnClick);
                    if (quotedUser.getParseFile("picture") != null) {
                        Glide.with(mActivity.get())
                                .load(quotedUser.getParseFile("picture").getUrl())
                                .placeholder(R.drawable.default_profile_pic_small)
                                .transform(new GlideCircleTransform(mActivity.get()))
                                .into(mIvQuotedUserProfilePicture);
                    } else {
                        Glide.with(mActivity.get())
                                .load("")
                                .placeholder(R.drawable.default_profile_pic_small)
                                .transform(new GlideCircleTransform(mActivity.get()))
                                .into(mIvQuotedUserProfilePicture);
                    }//end if
                } else {
                    mIvQuotedUserProfilePicture.setOnClickListener(null);
                    // Set to default picture if user object is null
                    Glide.with(mActivity.get())
                            .load("")
                            .placeholder(R.drawable.default_profile_pic_small)
                            .transform(new GlideCircleTransform(mActivity.get()))
                            .into(mIvQuotedUserProfilePicture);
                }//end if
                //Set the quoted text
                mTvQuotedText.setText(Utils.highlightTags(forumResponse.getString("quotedText"), mActivity.get()));
                //show the quoted response
                mFlQuotedContainer.setVisibility(View.VISIBLE);
            } else {
                //Hide the quoted response container
                mFlQuotedContainer.setVisibility(View.GONE);
            }//end if
            //Set Reponse text
            mTvResponseText.setText(Utils.highlightTags(forumResponse.getString("text"), mActivity.get()));
            mTvResponseText.setMovementMethod(LinkMovementMethod.getInstance());
            // Needed because setMovementMethod makes the text view handle its own touches, so long
            // presses on the text would not reach the container's listener.
            mTvResponseText.setOnLongClickListener(setResponseOnLongClickLinkHandling);

        } else {
            //ForumResponse object is null
            //remove long click listener for dialog options
            mLlItemContainer.setOnLongClickListener(null);
        }//end if
    }

    void longClickDialog(){
        final String REPLY = "Reply";
        final String QUOTE = "Quote";
        final String DELETE = "Delete";
        final String REPORT = "Report";

        final String[] options = new String[3];
        options[0] = REPLY;
        options[1] = QUOTE;

        // The third entry depends on ownership: creators get Delete, everyone else gets Report.
        // The list always has exactly three items.
        if(mResponse.get().isCurrentUserCreator()){
            options[2] = DELETE;
        }else{
            options[2] = REPORT;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity.get())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The option labels are local final String constants. That makes them
                        // compile-time constants, which a switch on a String needs as case labels.
                        switch (options[i]) {
                            case DELETE:
                                // isLinked is true for an anonymous user. Every action below is
                                // only for signed-in users, and guests get the sign-up prompt
                                // instead.
                                if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                                    // User is logged in
                                    // Track event
                                    Utils.trackThisEventWithGA(
                                            (Activity) mActivity.get(),
                                            mActivity.get().getString(R.string.ga_category_forum_single_thread),
                                            mActivity.get().getString(R.string.ga_action_click),
                                            mActivity.get().getString(R.string.ga_label_delete)
                                    );

                                    // Show progress and prevent user from interacting with content
                                    final ProgressDialog dialog =
                                            ProgressDialog.show(mActivity.get(), null, "Deleting", true);

                                    // Make cloud call to delete.
                                    mResponse.get().deleteThisResponse(new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object o, ParseException e) {
                                            // Hide progress dialog
                                            dialog.dismiss();
                                            if (e != null) {
                                                Toast.makeText(mActivity.get(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            // Mark the response deleted locally and remove it from the list
                                            mResponse.get().put("state", "deleted");
                                            // getAdapterPosition is read when the cloud call
                                            // returns, so it reflects moves since the dialog
                                            // opened. RecyclerView reports NO_POSITION (-1) once
                                            // the holder is no longer bound to an item.
                                            mAdapter.get().removeResponseFromList(mResponse.get(), getAdapterPosition());
                                        }//end done method
                                    });
                                } else {
                                    // User is anonymous. Show sign up dialog
                                    Utils.promptGuestForSignUp((Activity) mActivity.get(),
                                            "Long Press Thread Response Report");
                                }
                                break;
                            case REPORT:
                                if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                                    // User is logged in.
                                    // Track event
                                    Utils.trackThisEventWithGA(
                                            (Activity) mActivity.get(),
                                            mActivity.get().getString(R.string.ga_category_forum_single_thread),
                                            mActivity.get().getString(R.string.ga_action_click),
                                            mActivity.get().getString(R.string.ga_label_report)
                                    );

                                    // Launch report dialog
                                    new ReportDialogBuilder(mActivity.get(), mResponse.get())
                                            .useUndoSnackbar(((Activity) mActivity.get()).findViewById(android.R.id.content))
                                            .startReportOptionDialog();
                                } else {
                                    // User is anonymous. Show sign up dialog
                                    Utils.promptGuestForSignUp((Activity) mActivity.get(),
                                            "Long Press Thread Response Report");
                                }

                                break;
                            case REPLY:
                                if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                                    // User is logged in
                                    // Track event
                                    Utils.trackThisEventWithGA(
                                            (Activity) mActivity.get(),
                                            mActivity.get().getString(R.string.ga_category_forum_single_thread),
                                            mActivity.get().getString(R.string.ga_action_click),
                                            mActivity.get().getString(R.string.ga_label_reply)
                                    );
                                    // The adapter is handed the response's creator as the user to
                                    // reply to.
                                    mAdapter.get().callNotifyReply(mResponse.get().getCreator());
                                } else {
                                    // User is anonymous. Show sign up dialog
                                    Utils.promptGuestForSignUp((Activity) mActivity.get(),
                                            "Long Press Thread Response Reply");
                                }
                                break;
                            case QUOTE:
                                if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                                    // User is logged in.
                                    // Track event
                                    Utils.trackThisEventWithGA(
                                            (Activity) mActivity.get(),
                                            mActivity.get().getString(R.string.ga_category_forum_single_thread),
                                            mActivity.get().getString(R.string.ga_action_click),
                                            mActivity.get().getString(R.string.ga_label_quote)
                                    );
                                    Intent intent = ForumQuoteResponseActivity.newIntent(
                                            mActivity.get(),
                                            new ForumResponseParcelableWrapper(mResponse.get()));
                                    ((Activity) mActivity.get()).startActivityForResult(intent, 10);
                                } else {
                                    // User is anonymous. Show sign up dialog
                                    Utils.promptGuestForSignUp((Activity) mActivity.get(),
                                            "Long Press Thread Response Quote");
                                }
                                break;
                            default:
                                Toast.makeText(mActivity.get(), "Coming soon!", Toast.LENGTH_SHORT).show();
                                break;
                        }//end switch
                    }
                });
        dialog.create().show();



    }
    public void showResponseFileAttachments() {
        // Holders are recycled, so views added for a previous response must be cleared before new
        // ones are added.
        mLlResponseAttachments.removeAllViews();
        // Get attachments list object
        List<ParseFile> attachmentList = mResponse.get().getList("attachments");
        // Make sure list is not null or empty
        if (attachmentList != null && !attachmentList.isEmpty()) {
            // Show the attachments container
            mLlAttachmentContainer.setVisibility(View.VISIBLE);

            // Two or more attachments go into the horizontal scroller, one view per non-null file.
            // The single media view is hidden so a previous binding's media does not show.
            if (attachmentList.size() > 1) {
                //inflate image views
                for (ParseFile attachment : attachmentList) {
                    if (attachment != null) {
                        SocialMediaView commentMedia = new SocialMediaView(mActivity.get().getApplicationContext());
                        //Get screen width
                        DisplayMetrics dm = new DisplayMetrics();
                        mActivity.get().getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // Width is used for both sides, so each attachment is requested as a
                        // square. Example: on a 1080-pixel-wide screen, every image is targeted at
                        // 1080 by 1080.
                        int targetWidth = dm.widthPixels;
                        commentMedia.setImagePath(attachment.getUrl(), targetWidth, targetWidth);
                        //add the media view to the attachments row
                        mLlResponseAttachments.addView(commentMedia);
                    }//end if
                }//end for loop
                //Hide smv
                mSmvResponseMedia.setVisibility(View.GONE);
                //show scroll view
                mShsvScrollResponseAttachments.setVisibility(View.VISIBLE);
            }//end if
            else if(!attachmentList.isEmpty()){ // size is one.
                //display one item
                try {
                    //Get the attached video thumbnail
                    ParseFile attachedVideoThumbnail = mResponse.get().getParseFile("videoThumbnailFile");
                    //If the attached video thumbnail is not null then the attachment is likely a video
                    if(attachedVideoThumbnail != null){
                        // The thumbnail URL is optional; without it the video is set from the
                        // attachment URL alone.
                        if(attachedVideoThumbnail.getUrl() != null){
                            mSmvResponseMedia.setVideoPath(attachmentList.get(0).getUrl(), attachedVideoThumbnail.getUrl());
                        }else{
                            mSmvResponseMedia.setVideoPath(attachmentList.get(0).getUrl());
                        }
                        //Automatically play video
                        mSmvResponseMedia.shouldAutoPlay();
                        //Set to user controllable method
                        mSmvResponseMedia.tapToControlVideo();
                    }else{
                        // No video thumbnail file on the response, so the single attachment is
                        // shown as an image.
                        mSmvResponseMedia.setImagePath(attachmentList.get(0).getUrl());
                    }
                    //hide horizontal scrollview
                    mShsvScrollResponseAttachments.setVisibility(View.GONE);
                    //show the single media view
                    mSmvResponseMedia.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // On any failure the visibility of the scroller and the single media view
                    // stays as it was before.
                    if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                }//end try catch
            }//end if attachmentList.size() > 0
        } else {
            // Hide attachment container
            mLlAttachmentContainer.setVisibility(View.GONE);
        }//end if
    }//end method showResponseFileAttachments

    /**
     * Matches the signed-in user by objectId. It returns false when nobody is signed in or the
     * list is null or empty. It is used for both the thumbs-up and the thumbs-down list.
     */
    private boolean doesCurrentUserExistsIn(List<String> thumbsUpList) {
        ParseUser loggedInUser = ParseUser.getCurrentUser();
        String currentUserObj;
        boolean userExists = false;
        if (loggedInUser != null) {
            //-get user ID
            currentUserObj = loggedInUser.getObjectId();
            if (thumbsUpList != null && !thumbsUpList.isEmpty()) {
                //-check if user ID exist in the list
                if (thumbsUpList.contains(currentUserObj)) userExists = true;
            }//end if
        }//end if
        return userExists;
    }//end method doesCurrentUserExistsIn

    private void setCurrentUserLikeIcons() {
        //set like icon to selected state
        mIvLikeResponseIcon.setImageResource(R.drawable.ic_vector_vote_up_selected);
        //set dislike icon to default state
        mIvDislikeResponseIcon.setImageResource(R.drawable.ic_vector_vote_down);
    }//end method setCurrentUserLikeIcons

    private void setCurrentUserDislikeIcons() {
        //set like icon to default state
        mIvLikeResponseIcon.setImageResource(R.drawable.ic_vector_vote_up);
        //set dislike icon to selected state
        mIvDislikeResponseIcon.setImageResource(R.drawable.ic_vector_vote_down_selected);
    }//end method setCurrentUserDislikeIcons

    private void resetLikeDislikeIcons() {
        //set like icon to default state
        mIvLikeResponseIcon.setImageResource(R.drawable.ic_vector_vote_up);
        //set dislike icon to default state
        mIvDislikeResponseIcon.setImageResource(R.drawable.ic_vector_vote_down);
    }//end method resetLikeDislikeIcons

    private void setCurrentUserLikeClickListeners() {
        //Set icons to selected onClick
        mIvLikeResponseIcon.setOnClickListener(setUserLikeDislikeSelectedOnClick);
        //Set count onClick to selected
        mTvLikeCount.setOnClickListener(setUserLikeDislikeSelectedOnClick);
        //Set dislike to default onClick
        mIvDislikeResponseIcon.setOnClickListener(setUserDislikeDefaultOnClick);
        //Set dislike count to default onClick
        mTvDislikeCount.setOnClickListener(setUserDislikeDefaultOnClick);
    }//end method setCurrentUserLikeClickListeners

    private void setCurrentUserDislikeClickListeners() {
        //Set icons to selected onClick
        mIvDislikeResponseIcon.setOnClickListener(setUserLikeDislikeSelectedOnClick);
        //Set count onclick to selected
        mTvDislikeCount.setOnClickListener(setUserLikeDislikeSelectedOnClick);
        //Set like icon to default onClick
        mIvLikeResponseIcon.setOnClickListener(setUserLikeDefaultOnClick);
        //Set like count to default onClick
        mTvLikeCount.setOnClickListener(setUserLikeDefaultOnClick);
    }//end setCurrentUserDislikeClickListeners

    private void resetLikeDislikeClickListeners() {
        //Set like to default onClick 
        mIvLikeResponseIcon.setOnClickListener(setUserLikeDefaultOnClick);
        //Set like count onClick to default 
        mTvLikeCount.setOnClickListener(setUserLikeDefaultOnClick);
        //Set dislike onClick to default
        mIvDislikeResponseIcon.setOnClickListener(setUserDislikeDefaultOnClick);
        //Set dislike count onClick to default
        mTvDislikeCount.setOnClickListener(setUserDislikeDefaultOnClick);
    }//end method resetLikeDislikeClickListeners

    private void unsetLikeDislikeClickListeners() {
        //Set like to null onClick
        mIvLikeResponseIcon.setOnClickListener(null);
        //Set like count onClick to null
        mTvLikeCount.setOnClickListener(null);
        //Set dislike onClick to null
        mIvDislikeResponseIcon.setOnClickListener(null);
        //Set dislike count onClick to null
        mTvDislikeCount.setOnClickListener(null);
    }//end method unsetLikeDislikeClickListeners

    /**
     * The vote views form a small state machine with three states: none, liked and disliked. This
     * listener is on the like views when the user has not liked. Counts and icons change before
     * the cloud call. Listeners are removed first so repeated taps cannot start a second request;
     * on success rateCommentDone attaches them again. Example: 4 likes, 2 dislikes, user had
     * disliked; a tap shows 5 and 1.
     */
    private View.OnClickListener setUserLikeDefaultOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                GoogleAnalyticsUtils.trackThisEvent("Comments", "Like", "Thread");
                //unset click listeners
                unsetLikeDislikeClickListeners();
                //+1 to response like count
                mResponseLikeCount += 1;
                //reset text count
                mTvLikeCount.setText(String.valueOf(mResponseLikeCount));
                if (mCurrentUserDislikes) {
                    // -1 to response dislike count
                    mResponseDislikeCount -= 1;
                    //rest text count
                    mTvDislikeCount.setText(String.valueOf(mResponseDislikeCount));
                }//end if
                //update icons
                setCurrentUserLikeIcons();
                //update vote logic
                mCurrentUserLikes = true;
                mCurrentUserDislikes = false;
                //--send request to cloud
                mResponse.get().rateComment("like", new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException error) {
                        if (error == null) {
                            try {
                                //record vote locally
                                rateCommentDone((ForumResponse) ((HashMap) object).get("response"), null);
                            } catch (ClassCastException e) {
                                rateCommentDone(null, e);
                            }//end try catch
                        } else {
                            //rating request failed
                            Toast.makeText(mActivity.get(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                            rateCommentDone(null, error);
                        }//end if
                    }//end done method
                });
            } else {
                // User is anonymous. Show sign up dialog
                Utils.promptGuestForSignUp((Activity) mActivity.get(),
                        "Thread Response Thumbs Up");
            }
        }//end onClick method
    };//end setUserLikeDefaultOnClick

    /**
     * Attached to whichever side the user already voted on; tapping it undoes that vote and sends
     * "none". mCurrentUserLikes picks which count drops. Example: 5 likes with the user's like, a
     * tap shows 4 and both icons reset.
     */
    private View.OnClickListener setUserLikeDislikeSelectedOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //unset click listeners
            unsetLikeDislikeClickListeners();
            //-1 to show user has unliked a like
            if (mCurrentUserLikes) {
                // Track given event
                Utils.trackThisEventWithGA(
                        (Activity) mActivity.get(),
                        mActivity.get().getString(R.string.ga_category_forum_single_thread),
                        mActivity.get().getString(R.string.ga_action_click),
                        mActivity.get().getString(R.string.ga_label_undo_like)
                );
                //-1 response likes
                mResponseLikeCount -= 1;
                //set text view
                mTvLikeCount.setText(String.valueOf(mResponseLikeCount));
            } else {
                // Track given event
                Utils.trackThisEventWithGA(
                        (Activity) mActivity.get(),
                        mActivity.get().getString(R.string.ga_category_forum_single_thread),
                        mActivity.get().getString(R.string.ga_action_click),
                        mActivity.get().getString(R.string.ga_label_undo_dislike)
                );
                //-1 response dislikes
                mResponseDislikeCount -= 1;
                //set text view
                mTvDislikeCount.setText(String.valueOf(mResponseDislikeCount));
            }//end if
            //reset icons
            resetLikeDislikeIcons();
            //reset vote logic
            mCurrentUserLikes = false;
            mCurrentUserDislikes = false;
            //--send request to cloud
            mResponse.get().rateComment("none", new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException error) {
                    if (error == null) {
                        try {
                            //record vote locally
                            rateCommentDone((ForumResponse) ((HashMap) object).get("response"), null);
                        } catch (ClassCastException e) {
                            rateCommentDone(null, e);
                        }//end try catch
                    } else {
                        //rating request failed
                        Toast.makeText(mActivity.get(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                        rateCommentDone(null, error);
                    }//end if
                }//end done method
            });
        }//end onClick
    };//end setUserLikeDislikeSelectedOnClick

    /**
     * Mirror of the like handler. Example: 3 likes including the user's, 1 dislike; a tap shows 2
     * likes and 2 dislikes.
     */
    private View.OnClickListener setUserDislikeDefaultOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                GoogleAnalyticsUtils.trackThisEvent("Comments", "Dislike", "Thread");
                //unset click listeners
                unsetLikeDislikeClickListeners();
                //+1 to response dislike count
                mResponseDislikeCount += 1;
                //reset text count
                mTvDislikeCount.setText(String.valueOf(mResponseDislikeCount));
                if (mCurrentUserLikes) {
                    // -1 to response like count
                    mResponseLikeCount -= 1;
                    //rest text count
                    mTvLikeCount.setText(String.valueOf(mResponseLikeCount));
                }//end if
                //update icons
                setCurrentUserDislikeIcons();
                //update vote logic
                mCurrentUserLikes = false;
                mCurrentUserDislikes = true;
                //--send request to cloud
                mResponse.get().rateComment("dislike", new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException error) {
                        if (error == null) {
                            try {
                                //record vote locally
                                rateCommentDone((ForumResponse) ((HashMap) object).get("response"), null);
                            } catch (ClassCastException e) {
                                rateCommentDone(null, e);
                            }//end try catch
                        } else {
                            //rating request failed
                            Toast.makeText(mActivity.get(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
                            rateCommentDone(null, error);
                        }//end if
                    }//end done method
                });
            } else {
                // User is anonymous. Show sign up dialog
                Utils.promptGuestForSignUp((Activity) mActivity.get(),
                        "Thread Response Thumbs Down");
            }
        }//end onClick method
    };//end setUserDislikeDefaultOnClick

    /**
     * Called from the cloud callbacks. On success it re-arms the vote listeners from the flags set
     * optimistically in onClick, then swaps in the server copy of the response at the holder's
     * current position. On failure it asks the adapter to rebind the row from its own data, which
     * drops the optimistic counts.
     */
    public void rateCommentDone(ForumResponse updatedResponse, Exception exception) {
        // The holder was rebound to another response before the reply arrived.
        ForumResponse boundResponse = mResponse != null ? mResponse.get() : null;
        if (updatedResponse != null && boundResponse != null
                && !boundResponse.getObjectId().equals(updatedResponse.getObjectId())) return;
        if (exception == null) {
            if (mCurrentUserLikes) {
                setCurrentUserLikeClickListeners();
            } else if (mCurrentUserDislikes) {
                setCurrentUserDislikeClickListeners();
            } else {
                resetLikeDislikeClickListeners();
            }//end if
            // The adapter receives the response taken from the cloud result under the "response"
            // key.
            mAdapter.get().updateResponseInAdapter(getAdapterPosition(), updatedResponse);
        } else {
            // Rebinding from adapter data replaces the local counts and icons.
            mAdapter.get().notifyItemChanged(getAdapterPosition());
        }//end if
    }//end method rateCommentDone callback

    private View.OnLongClickListener setResponseOnLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Track given event
            Utils.trackThisEventWithGA(
                    (Activity) mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_forum_single_thread),
                    mActivity.get().getString(R.string.ga_action_long_click),
                    mActivity.get().getString(R.string.ga_label_list_item)
            );
            longClickDialog();
            // Returning true consumes the long press so no other handler also runs.
            return true;
        }//end onLongClick
    };//end setResponseOnLongClick

    private View.OnLongClickListener setResponseOnLongClickLinkHandling = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // LinkMovementMethod selects a link's span while it is pressed, so a selection of
            // -1/-1 means no link is under the finger. Only then does the long press open the
            // options dialog; returning false otherwise leaves the press to the link.
            if (mTvResponseText.getSelectionStart() == -1 && mTvResponseText.getSelectionEnd() == -1) {
                // Track given event
                Utils.trackThisEventWithGA(
                        (Activity) mActivity.get(),
                        mActivity.get().getString(R.string.ga_category_forum_single_thread),
                        mActivity.get().getString(R.string.ga_action_long_click),
                        mActivity.get().getString(R.string.ga_label_list_item)
                );
                longClickDialog();
                return true;
            }
            return false;
        }//end onLongClick
    };//end setResponseOnLongClickLinkHandling

    private View.OnClickListener setGoToUserProfileOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // if the mResponse is null, then we are looking at a threadView
            if (mResponse != null) {
                // Track given event
                Utils.trackThisEventWithGA(
                        (Activity) mActivity.get(),
                        mActivity.get().getString(R.string.ga_category_forum_single_thread),
                        mActivity.get().getString(R.string.ga_action_click),
                        mActivity.get().getString(R.string.ga_label_response_profile_icon)
                );
                //Get the response thread and send the user to profile
                mAdapter.get().callGoToUserProfile(mResponse.get().getCreator());
            } else if (mForumThread != null) {
                // Track given event
                Utils.trackThisEventWithGA(
                        (Activity) mActivity.get(),
                        mActivity.get().getString(R.string.ga_category_forum_single_thread),
                        mActivity.get().getString(R.string.ga_action_click),
                        mActivity.get().getString(R.string.ga_label_thread_profile_icon)
                );
                //Get the forum thread and send the user to profile
                mAdapter.get().callGoToUserProfile(mForumThread.get().getCreator());
            }
        }//end onClick
    };//end setGoToUserProfileOnClick

    /**
     * Only attached when the response had a quoted user, so getQuotedUser is expected to be
     * non-null here.
     */
    private View.OnClickListener setGoToQuotedUserProfileOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Track given event
            Utils.trackThisEventWithGA(
                    (Activity) mActivity.get(),
                    mActivity.get().getString(R.string.ga_category_forum_single_thread),
                    mActivity.get().getString(R.string.ga_action_click),
                    mActivity.get().getString(R.string.ga_label_profile_icon)
            );
            //Get the response thread and send the user to profile
            mAdapter.get().callGoToUserProfile(mResponse.get().getQuotedUser());
        }//end onClick method
    };//end setGoToQuotedUserProfileOnClick

}//end class
