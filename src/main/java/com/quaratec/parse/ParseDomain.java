/*
 * Central table of Parse class names and column keys, grouped by class (User, Media, Follow,
 * Activity), so queries and ParseObject access share string constants instead of repeating
 * literals. The nested MediaType and Type classes list string values for the Media and Activity
 * type columns. Only constants are defined here; MediaSpec, for one, reads Media.COL_FILE from it.
 */
package com.quaratec.parse;

public class ParseDomain {

    public static final int MAX_FILE_SIZE = 10000000;

    ////////////////////////////////////////////////////////////////////////////////////
    //                              USER
    public class User {
        /**
         * User is a non-static inner class, but its compile-time constant fields can still be read
         * as ParseDomain.User.COL_... without any instance.
         */
        public static final String TABLE_NAME = "User";

        /**
         * The same objectId key string appears in User, Media and Activity, so renaming it means
         * changing each copy.
         */
        public static final String COL_OBJECT_ID = "objectId";

        public static final String COL_USERNAME = "username";
        public static final String COL_EMAIL = "email";
        public static final String COL_PASSWORD = "password";
        public static final String COL_PHONE = "phone";
        public static final String COL_REGISTERED = "registered";
        public static final String COL_NAME = "name";
        public static final String COL_PRIVATE = "private";
        public static final String COL_PICTURE = "picture";
        public static final String COL_PICTURE_HIGH_RES = "pictureHighres";
        public static final String COL_COVER = "cover";
        public static final String COL_WEBSITE = "website";
        public static final String COL_BIO = "bio";
        public static final String COL_LOCATION = "location";
        public static final String COL_TOKEN = "token";

        public static final String COL_TOTAL_FOLLOWERS = "totalFollowers";
        public static final String COL_TOTAL_FOLLOWING = "totalFollowing";

        /**
         * The notify columns are per-user flags named after the Activity.Type values they match,
         * for example notifyThumbsUp for thumbsup.
         */
        public static final String COL_NOTIFY_COMMENT = "notifyComment";
        public static final String COL_NOTIFY_LIKE = "notifyLike";
        public static final String COL_NOTIFY_TAG = "notifyTag";
        public static final String COL_NOTIFY_THUMBSUP = "notifyThumbsUp";
        public static final String COL_NOTIFY_TRACK = "notifyTrack";

        public static final String COL_TOTAL_MEDIA = "totalMedia";
    }
    //
    ////////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////////
    //                              MEDIA
    public static class Media {
        public static final String TABLE_NAME = "Media";

        /**
         * MediaSpec's ParseObject constructor reads this column as a ParseFile and uses its URL as
         * the media path.
         */
        public static final String COL_FILE = "file";
        public static final String COL_THUMBNAIL = "thumbnail";
        public static final String COL_MEDIUM = "medium";
        public static final String COL_NORMAIL = "normal";
        public static final String COL_CAPTION = "caption";
        public static final String COL_HASHTAGS = "hashtags";
        public static final String COL_TOTAL_COMMENTS = "totalComments";
        public static final String COL_CREATED_AT = "createdAt";
        public static final String COL_LOCATION = "location";
        public static final String COL_OBJECT_ID = "objectId";
        /**
         * These use the same key strings as Follow.COL_FROM_USER and Follow.COL_TO_USER.
         */
        public static final String COL_FROM_USER = "fromUser";
        public static final String COL_TO_USER = "toUser";
        public static final String COL_TOTAL_LIKES = "totalLikes";
        /**
         * Values for this column are the MediaType strings, image or video; they differ from
         * MediaSpec's integer TYPE_ constants, so converting between the two needs an explicit
         * mapping.
         */
        public static final String COL_TYPE = "type";

        public static class MediaType{
            public static final String TYPE_IMAGE = "image";
            public static final String TYPE_VIDEO = "video";
        }
    }
    //
    ////////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////////
    //                              FOLLOW
    public static class Follow {
        public static final String TABLE_NAME = "Follow";

        public static final String COL_FROM_USER = "fromUser";
        public static final String COL_TO_USER = "toUser";
        public static final String COL_PENDING = "pending";

    }
    //
    ////////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////////
    //                              ACTIVITY
    public static class Activity {
        public static final String TABLE_NAME = "Activity";

        public static final String COL_PERSON = "person";
        public static final String COL_CREATED_AT = "createdAt";
        public static final String COL_DATA = "data";
        public static final String COL_FLAG = "flag";
        public static final String COL_LOCATION = "location";
        public static final String COL_MEDIA = "media";
        public static final String COL_OBJECT_ID = "objectId";
        /**
         * Holds one of the Type strings below; matching is by exact string, so changing a value
         * stops it matching rows already stored under the old one.
         */
        public static final String COL_TYPE = "type";
        public static final String COL_USER = "user";

        /**
         * Seven kinds are defined; invite and mention are the two without a matching User notify
         * column.
         */
        public static class Type {
            public static final String TYPE_LIKE = "like";
            public static final String TYPE_COMMENT = "comment";
            public static final String TYPE_THUMBSUP = "thumbsup";
            public static final String TYPE_TAG = "tag";
            public static final String TYPE_TRACK = "track";
            public static final String TYPE_INVITE = "invite";
            public static final String TYPE_MENTION = "mention";
        }
    }
    //
    ////////////////////////////////////////////////////////////////////////////////////

}
