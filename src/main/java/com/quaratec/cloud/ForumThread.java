/*
 * Maps the Parse class "Thread" to a typed object for a forum thread and keeps two pieces of local
 * state beside the stored fields: whether the current user has favorited the thread and whether it
 * is open. getSelfFavoriteStatus fills the favorite flag by querying for the user's vote Response.
 * favorite and unfavorite change it by calling the "favoriteThread" cloud function. Each
 * background result goes to one ForumThreadListener, which is held weakly, so callers must
 * register it with setForumThreadListener before starting these calls and keep their own strong
 * reference to it.
 */
package com.quaratec.cloud;

import android.text.TextUtils;

import com.quaratec.utility.GoogleAnalyticsUtils;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@ParseClassName("Thread")
public class ForumThread extends ParseObject
{

    public static final String KEY_CREATOR = "creator";
    public static final String KEY_ATTACHMENTS = "attachments";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TEXT = "text";
    public static final String KEY_FORUM = "forum";
    public static final String KEY_TOP_POST = "topPost";
    public static final String KEY_TOTAL_POSTS = "totalPosts";
    public static final String KEY_POPULARITY = "popularity";
    public static final String KEY_STATE = "state";
    public static final String KEY_FLAG = "flag";
    public static final String KEY_AUTO_APPROVE = "autoApprove";
    public static final String KEY_LAST_POST_AT = "lastPostAt";
    public static final String KEY_TOTAL_VOTES = "totalVotes";
    public static final String KEY_VIDEO_THUMBNAIL = "videoThumbnail";


    public static final String STATE_APPROVED = "approved";
    public static final String STATE_CLOSED = "closed";
    public static final String STATE_DELETED = "deleted";
    public static final String STATE_SUBMITTED = "submitted";

    /**
     * Cached answer for hasCurrentUserVoted; it stays false until a self-vote query or a
     * successful favorite sets it.
     */
    private boolean mSelfVoted = false;

    /**
     * Open flag kept only in memory and not read from KEY_STATE, so it starts false on every
     * instance until setThreadOpen or a toggle sets it.
     */
    private boolean mThreadStatus;
    /**
     * Held weakly so the thread does not keep a listener such as a screen alive; once the listener
     * is collected, notifications are dropped.
     */
    private WeakReference<ForumThreadListener> mListener;

    /**
     * Each callback carries the exception from Parse, or null on success.
     */
    public static interface ForumThreadListener
    {
        public void topResponseRemoved(ForumThread forumThread, Exception exception);

        public void voteStatusQueryDone(ForumThread forumThread, boolean voteStatus, Exception exception);

        public void voteSaveDone(ForumThread forumThread, Exception exception);
    }


    public ForumThread()
    {
        super();
    }

    public ParseUser getCreator()
    {
        return getParseUser(KEY_CREATOR);
    }

    /**
     * Builds an unsaved thread owned by the current user; a null attachment leaves the attachments
     * field unset.
     */
    public static ForumThread newThreadActivity(ParseFile attachment)
    {
        ForumThread thread = new ForumThread();
        thread.setCreator(ParseUser.getCurrentUser());
        if (attachment != null)
        {
            thread.setFile(attachment);
        }
        return thread;
    }

    public void setCreator(ParseUser param)
    {
        put(KEY_CREATOR, param);
    }

    public void setFile(ParseFile attachment)
    {
        ArrayList<ParseFile> attachments = new ArrayList<ParseFile>();
        attachments.add(attachment);
        put(KEY_ATTACHMENTS, attachments);
    }

    public ParseFile getFile()
    {
        List<ParseFile> attachments = null;
        ParseFile attachment = null;
        Object file = get(KEY_ATTACHMENTS);

        // Returns the first attachment only when the field holds a non-empty list whose first
        // element is a ParseFile; anything else, including a missing field, gives null.
        if(file != null && file instanceof List && ((List) file).size() > 0 && ((List) file).get(0) instanceof ParseFile)
        {
            attachments = (ArrayList<ParseFile>) get(KEY_ATTACHMENTS);
            attachment = attachments.get(0);
        }
        return attachment;
    }

    public void setTitle(String param)
    {
        put(KEY_TITLE, param);
    }

    public String getTitle()
    {
        return getString(KEY_TITLE);
    }

    public void setPostText(String param)
    {
        put(KEY_TEXT, param);
    }

    public String getPostText()
    {
        return getString(KEY_TEXT);
    }

    public void setForum(Forum param)
    {
        put(KEY_FORUM, param);
    }

    public boolean hasTopPost()
    {
        return has(KEY_TOP_POST);
    }

    public ForumResponse getTopPost()
    {
        return (ForumResponse) get(KEY_TOP_POST);
    }

    public void removeTopPost()
    {
        // Removes the pointer locally and then saves; the listener hears topResponseRemoved with
        // the save's exception, or with null once the removal is stored.
        remove(KEY_TOP_POST);
        saveInBackground(new SaveCallback()
        {
            @Override
            public void done(ParseException e)
            {
                notifyTopResponseRemoved(ForumThread.this, e);
            }
        });
    }

    public int getTotalPosts()
    {
        return getInt(KEY_TOTAL_POSTS);
    }

    public boolean isClosed()
    {
        // TextUtils.equals is null-safe, so a thread without a state is neither closed nor
        // deleted.
        return TextUtils.equals(getString(KEY_STATE), STATE_CLOSED);
    }

    public boolean isDeleted()
    {
        return TextUtils.equals(getString(KEY_STATE), STATE_DELETED);
    }

    public Forum getForum()
    {
        return (Forum) get(KEY_FORUM);
    }

    public int getTotalVotes()
    {
        return getInt(KEY_TOTAL_VOTES);
    }

    public void setVideoThumbnail(ParseFile videoThumbnail)
    {
        put(KEY_VIDEO_THUMBNAIL, videoThumbnail);
    }

    public ParseFile getVideoThumbnail()
    {
        return (ParseFile) get(KEY_VIDEO_THUMBNAIL);
    }


    /**
     * Looks for the current user's thread vote: a Response of type threadVote in state upVote, on
     * this thread and its creator. A callback supplied by the caller gets the raw result and
     * leaves mSelfVoted alone. With null, the default callback below updates the cache and
     * notifies the listener.
     */
    private void findSelfVote(GetCallback<ParseObject> findCallback)
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Response");

        query.whereEqualTo(ForumResponse.KEY_CREATOR, User.getCurrentUser());
        query.whereEqualTo(ForumResponse.KEY_STATE, ForumResponse.STATE_UPVOTE);
        query.whereEqualTo(ForumResponse.KEY_THREAD, this);
        query.whereEqualTo(ForumResponse.KEY_THREAD_CREATOR, this.getCreator());
        query.whereEqualTo(ForumResponse.KEY_TYPE, ForumResponse.TYPE_THREAD_VOTE);

        if (findCallback == null)
        {
            query.getFirstInBackground(new GetCallback<ParseObject>()
            {
                @Override
                public void done(ParseObject object, ParseException e)
                {

                    // A null object means no vote was found, so the cache becomes false; the
                    // exception Parse reports for an empty getFirst result is forwarded unchanged.
                    mSelfVoted = (object != null);
                    notifyVoteStatusQueryDone(ForumThread.this, mSelfVoted, e);
                }
            });
        } else
            {
            query.getFirstInBackground(findCallback);
        }
    }

    public void getSelfFavoriteStatus()
    {
        findSelfVote(null);
    }

    public boolean hasCurrentUserVoted()
    {
        return mSelfVoted;
    }

    public void favorite()
    {
        GoogleAnalyticsUtils.trackThisEvent("Thread", "Favorite");

        HashMap<String, Object> voteFavoriteParams = new HashMap<>();
        voteFavoriteParams.put("type", "create");
        voteFavoriteParams.put("thread", this.getObjectId());
        // getCreator must be non-null here, since its object id is read directly.
        voteFavoriteParams.put("threadCreator", this.getCreator().getObjectId());
        ParseCloud.callFunctionInBackground("favoriteThread", voteFavoriteParams, new FunctionCallback<Object>()
        {
            @Override
            public void done(Object object, ParseException e)
            {
                if (e == null)
                {
                    mSelfVoted = true;
                    // The total is raised only in the local copy, and this put is not saved here:
                    // with 4 votes stored, the object shows 5 locally.
                    put(KEY_TOTAL_VOTES, (getInt(KEY_TOTAL_VOTES)) + 1);
                }
                notifyVoteSaveDone(ForumThread.this, e);
            }
        });
    }

    public void unfavorite()
    {
        HashMap<String, Object> voteFavoriteParams = new HashMap<>();
        voteFavoriteParams.put("type", "delete");
        voteFavoriteParams.put("thread", this.getObjectId());
        voteFavoriteParams.put("threadCreator", this.getCreator().getObjectId());
        ParseCloud.callFunctionInBackground("favoriteThread", voteFavoriteParams, new FunctionCallback<Object>()
        {
            @Override
            public void done(Object object, ParseException e)
            {
                if (e == null)
                {
                    mSelfVoted = false;
                    // Mirrors favorite: on success the flag clears and the local total drops by
                    // one, for example from 5 to 4, again without a save.
                    put(KEY_TOTAL_VOTES, (getInt(KEY_TOTAL_VOTES)) - 1);
                }
                notifyVoteSaveDone(ForumThread.this, e);
            }
        });

    }

    /**
     * The argument is the thread's current open state, not the wanted one: true closes the thread
     * and false approves it. Both toggle forms write KEY_STATE, update the in-memory flag to match
     * and save without a callback, so the listener hears nothing and save errors are not reported.
     */
    public void toggleOpenOrClosed(boolean threadOpen)
    {
        if (threadOpen)
        {
            put(KEY_STATE, STATE_CLOSED);
            setThreadOpen(false);
        } else
            {
            put(KEY_STATE, STATE_APPROVED);
            setThreadOpen(true);
        }
        saveInBackground();
    }

    /**
     * Flips according to mThreadStatus, not the stored state, so on an instance whose flag was
     * never set the first call approves the thread.
     */
    public void toggleOpenOrClosed()
    {
        if (isThreadOpen())
        {
            put(KEY_STATE, STATE_CLOSED);
            setThreadOpen(false);
        } else
            {
            put(KEY_STATE, STATE_APPROVED);
            setThreadOpen(true);
        }
        saveInBackground();
    }

    public boolean isThreadOpen()
    {
        return mThreadStatus;
    }

    public void setThreadOpen(boolean param)
    {
        mThreadStatus = param;

    }

    public void setForumThreadListener(ForumThreadListener listener)
    {
        mListener = new WeakReference<>(listener);
    }

    private void notifyVoteSaveDone(ForumThread forumThread, Exception exception)
    {
        if (mListener != null && mListener.get() != null)
        {
            mListener.get().voteSaveDone(forumThread, exception);
        }
    }

    private void notifyVoteStatusQueryDone(ForumThread forumThread, boolean selfVoted, Exception exception)
    {
        if (mListener != null && mListener.get() != null)
        {
            mListener.get().voteStatusQueryDone(forumThread, selfVoted, exception);
        }
    }

    private void notifyTopResponseRemoved(ForumThread forumThread, Exception exception)
    {
        if (mListener != null && mListener.get() != null)
        {
            mListener.get().topResponseRemoved(forumThread, exception);
        }
    }
}
