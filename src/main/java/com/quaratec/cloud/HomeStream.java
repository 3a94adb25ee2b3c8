package com.quaratec.cloud;

import com.quaratec.utility.Dlog;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Used to provide a stream of media containing the media posted by the user /
 * users they track.
 */
public class HomeStream extends MediaStream {

    /**
     * The simple name is used as the log tag prefix.
     */
    public static final String CLASS_NAME = HomeStream.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    @Override
    protected ParseQuery<Media> getQuery() {
        Dlog.d(CLASS_NAME + " .getQuery()", "getQuery", DEBUG_METHOD_CALLS);

        // Get all media posted by the user
        ParseQuery<Media> userMediaQuery = ParseQuery.getQuery(Media.class);
        ParseUser parseUser = ParseUser.getCurrentUser();
        ParseQuery<Media> query = null;

        // With no signed-in user this returns null, so callers must handle a null query.
        if (parseUser != null) {
            userMediaQuery.whereEqualTo("fromUser", parseUser);

            // Get a list of all users that the current user is tracking
            ParseRelation<ParseUser> followingUsersRelation = parseUser.getRelation("tracking");
            ParseQuery<ParseUser> followingUsersQuery = followingUsersRelation.getQuery();
            // Only the 1000 most recently updated tracked users are matched, so media from tracked
            // users beyond that are left out of the stream.
            followingUsersQuery.setLimit(1000);
            followingUsersQuery.orderByDescending("updatedAt");

            // Get all media that has been uploaded by a person in a list as above
            ParseQuery<Media> followingMediaQuery = ParseQuery.getQuery(Media.class);
            followingMediaQuery.whereMatchesQuery("fromUser", followingUsersQuery);

            // Combine the queries
            List<ParseQuery<Media>> queries = new ArrayList<>();
            queries.add(userMediaQuery);
            queries.add(followingMediaQuery);
            // The conditions below are applied to the combined OR query, so they filter the user's
            // own media and tracked users' media alike.
            query = ParseQuery.or(queries);
            // Loads the posting user with each media so callers can read it without a second
            // fetch.
            query.include("fromUser");
            query.whereExists("file");
            query.whereExists("medium");
            query.whereExists("thumbnail");
            // Only media with all three files present and a supported type are returned.
            query.whereContainedIn("type", Arrays.asList(SUPPORTED_MEDIA_TYPES));
        }
        return query;
    }
}
