/*
 * Binds a forum thread's header row: title, category, closed marker, the first attachment as an
 * image or video, and a favorite button with a vote count. The constructor fills the fixed parts,
 * registers itself as the thread's listener and then starts the query for the current user's
 * favorite status. ForumThread reports back through voteStatusQueryDone, voteSaveDone and
 * topResponseRemoved. A favorite tap updates the icon and count at once and disables the button
 * until voteSaveDone re-enables it. The thread, activity and adapter are all held through weak
 * references.
 */
package com.quaratec.widget;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratec.BuildConfig;
import com.quaratec.R;
import com.quaratec.adapters.ForumThreadAdapter;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumThread;
import com.quaratec.utility.Utils;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.List;

public class ForumThreadHeaderViewHolder extends RecyclerView.ViewHolder implements ForumThread.ForumThreadListener {
    private WeakReference<ForumThread> mForumThread;
    private final SocialMediaView mSmvHeadingMediaView;
    private WeakReference<Activity> mActivity;
    private WeakReference<ForumThreadAdapter> mAdapter;
    private final LinearLayout mLlVoteButtonContainer;
    private final TextView mTvThreadVoteCount;
    private final ImageView mIvThreadVoteIcon;
    private final ProgressBar mPbVoteSpinner;
    /**
     * Set only in setForumThreadMedia, so the header media is loaded at most once for this holder.
     */
    private boolean mHeaderMediaSet = false;

    /**
     * Every step reads the thread through mForumThread.get(), so the thread must still be
     * reachable for the whole constructor.
     */
    public ForumThreadHeaderViewHolder(Activity activity, ForumThreadAdapter adapter, ForumThread putForumThread, View view) {
        super(view);
        mActivity = new WeakReference<>(activity);
        mForumThread = new WeakReference<>(putForumThread);
        mAdapter = new WeakReference<>(adapter);

        TextView tvForumThreadTitle = (TextView) view.findViewById(R.id.forum_thread_header_view_tv_title);
        final TextView tvCategory = (TextView) view.findViewById(R.id.forum_thread_header_view_tv_category);
        TextView forumThreadPostClosed = (TextView) view.findViewById(R.id.forum_thread_header_view_tv_closed_indicator);
        mSmvHeadingMediaView = (SocialMediaView) view.findViewById(R.id.forum_thread_header_view_smv_header_image_video);

        mLlVoteButtonContainer = (LinearLayout) view.findViewById(R.id.forum_thread_header_view_ll_vote_button_container);
        mIvThreadVoteIcon = (ImageView) view.findViewById(R.id.forum_thread_header_view_iv_thread_vote_icon);
        mTvThreadVoteCount = (TextView) view.findViewById(R.id.forum_thread_header_view_tv_thread_vote_count);
        mPbVoteSpinner = (ProgressBar) view.findViewById(R.id.forum_thread_header_view_pb_update_vote_spinner);

        // LinkMovementMethod makes links inside the title text tappable.
        if (mForumThread.get().has("title")) {
            tvForumThreadTitle.setText(mForumThread.get().getString("title"));
            tvForumThreadTitle.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            tvForumThreadTitle.setText("");
        }

        if (mForumThread.get().getForum() != null) {
            Forum forum = mForumThread.get().getForum();
            // The forum may not be loaded yet, so it is fetched in the background before its title
            // is shown. The callback ignores the exception and reads the title again from the
            // thread's forum.
            forum.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject forum, ParseException forumThreadRetrievalException) {
                    tvCategory.setText(mForumThread.get().getForum().getTitle());
                }
            });
        }

        if (mForumThread.get().isClosed()) {
            forumThreadPostClosed.setVisibility(View.VISIBLE);
        } else {
            forumThreadPostClosed.setVisibility(View.GONE);
        }

        mLlVoteButtonContainer.setOnClickListener(setVoteOnClickListener);

        //Loads the header image or video
        setForumThreadMedia();

        //set the listener for this header view holder
        mForumThread.get().setForumThreadListener(this);

        //Start query for this user's vote status
        mPbVoteSpinner.setVisibility(View.VISIBLE);
        // The result arrives through voteStatusQueryDone, which depends on the listener registered
        // just above, and that callback also hides the spinner.
        mForumThread.get().getSelfFavoriteStatus();
    }


    /**
     * Uses only the first attachment, and nothing happens when the list is null or empty. Errors,
     * including OutOfMemoryError, are swallowed and printed only in debug builds, after the view
     * has already been made visible.
     */
    private void setForumThreadMedia() {
        List<ParseFile> attachments = mForumThread.get().getList("attachments");
        // The flag is set before loading starts, so a load that fails is not retried.
        if (!mHeaderMediaSet && attachments != null && !attachments.isEmpty()) {
            mHeaderMediaSet = true;

            ParseFile mediaFile = attachments.get(0);
            if (mediaFile != null) {
                mSmvHeadingMediaView.setVisibility(View.VISIBLE);
                try {
                    //this means it's a video.
                    ParseFile videoThumbnail = (ParseFile) mForumThread.get().get("videoThumbnail");
                    // The thread's videoThumbnail field decides the type: if it is present the
                    // attachment is played as a video, and the thumbnail URL is passed along when
                    // it has one; otherwise the attachment is shown as an image.
                    if (videoThumbnail != null) {
                        mSmvHeadingMediaView.shouldAutoPlay();
                        mSmvHeadingMediaView.tapToControlVideo();
                        if (videoThumbnail.getUrl() != null) {
                            mSmvHeadingMediaView.setVideoPath(mediaFile.getUrl(),
                                    videoThumbnail.getUrl());
                        } else {
                            mSmvHeadingMediaView.setVideoPath(mediaFile.getUrl());
                        }
                    } else {
                        mSmvHeadingMediaView.setImagePath(mediaFile.getUrl());
                    }
                } catch (OutOfMemoryError | Exception e) {
                    if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                }
            }
        }
    }

    /**
     * Anonymous users are asked to sign up. Signed-in users toggle the favorite, and the click
     * listener stays removed until voteSaveDone puts it back, so a second tap cannot start an
     * overlapping save.
     */
    private View.OnClickListener setVoteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                mLlVoteButtonContainer.setOnClickListener(null);
                updateThreadVoteCount();
            } else {
                Utils.promptGuestForSignUp(mActivity.get(), "Favorite Thread");
            }
        }
    };

    /**
     * The count is used twice: it picks the plural form of forum_thread_favorites and it fills
     * that string's format argument. An IllegalArgumentException from the resource lookup is
     * swallowed and printed only in debug builds.
     */
    public void changeIconLabelIfUserVoted(int forumThreadVoteCount, int iconResource) {

        try{
            mIvThreadVoteIcon.setImageResource(iconResource);

            String voteValueFormatted = mActivity.get().getResources().getQuantityString(R.plurals.forum_thread_favorites,
                    forumThreadVoteCount, forumThreadVoteCount);
            mTvThreadVoteCount.setText(voteValueFormatted);
        }catch(IllegalArgumentException e){
            if(BuildConfig.DEBUG_MODE)e.printStackTrace();
        }
    }

    /**
     * Toggles the current user's favorite on the current forum thread
     */
    public void updateThreadVoteCount() {
        mPbVoteSpinner.setVisibility(View.VISIBLE);

        // The count is shown before the save finishes, as the stored total adjusted by one. For
        // example, a total of 5 shows 4 while unfavoriting and 6 while favoriting.
        if (mForumThread.get().hasCurrentUserVoted()) {
            changeIconLabelIfUserVoted(mForumThread.get().getTotalVotes() - 1, R.drawable.forum_vote);
            mForumThread.get().unfavorite();
        } else {

            changeIconLabelIfUserVoted(mForumThread.get().getTotalVotes() + 1, R.drawable.forum_vote_selected);
            mForumThread.get().favorite();
        }
    }

    @Override
    public void voteSaveDone(ForumThread forumThread, Exception voteRetrievalException) {
        // Restores the click listener that was removed when the toggle started.
        mPbVoteSpinner.setVisibility(View.INVISIBLE);
        mLlVoteButtonContainer.setOnClickListener(setVoteOnClickListener);

        // On failure the adjusted count is replaced by the thread's own total and voted flag, and
        // a short toast tells the user that the action was not available.
        if (voteRetrievalException != null) {
            if (mForumThread.get().hasCurrentUserVoted()) {
                changeIconLabelIfUserVoted(mForumThread.get().getTotalVotes(), R.drawable.forum_vote_selected);
            } else {
                changeIconLabelIfUserVoted(mForumThread.get().getTotalVotes(), R.drawable.forum_vote);
            }

            Toast.makeText(mActivity.get(), R.string.comment_activity_action_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void voteStatusQueryDone(ForumThread forumThread, boolean hasUserVoted, Exception voteRetrievalException) {
        // A failed query shows the same unvoted icon and stored total as a user who has not voted.
        mPbVoteSpinner.setVisibility(View.GONE);

        if (voteRetrievalException == null) {
            if (hasUserVoted) {
                changeIconLabelIfUserVoted(mForumThread.get().getTotalVotes(), R.drawable.forum_vote_selected);
            } else {
                changeIconLabelIfUserVoted(mForumThread.get().getTotalVotes(), R.drawable.forum_vote);
            }
        } else {
            changeIconLabelIfUserVoted(mForumThread.get().getTotalVotes(), R.drawable.forum_vote);
        }
    }

    @Override
    public void topResponseRemoved(ForumThread forumThread, Exception topResponseRemovalException) {
        mAdapter.get().updateForumThread(forumThread);
    }
}
