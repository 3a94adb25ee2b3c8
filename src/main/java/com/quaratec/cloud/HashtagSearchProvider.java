/*
 * Looks up hashtags that match a keyword through the Parse cloud function "searchHashtags" and
 * collects them in a list. Callers read that list with get and size after the listener reports.
 * Each query call runs in the background and appends to the same list; the listener receives the
 * exception on failure or null on success.
 */
package com.quaratec.cloud;

import com.quaratec.utility.Dlog;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HashtagSearchProvider {

    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    public static final String CLASS_NAME = HashtagSearchProvider.class.getName();

    private Listener mListener;
    private boolean mIsBusy = false;
    /**
     * Grows with each successful query and is never cleared, so repeating a query adds its results
     * again.
     */
    private List<String> mHashtagList = new ArrayList<String>();
    private boolean mEOS = false;

    private final String mKeyword;

    public interface Listener {
        /**
         * In the code shown, position, count and max are always passed as 0; only the exception
         * carries information.
         */
        void onResults(int position, int count, int max, Exception e);
    }

    /**
     * keyword must be non-null. It gets a leading '#' unless it is empty or already has one: "cat"
     * becomes "#cat", "#cat" stays as it is and "" stays empty.
     */
    public HashtagSearchProvider(String keyword) {
        if (keyword.equals("") || keyword.charAt(0) == '#') {
            mKeyword = keyword;
        } else {
            mKeyword = "#" + keyword;
        }
    }

    public void query(int count) {
        Dlog.v(CLASS_NAME + ".query()", "query: " + "count = " + count + ", " +
                "eos = " + mEOS + ", " +
                "isBusy = " + mIsBusy, DEBUG_THIS);

        HashMap<String, Object> params = new HashMap<>();
        params.put("hashtag", mKeyword);
        ParseCloud.callFunctionInBackground("searchHashtags", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.onResults(0, 0, 0, e);
                    }
                    return;
                }
                try {
                    // A reply that is not a HashMap with a non-null "results" entry adds nothing
                    // and does not call the listener at all.
                    if (object != null && object instanceof HashMap && ((HashMap) object).get("results") != null) {
                        List<ParseObject> results = (List<ParseObject>) ((HashMap) object).get("results");
                        for (int i = 0; i < results.size(); i++) {
                            // The string form of each result's "hashtag" field is what gets
                            // stored.
                            mHashtagList.add(results.get(i).get("hashtag").toString());
                        }
                        if (mListener != null) {
                            mListener.onResults(0, 0, 0, null);
                        }
                    }

                } catch (ClassCastException error) {
                    // Reached when the results are not the expected list of ParseObjects; the
                    // listener then gets that error.
                    error.printStackTrace();
                    if (mListener != null) {
                        mListener.onResults(0, 0, 0, error);
                    }
                }
            }
        });
    }

    /**
     * Pages through media whose hashtags field exists and whose caption contains the keyword: skip
     * 20 with limit 10 returns the 21st to 30th match. After logging, the callback, if any, gets
     * the items and exception from Parse unchanged.
     */
    private void query(int skip, int limit, final FindCallback<Media> callback) {
        Dlog.v(CLASS_NAME + ".query()", "query: " + mKeyword + ", skip = " + skip + ", limit = " + limit, DEBUG_THIS);

        ParseQuery<Media> mediaQuery = ParseQuery.getQuery(Media.class);
        mediaQuery.whereExists("hashtags");
        mediaQuery.whereContains("caption", mKeyword);
        mediaQuery.setSkip(skip);
        mediaQuery.setLimit(limit);
        mediaQuery.findInBackground(new FindCallback<Media>() {
            @Override
            public void done(List<Media> items, ParseException e) {
                if (e == null) {
                    Dlog.v(CLASS_NAME + ".query()", "query: items = " + items.size(), DEBUG_THIS);
                } else {
                    Dlog.e(CLASS_NAME + ".query()", "query: " + e.getMessage(), DEBUG_THIS);
                }
                if (callback != null) {
                    callback.done(items, e);
                }
            }
        });
    }

    public String get(int location) {
        // location must be 0 to size() - 1, as List.get throws otherwise.
        return mHashtagList.get(location);
    }

    public int size() {
        return mHashtagList.size();
    }

    public boolean eos() {
        return mEOS;
    }

    public boolean busy() {
        return mIsBusy;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
