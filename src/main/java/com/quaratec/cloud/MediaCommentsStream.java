package com.quaratec.cloud;

import android.support.annotation.NonNull;

import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.UserUtils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Used to provide a class that has a local version activity associated with a {@link Media} object. The local
 * version will add functionality that is not present within the
 * {@link com.parse.ParseRelation<MediaComments>}'s version. Assumes that the user has not logged in as
 * a guest.
 */
public class MediaCommentsStream {

    /**
     * Comments are in server order, oldest first. The createdAt of the last element is the cursor
     * for the next page.
     */
    private List<MediaComments> mMediaCommentsList; // Used to store the users and the comments they made. The List does not use null to replace deleted comments.
    /**
     * Keyed by comment objectId, not by user id.
     */
    private HashMap<String, User> mMediaCommentsUserMap; // Used to store the user and the comment id associated with the user. 
    private String mMediaId;
    private int mCommentCount;
    /**
     * Starts true so the first request is sent. Once the server reports false, further loads make
     * no request and return (null, null).
     */
    private boolean mRequestLimitMatched = true;

    /**
     * Used to get the first comments and the users who made each comment
     * @param media the media where the comments are to be returned from
     * @param callback a standard {@link FunctionCallback} that will return when the call is complete. This callback
     *                 will return a {@link List<MediaComments>} that started from the {@link MediaComments} beyond the last
     *                 element in {@link #mMediaCommentsList} (if no such element exist it will start at the least recent comment).
     *                 The callback will return either a {@link ParseException} or null for success. A successful
     *                 callback will add elements the {@link List<MediaComments>} that exist on the server side but not yet in
     *                 {@link #mMediaCommentsList}
     */
    public MediaCommentsStream(@NonNull Media media, FunctionCallback<List<MediaComments>> callback) {
        mMediaId = media.getObjectId();
        mCommentCount = media.getTotalComments();
        // The first page of 15 is requested as soon as the stream is built.
        getMediaComments(callback);
    }

    public boolean isRequestLimitMatched() {
        return mRequestLimitMatched;
    }

    private List<MediaComments> getCommentsFromHashMap(HashMap<String, Object> commentObject) {
        ArrayList<MediaComments> comments = (ArrayList<MediaComments>) commentObject.get("comments");
        if (comments == null) {
            comments = new ArrayList<>();
        }
        return comments;
    }

    private HashMap<String, User> getUsersFromHashMap(HashMap<String, Object> commentObject) {
        HashMap<String, User> metadata = (HashMap<String, User>) commentObject.get("metadata");
        if (metadata == null) {
            metadata = new HashMap<>();
        }
        return metadata;
    }

    private boolean isRequestLimitMatched(HashMap<String, Object> commentObject) {
        // The response must contain a requestLimitMatched Boolean. A missing value fails when
        // unboxed.
        return  (Boolean) commentObject.get("requestLimitMatched");
    }

    /**
     * Used to get all comments and the users who made each comment
     * @param callback a standard {@link FunctionCallback} that will return when the call is complete. This callback
     *                 will return a {@link List<MediaComments>} that started from the {@link MediaComments} beyond the last
     *                 element in {@link #mMediaCommentsList} (if no such element exist it will start at the least recent comment).
     *                 The callback will return either a {@link ParseException} or null for success. A successful
     *                 callback will add elements the {@link List<MediaComments>} that exist on the server side but not yet in
     *                 {@link #mMediaCommentsList}.
     */
    public void getAllMediaComments(@NonNull final FunctionCallback<List<MediaComments>> callback) {
        // clear comments and users
        mMediaCommentsList = new ArrayList<>();
        // Resetting both collections drops the after cursor, so the request starts from the oldest
        // comment.
        mMediaCommentsUserMap = new HashMap<>();
        mRequestLimitMatched = true;
        // has to be large enough to get all comments
        getMediaComments(1000, callback);
    }

    /**
     * Used to get the next 15 comments beyond {@link #mMediaCommentsList}. If
     * {@link #mMediaCommentsList} is null or empty it will get the first 15 comments.
     * @param callback a standard {@link FunctionCallback} that will return when the call is complete. This callback
     *                 will return a {@link List<MediaComments>} that started from the {@link MediaComments} beyond the last
     *                 element in {@link #mMediaCommentsList} (if no such element exist it will start at the least recent comment).
     *                 The callback will return either a {@link ParseException} or null for success. A successful
     *                 callback will add elements the {@link List<MediaComments>} that exist on the server side but not yet in
     *                 {@link #mMediaCommentsList}.
     */
    public void getMediaComments(@NonNull final FunctionCallback<List<MediaComments>> callback) {
        getMediaComments(15, callback);
    }

    private void getMediaComments(int limit, @NonNull final FunctionCallback<List<MediaComments>> callback) {
        if (!mRequestLimitMatched) {
            callback.done(null, null);
        } else {

            HashMap<String, Object> params = new HashMap<>();
            params.put("mediaId", mMediaId);
            if (mMediaCommentsList != null && mMediaCommentsList.size() > 0) {
                // Requests only comments created after the last one held locally.
                params.put("after", mMediaCommentsList.get(mMediaCommentsList.size()-1).getCreatedAt());
            }
            // A limit of -1 sends no limit, leaving the page size to the server.
            if (limit != -1) {
                params.put("limit", limit);
            }
            ParseCloud.callFunctionInBackground("getCommentsByMediaId", params, new FunctionCallback<HashMap<String, Object>>() {
                @Override
                public void done(HashMap<String, Object> commentObject, ParseException e) {
                    if (e == null) {
                        if (commentObject != null) {
                            // add the new comments to the list
                            if (mMediaCommentsList == null) {
                                // On the first page the collections are taken from the response
                                // itself. Later pages are appended.
                                mMediaCommentsList = getCommentsFromHashMap(commentObject);
                                mMediaCommentsUserMap = getUsersFromHashMap(commentObject);
                            } else {
                                mMediaCommentsList.addAll(getCommentsFromHashMap(commentObject));
                                mMediaCommentsUserMap.putAll(getUsersFromHashMap(commentObject));
                            }
                            mRequestLimitMatched = isRequestLimitMatched(commentObject);
                            // The callback receives only this page, not the whole list.
                            callback.done(getCommentsFromHashMap(commentObject), null);
                        } else {
                            // ensure mMediaCommentsList is at least empty rather than null
                            if (mMediaCommentsList == null) {
                                // Null or failed responses still leave empty collections, so size,
                                // get and delete do not meet a null list.
                                mMediaCommentsList = new ArrayList<>();
                                mMediaCommentsUserMap = new HashMap<>();
                            }
                            callback.done(null, null);
                        }

                    } else {
                        e.printStackTrace();
                        // ensure mMediaCommentsList is at least empty rather than null
                        if (mMediaCommentsList == null) {
                            mMediaCommentsList = new ArrayList<>();
                            mMediaCommentsUserMap = new HashMap<>();
                        }
                        callback.done(null, e);
                    }
                }
            });
        }
    }

    /**
     * Used to delete a specific comment from a specific media
     * @param position the position of the comment in the list, or -1 to search for it
     * @param mediaComment the user comment that will be deleted
     * @param callback a standard {@link FunctionCallback} that will return when the call is complete. This callback
     *                 will return the result and a {@link ParseException} if necessary.
     */
    public void deleteComment(int position, MediaComments mediaComment, FunctionCallback<Object> callback) {
        if (mediaComment != null) {

            if (position != -1) {
                // Matches on comment text only. The given position must be in range, because it is
                // read before the size check.
                if (mMediaCommentsList.get(position).getComment().equals(mediaComment.getComment())) {
                    if (mMediaCommentsList.size() > 0) {
                        User user = getUser(position);
                        // Only comments whose user is the current user are deleted.
                        if (user.getObjectId().equals(UserUtils.getCurrentUser().getObjectId())) {
                            deleteComment(position, mMediaCommentsList.get(position), user, callback);
                            return;
                        }
                    }
                }
            } else {
                for (int i= 0; i < mMediaCommentsList.size(); i++) {
                    // Searching picks the first comment with the same text that belongs to the
                    // current user.
                    if (mMediaCommentsList.get(i).getComment().equals(mediaComment.getComment())) {
                        User user = getUser(i);
                        if (user.getObjectId().equals(UserUtils.getCurrentUser().getObjectId())) {
                            deleteComment(i, mMediaCommentsList.get(i), user, callback);
                            return;
                        }
                    }
                }
            }
            if (callback != null) {
                callback.done(null, new ParseException(-1, "comment not found for current user"));
            }
        } else if (callback != null) {
            callback.done(null, new ParseException(-1, "comment null"));
        }
    }

    /**
     * Used to delete a specific comment from a specific media
     * @param mediaComment the user comment that will be deleted on {@link #mMediaId}
     * @param callback a standard {@link FunctionCallback} that will return when the call is complete. This callback
     *                 will return the result and a {@link ParseException} if necessary.
     */
    public void deleteComment(final int position, final MediaComments mediaComment, final User user, final FunctionCallback<Object> callback) {
        if (mediaComment != null && mediaComment.getObjectId() != null) {
            if (mMediaCommentsList.size() > 0) {
                // Optimistic removal: the comment and count change locally before the server call,
                // and are restored at the same position if the call fails.
                mCommentCount--;
                mMediaCommentsList.remove(position);
                // The user map is keyed by comment objectId, so the entry goes with the comment.
                mMediaCommentsUserMap.remove(mediaComment.getObjectId());
                deleteComment(mediaComment.getObjectId(), new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                            mCommentCount++;
                            // Assumes the list has not been changed at positions before this one
                            // while the call was running.
                            mMediaCommentsList.add(position, mediaComment);
                            mMediaCommentsUserMap.put(mediaComment.getObjectId(), user);
                        }
                        if (callback != null) {
                            callback.done(object, e);
                        }
                    }
                });
            }
        } else if (callback != null) {
            callback.done(null, new ParseException(-1, "comment null or comment id null"));
        }
    }

    /**
     * Used to delete a specific comment from a specific media
     * @param commentId the user comment id that will be deleted on {@link #mMediaId}
     * @param callback a standard {@link FunctionCallback} that will return when the call is complete. This callback
     *                 will return the result and a {@link ParseException} if necessary.
     */
    protected void deleteComment(String commentId, final FunctionCallback<Object> callback) {
        // A comment is deleted through the same cloud function that creates one, with the delete
        // flag set.
        commentOnMedia(null, true, commentId, null, callback);
    }

    /**
     * Used to comment on a media and store the comment and comment user in {@link #mMediaCommentsList}
     * and {@link #mMediaCommentsUserMap}, respectfully. This call increments {@link #mCommentCount} and
     * decrements it again if the request fails.
     * @param comment the comment made by the user
     * @param media the media that the user is commenting on
     * @param callback a standard {@link FunctionCallback} that will return when the call is complete. This callback
     *                 will return the new {@link MediaComments} and a {@link ParseException} if necessary. The new
     *                 {@link MediaComments} will also be added to {@link #mMediaCommentsList} and user
     *                 will be added to {@link #mMediaCommentsUserMap}.
     */
    public void commentOnMedia(final String comment, Media media, final FunctionCallback<Object> callback) {
        if (media != null && media.getFromUser() != null) {
            // Track this interaction with Google Analytics
            if (media.getType().equals("video")) {
                GoogleAnalyticsUtils.trackThisEvent("Media", "Comment", "Video");
            } else {
                GoogleAnalyticsUtils.trackThisEvent("Media", "Comment", "Photo");
            }
            // The placeholder has no objectId until the server replies. getUser maps it to the
            // current user for that time.
            final MediaComments mediaComment = new MediaComments(media.getObjectId(), comment, UserUtils.getCurrentUser().getObjectId());
            mCommentCount++;
            if (mMediaCommentsList == null) {
                mMediaCommentsList = new ArrayList<>();
                mMediaCommentsUserMap = new HashMap<>();
            }
            // Records where the placeholder sits so the saved comment can replace it in place.
            final int position = mMediaCommentsList.size();
            mMediaCommentsList.add(mediaComment);
            commentOnMedia(comment, false, null, media.getFromUser().getObjectId(), new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {
                    if (e != null) {
                        // The placeholder is removed by identity, so other comments with the same
                        // text stay.
                        mMediaCommentsList.remove(mediaComment);
                        e.printStackTrace();
                        mCommentCount--;
                    } else {
                        // ensure the object is a MediaComment
                        if (o instanceof MediaComments) {
                            // try orderly add first
                            if (position < mMediaCommentsList.size() && mMediaCommentsList.get(position).getComment().equals(((MediaComments) o).getComment())) {
                                mMediaCommentsList.set(position, (MediaComments) o);
                                mMediaCommentsUserMap.put(((MediaComments) o).getObjectId(), UserUtils.getCurrentUser());
                            } else {
                                for (int i = 0; i < mMediaCommentsList.size(); i++) {
                                    if (mMediaCommentsList.get(i).getComment().equals(((MediaComments) o).getComment())) {
                                        mMediaCommentsList.set(i, (MediaComments) o);
                                        mMediaCommentsUserMap.put(((MediaComments) o).getObjectId(), UserUtils.getCurrentUser());
                                        if (callback != null) {
                                            callback.done(o, null);
                                        }
                                        return;
                                    }
                                }
                                if (callback != null) {
                                    // A reply that cannot be placed in the list is reported as an
                                    // error even though the server created the comment.
                                    callback.done(o, new ParseException(-1, "MediaCommentsStream:commentOnMedia() could not find created comment"));
                                }
                                return;
                            }
                        } else {
                            if (callback != null) {
                                callback.done(o, new ParseException(-1, "MediaCommentsStream:commentOnMedia() did not receive a MediaCommentsObject"));
                            }
                            return;
                        }
                    }
                    if (callback != null) {
                        callback.done(o, e);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.done(null, new ParseException(-1, "Media and media user cannot be null when creating a comment"));
            }
        }
    }

    /**
     * Used to create or delete a comment on the related media
     *
     * @param comment a comment that is not null when the user wants to comment on a media
     * @param isDeleting indicates if a comment is to be deleted or created
     * @param id the id of the comment to delete
     * @param mediaOwnerId the id of the owner (i.e. user) of the media
     * @param callback a standard {@link FunctionCallback} that will return when the call to create or delete
     *                 the comment is complete.
     */
    private void commentOnMedia(String comment, boolean isDeleting, String id, String mediaOwnerId, final FunctionCallback<Object> callback) {
        HashMap<String, Object> parameters = new HashMap<>();

        // The media id is always the stream's own, not the id of the media passed in.
        parameters.put("mediaId", mMediaId);
        if (comment != null) {
            parameters.put("comment", comment);
        }

        if (isDeleting) {
            // Deleting needs a comment id. Without one, no request is sent.
            if (id == null) {
                if (callback != null) {
                    callback.done(null,  new ParseException(ParseException.OTHER_CAUSE, "Comment id required when deleting a comment"));
                }
                return;
            }
            parameters.put("delete",  true);
            parameters.put("commentId",  id);
        } else {
            // The media owner id is sent only when creating.
            parameters.put("mediaOwnerId", mediaOwnerId);
        }

        ParseCloud.callFunctionInBackground("mediaComment", parameters, callback);
    }
    
    public MediaComments get(int position) {
        // Returns null instead of throwing for positions past the end or before any load. Negative
        // positions still throw.
        return mMediaCommentsList != null && position < mMediaCommentsList.size() ? mMediaCommentsList.get(position) : null;
    }
    
    public int size() {
        return mMediaCommentsList != null ? mMediaCommentsList.size() : 0;
    }
    
    public int indexOf(MediaComments mediaComment) {
        return mMediaCommentsList != null ? mMediaCommentsList.indexOf(mediaComment) : -1;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    /**
     * Used to get the latest version of a user associated with {@link #mMediaCommentsList} comment id.
     * @param position the position where the comment's associated user is required
     * @return The latest version user who has commented on the media (i.e. {@link #mMediaId}) record in {@link #mMediaCommentsList} 
     *         at a position specified.
     */
    public User getUser(int position) {
        User user;
        // Positions of -1 or past the end, and unsaved comments with no objectId, give the current
        // user. A saved comment with no map entry gives null.
        if (position == -1 || position >= mMediaCommentsList.size() || mMediaCommentsList.get(position).getObjectId() == null) {
            user = UserUtils.getCurrentUser();
        } else {
            user = mMediaCommentsUserMap.get(mMediaCommentsList.get(position).getObjectId());
        }
        return user;
    }
}
