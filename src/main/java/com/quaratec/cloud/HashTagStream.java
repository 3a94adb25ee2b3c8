/*
 * Builds the media query for a hashtag feed on top of MediaStream. It combines with OR three
 * sources the current user may see, then narrows the combined query to complete media whose
 * caption matches the tag.
 */
package com.quaratec.cloud;

import com.quaratec.utility.Dlog;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HashTagStream extends MediaStream
{

    @SuppressWarnings("all")
    public static final boolean DEBUG_METHOD_CALLS = false;

    @SuppressWarnings("all")
    public static final boolean DEBUG_THIS = false;

    public static final String CLASS_NAME = HashTagStream.class.getSimpleName();
    private String mHashTag;

    /**
     * The tag is used as given; unlike HashtagSearchProvider, this code adds no '#'.
     */
    public HashTagStream(String hashTag)
    {
        mHashTag = hashTag;
    }

    @Override
    protected ParseQuery<Media> getQuery()
    {
        Dlog.d(CLASS_NAME + " .getQuery()", "getQuery", DEBUG_THIS);

        ParseQuery<Media> userMediaQuery = ParseQuery.getQuery(Media.class);
        // First source: everything the current user posted, whether private or not.
        userMediaQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());

        ParseQuery<ParseUser> privateUserQuery = ParseQuery.getQuery(ParseUser.class);
        privateUserQuery.whereEqualTo("private", true);
        ParseQuery<Media> publicMediaQuery = ParseQuery.getQuery(Media.class);
        // Second source: media whose poster is not a user marked private.
        publicMediaQuery.whereDoesNotMatchQuery("fromUser", privateUserQuery);

        ParseRelation<ParseUser> trackingRelation = ParseUser.getCurrentUser().getRelation("tracking");
        // Third source: media from users in the current user's tracking relation, capped at the
        // 1000 most recently updated of them, so tracked users beyond that drop out.
        ParseQuery<ParseUser> trackingUserQuery = trackingRelation.getQuery();
        trackingUserQuery.setLimit(1000);
        trackingUserQuery.orderByDescending("updatedAt");
        ParseQuery<Media> trackingMediaQuery = ParseQuery.getQuery(Media.class);
        trackingMediaQuery.whereMatchesQuery("fromUser", trackingUserQuery);

        // composite query for permissible stuff
        List<ParseQuery<Media>> mediaQueries = new ArrayList<>();
        mediaQueries.add(userMediaQuery);
        mediaQueries.add(publicMediaQuery);
        mediaQueries.add(trackingMediaQuery);

        ParseQuery<Media> hashTagMediaQuery = ParseQuery.or(mediaQueries);
        // A substring match on the caption, so "#cat" also finds captions with "#cats";
        // constraints set on the OR query apply to all three sources.
        hashTagMediaQuery.whereContains("caption", mHashTag);
        hashTagMediaQuery.include("fromUser");
        // Media missing any of file, medium or thumbnail is left out, and fromUser is included so
        // the poster comes back with each item.
        hashTagMediaQuery.whereExists("file");
        hashTagMediaQuery.whereExists("medium");
        hashTagMediaQuery.whereExists("thumbnail");
        hashTagMediaQuery.whereContainedIn("type", Arrays.asList(SUPPORTED_MEDIA_TYPES));

        return hashTagMediaQuery;
    }

}
