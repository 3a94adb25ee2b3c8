/*
 * Loads the users who follow, or are followed by, a given user through UserUtils and keeps them in
 * a list read by position. The constructor flag picks the direction. sync fetches a batch, while
 * more fetches another batch only in the following direction and sends along the ids already
 * gathered. mLoading blocks overlapping requests, and a per-position status list is kept beside
 * the user list, filled only through setTrackerStatus.
 */
package com.quaratec.cloud;

import android.os.Handler;
import android.os.Looper;

import com.quaratec.utility.UserUtils;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public class TrackersStream {
    private final User mUser;
    private final boolean mTracker;               // true - followers, false - following
    /**
     * Indexed by the same positions as mFollowers but filled separately; a position with no entry
     * reads as -3.
     */
    private List<Integer> mTrackerStatus = new ArrayList<>();
    private List<User> mFollowers = new ArrayList<>();
    /**
     * Object ids of every user added by sync or more, in arrival order; more sends this list with
     * its request.
     */
    private List<String> mFollowersIds = new ArrayList<>();
    /**
     * Set while a request is pending; sync and more return without calling their callback while it
     * is true or when there is no user.
     */
    private boolean mLoading = false;

    public TrackersStream(User user, boolean tracker) {
        mUser = user;
        mTracker = tracker;
    }

    public void sync(final FunctionCallback<Object> callback) {
        if (!mTracker) {
            if (mUser == null || mLoading) return;
            mLoading = true;
            UserUtils.getFollowingForUser(mUser, null, new FunctionCallback<List<User>>() {
                @Override
                public void done(List<User> object, ParseException e) {
                    // Cleared before any other handling, so a failed request still allows the next
                    // one.
                    mLoading = false;
                    if (e == null) {
                        if (object != null){
                            // An empty list is replaced by the returned list itself and later
                            // batches are appended to it; either way each call adds to what is
                            // already loaded rather than replacing it.
                            if (mFollowers.size() == 0)
                                mFollowers = object;
                            else
                                mFollowers.addAll(object);
                            for (int i = 0; i < object.size(); i ++)
                                mFollowersIds.add(object.get(i).getObjectId());
                        }
                    } else {
                        e.printStackTrace();
                    }
                    if (callback != null) callback.done(object, e);
                }
            });

        } else {
            if (mUser == null || mLoading) return;
            mLoading = true;
            // Followers are looked up by object id alone, while the following branch passes the
            // User and a null id list.
            UserUtils.getFollowersListForUser(mUser.getObjectId(), new FunctionCallback<List<User>>() {
                @Override
                public void done(List<User> object, ParseException e) {
                    mLoading = false;
                    if (e == null) {
                        if (object != null){
                            if (mFollowers.size() == 0)
                                mFollowers = object;
                            else
                                mFollowers.addAll(object);
                            for (int i = 0; i < object.size(); i ++)
                                mFollowersIds.add(object.get(i).getObjectId());
                        }
                    } else {
                        e.printStackTrace();
                    }
                    if (callback != null) callback.done(object, e);
                }
            });
        }
    }

    public void more(final FunctionCallback<Object> callback) {
        if (mUser == null || mLoading) return;
        if (mTracker) {
            // The followers call returns the whole list in sync(), so there is no further page. The
            // empty answer is posted, as a server's answer comes, since callers ask while binding.
            if (callback != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.done(null, null);
                }
            });
            return;
        }
        // Same result handling as sync, with the ids gathered so far sent along with the request.
        mLoading = true;
        UserUtils.getFollowingForUser(mUser, mFollowersIds, new FunctionCallback<List<User>>() {
            @Override
            public void done(List<User> object, ParseException e) {
                mLoading = false;
                if (e == null) {
                    if (object != null){
                        if (mFollowers.size() == 0)
                            mFollowers = object;
                        else
                            mFollowers.addAll(object);

                        for (int i = 0; i < object.size(); i ++)
                            mFollowersIds.add(object.get(i).getObjectId());
                    }
                } else {
                    e.printStackTrace();
                }
                if (callback != null) callback.done(object, e);
            }
        });
    }

    public int size() {
        return mFollowers != null ? mFollowers.size() : 0;
    }

    public User get(int position) {
        // Positions at or past the end give null instead of throwing; a negative position still
        // throws from the list's get.
        if (mFollowers != null && position < mFollowers.size())
            return mFollowers.get(position);
        else
            return null;
    }

    public int getTrackerStatus(int position) {
        // -3 is the same placeholder that setTrackerStatus pads with, so padded and never-set
        // positions read alike.
        if (position < mTrackerStatus.size())
            return mTrackerStatus.get(position);
        else
            return -3;
    }

    /**
     * Positions at or beyond the current size are first filled with -3 (no recorded status).
     * A negative position throws.
     */
    public void setTrackerStatus(int position, int status) {
        while (mTrackerStatus.size() <= position)
            mTrackerStatus.add(-3);
        mTrackerStatus.set(position, status);
    }
}
