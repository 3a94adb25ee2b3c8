/*
 * Maps the Parse class "Response" to a typed object for forum replies, ratings and thread votes,
 * which the type field tells apart. The setters only change the local object. Deletion and rating
 * go through the Parse cloud functions "delete" and "rate", which receive the object id and the
 * class name "Response" and report back through the caller's callback.
 */
package com.quaratec.cloud;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quaratec.utility.Dlog;
import com.parse.FunctionCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@ParseClassName("Response")
public class ForumResponse extends ParseObject
{

    @SuppressWarnings("all")
    public static final boolean DEBUG_CLASS = false;
    public static final String CLASS_NAME = ForumResponse.class.getSimpleName();

    @SuppressWarnings("all")
    public static final boolean DEBUG_METHOD_CALLS = false;

    public static final String KEY_CREATOR = "creator";
    public static final String KEY_ATTACHMENTS = "attachments";
    public static final String KEY_PARENT_RESPONSE = "parentResponse";
    public static final String KEY_PARENT_RESPONSE_CREATOR = "parentResponseCreator";
    public static final String KEY_THREAD = "thread";
    public static final String KEY_THREAD_CREATOR = "threadCreator";
    public static final String KEY_POST = "post";
    public static final String KEY_RESPONSE = "response";
    public static final String KEY_TYPE = "type";
    public static final String KEY_QUOTED_TEXT = "quotedText";
    public static final String KEY_TEXT = "text";
    public static final String KEY_STATE = "state";
    public static final String KEY_FLAG = "flag";
    public static final String KEY_THUMBS_UPS = "thumbsUps";
    public static final String KEY_THUMBS_DOWNS = "thumbsDowns";
    public static final String KEY_TOTAL_THUMBS_UP = "totalThumbsUps";
    public static final String KEY_VIDEO_THUMBNAIL = "videoThumbnailFile";
    /**
     * Cloud function name and rating values; the first holds the same string that rateComment
     * passes as a literal function name.
     */
    public static final String KEY_CLOUD_CODE_RATE_RESPONSE = "rate";
    public static final String KEY_CLOUD_CODE_RATING_LIKE = "like";
    public static final String KEY_CLOUD_CODE_RATING_DISLIKE = "dislike";
    public static final String KEY_CLOUD_CODE_RATING_NONE = "none";

    public static final String TYPE_POST = "post";
    public static final String TYPE_RATING = "rating";
    public static final String TYPE_THREAD_VOTE = "threadVote";

    public static final String STATE_APPROVED = "approved";
    public static final String STATE_DELETED = "deleted";
    public static final String STATE_SUBMITTED = "submitted";
    public static final String STATE_UPVOTE = "upVote";


    @Nullable
    public ParseUser getCreator()
    {
        return getParseUser(KEY_CREATOR);
    }

    @Nullable
    public ParseUser getQuotedUser()
    {
        // Stays null when the response has no quoted creator or a fetch fails; both caught
        // exceptions are only logged.
        ParseUser quotedUser = null;
        try
        {
            // fetchIfNeeded runs synchronously and loads the full object when only a pointer is
            // held, so parentResponseCreator can be read; call this method off the main thread.
            this.fetchIfNeeded();

            ParseUser parentResponseCreator = getParseUser(KEY_PARENT_RESPONSE_CREATOR);
            if (parentResponseCreator != null)
            {
                quotedUser = parentResponseCreator.fetchIfNeeded();
            }

        } catch (NullPointerException e)
        {
            Dlog.e(CLASS_NAME + ".getQuotedUser()", "Exception: " + e.getMessage(), false);
        } catch (ParseException e)
        {
            Dlog.e(CLASS_NAME + ".getQuotedUser()", "Exception: " + e.getMessage(), false);
        }
        return quotedUser;
    }

    public void deleteThisResponse(FunctionCallback<Object> callback)
    {
        // Marks the state locally only; this put is not saved here, and the request itself goes to
        // the cloud function.
        put(KEY_STATE, STATE_DELETED);
        Map<String, Object> deleteParams = new HashMap<>();
        deleteParams.put("id", getObjectId());
        deleteParams.put("type", "Response");
        ParseCloud.callFunctionInBackground("delete", deleteParams, callback);
    }

    public boolean isCurrentUserCreator()
    {
        // Compares object ids rather than instances, so two separately fetched copies of the same
        // user still match. A response without a creator, or whose creator has no id, never counts
        // as the current user's.
        return getCreator() != null &&
               getCreator().getObjectId() != null &&
               TextUtils.equals(getCreator().getObjectId(), User.getCurrentUser().getObjectId());
    }

    public void setFile(ParseFile attachment)
    {
        // Replaces any existing attachments with a one-element list.
        ArrayList<ParseFile> attachments = new ArrayList<ParseFile>();
        attachments.add(attachment);
        put(KEY_ATTACHMENTS, attachments);
    }

    public void rateComment(String ratingToChange, FunctionCallback<Object> callback)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", this.getObjectId());
        params.put("type", "Response");
        // ratingToChange is passed on as is; the KEY_CLOUD_CODE_RATING_ constants hold the values
        // "like", "dislike" and "none".
        params.put("rating", ratingToChange);
        ParseCloud.callFunctionInBackground("rate", params, callback);

    }

    public void setFiles(ArrayList<ParseFile> params)
    {
        // Stores the caller's list as the whole attachments field; setFile is the one-file form.
        put(KEY_ATTACHMENTS, params);
    }

    public void setThumbnail(ParseFile parseFiles)
    {
        ParseFile param = parseFiles;
        put(KEY_VIDEO_THUMBNAIL, param);
    }
}
