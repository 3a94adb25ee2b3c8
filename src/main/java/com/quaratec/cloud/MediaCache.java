package com.quaratec.cloud;

import android.util.LruCache;

import com.quaratec.utility.Dlog;

import java.util.Date;

public class MediaCache {

    public static final String CLASS_NAME = MediaCache.class.getName();
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    /** Used to cache commonly used values stored in a {@link Media} object */
    private final LruCache<String, Data> mCache;

    /*
     * Used to cache one or more field of a {@link Media} object
     */
    private static class Data {
        Date mUpdatedAt; // The date the media was updated
        String mLikeActivityId;
        int mLikeIncrement = 0; // The amount to add to the like count indicated within the media
        int mCommentIncrement = 0; // The amount to add to the comment count indicated within the media
    }

    public MediaCache(int size) {
        // Without an overridden sizeOf, the size is a count of media entries.
        mCache = new LruCache<>(size);
    }

    /**
     * Used to get this class's {@link Data} private inner class for a specific {@link Media} object
     *
     * @param media The object which the data will be returned for
     * @return the {@link Data} cache for the media specified. This call will return null if the cached
     *         entry was updated later than the submitted media. If the submitted media is newer than the
     *         cached entry, or no entry exists yet, a fresh entry is stored and returned.
     */
    private Data get(Media media) {
        // Every lookup, including a read, stores an entry when none exists. This counts toward the
        // LRU size and can evict another media.
        Data data = mCache.get(media.getObjectId());
        if (data != null) {
            // Make sure this media is referencing the most recent edition
            int result = data.mUpdatedAt.compareTo(media.getUpdatedAt());
            if (result == 0) {
                Dlog.v(CLASS_NAME + ".get()", "get: " + media + " = current", DEBUG_THIS);
            } else if (result < 0) {
                Dlog.v(CLASS_NAME + ".get()", "get: " + media + " = recent", DEBUG_THIS);
                // A newer edition on the server already reflects earlier local changes, so the
                // increments start again from 0.
                data = new Data();
                data.mUpdatedAt = media.getUpdatedAt();
                mCache.put(media.getObjectId(), data);
            } else {
                Dlog.v(CLASS_NAME + ".get()", "get: " + media + " = outdated", DEBUG_THIS);
                data = null;
            }
        } else {
            Dlog.v(CLASS_NAME + ".get()", "get: " + media +  " = new", DEBUG_THIS);
            data = new Data();
            data.mUpdatedAt = media.getUpdatedAt();
            mCache.put(media.getObjectId(), data);
        }
        return data;
    }

    /**
     * Used to set the like activity id for a {@link Media} object
     *
     * @param media The {@link Media} object which the like activity id is stored for
     * @param likeActivityId The id of the like activity
     */
    public synchronized void putLikeActivityId(Media media, String likeActivityId) {
        // get is unsynchronized, so every caller holds this object's lock around it.
        Data data = get(media);
        if (data != null) {
            data.mLikeActivityId = likeActivityId;
        }
    }

    /**
     * Used to get the like activity id for a {@link Media} object
     * if the id value has been set
     *
     * @param media The {@link Media} object which the like activity id is needed
     * @return null if the id has not been set. Otherwise, the id for the specified {@link Media}
     */
    public synchronized String getLikeActivityId(Media media) {
        // get is called twice. Both calls see the same entry because the lock is held.
        return media != null && get(media) != null ? get(media).mLikeActivityId : null;
    }

    /**
     * Used to get the amount to add to the like count indicated within the media
     *
     * @param media The {@link Media} which the like increment amount is needed
     * @return The amount to add to the like count indicated within the media
     */
    public synchronized int getLikeIncrement(Media media) {
        Data data = get(media);
        int likeIncrement = 0;
        if (data != null) {
            likeIncrement = data.mLikeIncrement;
        }
        return likeIncrement;
    }

    /**
     * Used to put the amount to increase / decrease the like count indicated within the media
     *
     * @param media The media that will have it's like count increased
     * @param additive The incremental value to increment the like count by
     */
    public synchronized void putLikeIncrement(Media media, int additive) {
        Data data = get(media);
        if (data != null) {
            // Increments add up. For example, +1 then -1 leaves 0.
            data.mLikeIncrement += additive;
        }
    }

    /**
     * Used to get the amount to add to the comment count indicated within the media
     *
     * @param media The {@link Media} which the comment increment amount is needed
     * @return The amount to add to the comment count indicated within the media
     */
    public synchronized int getCommentIncrement(Media media) {
        Data data = get(media);
        int commentIncrement = 0;
        if (data != null) {
            commentIncrement = data.mCommentIncrement;
        }
        return commentIncrement;
    }

    /**
     * Used to put the amount to increase / decrease the comment count indicated within the media
     *
     * @param media The media that will have it's comment count increased
     * @param additive The incremental value to increment the comment count by
     */
    public synchronized void putCommentIncrement(Media media, int additive) {
        Data data = get(media);
        if (data != null) {
            data.mCommentIncrement += additive;
        }
    }

    /**
     * Removes any objects stored within the cache related to the specific media
     *
     * @param media The media that needs to be removed from the cache
     */
    public synchronized void clear(Media media) {
        // Removing the entry means the next lookup starts fresh with increments of 0.
        mCache.remove(media.getObjectId());
    }
}
