package com.quaratec.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.Parse;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewHashTagActivityTest extends AppHost {

	/** The hashtag feed as Explore and search open it, once it holds count posts. */
	private static RecyclerView feed(String hashtag, int count) throws Exception {
		Activity feed = start(new Intent(RuntimeEnvironment.getApplication(), ViewHashTagActivity.class).putExtra("hashtag", hashtag));
		RecyclerView list = feed.findViewById(R.id.rv_hashtag_feed);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count, 10000);
		return list;
	}

	private static View card(RecyclerView list, int position) throws Exception {
		list.scrollToPosition(position);
		waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Opens the card's menu and taps the option. */
	private static void option(RecyclerView list, int position, int option) throws Exception {
		card(list, position).findViewById(R.id.media_post_item_ib_additional_actions).performClick();
		idle();
		((Activity) list.getContext()).getFragmentManager().findFragmentByTag("FragmentDialogMediaAction").getView().findViewById(option).performClick();
		idle();
	}

	private static void waitFor(Callable<Boolean> backend) throws Exception {
		waitUntil(() -> {
			try {
				return backend.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);
	}

	private static String user(View card) {
		return ExploreActivityTest.text(card, R.id.view_media_header_tv_username);
	}

	@Test
	public void showsTheHashtagsPostsToLikeAndComment() throws Exception {
		String hashtag = "#h" + System.nanoTime();
		User poster = ExploreActivityTest.signUp();
		Media theirs = ExploreActivityTest.post("see " + hashtag);
		User me = ExploreActivityTest.signUp();
		ExploreActivityTest.post(hashtag + " mine");
		ExploreActivityTest.post("#other");
		RecyclerView list = feed(hashtag, 2);
		assertEquals(me.getUsername(), user(card(list, 0)));
		View card = card(list, 1);
		assertEquals(poster.getUsername(), user(card));
		card.findViewById(R.id.media_post_item_ib_like_toggle).performClick();
		waitFor(() -> theirs.fetch().getInt(Media.KEY_TOTAL_LIKES) == 1);
		card.findViewById(R.id.media_post_item_ib_create_comment).performClick();
		Intent comments = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(theirs.getObjectId(), ExploreActivityTest.shown(comments));
	}

	@Test
	public void showsPrivateUsersPostsOnlyToTheirFollowers() throws Exception {
		String hashtag = "#p" + System.nanoTime();
		User[] posters = new User[3];
		for (int i = 0; i < 3; i++) {
			posters[i] = ExploreActivityTest.signUp();
			posters[i].put("private", i > 0);
			posters[i].save();
			ExploreActivityTest.post(hashtag);
		}
		User me = ExploreActivityTest.signUp();
		me.getRelation("tracking").add(posters[2]);
		me.save();
		RecyclerView list = feed(hashtag, 2);
		assertEquals(Arrays.asList(posters[2].getUsername(), posters[0].getUsername()), Arrays.asList(user(card(list, 0)), user(card(list, 1))));
	}

	@Test
	public void reportsAnothersPostAndDeletesOwn() throws Exception {
		String hashtag = "#r" + System.nanoTime();
		ExploreActivityTest.signUp();
		Media theirs = ExploreActivityTest.post(hashtag);
		ParseUser me = ExploreActivityTest.signUp();
		Media mine = ExploreActivityTest.post(hashtag);
		RecyclerView list = feed(hashtag, 2);
		option(list, 1, R.id.feed_option_report);
		MaterialDialog reasons = (MaterialDialog) ShadowDialog.getLatestDialog();
		reasons.getCustomView().findViewById(R.id.report_options_dialog_rb_option_spam).performClick();
		reasons.getActionButton(DialogAction.POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> theirs.fetch().getList("flag") != null && theirs.getList("flag").contains(me.getObjectId()));
		// Stream.delete's deleteEventually needs this permission, which a device grants at install: the host grants it
		// now and drops the offline queue Parse made at start without it, so that Parse makes it again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		Field queue = Parse.class.getDeclaredField("eventuallyQueue");
		queue.setAccessible(true);
		queue.set(null, null);
		option(list, 0, R.id.feed_option_delete);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getAdapter().getItemCount());
		waitFor(() -> ParseQuery.getQuery(Media.class).whereEqualTo("objectId", mine.getObjectId()).count() == 0);
		assertTrue(ParseQuery.getQuery(Media.class).whereEqualTo("objectId", theirs.getObjectId()).count() == 1);
	}
}
