/*
 * Tests of the comment screen for one post, run through Parse against the backend. Each test
 * creates users, a post and comments through inherited helpers, opens the screen by media id, acts
 * on it with send, row and longPress, and checks both the list on screen and the stored
 * MediaComments that storedComments queries. Saves to the backend land later than the screen
 * updates, so checks of stored state wait for the value instead of asserting at once. The first
 * item of the list is the post header, so comment i sits at adapter position i + 1.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.quaratec.AppHost;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.MediaComments;
import com.quaratec.cloud.User;
import com.quaratec.feed.ActivityActionDialog;
import com.quaratec.utility.UserUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentActivityTest extends AppHost {

	/**
	 * Asks the backend directly for every comment whose mediaId is this post's id, whatever the
	 * screen shows.
	 */
	private static List<MediaComments> storedComments(Media media) throws ParseException {
		return ParseQuery.getQuery(MediaComments.class).whereEqualTo("mediaId", media.getObjectId()).find();
	}

	/** Long-presses the row and taps an option of the comment actions dialog. */
	private static void longPress(Activity screen, View row, int option) throws Exception {
		// The long press goes to the row's container. idle lets the action dialog fragment attach
		// before it is looked up by its tag.
		row.findViewById(R.id.comment_row_item_rr_comment_row_container).performLongClick();
		idle();
		((DialogFragment) screen.getFragmentManager().findFragmentByTag(ActivityActionDialog.TAG)).getDialog().findViewById(option).performClick();
		// Lets the work the chosen option started, such as a confirm dialog, come up before the
		// test goes on.
		idle();
	}

	private static void send(Activity screen, String text) throws Exception {
		// Sending waits until the list has an adapter, so the reply goes out after the screen has
		// loaded the post.
		waitUntil(() -> list(screen).getAdapter() != null, 10000);
		((EditText) screen.findViewById(R.id.comments_view_et_reply_box)).setText(text);
		screen.findViewById(R.id.comments_view_iv_post_reply_submit).performClick();
	}

	private static String comments(Activity screen, int count) {
		// Uses the same plural resource as the screen, so the expected text follows the count: 1
		// picks the singular form and 0 the plural.
		return screen.getResources().getQuantityString(R.plurals.plurals_display_comment_count, count, count);
	}

	/** Opens the post as a push does, for the user that signed up last; Home has loaded the user on the way. */
	private static Activity open(String mediaId) throws Exception {
		UserUtils.setUserUtilsIfNeeded();
		// The post id travels in CommentActivity.PARAM_ID. The activity opens for whoever is the
		// current user, which is the user that signed up last.
		return start(new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra(CommentActivity.PARAM_ID, mediaId));
	}

	private static RecyclerView list(Activity screen) {
		return screen.findViewById(R.id.comments_rv_comments_list);
	}

	/** Waits until the list holds the header and the given number of comments, and returns the row of comment i. */
	private static View row(Activity screen, int comments, int i) throws Exception {
		RecyclerView list = list(screen);
		// Waits for comments + 1 items because of the header. With 15 comments it waits for 16
		// items, and comment 0 is then at position 1.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == comments + 1, 10000);
		return row(list, i + 1);
	}

	@Test
	public void openByIdShowsThePostAndItsCommentsViewAllLoadsTheRestAndBackReturnsTheMedia() throws Exception {
		User owner = signUp();
		Media media = post("caption");
		// Sixteen comments are stored, while the first load lists 15, which leaves one for the
		// button that loads the rest.
		for (int i = 0; i < 16; i++)
			comment(media, "c" + i);
		signUp();
		Activity screen = open(media.getObjectId());
		View first = row(screen, 15, 0);
		assertEquals("c0", text(first, R.id.comment_row_item_tv_user_comment));
		// The author's name fills in after the text, so it is waited for rather than asserted.
		waitUntil(() -> text(first, R.id.comment_row_item_tv_user_name).equals(owner.getUsername()), 10000);
		// Position 0 is the post header, whose comment button is tapped next.
		row(list(screen), 0);
		screen.findViewById(R.id.media_post_item_ib_create_comment).performClick();
		// After loading the rest, all 16 comments are listed and c15 is the last, at position 16.
		assertEquals("c15", text(row(screen, 16, 15), R.id.comment_row_item_tv_user_comment));
		screen.onBackPressed();
		// On back, the screen sets this result code and puts the shown media id in the result
		// intent for the caller.
		assertEquals(CommentActivity.RESULT_CODE_COMMENT_CREATED, shadowOf(screen).getResultCode());
		assertEquals(media.getObjectId(), shown(shadowOf(screen).getResultIntent()));
	}

	@Test
	public void commentingAddsTheCommentAndTheCountGoesUp() throws Exception {
		signUp();
		Media media = post("caption");
		User me = signUp();
		Activity screen = open(media.getObjectId());
		// The leading and trailing spaces are trimmed both on screen and in the stored comment.
		send(screen, " nice #pic ");
		assertEquals("nice #pic", text(row(screen, 1, 0), R.id.comment_row_item_tv_user_comment));
		waitUntil(() -> storedComments(media).size() == 1, 10000);
		// The stored comment belongs to the current user, the second one signed up, not to the
		// post owner.
		assertEquals(me.getObjectId(), storedComments(media).get(0).getUserId());
		assertEquals(comments(screen, 1), text(screen, R.id.media_post_item_tv_total_comments));
		// fetch reloads the post so the comment total is read from the server instead of from the
		// local copy.
		media.fetch();
		assertEquals(1, media.getInt(Media.KEY_TOTAL_COMMENTS));
	}

	@Test
	public void deletingOwnCommentAfterConfirmingRemovesIt() throws Exception {
		signUp();
		Media media = post("caption");
		signUp();
		comment(media, "mine");
		Activity screen = open(media.getObjectId());
		// The current user wrote this comment, so the action dialog offers delete.
		longPress(screen, row(screen, 1, 0), ActivityActionDialog.ACTION_DELETE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Only the header is left in the list.
		assertEquals(1, list(screen).getAdapter().getItemCount());
		waitUntil(() -> storedComments(media).isEmpty(), 10000);
		assertEquals(comments(screen, 0), text(screen, R.id.media_post_item_tv_total_comments));
		media.fetch();
		assertEquals(0, media.getInt(Media.KEY_TOTAL_COMMENTS));
	}

	@Test
	public void likingAndUnlikingACommentUpdatesItsLikes() throws Exception {
		signUp();
		Media media = post("caption");
		MediaComments comment = comment(media, "like me");
		User me = signUp();
		Activity screen = open(media.getObjectId());
		View row = row(screen, 1, 0);
		row.findViewById(R.id.comment_row_item_ib_like_comment_icon).performClick();
		assertEquals("1", text(row, R.id.comment_row_item_tv_comment_like_count));
		// likedBy holds the ids of the users who liked the comment. The count on screen changes at
		// once, and the stored list changes later.
		waitUntil(() -> stored(comment, "likedBy").contains(me.getObjectId()), 10000);
		row.findViewById(R.id.comment_row_item_ib_like_comment_icon).performClick();
		assertEquals("0", text(row, R.id.comment_row_item_tv_comment_like_count));
		waitUntil(() -> stored(comment, "likedBy").isEmpty(), 10000);
	}

	@Test
	public void reportingSomeoneElsesCommentFlagsItAfterTheUndoSnackbar() throws Exception {
		signUp();
		Media media = post("caption");
		MediaComments comment = comment(media, "spam spam");
		User me = signUp();
		Activity screen = open(media.getObjectId());
		longPress(screen, row(screen, 1, 0), ActivityActionDialog.ACTION_REPORT);
		reportAsSpam();
		// The flag is stored only once the report goes through, so the test waits for it. The
		// string form [id] demands exactly one entry, the reporter's.
		waitUntil(() -> String.valueOf(stored(comment, "flag")).equals("[" + me.getObjectId() + "]"), 10000);
	}

	@Test
	public void anUnknownPostShowsNotFoundAndOkCloses() throws Exception {
		signUp();
		// No post has this id, so the screen shows a not-found alert whose OK button finishes it.
		Activity screen = open("nosuchpost");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals(screen.getString(R.string.comment_activity_post_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aGuestIsAskedToSignUpInsteadOfCommenting() throws Exception {
		signUp();
		Media media = post("caption");
		// An anonymous login makes the current user a guest.
		ParseAnonymousUtils.logInInBackground().waitForCompletion();
		Activity screen = open(media.getObjectId());
		send(screen, "hello");
		assertEquals(screen.getString(R.string.core_guest_sign_up_title), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
		// The typed text stays in the box, and no comment is stored.
		assertEquals("hello", ((EditText) screen.findViewById(R.id.comments_view_et_reply_box)).getText().toString());
		assertTrue(storedComments(media).isEmpty());
	}

	@Test
	public void aCommentOnAPostDeletedMeanwhileIsTakenBackWithAMessage() throws Exception {
		signUp();
		Media media = post("caption");
		Activity screen = open(media.getObjectId());
		// The post is deleted after the screen has loaded it, so the comment targets a post that
		// no longer exists.
		media.delete();
		send(screen, "too late");
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(screen.getString(R.string.comment_activity_action_not_available), ShadowToast.getTextOfLatestToast());
		// The list falls back to the header alone, and the count reads zero.
		assertEquals(1, list(screen).getAdapter().getItemCount());
		assertEquals(comments(screen, 0), text(screen, R.id.media_post_item_tv_total_comments));
	}

	@Test
	public void openingFromACommentNotificationFocusesTheReplyBox() throws Exception {
		signUp();
		Media media = post("caption");
		comment(media, "first");
		MediaComments reply = comment(media, "reply to me");
		signUp();
		UserUtils.setUserUtilsIfNeeded();
		// Opens the screen through the application's gotoMediaComments, from a bare activity,
		// passing the id of the second comment. The activity it starts is picked up with next().
		CoPhotoApplication.gotoMediaComments(Robolectric.setupActivity(Activity.class), media, reply.getObjectId(), 0);
		Activity screen = next();
		waitUntil(() -> screen.findViewById(R.id.comments_view_et_reply_box).hasFocus(), 10000);
	}
}
