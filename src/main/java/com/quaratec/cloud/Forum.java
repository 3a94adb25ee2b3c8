/*
 * Maps the Parse class "Forum" to a typed object whose field names and state values are the
 * constants below, and adds helpers that read those fields. getTitle never returns null. The two
 * comparison methods order forums by a date field and treat a missing date as older than any
 * present one, so they can drive sorting.
 */
package com.quaratec.cloud;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("Forum")
public class Forum extends ParseObject
{

    /**
     * Field names used with get and put on the stored object; the STATE_ values are the strings
     * kept under KEY_STATE.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_PARENT_FORUM = "parentForum";
    public static final String KEY_SORT_ORDER = "sortOrder";
    public static final String KEY_STATE = "state";
    public static final String KEY_TOTAL_THREADS = "totalThreads";
    public static final String KEY_POPULAR_AT = "popularAt";
    public static final String KEY_LAST_THREAD_AT = "lastThreadAt";
    public static final String KEY_LAST_POST_AT = "lastPostAt";
    public static final String KEY_AUTO_APPROVE = "autoApprove";
    public static final String KEY_PICTURE = "picture";
    public static final String KEY_BANNER = "banner";

    public static final String STATE_APPROVED = "approved";
    public static final String STATE_CLOSED = "closed";
    public static final String STATE_DELETED = "deleted";
    public static final String STATE_SUBMITTED = "submitted";

    public Forum()
    {
        super();
    }

    public Forum(String theClassName)
    {
        super(theClassName);
    }

    public String getTitle()
    {
        // A missing or null title comes back as an empty string, so callers can use the result
        // without a null check.
        return (getString(KEY_TITLE) != null) ? getString(KEY_TITLE) : "";
    }

    /*
    * A forum with a popularity date beats one without; if both have one,
    * the later date wins. Without a date of its own this forum never wins.
    * */
    public boolean isMorePopularThan(Forum param)
    {
        boolean isMorePopular = false;

        // Get the current dates.
        Date thisPopularAt = this.getDate(KEY_POPULAR_AT);
        Date specifiedPopularAt = param.getDate(KEY_POPULAR_AT);

        // Dates could be null. Set the default.
        if ((specifiedPopularAt == null))
        {
            if (thisPopularAt != null)
            {
                isMorePopular = true;
            }

        } else
            {

            if (thisPopularAt != null)
            {
                // Both dates are non-null here; equal dates give false, as Date.after is strict.
                isMorePopular = this.getDate(KEY_POPULAR_AT).after(param.getDate(KEY_POPULAR_AT));
            }
        }
        return isMorePopular;
    }

    /**
     * Same rule as isMorePopularThan, but on the field named by whichDate, for example
     * KEY_LAST_POST_AT or KEY_LAST_THREAD_AT. Example: this at 10:00 and param at 09:00 gives
     * true; this null and param at 09:00 gives false; this at 09:00 and param null gives true;
     * both null gives false.
     */
    public boolean isMoreRecentThan(Forum param, String whichDate)
    {
        boolean isMoreRecent = false;

        // Get the current dates.
        Date thisLastPostAt = this.getDate(whichDate);
        Date specifiedLastPostAt = param.getDate(whichDate);

        // Dates could be null. Set the default.
        if ((specifiedLastPostAt == null))
        {
            if (thisLastPostAt != null)
            {
                isMoreRecent = true;
            }

        } else
            {

            if (thisLastPostAt != null)
            {
                isMoreRecent = thisLastPostAt.after(specifiedLastPostAt);
            }
        }
        return isMoreRecent;
    }

    public ParseFile getPicture()
    {
        // Cast only; returns null when no picture is set, and getBanner below behaves the same
        // way.
        return (ParseFile) get(KEY_PICTURE);
    }

    public ParseFile getBanner()
    {
        return (ParseFile) get(KEY_BANNER);
    }

}
