/*
 * Keeps a local, paged list of Parse objects for a query that a subclass supplies through
 * getQuery. sync fetches items created after the head of the list and prepends them, and more
 * fetches items created before the tail and appends them, so with descending order the list runs
 * from newest to oldest. Both report through Callback and share mEOS, which only invalidate
 * clears.
 */
package com.quaratec.cloud;

import com.quaratec.utility.Dlog;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.LinkedList;
import java.util.List;

public abstract class Stream<T extends ParseObject> {

    public static final String CLASS_NAME = Stream.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = DEBUG_THIS;

    public static final int DEFAULT_LIMIT = 25;
    private static final String KEY_CREATED_AT = "createdAt";

    /**
     * Each sync and more call asks for a fresh query and adds its own ordering, limit and
     * createdAt bounds; returning null makes either call return without invoking its callback.
     */
    protected abstract ParseQuery<T> getQuery();

    private final LinkedList<T> mList = new LinkedList<T>();
    /**
     * True once no older items remain to page in; more then answers at once with an error instead
     * of querying.
     */
    private boolean mEOS = false;

    // Sync query for new items
    public void sync(final int limit, boolean ascending, final Callback callback) {
        Dlog.v(CLASS_NAME + ".sync()", "sync: count = " + limit, DEBUG_THIS);
        ParseQuery<T> query = getQuery();
        if (query == null) return;

        // In both branches, a non-empty list asks only for items newer than its head and sets no
        // limit, so every newer item can come back; an empty list takes a first page of at most
        // limit items.
        if (ascending) {
            if (mList.size() > 0){
                query.whereGreaterThan(KEY_CREATED_AT, mList.getFirst().getCreatedAt());
            } else {
                query.setLimit(limit);
            }
            query.orderByAscending(KEY_CREATED_AT);
        } else {
            if (mList.size() > 0){
                query.whereGreaterThan(KEY_CREATED_AT, mList.getFirst().getCreatedAt());
            } else {
                query.setLimit(limit);
            }
            query.orderByDescending(KEY_CREATED_AT);
        }

        // Execute
        query.findInBackground(new FindCallback<T>() {
            public void done(List<T> posts, ParseException e) {
                int actual = -1;
                if (e == null) {
                    Dlog.v(CLASS_NAME + ".sync()", "sync::FindCallback.done: count = " + limit + ", actual = " + posts.size(), DEBUG_THIS);
                    actual = posts.size();

                    // All new items have arrived.
                    if (mList.size() == 0 && actual < limit) {
                        Dlog.w(CLASS_NAME + ".sync()", "sync::FindCallback.done: EOS", DEBUG_THIS);
                        mEOS = true;
                    }

                    // Prepend new items to the begin of the list
                    if (actual > 0) {
                        mList.addAll(0, posts);
                    }
                }
                else {
                    Dlog.e(CLASS_NAME + ".sync()", "sync::FindCallback.done: exception = " + e.getMessage(), DEBUG_THIS);
                }
                if (callback != null) {
                    callback.done(limit, actual, e);
                }
            }
        });
    }
    public void sync(Callback callback) {
        sync(DEFAULT_LIMIT, false, callback);
    }

    // Query for older items
    public void more(final int limit, final Callback callback) {
        Dlog.v(CLASS_NAME + ".more()", "more: count = " + limit, DEBUG_THIS);
        // Once EOS is set, the callback runs synchronously with received -1 and an End of stream
        // exception, and no query is made.
        if (!mEOS) {
            ParseQuery<T> query = getQuery();
            if (query == null) return;
            query.setLimit(limit);

            // Pull next batch from the database
            // Get from newest to oldest
            query.orderByDescending(KEY_CREATED_AT);

            // Starting point
            if (mList.size() > 0) {
                query.whereLessThan(KEY_CREATED_AT, mList.getLast().getCreatedAt());
            }

            // Execute
            query.findInBackground(new FindCallback<T>() {
                public void done(List<T> posts, ParseException e) {
                    int actual = -1;
                    if (e == null) {
                        Dlog.v(CLASS_NAME + ".more()", "more::FindCallback.done: count = " + limit + ", actual = " + posts.size(), DEBUG_THIS);
                        actual = posts.size();

                        // Append older items to the end of the list
                        if (actual > 0) {
                            mList.addAll(posts);
                        }

                        // Did I reach the end?
                        if (actual < limit) {
                            Dlog.w(CLASS_NAME + ".more()", "more::FindCallback.done: EOS", DEBUG_THIS);
                            mEOS = true;
                        }
                    }
                    else {
                        Dlog.e(CLASS_NAME + ".more()", "more::FindCallback.done: exception = " + e.getMessage(), DEBUG_THIS);
                    }
                    if (callback != null) {
                        callback.done(limit, actual, e);
                    }
                }
            });
        }
        else {
            Dlog.w(CLASS_NAME + ".more()", "more: EOF", DEBUG_THIS);
            if (callback != null) {
                callback.done(limit, -1, new RuntimeException("End of stream"));
            }
        }
    }
    public void more(Callback callback) {
        more(DEFAULT_LIMIT, callback);
    }

    public void delete(T object) {
        Dlog.v(CLASS_NAME + ".delete()", "delete: " + object, DEBUG_THIS);
        // The object leaves the local list before the server delete is queued, and the delete
        // result is only logged, so a failed delete does not put it back.
        remove(object);
        object.deleteEventually(new DeleteCallback() {
            public void done(ParseException e) {
                Dlog.d(CLASS_NAME + " .delete()", "delete::DeleteCallback.done: " + (e != null ? e.getMessage() : "null"), DEBUG_THIS);
            }
        });
    }

    public boolean remove(T object) {
        Dlog.v(CLASS_NAME + ".remove()", "remove: " + object, DEBUG_THIS);
        boolean found = mList.remove(object);
        if (!found) Dlog.w(CLASS_NAME + ".remove()", "delete: no such object", DEBUG_THIS);
        return found;
    }

    /**
     * Delegates to LinkedList.get, so an index outside 0..size()-1 throws
     * IndexOutOfBoundsException.
     */
    public T get(int location) {
        return mList.get(location);
    }

    public int size() {
        return mList.size();
    }

    public boolean eos() {
        return mEOS;
    }

    /**
     * Clearing the list also clears EOS, so the next sync starts from an empty list and more can
     * query again.
     */
    public void invalidate() {
        Dlog.v(CLASS_NAME + ".invalidate()", "invalidate", DEBUG_THIS);
        mList.clear();
        mEOS = false;
    }

    public int findPosition(T object) {
        return mList.indexOf(object);
    }

    /**
     * Appends at the tail without checking createdAt; if it ends up last, its createdAt becomes
     * the bound for the next more.
     */
    public void add(T object) {
        mList.add(object);
    }

    /**
     * requested is the limit passed in; received is the number of items fetched, or -1 after a
     * failure or at end of stream.
     */
    public interface Callback {
        void done(int requested, int received, Exception e);
    }

}
