/*
 * Sends pushes to the app's own receiver the way Parse's push service does, then checks the
 * notification or the screen it opens. The JSON keys steer the result: "u" opens that user's
 * profile, "m" with "t" opens the post, and "t" alone opens the thread. The thread is handed over
 * through `SharedState`. A push opened while signed out starts nothing.
 */
package com.quaratec.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.ForumHost;
import com.quaratec.activities.ViewProfileActivity;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushBroadcastReceiverTest extends ForumHost {

	/** Broadcasts a push as Parse's push service does, with its data. */
	private static void push(String action, String data) throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		// `setPackage` limits the broadcast to this app's receivers, and the push JSON travels
		// under Parse's `KEY_PUSH_DATA` extra.
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data));
		idle();
	}

	@Test
	public void aPushIsTintedAndOpeningItShowsTheProfile() throws Exception {
		User fan = signUp();
		signUp();
		// ACTION_PUSH_RECEIVE makes the receiver post a notification rather than open a screen.
		push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"" + fan.getUsername() + " started following you.\",\"u\":\"" + fan.getObjectId() + "\"}");
		Context app = RuntimeEnvironment.getApplication();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// The notification's accent color is the app's primary color.
		assertEquals(app.getColor(R.color.primary), shown.color);
		// Sending the content PendingIntent does what tapping the notification would.
		shown.contentIntent.send();
		idle();
		Intent profile = started();
		assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(fan.getObjectId(), profile.getStringExtra("userId"));
		assertTrue(profile.getBooleanExtra("topLevel", false));
	}

	@Test
	public void aPostOrThreadPushOpensItAndNoneOpensWhenSignedOut() throws Exception {
		signUp();
		Forum forum = forum(null);
		ForumThread thread = thread(forum);
		// With "m" present, the post opens in `CommentActivity` keyed by that id, even though "t"
		// is also given.
		push(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN, "{\"alert\":\"a said: hi\",\"m\":\"m1\",\"t\":\"" + thread.getObjectId() + "\"}");
		Intent post = started();
		assertEquals(CommentActivity.class.getName(), post.getComponent().getClassName());
		assertEquals("m1", post.getStringExtra("id"));
		push(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN, "{\"t\":\"" + thread.getObjectId() + "\"}");
		Intent open = started();
		// The thread arrives as a `SharedState` entry named by the intent extra, not as an id. Its
		// forum is attached, so the forum title can be read without another fetch.
		ForumThread shown = (ForumThread) SharedState.get(open.getStringExtra(SharedState.PARAM_SHARED_STATE_KEY));
		assertEquals(thread.getObjectId(), shown.getObjectId());
		assertEquals(forum.getString("title"), ((Forum) shown.get("forum")).getString("title"));
		User.logOut();
		push(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN, "{\"t\":\"" + thread.getObjectId() + "\"}");
		// After logging out, the same thread push leaves no activity started.
		assertNull(started());
	}
}
