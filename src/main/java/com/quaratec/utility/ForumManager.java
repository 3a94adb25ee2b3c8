/*
 * Loads the approved forums from Parse once and serves filtered views of that cached list. The two
 * listener-based getters start a background load on first use and then re-enter themselves, so
 * their listener runs against the cached list. The remaining getters read the cache synchronously
 * and rely on a load having completed. Forums form a tree through the "parentForum" pointer: roots
 * have none, and children are matched by comparing object ids. Results keep the query's order, by
 * sortOrder and then title.
 */
package com.quaratec.utility;

import android.text.TextUtils;

import com.quaratec.cloud.Forum;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumManager {

    public static final int RESULT_FORUM_HOME = 333;

    // A list of the forums available for the application.
    private static List<Forum> sForums = null;
    /**
     * Indexes the loaded forums by object id and is filled in the same callback that sets sForums.
     */
    private static Map<String, Forum> sForumMap = new HashMap<String, Forum>();

    public interface ForumsLoadedListener {
        void onForumsLoaded(List<Forum> forums);
    }

    /**
     * Gets all the top-level forums.
     *
     * @param listener A callback that is called when the forums are fully loaded. If the forums
     * have already been loaded, the listener will be called immediately.
     */
    public static void getRootForums(final ForumsLoadedListener listener) {
        // On first use this loads and then calls itself again; by then sForums is set, so the
        // second call takes the else branch. The listener is not called if the query fails or
        // returns null.
        if (sForums == null) {
            loadAllForums(new Runnable() {
                @Override
                public void run() {
                    getRootForums(listener);
                }
            });
        } else {
            List<Forum> rootForums = new ArrayList<Forum>();
            for (Forum forum : sForums) {
                // A forum with no "parentForum" value counts as a root.
                if (forum.get("parentForum") == null) {
                    rootForums.add(forum);
                }
            }

            listener.onForumsLoaded(rootForums);
        }
    }

    /**
     * Gets all the direct subcategories of a forum.
     *
     * @param parentForum The forum to get the subcategories of.
     * @param listener Callback for when the requested forums are loaded.
     */
    public static void getSubCategoriesForForum(final Forum parentForum,
            final ForumsLoadedListener listener) {
        if (sForums == null) {
            loadAllForums(new Runnable() {
                @Override
                public void run() {
                    getSubCategoriesForForum(parentForum, listener);
                }
            });
        } else {
            List<Forum> subCategories = new ArrayList<Forum>();
            for (Forum forum : sForums) {
                Forum currentForumParent = (Forum) forum.get("parentForum");
                // Matching is by object id, so the pointer held by the child need not be the same
                // instance as parentForum. A null parentForum or a parent without an object id
                // yields an empty list.
                if ((currentForumParent != null) && (currentForumParent.getObjectId() != null)
                        && (parentForum != null)
                        && (currentForumParent.getObjectId().equals(parentForum.getObjectId()))) {
                    subCategories.add(forum);
                }
            }
            listener.onForumsLoaded(subCategories);
        }
    }

    /**
     * Fetches up to 1000 forums whose "state" is "approved", ordered by "sortOrder" and then
     * "title". On success it replaces the cache, fills the id map and only then runs onLoaded, so
     * onLoaded sees the new list.
     */
    private static void loadAllForums(final Runnable onLoaded) {
        ParseQuery<Forum> query = ParseQuery.getQuery(Forum.class);
        query.whereEqualTo("state", "approved");
        query.orderByAscending("sortOrder");
        query.addAscendingOrder("title");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<Forum>() {
            @Override
            public void done(List<Forum> forums, ParseException e) {
                if (e == null) {
                    sForums = forums;

                    if (sForums != null) {
                        for (Forum forum : sForums) {
                            sForumMap.put(forum.getObjectId(), forum);
                        }

                        if (onLoaded != null) {
                            onLoaded.run();
                        }
                    }
                }
            }
        });
    }

    /**
     * Synchronous counterpart of getSubCategoriesForForum: it returns an empty list when nothing
     * has been loaded yet instead of starting a load, and it tests presence with has() before
     * reading the parent pointer.
     */
    public static List<Forum> getChildForums(Forum parentForum) {
        List<Forum> childForums = new ArrayList<Forum>();
        if (sForums != null) {
            for (int i = 0; i < sForums.size(); i++) {
                Forum currentForum = sForums.get(i);

                if (currentForum.has("parentForum") && (parentForum.getObjectId() != null) &&
                        TextUtils.equals(currentForum.getParseObject("parentForum").getObjectId(),
                                         parentForum.getObjectId())) {
                    childForums.add(currentForum);
                }
            }
        }

        return childForums;
    }

    /**
     * Picks the most popular root forum. The first root seen is kept until a later one beats it by
     * isMorePopularThan, so whenever that returns false the one earlier in sort order stays.
     * Returns null when there are no root forums.
     */
    public static Forum getMostPopularForum() {
        Forum popularForum = null;

        for (int i = 0; i < sForums.size(); i++) {
            Forum currentForum = sForums.get(i);

            if (currentForum.get("parentForum") == null) {
                if (popularForum == null) {
                    popularForum = currentForum;
                } else if (currentForum.isMorePopularThan(popularForum)) {
                    popularForum = currentForum;
                }
            }
        }

        return popularForum;
    }

    /**
     * Same scan as getMostPopularForum, but compares the "lastThreadAt" field through
     * isMoreRecentThan.
     */
    public static Forum getMostRecentForum() {
        Forum recentForum = null;

        for (int i = 0; i < sForums.size(); i++) {
            Forum currentForum = sForums.get(i);

            if (currentForum.get("parentForum") == null) {
                if (recentForum == null) {
                    recentForum = currentForum;
                } else if (currentForum.isMoreRecentThan(recentForum, "lastThreadAt")) {
                    recentForum = currentForum;
                }
            }
        }

        return recentForum;
    }

    /**
     * Restricted to direct children of the forum with the given object id. TextUtils.equals lets a
     * null id match only children whose parent pointer also has a null id.
     */
    public static Forum getMostPopularForum(String parentForumId) {
        Forum popularForum = null;

        for (int i = 0; i < sForums.size(); i++) {
            Forum currentForum = sForums.get(i);
            Forum parentForum = (Forum) currentForum.get("parentForum");

            if (parentForum != null) {
                if (TextUtils.equals(parentForum.getObjectId(), parentForumId)) {
                    if (popularForum == null) {
                        popularForum = currentForum;
                    } else if (currentForum.isMorePopularThan(popularForum)) {
                        popularForum = currentForum;
                    }
                }
            }
        }

        return popularForum;
    }

    /**
     * Child-level counterpart of getMostRecentForum, with the same id matching as
     * getMostPopularForum(String).
     */
    public static Forum getMostRecentForum(String parentForumId) {
        Forum recentForum = null;

        for (int i = 0; i < sForums.size(); i++) {
            Forum currentForum = sForums.get(i);
            Forum parentForum = (Forum) currentForum.get("parentForum");

            if (parentForum != null) {
                if (TextUtils.equals(parentForum.getObjectId(), parentForumId)) {
                    if (recentForum == null) {
                        recentForum = currentForum;
                    } else if (currentForum.isMoreRecentThan(recentForum, "lastThreadAt")) {
                        recentForum = currentForum;
                    }
                }
            }
        }

        return recentForum;
    }

}
