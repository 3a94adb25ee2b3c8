package com.quaratec.cloud;

import android.text.TextUtils;

import com.quaratec.utility.UserUtils;
import com.parse.FunctionCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A local version of a {@link ParseObject} for the class "MediaComments". The local version will add
 * functionality that is not present within the {@link ParseObject}'s version.
 */
@ParseClassName("MediaComments")
public class MediaComments extends ParseObject {

    public final String KEY_OBJECT_ID = "objectId";
    public final String KEY_USER_ID = "userId";
    public final String KEY_MEDIA_ID = "mediaId";
    public final String KEY_COMMENT = "comment";
    public final String KEY_LIKED_BY = "likedBy";
    public final String KEY_CREATED_AT = "createdAt";

    private String mMediaId;
    private String mComment;
    private List<String> mLikedBy;
    private String mUserId;
    private boolean mIsLikedByCurrentUser;
    private boolean mIsLikedByCurrentUserSet = false;

    public MediaComments() {
    }

    public MediaComments(String mediaId, String comment, String userId) {
        mMediaId = mediaId;
        mComment = comment;
        mUserId = userId;
    }

    public String getUserId() {
        if (mUserId == null) {
            // A null from the server is returned as "" but not stored, so the next call reads the
            // field again.
            mUserId = getString(KEY_USER_ID);
            if (mUserId == null) {
                return "";
            }
        }
        return mUserId;
    }

    public String getMediaId() {
        if (mMediaId == null) {
            mMediaId = getString(KEY_MEDIA_ID);
            if (mMediaId == null) {
                return "";
            }
        }
        return mMediaId;
    }

    public String getComment() {
        if (mComment == null) {
            mComment = getString(KEY_COMMENT);
            if (mComment == null) {
                return "";
            }
        }
        return mComment;
    }

    public int getLikeCount() {
        int length;
        if (mLikedBy != null) {
            length = mLikedBy.size();
        } else {
            // Fills mLikedBy on first use. isLikedByCurrentUser relies on this before reading
            // mLikedBy.
            mLikedBy = (ArrayList<String>) get(KEY_LIKED_BY);
            length = mLikedBy != null ? mLikedBy.size() : 0;
        }
        return length;
    }

    public boolean isCurrentUserCreator() {
        return getUserId() != null && (getUserId()).equals(UserUtils.getCurrentUser().getObjectId());
    }

    public boolean isLikedByCurrentUser() {
        // Guests are checked before the cached value, so a guest always sees false.
        if (UserUtils.isCurrentUserGuest())
            return false;

        if (mIsLikedByCurrentUserSet) {
            return mIsLikedByCurrentUser;
        } else {
            // The result is computed once and cached. Later changes to likedBy on the object are
            // not re-read.
            mIsLikedByCurrentUserSet = true;
            String userId = (UserUtils.getCurrentUser()).getObjectId();
            if (!TextUtils.isEmpty(userId)) {
                int length = getLikeCount();
                if (length != 0) {
                    for (int i = 0; i < length; i++) {
                        // The loop relies on getLikeCount having loaded mLikedBy. It stops at the
                        // first match.
                        if (userId.equals(mLikedBy.get(i))) {
                            mIsLikedByCurrentUser = true;
                            return true;
                        }
                    }
                }
            }
            mIsLikedByCurrentUser = false;
            return false;
        }
    }

    /**
     * Toggles the like / unlike status of a comment according to the current users like status
     *
     * @param callback a standard {@link FunctionCallback} that will return when the call has succeeded or failed
     * @return true if the comment is now marked as liked by the current user, otherwise false.
     */
    public boolean toggleCommentLike(FunctionCallback<Object> callback) {
        // The current like state decides the action: a liked comment is unliked, and an unliked
        // one is liked.
        boolean removeLike = isLikedByCurrentUser();

        // The local state flips right away, before the server replies. The callback in
        // setCommentLike restores it on failure.
        mIsLikedByCurrentUser = !mIsLikedByCurrentUser;
        setCommentLike(removeLike, callback);
        return mIsLikedByCurrentUser;
    }

    /**
     * Removes or adds a like from the current users activity related to a comment
     *
     * @param removeLike true indicates the user's like should be removed from the comment, false indicates the current user
     *                   has liked the comment.
     * @param callback a standard {@link FunctionCallback} that will return when the call to perform the requested like
     *                 / unlike on the comment is complete.
     */
    private void setCommentLike(final boolean removeLike, final FunctionCallback<Object> callback) {
        // Guest and missing-id cases report an error through the callback and make no server call.
        if (UserUtils.isCurrentUserGuest()) {
            mIsLikedByCurrentUser = false;
            if (callback != null)
                callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "Guest users cannot like comments"));

        } else if (getMediaId().equals("")) {
            mIsLikedByCurrentUser = removeLike;
            if (callback != null)
                callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "Media id is null"));

        } else if (getUserId().equals("")) {
            mIsLikedByCurrentUser = removeLike;
            if (callback != null)
                callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "User id is null"));

        } else {
            HashMap<String, Object> params = new HashMap<>();
            params.put("commentId", getObjectId());
            params.put("mediaId", getMediaId());
            if (removeLike) {
                // The remove flag is sent only when unliking. Without it the server call adds a
                // like.
                params.put("remove", true);
            }
            params.put("commentOwnerId", getUserId());

            ParseCloud.callFunctionInBackground("thumbsUpComment", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {
                    if (e != null) {
                        // On failure the state goes back to what it was before the toggle.
                        // removeLike is true exactly when the comment had been liked.
                        mIsLikedByCurrentUser = removeLike;
                    }
                    if (callback != null)
                        callback.done(o, e);
                }
            });
        }
    }
}
