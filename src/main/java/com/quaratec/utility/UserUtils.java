/*
 * Caches the signed-in Parse user, whether that user is anonymous, and two lists of user object
 * ids, one for users followed and one for pending follow requests, in static fields shared by
 * every caller. setUserUtilsIfNeeded clears the cache when the Parse current user changes and
 * reloads it. getCurrentUser loads the user on the calling thread, while the id lists are filled
 * later, inside the response callback of the nested CloudCalls.getUserFollowing. followUser and
 * unfollowUser change the local lists before calling the "followUser" cloud function, then roll
 * back or reload if it fails. The remaining methods pass their arguments to cloud functions and
 * hand the results to the caller's FunctionCallback.
 */
package com.quaratec.utility;

import android.support.annotation.NonNull;

import com.quaratec.BuildConfig;
import com.quaratec.cloud.User;
import com.parse.FunctionCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;

public class UserUtils {

    /**
     * Null means not loaded yet; the next getCurrentUser call fetches and stores it.
     */
    private static User mCurrentUser = null;
    /**
     * Starts true and becomes false only after a successful fetch of a user that is not linked to
     * anonymous login.
     */
    private static boolean mIsUserGuest = true;
    /**
     * Object ids of users the current user follows, taken from the server response. Null means the
     * list has not arrived yet, and setUserUtilsIfNeeded and getCurrentUserFollowingList use that
     * null to decide to request it.
     */
    private static List<String> mCurrentUserFollowingList = null;
    /**
     * Object ids with an outstanding follow request. It is replaced only when a response carries a
     * "pendingFollowing" value.
     */
    private static List<String> mCurrentUserPendingFollowingList = null;

    public static void setUserUtilsIfNeeded() {
        // Reloads when nothing is cached, when the Parse current user now has a different object
        // id (for example after switching accounts), or when the following list never arrived.
        if(mCurrentUser == null || !mCurrentUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) || mCurrentUserFollowingList == null) {
            // The cache must be cleared first, because getCurrentUser and
            // getCurrentUserFollowingList only fetch when their field is null. The list request is
            // asynchronous with no callback, so the lists fill in some time after this method
            // returns.
            mCurrentUser = null;
            mIsUserGuest = true;
            mCurrentUserFollowingList = null;
            mCurrentUserPendingFollowingList = null;
            getCurrentUser();
            getCurrentUserFollowingList(null);
        }
    }

    public static User getCurrentUser() {
        if(mCurrentUser == null) {
            User currentUser = (User) ParseUser.getCurrentUser();
            try {
                // fetchIfNeeded runs on the calling thread and goes to the network only when the
                // user's data is not yet available.
                currentUser.fetchIfNeeded();
                if(!ParseAnonymousUtils.isLinked(currentUser)) {
                    mIsUserGuest = false;
                }
            }
            catch(ParseException e) {
                if(BuildConfig.DEBUG_MODE) {
                    e.printStackTrace();
                }
                // When the fetch fails, the guest flag still follows the user's anonymous-link
                // state.
                mIsUserGuest = ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()) ? true : false;
            }
            // The user is cached even after a failed fetch, so nothing retries until
            // setUserUtilsIfNeeded clears the cache.
            mCurrentUser = currentUser;
        }
        return mCurrentUser;
    }

    /**
     * Reflects the last getCurrentUser load and reads true if no user has been loaded.
     */
    public static boolean isCurrentUserGuest() {
        return mIsUserGuest;
    }

    /**
     * Returns full User objects from the server. An excludeList that is null or empty is not sent.
     */
    public static void getFollowingForUser(@NonNull User user, List<String> excludeList, FunctionCallback<List<User>> callback) {
        CloudCalls.getUserFollowingObjects(user.getObjectId(), excludeList, callback);
    }

    /**
     * Values returned by getFollowStatusForUser.
     */
    public static final int FOLLOW_STATUS_FOLLOWING = 1;
    public static final int FOLLOW_STATUS_PENDING = 2;
    public static final int FOLLOW_STATUS_NOT_FOLLOWING = 3;

    /**
     * Acts only when the user is neither followed nor pending; otherwise it returns without
     * invoking the callback. A private user's id goes into the pending list and a public user's id
     * into the following list before the server replies. If the target list is null, no id is
     * added and a reload is started instead.
     */
    public static void followUser(@NonNull final User user, final FunctionCallback<Object> callback) {
        if(getFollowStatusForUser(user.getObjectId()) == FOLLOW_STATUS_NOT_FOLLOWING) {
            if (user.isPrivate()) {
                if(getFollowStatusForUser(user.getObjectId()) == FOLLOW_STATUS_NOT_FOLLOWING) {
                    if (mCurrentUserPendingFollowingList != null) {
                        mCurrentUserPendingFollowingList.add(user.getObjectId());
                    } else {
                        getCurrentUserFollowingList(null);
                    }
                }
            }
            else if(getFollowStatusForUser(user.getObjectId()) == FOLLOW_STATUS_NOT_FOLLOWING) {
                if (mCurrentUserFollowingList != null) {
                    mCurrentUserFollowingList.add(user.getObjectId());
                } else {
                    getCurrentUserFollowingList(null);
                }
            }

            // follow=true is sent as unfollow=false.
            CloudCalls.followUser(user.getObjectId(), true, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    // On failure the id added above is removed again. If it cannot be found, for
                    // example because the list was null or has since been replaced, the lists are
                    // reloaded from the server.
                    if (e != null) {
                        if (user.isPrivate()) {
                            int removeIndex = getPositionOfPendingIdInArray(user.getObjectId());
                            if (removeIndex != -1) {
                                mCurrentUserPendingFollowingList.remove(removeIndex);
                            } else {
                                getCurrentUserFollowingList(null);
                            }
                        }
                        else {
                            int removeIndex = getPositionOfFollowingIdInArray(user.getObjectId());
                            if (removeIndex != -1) {
                                mCurrentUserFollowingList.remove(removeIndex);
                            } else {
                                getCurrentUserFollowingList(null);
                            }
                        }
                        e.printStackTrace();
                    }
                    // The callback gets the server's result and error after any rollback has been
                    // done.
                    if (callback != null) {
                        callback.done(object, e);
                    }
                }
            });
        }
    }

    /**
     * Error code passed to the callback when the id to unfollow cannot be found in the local list.
     */
    public static final int UNFOLLOW_FAILED = 1;
    public static final String UNFOLLOW_FAILED_MESSAGE = "Could not find user to remove from array";

    /**
     * Cancels a pending request or removes a follow. It returns silently, without the callback, if
     * the user is in neither list. The id is removed locally before the server is called.
     */
    public static void unfollowUser(@NonNull final User user, final FunctionCallback<Object> callback) {
        int followStatus = getFollowStatusForUser(user.getObjectId());
        if (followStatus == FOLLOW_STATUS_NOT_FOLLOWING) {
            return;
        }
        int removeIndex;
        // Kept final so the response callback knows which list to restore on failure.
        final boolean pending;
        if (followStatus == FOLLOW_STATUS_PENDING) {
            removeIndex = getPositionOfPendingIdInArray(user.getObjectId());
            // If the id is not found, the lists are reloaded and the caller gets UNFOLLOW_FAILED;
            // the server is not called.
            if (removeIndex == -1) {
                getCurrentUserFollowingList(null);
                if (callback != null) {
                    callback.done(null, new ParseException(UNFOLLOW_FAILED, UNFOLLOW_FAILED_MESSAGE));
                }
                return;
            }
            mCurrentUserPendingFollowingList.remove(removeIndex);
            pending = true;
        }
        else {
            removeIndex = getPositionOfFollowingIdInArray(user.getObjectId());
            if (removeIndex == -1) {
                getCurrentUserFollowingList(null);
                if (callback != null) {
                    callback.done(null, new ParseException(UNFOLLOW_FAILED, UNFOLLOW_FAILED_MESSAGE));
                }
                return;
            }
            mCurrentUserFollowingList.remove(removeIndex);
            pending = false;
        }

        // follow=false is sent as unfollow=true.
        CloudCalls.followUser(user.getObjectId(), false, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e != null) {
                    // On failure the id is put back only if it is not already in either list; if
                    // it is, the lists are reloaded instead. When the target list is null, nothing
                    // is restored and no reload is started.
                    if (getFollowStatusForUser(user.getObjectId()) == FOLLOW_STATUS_NOT_FOLLOWING) {
                        if (pending) {
                            if (mCurrentUserPendingFollowingList != null) {
                                mCurrentUserPendingFollowingList.add(user.getObjectId());
                            }
                        } else {
                            if (mCurrentUserFollowingList != null) {
                                mCurrentUserFollowingList.add(user.getObjectId());
                            }
                        }
                    } else {
                        getCurrentUserFollowingList(null);
                    }
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.done(object, e);
                }
            }
        });
    }

    /**
     * Sends requestingUser and approve to the "followRequestResponse" cloud function.
     */
    public static void setApproveFollowRequest(@NonNull String requestingUserId, boolean approve, FunctionCallback<Object> callback) {
        CloudCalls.setRequestResponse(requestingUserId, approve, callback);
    }

    /**
     * With a cached list, the callback runs at once with that same list instance. Otherwise an
     * id-only server fetch replaces both static lists and then calls the callback. The callback
     * may be null, and the fetch still refreshes the cache.
     */
    public static void getCurrentUserFollowingList(final FunctionCallback<List<String>> callback) {
        if(mCurrentUserFollowingList == null) {
            CloudCalls.getCurrentUserFollowingObjectIds(new FunctionCallback<List<String>>() {
                @Override
                public void done(List<String> object, ParseException e) {
                    if (callback != null) {
                        callback.done(object, e);
                    }
                }
            });
        }
        else {
            if(callback != null) {
                callback.done(mCurrentUserFollowingList, null);
            }
        }
    }

    /**
     * Returns 0 until the following list has loaded.
     */
    public static int getTotalFollowingCount() {
        return mCurrentUserFollowingList != null ? mCurrentUserFollowingList.size() : 0;
    }

    /**
     * The following list is checked first, so an id present in both lists reports
     * FOLLOW_STATUS_FOLLOWING. A null list counts as not containing the id. For example, an id in
     * neither list gives 3.
     */
    public static int getFollowStatusForUser(@NonNull String userId) {
        if(getPositionOfFollowingIdInArray(userId) != -1) {
            return FOLLOW_STATUS_FOLLOWING;
        }
        else if(getPositionOfPendingIdInArray(userId) != -1) {
            return FOLLOW_STATUS_PENDING;
        }
        else {
            return FOLLOW_STATUS_NOT_FOLLOWING;
        }
    }

    /**
     * Linear search that returns the index of the first match, or -1 when the list is null or
     * lacks the id.
     */
    private static int getPositionOfFollowingIdInArray(@NonNull String userId) {
        if(mCurrentUserFollowingList != null) {
            int followListSize = mCurrentUserFollowingList.size();
            for(int i=0; i<followListSize; i++) {
                if(userId.equals(mCurrentUserFollowingList.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same search over the pending list.
     */
    private static int getPositionOfPendingIdInArray(@NonNull String userId) {
        if(mCurrentUserPendingFollowingList != null) {
            int followListSize = mCurrentUserPendingFollowingList.size();
            for(int i=0; i<followListSize; i++) {
                if(userId.equals(mCurrentUserPendingFollowingList.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The callback must be non-null because getUserFollowers calls it without checking.
     */
    public static void getFollowersListForUser(String userId, @NonNull FunctionCallback<List<User>> callback) {
        CloudCalls.getUserFollowers(userId, callback);
    }

    /**
     * Each method builds a parameter map and runs a named Parse cloud function in the background.
     */
    private static class CloudCalls {

        /**
         * The "unfollow" parameter is the inverse of follow. On error the callback receives a null
         * result.
         */
        public static void followUser(@NonNull String userId, final boolean follow, final FunctionCallback<Object> callback) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("followedUser", userId);
            params.put("unfollow", !follow);
            ParseCloud.callFunctionInBackground("followUser", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e == null) {
                        if(callback != null) {
                            callback.done(object, null);
                        }
                    } else {
                        if(callback != null) {
                            callback.done(null, e);
                        }
                    }
                }
            });
        }

        public static void setRequestResponse(@NonNull String requestingUserId, final boolean approve, final FunctionCallback<Object> callback) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("requestingUser", requestingUserId);
            params.put("approve", approve);
            ParseCloud.callFunctionInBackground("followRequestResponse", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {
                    if(callback != null) {
                        callback.done(o, e);
                    }
                }
            });
        }

        /**
         * Passes a null userId and asks for ids only; the response also refreshes the static
         * lists.
         */
        public static void getCurrentUserFollowingObjectIds(final FunctionCallback<List<String>> callback) {
            getUserFollowing(null, true, callback);
        }

        /**
         * Same request, but with onlyIds=false.
         */
        public static void getCurrentUserFollowing(final FunctionCallback<List<String>> callback) {
            getUserFollowing(null, callback);
        }

        public static void getUserFollowing(String userId, final FunctionCallback<List<String>> callback) {
            getUserFollowing(userId, false, callback);
        }

        /**
         * Reads the "following" entry of the response map as a list of User objects. A
         * ClassCastException caught here, such as from a response that is not a HashMap, is
         * reported as CLASS_CAST_EXCEPTION.
         */
        public static void getUserFollowingObjects(String userId, List<String> excludeIds, final FunctionCallback<List<User>> callback) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userId", userId);
            params.put("onlyIds", false);
            // The "exclude" key is sent only for a non-empty list.
            if(excludeIds != null && excludeIds.size() > 0) {
                params.put("exclude", excludeIds);
            }
            ParseCloud.callFunctionInBackground("getUserFollowing", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e == null) {
                        try {
                            if(callback != null) {
                                callback.done((List<User>) (((HashMap<String, Object>) object)).get("following"), null);
                            }
                        }
                        catch(ClassCastException error) {
                            error.printStackTrace();
                            callback.done(null, new ParseException(CLASS_CAST_EXCEPTION, CLASS_CAST_EXCEPTION_MESSAGE));
                        }
                    } else {
                        e.printStackTrace();
                        if(callback != null) {
                            callback.done(null, e);
                        }
                    }
                }
            });
        }

        /**
         * Whatever userId is passed, a successful response overwrites the static following and
         * pending lists. A missing or null key leaves the previous list in place, and the callback
         * then receives that earlier following list.
         */
        public static void getUserFollowing(String userId, boolean onlyIds, final FunctionCallback<List<String>> callback) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userId", userId);
            params.put("onlyIds", onlyIds);
            ParseCloud.callFunctionInBackground("getUserFollowing", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e == null) {
                        try {
                            if(((HashMap<String, Object>) object).get("following") != null) {
                                mCurrentUserFollowingList = (List<String>) ((HashMap<String, Object>) object).get("following");
                            }
                            if(((HashMap<String, Object>) object).get("pendingFollowing") != null) {
                                mCurrentUserPendingFollowingList = (List<String>) ((HashMap<String, Object>) object).get("pendingFollowing");
                            }
                            if(callback != null) {
                                callback.done(mCurrentUserFollowingList, null);
                            }
                        }
                        catch(ClassCastException error) {
                            error.printStackTrace();
                            if(callback != null) {
                                callback.done(null, new ParseException(CLASS_CAST_EXCEPTION, CLASS_CAST_EXCEPTION_MESSAGE));
                            }
                        }
                    } else {
                        if(callback != null) {
                            callback.done(null, e);
                        }
                    }
                }
            });
        }

        /**
         * The response is typed as a map of user lists, and the "followers" entry goes to the
         * callback.
         */
        public static void getUserFollowers(String userId, final @NonNull FunctionCallback<List<User>> callback) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userId", userId);
            ParseCloud.callFunctionInBackground("getUserFollowers", params, new FunctionCallback<HashMap<String, List<User>>>() {
                @Override
                public void done(HashMap<String, List<User>> object, ParseException e) {
                    if (e == null) {
                        try {
                            callback.done(object.get("followers"), null);
                        }
                        catch(ClassCastException error) {
                            error.printStackTrace();
                            callback.done(null, new ParseException(CLASS_CAST_EXCEPTION, CLASS_CAST_EXCEPTION_MESSAGE));
                        }
                    } else {
                        callback.done(null, e);
                    }
                }
            });
        }

    }

    /**
     * Error code reported when a cloud response does not have the expected type.
     */
    public static final int CLASS_CAST_EXCEPTION = 2;
    public static final String CLASS_CAST_EXCEPTION_MESSAGE = "Class cast exception";

}
