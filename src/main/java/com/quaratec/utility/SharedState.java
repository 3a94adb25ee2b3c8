package com.quaratec.utility;

import android.util.LruCache;

import java.util.UUID;

/**
 * Holds objects that one activity wants to hand to another without packing them into a Bundle.
 * <p/>
 * An object is stored under a random String key; the key is passed along (for example as an
 * Intent extra under {@link #PARAM_SHARED_STATE_KEY}) and the receiver uses it to obtain the
 * object. Because the store is an LRU cache, values that are never picked up are eventually
 * thrown away.
 */
public class SharedState {
    /**
     * LruCache's default sizeOf counts every entry as 1. So 1024 * 1024 = 1,048,576 objects fit
     * before the least recently used one is evicted.
     */
    public static final int cacheSize = 1024 * 1024; // maximum number of entries
    public static final String PARAM_SHARED_STATE_KEY = "sharedStateKey";
    private static final LruCache<String, Object> mHashMap = new LruCache<String, Object>(cacheSize);

    /**
     * Stores a value under a new unique key.
     *
     * @param state set the state to be some value
     * @return set a unique identifier key, so that it can be used to retrieve the state.
     */
    public static String put(Object state) {
        // A random UUID per call keeps keys from different callers apart.
        String key = UUID.randomUUID().toString();
        // LruCache throws on a null value, so null is not stored. The key is still returned, and
        // get() on it yields null.
        if (state != null) {
            mHashMap.put(key, state);
        }
        return key;
    }

    /**
     * @param key the unique string ID.
     * @return if the ID exists when you call this method, then you will get the value back.
     */
    public static Object get(String key) {
        // Unknown, removed or evicted keys give null. A hit marks the entry most recently used and
        // leaves it in place.
        Object state = mHashMap.get(key);
        return state == null ? null : state;
    }

    /**
     * This method clears the state from the cache, so that it can be used if desired to manage unused memory values.
     *
     * @return not used, but can be if desired to determine if there was a value to return.
     */
    public static Object remove(String key) {
        return mHashMap.remove(key);
    }
}
