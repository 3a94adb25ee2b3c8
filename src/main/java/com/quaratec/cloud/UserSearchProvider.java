/*
 * Searches users for a keyword in two ways. The public query(int) calls the Parse Cloud function
 * searchUsers, stores the returned list for get and size to read, and reports each outcome to the
 * registered Listener. The private query builds a case-insensitive lookahead regex over the users'
 * keywords field and excludes the current user's blocked IDs. When that query fails it falls back
 * to exact username or canonical-name lookups, then sorts either result with UserComparator before
 * handing it to the given FindCallback. Set the listener before calling query(int), because
 * results that arrive with no listener are stored but not announced.
 */
package com.quaratec.cloud;

import android.text.TextUtils;

import com.quaratec.utility.Dlog;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UserSearchProvider {

    //
    // Constants
    //
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;
    public static final String CLASS_NAME = UserSearchProvider.class.getName();

    public static final String USER_NAME_KEY = "name";

    //
    // Members
    //
    private String mKeyword;
    private Listener mListener;
    private boolean mIsBusy = false;
    /**
     * Starts empty, so size is 0 until a cloud call succeeds; each successful call replaces the
     * list wholesale rather than appending to it.
     */
    private List<User> mUserList = new ArrayList<>();
    private boolean mEOS = false;

    //
    // Constructors
    //

    public UserSearchProvider(String keyword) {
        mKeyword = keyword;
    }

    //
    // Methods
    //

    //
    // Connectivity
    //
    public void query(int count) {
        Dlog.v(CLASS_NAME + ".query()", "query: count = " + count + ", eos = " + mEOS + ", isBusy = " + mIsBusy, false);

        HashMap<String, Object> params = new HashMap<String, Object>();
        // The whole keyword, "@" included if present, goes to the cloud function under the
        // username parameter; only the private query strips a leading "@".
        params.put("username", mKeyword);

        ParseCloud.callFunctionInBackground("searchUsers", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object results, ParseException e) {

                if (e != null) {
                    e.printStackTrace();
                    if (mListener != null) {
                        // Every notification from this method passes 0 for start, count and total,
                        // so listeners tell success from failure only by the exception argument.
                        mListener.onResults(0, 0, 0, e);
                    }
                } else {
                    try {
                        // A reply that is not a map, or that has no results entry, changes nothing
                        // and notifies no one.
                        if (results != null && results instanceof HashMap<?, ?> && ((HashMap) results).get("results") != null) {
                            mUserList = (List) ((HashMap) results).get("results");
                            if(mListener != null) mListener.onResults(0,0,0,null);
                        }
                    } catch (ClassCastException error) {
                        error.printStackTrace();
                        if(mListener != null) mListener.onResults(0,0,0,error);
                    }
                }
            }
        });
    }

    private void query(int skip, int limit, final FindCallback<User> callback) {

        Dlog.v(CLASS_NAME + ".query()", "query: skip = " + skip + ", limit = " + limit, false);

        String searchText;
        if (mKeyword.startsWith("@"))
            searchText = mKeyword.substring(1);
        else
            searchText = mKeyword;

        String regexString = "";
        // Splits on runs of whitespace: "@ann lee" becomes "ann lee", then the terms ann and lee,
        // giving ^(?=.*ann.*)(?=.*lee.*).+ so a keywords value must contain every term in any
        // order. Terms are inserted as typed, so regex characters keep their regex meaning, and a
        // leading space yields an empty term whose lookahead matches anything.
        String keywords[] = searchText.split("\\s+");
        for (String keyword : keywords)
            regexString += String.format("(?=.*%s.*)", keyword);

        regexString = String.format("^%s.+", regexString);

        ParseQuery<User> query = ParseQuery.getQuery(User.class);
        query.whereMatches("keywords", regexString, "i");
        // Requires a logged-in current user whose object is a User; a null blocking list means no
        // exclusion filter is added.
        final List<String> blockingUserIds = ((User) User.getCurrentUser()).getBlockingUserIds();
        if (blockingUserIds != null)
            query.whereNotContainedIn("objectId", blockingUserIds);

        final String finalSearchText = searchText;
        query.findInBackground(new FindCallback<User>() {
            @Override
            public void done(List<User> userList, ParseException e) {

                // Only an error triggers the fallback; an empty successful result is sorted and
                // passed on as is.
                if (e != null) {

                    // Fall back to exact username or name matches
                    ParseQuery<User> q1 = ParseQuery.getQuery(User.class);
                    q1.whereEqualTo("registered", true);
                    // Username is compared in lower case using the root locale, while
                    // canonicalName below is compared with the search text exactly as typed.
                    q1.whereEqualTo("username", finalSearchText.toLowerCase(Locale.ROOT));

                    ParseQuery<User> q2 = ParseQuery.getQuery(User.class);
                    q2.whereEqualTo("registered", true);
                    q2.whereEqualTo("canonicalName", finalSearchText);

                    List<ParseQuery<User>> queries = Arrays.asList(q1, q2);

                    ParseQuery<User> mainQuery = ParseQuery.or(queries);
                    // These constraints apply to the combined query, so both alternatives also
                    // require an email and skip blocked IDs.
                    mainQuery.whereEqualTo("registered", true);
                    mainQuery.whereExists("email");
                    if (blockingUserIds != null)
                        mainQuery.whereNotContainedIn("objectId", blockingUserIds);

                    mainQuery.findInBackground(new FindCallback<User>() {
                        @Override
                        public void done(List<User> list, ParseException e) {
                            if (list != null)
                                Collections.sort(list, new UserComparator(finalSearchText.toLowerCase()));
                            // The callback always receives a null exception here; a failed
                            // fallback reaches it only as a null list.
                            callback.done(list, null);
                        }
                    });

                } else {
                    if (userList != null)
                        Collections.sort(userList, new UserComparator(finalSearchText.toLowerCase()));
                    callback.done(userList, null);
                }
            }
        });
    }

    /**
     * Orders users for display. Exact case-insensitive matches of username or name come first,
     * then users whose username starts with the search text, then the rest by username. Users
     * lacking a username sort before those with one.
     */
    private class UserComparator implements Comparator<User> {

        private final String mLowerCaseSearchText;

        public UserComparator(String lowerCaseSearchText) {
            mLowerCaseSearchText = lowerCaseSearchText;
        }

        @Override
        public int compare(User lhs, User rhs) {

            // Stays -1 when lhs's username starts with the search text and rhs's does not, because
            // that case skips every branch below. For example, searching "ann" puts anna before
            // bob.
            int result = -1;
            final String name1 = lhs.getString(USER_NAME_KEY);
            final String name2 = rhs.getString(USER_NAME_KEY);

            final String username1 = lhs.getUsername();
            final String username2 = rhs.getUsername();

            final String nameLower1 = name1 != null ? name1.toLowerCase() : null;
            final String nameLower2 = name2 != null ? name2.toLowerCase() : null;

            final String usernameLower1 = username1 != null ? username1.toLowerCase() : null;
            final String usernameLower2 = username2 != null ? username2.toLowerCase() : null;

            final boolean exact1 = TextUtils.equals(usernameLower1, mLowerCaseSearchText) || TextUtils.equals(nameLower1, mLowerCaseSearchText);
            final boolean exact2 = TextUtils.equals(usernameLower2, mLowerCaseSearchText) || TextUtils.equals(nameLower2, mLowerCaseSearchText);

            if (exact1 && !exact2)
                result = -1;
            else if (exact2 && !exact1)
                result = 1;
            else if ((usernameLower1 == null || usernameLower2 == null) || !(usernameLower1.startsWith(mLowerCaseSearchText) && !usernameLower2.startsWith(mLowerCaseSearchText))) {
                if (usernameLower1 != null && usernameLower2 != null && !usernameLower1.startsWith(mLowerCaseSearchText) && usernameLower2.startsWith(mLowerCaseSearchText))
                    result = 1;
                else if (usernameLower1 == null || usernameLower2 == null)
                    result = usernameLower1 != null ? 1 : (usernameLower2 != null ? -1 : 0);
                else
                    result = usernameLower1.compareTo(usernameLower2);
            }

            return result;
        }
    }

    //
    // Getters/Setters
    //
    public User get(int position) {
        return mUserList.get(position);
    }

    public int size() {
        return mUserList.size();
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

    //
    // Embedded classes
    //
    public interface Listener {
        void onResults(int start, int count, int total, Exception e);
    }

}
