package com.quaratec.cloud;

import com.quaratec.BuildConfig;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to provide a list of users who have liked a media.
 */

public class LikedStream {

    private List<User> mUserList; // The list of {@link User}s who liked a media
    private final Media mMedia; // The {@link Media} which this object is retrieving likes for
    private List<Integer> mTrackerStatus = new ArrayList<>();

    public LikedStream(Media media) {
        mMedia = media;
    }

    /**
     * Downloads the list of users who liked the media
     * @param callback A {@link FunctionCallback} that will be called to indicate the success or failure of
     * downloading the list of users who liked the media. The return object will be a {@link List<User>} of which
     * users liked the media.
     */
    public void sync(final FunctionCallback<Object> callback) {
        // The list is replaced only on success. On error any earlier list and its size stay as
        // they were.
        mMedia.getMediaLikes(new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    // Assumes the result object is an ArrayList of User.
                    mUserList = (ArrayList<User>) object;
                } else if (BuildConfig.DEBUG_MODE){
                    e.printStackTrace();
                }
                if (callback != null) {
                    // The callback gets the raw result and error, whether or not the list was
                    // updated.
                    callback.done(object, e);
                }
            }
        });
    }

    /**
     * Gets the amount of users who have liked a media
     * @return The amount of users who liked a media
     */
    public int size() {
        // This is 0 until a sync has succeeded.
        return mUserList != null ? mUserList.size() : 0;
    }

    /**
     * Gets a user from the list of users who have liked a media
     * @param position The position of the user in the list
     * @return The user at the position passed in
     */
    public User get(int position) {
        // This returns null until a sync has succeeded. After that, an out-of-range position
        // throws.
        return mUserList != null ? mUserList.get(position) : null;
    }

    /**
     * Used to get the status of the tracker portion of a recyclerView item
     * for the {@link User} in the liked stream list.
     *
     * @param position Position in the list
     * @return The tracker status, or -3 if no status has been set for the position
     */
    public int getTrackerStatus(int position) {
        // Positions past the end of the status list report -3 instead of throwing.
        if (position >= mTrackerStatus.size()) {
            return -3;
        } else {
            return mTrackerStatus.get(position);
        }
    }

    public void setTrackerStatus(int position, int status) {
        // The list is grown with -3 up to the position before the status is stored.
        while (mTrackerStatus.size() <= position) {
            mTrackerStatus.add(-3);
        }
        mTrackerStatus.set(position, status);
    }
}
