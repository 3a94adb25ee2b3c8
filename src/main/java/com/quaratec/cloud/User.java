/*
 * Extends the Parse user record with typed accessors for profile fields, counters, flags and
 * blockers, plus actions that report back through one Listener. track, untrack and
 * queryAssociation deliver ACTION_ASSOCIATION with a follow status from UserUtils, and sync
 * delivers ACTION_SYNC after a refresh from the server. newSession updates the visit counters and
 * last visit time and saves them. Static helpers look up users by id or username and record a
 * session for the signed-in user, and installation registration links or unlinks this device and
 * this user.
 */
package com.quaratec.cloud;

import android.text.TextUtils;

import com.quaratec.utility.Dlog;
import com.quaratec.utility.UserUtils;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RefreshCallback;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Registered under the Parse class name _User, so queries for User.class return instances of this
 * subclass.
 */
@ParseClassName("_User")
public class User extends ParseUser {

    public static final String CLASS_NAME = User.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = DEBUG_THIS;

    /**
     * ACTION_ codes tell the listener which operation finished.
     */
    public static final int ACTION_ASSOCIATION = 1;
    public static final int ACTION_SYNC = 2;

    public static final int ASSOCIATION_UNKNOWN = -1;
    public static final int ASSOCIATION_TRACKING = 1;
    public static final int ASSOCIATION_INVITE = 2;
    public static final int ASSOCIATION_NONE = 3;
    public static final int ASSOCIATION_BLOCKING = 5;
    public static final int ASSOCIATION_REPORTED = 4;

    private static final int MAX_NUMBER_FLAGS_BEFORE_BAN = 3;

    public static final String KEY_NOTIFY_COMMENT = "notifyComment";
    public static final String KEY_NOTIFY_THUMBSUP = "notifyThumbsUp";
    public static final String KEY_NOTIFY_LIKE = "notifyLike";
    public static final String KEY_NOTIFY_TRACK = "notifyTrack";
    public static final String KEY_NOTIFY_TAG = "notifyTag";
    public static final String KEY_WEBSITE = "website";
    public static final String KEY_TOKEN = "token";

    public static final String KEY_FLAG = "flag";
    public static final String KEY_BLOCKERS = "blockers";
    public static final String KEY_TOTAL_FOLLOWING = "totalFollowing";
    public static final String KEY_TOTAL_FOLLOWERS = "totalFollowers";
    public static final String KEY_TOTAL_MEDIA = "totalMedia";
    public static final String KEY_TOTAL_VISITS = "totalVisits";
    public static final String KEY_CONSECUTIVE_VISITS = "consecVisits";
    public static final String KEY_LAST_VISIT = "lastVisit";
    public static final String KEY_UPDATED_AT = "updatedAt";

    static final String TAG = "User";

    public static final String KEY_COVER = "cover";
    public static final String KEY_NAME = "name";
    public static final String KEY_BIO = "bio";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_PICTURE = "picture";

    public static final String KEY_FOLLOWING = "tracking";
    public static final String KEY_FOLLOWED_BY = "tracks";

    public static final String KEY_RELATION_TRACKING = "tracking";
    public static final String KEY_RELATION_TRACKS = "tracks";

    public static final String KEY_OBJECT_ID = "objectId";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_EMAIL_VERIFIED = "emailVerified";


    public static final String KEY_PHONE = "phone";
    public static final String KEY_REGISTERED = "registered";
    public static final String KEY_PRIVATE = "private";

    /**
     * Only one listener is kept; setListener replaces it, and with none set, notifications are
     * dropped.
     */
    private Listener mListener = null;
    private boolean mIsBusy = false;

    public void registerInstall() {
        Dlog.v(CLASS_NAME + ".registerInstall()", "registerInstall", DEBUG_THIS);

        // Associate the device with a current user
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (installation != null) {
            // Storing this user under the installation's user key links the device to the account;
            // the save result is only logged.
            installation.put("user", this);
            installation.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        Dlog.v(CLASS_NAME + ".registerInstall()", "registerInstall: OK", DEBUG_THIS);
                    } else {
                        Dlog.e(CLASS_NAME + ".registerInstall()", "registerInstall: " + e.getMessage(), DEBUG_THIS);
                    }
                }
            });
        }
    }

    public void unregisterInstall() {
        Dlog.v(CLASS_NAME + ".unregisterInstall()", "unregisterInstall", DEBUG_THIS);

        // No longer associate the device with a user
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (installation != null) {
            // Removing the key and saving undoes registerInstall; as there, failures are only
            // logged.
            installation.remove("user");
            installation.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        Dlog.v(CLASS_NAME + ".unregisterInstall()", "unregisterInstall: OK", DEBUG_THIS);
                    } else {
                        Dlog.e(CLASS_NAME + ".unregisterInstall()", "unregisterInstall: " + e.getMessage(), DEBUG_THIS);
                    }
                }
            });
        }
    }

    public void track(final User user) {
        UserUtils.followUser(user, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // The status is read after followUser finishes, whether or not it failed, and is
                // sent to the listener together with any error.
                int status = UserUtils.getFollowStatusForUser(user.getObjectId());
                notifyActionCompleted(ACTION_ASSOCIATION, status, e);
            }
        });
    }

    public void setEmailVerified(boolean verified) {
        put(KEY_EMAIL_VERIFIED, verified);
    }

    public boolean getEmailVerified() {
        // A missing key reads as false.
        return getBoolean(KEY_EMAIL_VERIFIED);
    }

    public void untrack(final User user) {
        if (user != null) {
            // Read before the request so that, if unfollowing fails, the listener gets the status
            // as it was; on success it always gets ASSOCIATION_NONE.
            final int status = UserUtils.getFollowStatusForUser(user.getObjectId());
            UserUtils.unfollowUser(user, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e == null) {
                        notifyActionCompleted(ACTION_ASSOCIATION, ASSOCIATION_NONE, null);
                    } else {
                        notifyActionCompleted(ACTION_ASSOCIATION, status, e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Notifies the listener synchronously, before this method returns, with the status UserUtils
     * reports; a null user notifies nothing.
     */
    public void queryAssociation(User user) {
        if (user != null) {
            int status = UserUtils.getFollowStatusForUser(user.getObjectId());
            notifyActionCompleted(ACTION_ASSOCIATION, status, null);
        }
    }

    public void sync() {
        Dlog.d(CLASS_NAME + " .sync()", "sync: " + this, DEBUG_THIS);
        refreshInBackground(new RefreshCallback() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null)
                    Dlog.v(CLASS_NAME + ".sync()", "sync::RefreshCallback.done: OK", DEBUG_THIS);
                else
                    Dlog.e(CLASS_NAME + ".sync()", "sync::RefreshCallback.done: " + e.getMessage(), DEBUG_THIS);
                // Called on success and failure alike; the object argument is always null for
                // ACTION_SYNC.
                notifyActionCompleted(ACTION_SYNC, null, e);
            }
        });
    }

    private void notifyActionCompleted(int action, Object object, Exception e) {
        if (mListener != null) {
            mListener.onUserActionComplete(this, action, object, e);
        }
    }

    public boolean isPublic() {
        return !isPrivate();
    }

    public boolean isPrivate() {
        if (has(KEY_PRIVATE)) {
            return getBoolean(KEY_PRIVATE);
        } else // default to  public!
            return false;
    }

    public String getBio() {
        return getString(KEY_BIO);
    }


    public String getName() {
        return getString(KEY_NAME);
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }

    public String getLocation() {
        return getString(KEY_LOCATION);
    }

    public String getWebsite() {
        return getString(KEY_WEBSITE);
    }

    public int getTotalMedia() {
        int total = getInt(KEY_TOTAL_MEDIA);
        // getInt yields 0 for a missing key and negatives are clamped to 0, so this counter never
        // goes below zero; the other counter getters below use the same clamp.
        if (total < 0) total = 0;
        return total;
    }


    public ArrayList<String> getFlags() {
        ArrayList<String> flags = new ArrayList<String>();
        // Each non-null element becomes its string form; the result is empty, never null, when the
        // key is missing.
        List<Object> list = getList(KEY_FLAG);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                if (item != null)
                    flags.add(item.toString());
            }
        }
        return flags;
    }

    public ParseFile getPicture() {
        return getParseFile(KEY_PICTURE);
    }

    public ParseFile getCover() {
        return getParseFile(KEY_COVER);
    }

    public int getTotalFollowers() {
        int total = getInt(KEY_TOTAL_FOLLOWERS);
        if (total < 0) total = 0;
        return total;
    }

    public int getTotalFollowing() {
        int total = getInt(KEY_TOTAL_FOLLOWING);
        if (total < 0) total = 0;
        return total;
    }

    public int getTotalVisits() {
        int total = getInt(KEY_TOTAL_VISITS);
        if (total < 0) total = 0;
        return total;
    }

    public int getConsecutiveVisits() {
        int total = getInt(KEY_CONSECUTIVE_VISITS);
        if (total < 0) total = 0;
        return total;
    }

    public Date getLastVisitDate() {
        return getDate(KEY_LAST_VISIT);
    }

    /**
     * Consecutive visits count days in a row, judged with Calendar in the device's default time
     * zone.
     */
    public void newSession() {
        put(KEY_TOTAL_VISITS, getTotalVisits() + 1);
        int consecVisits = getConsecutiveVisits();
        Date lastVisit = getLastVisitDate();
        if (lastVisit != null) {
            Calendar lastDate = Calendar.getInstance();
            lastDate.setTime(lastVisit);
            Calendar nowDate = Calendar.getInstance();
            nowDate.setTime(new Date(System.currentTimeMillis()));
            // Comparing year and day of year against both the last visit and the day after it lets
            // a streak cross a year end: a last visit on 31 December makes 1 January of the next
            // year count as consecutive.
            Calendar dayAfterLast = (Calendar) lastDate.clone();
            dayAfterLast.add(Calendar.DATE, 1);
            // Example: a last visit on day D at 23:00 and now on D+1 at 08:00 matches the day
            // after, so 4 becomes 5; a second session later on D+1 matches the same day and adds 1
            // again; a session on D+2 with no visit on D+1 resets the count to 1.
            if ((nowDate.get(Calendar.YEAR) == lastDate.get(Calendar.YEAR) &&
                    nowDate.get(Calendar.DAY_OF_YEAR) == lastDate.get(Calendar.DAY_OF_YEAR)) ||
                    (nowDate.get(Calendar.YEAR) == dayAfterLast.get(Calendar.YEAR) &&
                    nowDate.get(Calendar.DAY_OF_YEAR) == dayAfterLast.get(Calendar.DAY_OF_YEAR))) {
                put(KEY_CONSECUTIVE_VISITS, consecVisits + 1);
            } else {
                put(KEY_CONSECUTIVE_VISITS, 1);
            }
        } else {
            put(KEY_CONSECUTIVE_VISITS, 1);
        }
        // Written after the comparison, since lastVisit must still hold the previous visit while
        // the streak is judged.
        put(KEY_LAST_VISIT, new Date(System.currentTimeMillis()));
        // Saved without a callback, so a failed save is not reported to the caller.
        saveInBackground();
    }

    public boolean isThisCurrentUser(User other) {
        // A null argument means the signed-in user; the result is false when nobody is signed in,
        // and otherwise compares object ids.
        if (other == null) other = (User) ParseUser.getCurrentUser();
        return (other != null && other.getObjectId().equals(getObjectId()));
    }

    public boolean isThisCurrentUser() {
        return isThisCurrentUser(null);
    }

    /**
     * True when the given user, or the signed-in user if null, appears in this user's blockers
     * list, matched by object id.
     */
    public boolean isBlockingCurrentUser(User other) {
        if (other == null) other = (User) getCurrentUser();
        if (other == null) return false;
        if (has(KEY_BLOCKERS)) {
            List<User> list = getList(KEY_BLOCKERS);
            if (list != null) {
                Iterator<User> iterator = list.iterator();
                while (iterator.hasNext()) {
                    User user = iterator.next();
                    if (TextUtils.equals(user.getObjectId(), other.getObjectId())) return true;
                }
            }
        }
        return false;
    }

    public boolean isBlockingCurrentUser() {
        return isBlockingCurrentUser(null);
    }

    /**
     * Performs the same check as otherUser.isBlockingCurrentUser(): true when the signed-in user
     * appears in otherUser's blockers list.
     */
    public static boolean isCurrentUserBlocking(User otherUser) {
        User currentUser = (User) getCurrentUser();
        if (otherUser != null && currentUser != null && otherUser.has(User.KEY_BLOCKERS)) {
            List<ParseUser> list = otherUser.getList(User.KEY_BLOCKERS);
            if (list != null) {
                for (ParseUser user : list) {
                    if (TextUtils.equals(currentUser.getObjectId(), user.getObjectId()))
                        return true;
                }
            }
        }
        return false;
    }

    public boolean isReported() {
        ArrayList<String> flags = getFlags();
        if (flags != null && flags.size() > 0) {
            // Only the entry "*" counts here; any other entry is ignored.
            for (int i = 0; i < flags.size(); i++)
                if (flags.get(i) != null && flags.get(i).equals("*")) return true;
        }
        return false;
    }

    public boolean isReportedTo(ParseUser other) {
        ArrayList<String> flags = getFlags();
        if (flags != null && flags.size() > 0) {
            for (int i = 0; i < flags.size(); i++) {
                if (other != null) {
                    // Matches either the "*" entry or the other user's object id; with no other
                    // user, only "*" matches.
                    if (flags.get(i) != null && (flags.get(i).equals("*") || flags.get(i).equals(other.getObjectId()))) {
                        return true;
                    }
                } else {
                    if (flags.get(i) != null && flags.get(i).equals("*"))
                        return true;
                }
            }
        }
        return false;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public String toString() {
        return "User (" + getObjectId() + ")";
    }

    public static void getById(String objectId, final GetCallback<User> callback) {
        Dlog.v(CLASS_NAME + ".getById()", "getById: " + objectId, DEBUG_THIS);
        // The callback gets the fetched user or the error exactly as the query returns them.
        ParseQuery<User> query = ParseQuery.getQuery(User.class);
        query.getInBackground(objectId, new GetCallback<User>() {
            @Override
            public void done(User object, ParseException e) {
                if (e == null) {
                    Dlog.v(CLASS_NAME + ".getById()", "getById::GetCallback.done: " + object, DEBUG_THIS);
                } else {
                    Dlog.e(CLASS_NAME + ".getById()", "getById::GetCallback.done: " + e.getMessage(), DEBUG_THIS);
                }
                if (callback != null) {
                    callback.done(object, e);
                }
            }
        });
    }

    public static void getByUsername(String username, final GetCallback<User> callback) {
        Dlog.v(CLASS_NAME + ".getByUsername()", "findByUsername: " + username, DEBUG_THIS);
        ParseQuery<User> query = ParseQuery.getQuery(User.class);
        // The lookup value is lowercased with a fixed English locale, so it matches only usernames
        // stored in lower case, and the result does not vary with the device locale.
        query.whereEqualTo(User.KEY_USERNAME, username.toLowerCase(Locale.ENGLISH));
        query.setLimit(1);
        query.findInBackground(new FindCallback<User>() {
            @Override
            public void done(List<User> objects, ParseException e) {
                User user = null;
                if (e == null) {
                    Dlog.v(CLASS_NAME + ".getByUsername()", "findByUsername::FindCallback.done: items = " + objects.size(), DEBUG_THIS);
                    // With a limit of 1 the list holds at most one user; an empty result gives the
                    // callback null with a null error, so callers must check both.
                    if (objects.size() == 1) {
                        user = objects.get(0);
                    }
                } else {
                    Dlog.e(CLASS_NAME + ".getByUsername()", "findByUsername::FindCallback.done: " + e.getMessage(), DEBUG_THIS);
                }
                if (callback != null) {
                    callback.done(user, e);
                }
            }
        });

    }

    /**
     * Sets the flag and saves at once, passing the caller's callback to the save.
     */
    public void setRegistered(SaveCallback saveCallback) {
        put(KEY_REGISTERED, true);
        saveInBackground(saveCallback);
    }


    /**
     * object carries the Integer association status for ACTION_ASSOCIATION and is null for
     * ACTION_SYNC.
     */
    public static interface Listener {
        void onUserActionComplete(User user, int action, Object object, Exception e);
    }

    /**
     * Only changes the local field; nothing is saved until a later save.
     */
    public void setTotalFollowers(int numberFollowers) {
        put(KEY_TOTAL_FOLLOWERS, numberFollowers);
    }


    public static void recordNewSession() {
        // Does nothing when nobody is signed in.
        User currentUser = (User) User.getCurrentUser();
        if (currentUser != null) {
            currentUser.newSession();
        }
    }

    public List<String> getBlockingUserIds() {
        List<Object> list = getList(User.KEY_BLOCKERS);
        // Returns null when the key is missing, unlike getFlags, which returns an empty list.
        if (list == null) return null;
        List<String> blocked = new ArrayList<String>();
        for (Object item : list) {
            // Entries may be user objects or plain values: objects contribute their object id,
            // anything else its string form, and nulls are skipped.
            if (item instanceof ParseObject) blocked.add(((ParseObject) item).getObjectId());
            else if (item != null) blocked.add(item.toString());
        }
        return blocked;
    }

    public void removeSentRequest(User user) {
        // Withdrawing a sent request uses the same unfollow call, so the listener receives the
        // ACTION_ASSOCIATION result from untrack.
        untrack(user);
    }
}
