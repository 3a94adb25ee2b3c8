/*
 * Handles taps on Parse push notifications by opening the screen the push refers to, and tints
 * notifications with the app's primary color on newer platforms. onPushOpen records the open with
 * Parse analytics. Only when a user is signed in and the intent carries extras does it pass them
 * to handlePush. handlePush parses the push's JSON data and picks one destination by key priority:
 * a user profile first, then a media item's comments, then a forum thread. The forum thread is
 * fetched from Parse and handed to its activity through SharedState.
 */
package com.quaratec.utility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.ForumThreadActivity;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.User;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver extends ParsePushBroadcastReceiver {
    /**
     * ********* STATIC AND GLOBAL VARIABLES ***********
     */
    public static final String CLASS_NAME = PushBroadcastReceiver.class.getName();
    public static final boolean DEBUG_THIS = false;
    /**
     * Method-call logging follows DEBUG_THIS, and it can also be turned on by itself by replacing
     * the false.
     */
    public static final boolean DEBUG_METHOD_CALLS = false || DEBUG_THIS;

    /**
     * Payload keys: handlePush checks them in the order user, media, thread, so a payload holding
     * several of them follows only the first one found; the alert text only refines the media
     * case.
     */
    private static final String KEY_ALERT = "alert";
    private static final String KEY_MEDIA_ID = "m";
    private static final String KEY_THREAD_ID = "t";
    private static final String KEY_USER_ID = "u";

    /**
     * *********************** OVERRIDES *************************
     */

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        Dlog.v(CLASS_NAME + ".onPushOpen()", "onPushOpen", DEBUG_METHOD_CALLS);

        // Because super.onPushOpen is not called, the base receiver's default open handling does
        // not run, and this method alone decides what opens.
        ParseAnalytics.trackAppOpenedInBackground(intent);

        if (User.getCurrentUser() != null && intent.getExtras() != null)
            handlePush(context, intent.getExtras());
    }

    /**
     * *********************** PRIVATE/PROTECTED METHODS *************************
     */

    private void handlePush(Context context, Bundle bundle) {
        Dlog.v(CLASS_NAME + ".handlePush()", "handlePush", DEBUG_METHOD_CALLS);
        try {
            // Parse places the push's custom JSON under the com.parse.Data extra; malformed JSON
            // or a missing key ends in the JSONException log below without opening anything.
            JSONObject payload = new JSONObject(bundle.getString("com.parse.Data"));
            Dlog.v(CLASS_NAME + ".handlePush()", "handlePush: payload = " + payload.toString(), DEBUG_METHOD_CALLS);

            if (payload.has(KEY_USER_ID))
                CoPhotoApplication.startViewProfileActivity(context, payload.getString(KEY_USER_ID), true);
            else if (payload.has(KEY_MEDIA_ID)) {
                String alert = "";
                if (payload.has(KEY_ALERT))
                    alert = payload.getString(KEY_ALERT);
                // Alerts such as "x liked your comment." or "x said: hi" match here; every media
                // push, matched or not, opens CommentActivity with the media id as the "id" extra.
                if (alert.matches("^\\S+\\sliked your comment\\.$") || alert.matches("^\\S+\\ssaid:\\s.+$")) {
                    Intent intent = new Intent(context, CommentActivity.class);
                    // NEW_TASK is needed because the context here belongs to a broadcast receiver,
                    // not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", payload.getString(KEY_MEDIA_ID));
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, CommentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", payload.getString(KEY_MEDIA_ID));
                    context.startActivity(intent);
                }
            } else if (payload.has(KEY_THREAD_ID)) {
                ParseQuery<ForumThread> query = ParseQuery.getQuery(ForumThread.class);
                query.whereEqualTo("objectId", payload.getString(KEY_THREAD_ID));
                // The creator, top post and forum pointers are fetched together with the thread,
                // so ForumThreadActivity receives them already filled in.
                query.include("creator");
                query.include("topPost");
                query.include("forum");
                try {
                    // getFirst blocks until the query answers; if no thread matches or the request
                    // fails, the ParseException is logged and no screen opens.
                    ForumThread thread = query.getFirst();
                    Intent intent = new Intent(context, ForumThreadActivity.class);
                    // The thread object goes through SharedState and only its key travels in the
                    // Intent, so the receiving activity must look the thread up with that key.
                    String sharedThreadstateKey = SharedState.put(thread);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(SharedState.PARAM_SHARED_STATE_KEY, sharedThreadstateKey);
                    context.startActivity(intent);
                } catch (ParseException e) {
                    Dlog.e(CLASS_NAME + ".handlePush()", "Unable to open thread for ID " + payload.getString(KEY_THREAD_ID), DEBUG_METHOD_CALLS);
                }
            }
        } catch (JSONException e) {
            Dlog.e(CLASS_NAME + ".handlePush()", "Exception " + e.getMessage(), DEBUG_METHOD_CALLS);
        }
    }

    /**
     * Notification.color exists only from Lollipop, so the annotation marks the write below as
     * meant for that level, while the runtime check keeps older devices from reaching it.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    @Override
    protected Notification getNotification(Context context, Intent intent) {
        Notification notif = super.getNotification(context, intent);
        if (VersionUtils.greaterThanApi20() && notif != null)
            notif.color = context.getResources().getColor(R.color.primary);
        return notif;
    }

}
