/*
 * Robolectric tests of the hashtag feed screen. Each test signs up users, posts media whose
 * captions carry a hashtag made unique with System.nanoTime, then opens ViewHashTagActivity with
 * that tag and waits for its list to hold an exact number of rows. The feed, option and user
 * helpers wrap the AppHost helpers so each test reads as a series of taps. Between them the tests
 * cover newest-first order, liking, opening comments, reporting another user's post, deleting
 * one's own post, and recreating the screen.
 */
package com.quaratec.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.Parse;
import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ViewHashTagActivityTest extends AppHost {

	/** The hashtag feed as Explore and search open it, once it holds count posts. */
	private static RecyclerView feed(String hashtag, int count) throws Exception {
		// The tag goes in the "hashtag" extra, the same way the test that survives recreation
		// builds its intent.
		Activity feed = start(new Intent(RuntimeEnvironment.getApplication(), ViewHashTagActivity.class).putExtra("hashtag", hashtag));
		RecyclerView list = feed.findViewById(R.id.rv_hashtag_feed);
		// The adapter is null until the first load, so it is checked before its count. The count
		// must match exactly, so any other post carrying the tag would keep the wait from ending.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count, 10000);
		return list;
	}

	/** Opens the card's menu and taps the option. */
	private static void option(RecyclerView list, int position, int option) throws Exception {
		// A RecyclerView inflated by an activity has that activity as its context, so the cast
		// gets the screen that owns the card's menu.
		option((Activity) list.getContext(), row(list, position), R.id.media_post_item_ib_additional_actions, option);
	}

	private static String user(View card) {
		return text(card, R.id.view_media_header_tv_username);
	}

	@Test
	public void showsTheHashtagsPostsToLikeAndComment() throws Exception {
		// Posts from earlier runs can remain on the backend, and the nanoTime suffix keeps them
		// out of this feed. Without it the exact counts passed to feed would not hold.
		String hashtag = "#h" + System.nanoTime();
		User poster = signUp();
		Media theirs = post("see " + hashtag);
		User me = signUp();
		post(hashtag + " mine");
		// This caption lacks the tag, so feed(hashtag, 2) also shows the screen filters by tag.
		// With three posts, two tagged, the list must show 2 rows.
		post("#other");
		RecyclerView list = feed(hashtag, 2);
		// Row 0 is my post, saved after the poster's, which shows the feed lists the newest post
		// first.
		assertEquals(me.getUsername(), user(row(list, 0)));
		View card = row(list, 1);
		assertEquals(poster.getUsername(), user(card));
		card.findViewById(R.id.media_post_item_ib_like_toggle).performClick();
		// The like is checked against the stored object rather than the card, so the save must
		// actually reach the backend.
		waitUntil(() -> stored(theirs).getInt(Media.KEY_TOTAL_LIKES) == 1, 10000);
		card.findViewById(R.id.media_post_item_ib_create_comment).performClick();
		Intent comments = started();
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(theirs.getObjectId(), shown(comments));
	}

	@Test
	public void reportsAnothersPostAndDeletesOwn() throws Exception {
		String hashtag = "#r" + System.nanoTime();
		signUp();
		Media theirs = post(hashtag);
		ParseUser me = signUp();
		Media mine = post(hashtag);
		RecyclerView list = feed(hashtag, 2);
		// Position 1 is the other user's post, because mine was saved later and sits at row 0.
		option(list, 1, R.id.feed_option_report);
		reportAsSpam();
		waitUntil(() -> stored(theirs, "flag").contains(me.getObjectId()), 10000);
		// Stream.delete's deleteEventually needs this permission, which a device grants at install: the host grants it
		// now and drops the offline queue Parse made at start without it, so that Parse makes it again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		// Passing null as the target of set is how a static field is written through reflection.
		field(Parse.class, "eventuallyQueue").set(null, null);
		option(list, 0, R.id.feed_option_delete);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The row is gone after idling, while the stored object is only awaited on the next line.
		// This shows the list drops the card without waiting for the server.
		assertEquals(1, list.getAdapter().getItemCount());
		waitUntil(() -> stored(mine) == null, 10000);
		assertNotNull(stored(theirs));
	}

	@Test
	public void aRotatedFeedStillShowsItsPosts() throws Exception {
		String hashtag = "#t" + System.nanoTime();
		signUp();
		post(hashtag);
		ActivityController<ViewHashTagActivity> screen = Robolectric.buildActivity(ViewHashTagActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ViewHashTagActivity.class).putExtra("hashtag", hashtag)).setup();
		// setup() runs the activity through create, start and resume. recreate() then rebuilds it
		// as a configuration change would, and screen.get() returns the new instance.
		screen.recreate();
		RecyclerView list = screen.get().findViewById(R.id.rv_hashtag_feed);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10000);
	}
}
