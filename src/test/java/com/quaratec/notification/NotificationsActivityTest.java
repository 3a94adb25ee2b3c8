/*
 * Robolectric tests of the notifications screen, built on ForumHost for its forum helpers. Each
 * test has users like, comment, tag, follow, reply or vote while signed in as the actor. It then
 * opens Notifications as the recipient from the home drawer and waits for cards on the social tab
 * (0) or the forum tab (1). Taps on a card's buttons are checked against stored records, started
 * intents, toasts and the getNotifications cloud function. The card helper polls because a page's
 * fragment, list and rows appear at different times.
 */
package com.quaratec.notification;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.ForumHost;
import com.quaratec.activities.ForumThreadActivity;
import com.quaratec.activities.SwipeDataActivity;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.MediaComments;
import com.quaratec.cloud.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NotificationsActivityTest extends ForumHost {

	/** A thread of the owner and the replier's reply to it, saved as the thread screen saves one. */
	private static ForumResponse replyToNewThread(User owner, User replier, String text) throws ParseException {
		logIn(owner);
		// The thread is created while owner is signed in, and the reply after signing in as
		// replier, so owner is the one notified.
		ForumThread thread = thread(forum(null));
		logIn(replier);
		return reply(thread, text);
	}

	/** Signs the user in and opens Notifications from the home screen's drawer. */
	private static NotificationsActivity open(User user) throws Exception {
		logIn(user);
		Activity home = home();
		ListView drawer = home.findViewById(R.id.drawer);
		// Row 3 of the home screen's drawer opens Notifications, and next() takes the activity it
		// started.
		drawer.getAdapter().getView(3, null, drawer).performClick();
		return (NotificationsActivity) next();
	}

	/** The card at the position of the tab once it shows the message. */
	private static View card(NotificationsActivity screen, int tab, int position, String message) throws Exception {
		return card(screen, tab, position, R.id.notification_card_inform_tv_action_message, message);
	}

	private static View card(NotificationsActivity screen, int tab, int position, int id, String message) throws Exception {
		// A lambda can only capture effectively final locals, so the found view is passed out
		// through a one-element array.
		View[] card = new View[1];
		waitUntil(() -> {
			// A page's fragment has no view until it is created, and a row has no holder until it
			// is laid out. Each null check makes the wait try again instead of throwing.
			Fragment page = ((SwipeDataActivity.ViewPagerAdapter) screen.getViewPager().getAdapter()).getItem(tab);
			RecyclerView list = page.getView() == null ? null : page.getView().findViewById(R.id.explore_swipe_data_tab_rv);
			RecyclerView.ViewHolder row = list == null ? null : list.findViewHolderForAdapterPosition(position);
			card[0] = row == null ? null : row.itemView;
			// Matching the text as well as the position ensures the row holds the expected
			// notification and not an earlier card at that spot.
			return card[0] != null && message.equals(text(card[0], id));
		}, 10000);
		return card[0];
	}

	private static int count(NotificationsActivity screen, int tab) {
		Fragment page = ((SwipeDataActivity.ViewPagerAdapter) screen.getViewPager().getAdapter()).getItem(tab);
		// This reads the page directly without waiting, so it is only called after card has seen
		// the page's rows.
		return ((RecyclerView) page.getView().findViewById(R.id.explore_swipe_data_tab_rv)).getAdapter().getItemCount();
	}

	private static void click(View card, int id) {
		card.findViewById(id).performClick();
	}

	/** Lets the undo snackbar time out (or finish hiding after Undo). */
	private static void snackbarGone() throws InterruptedException {
		// Four rounds of idleFor(1000), each followed by idle, also run the work posted when the
		// snackbar hides.
		for (int i = 0; i < 4; i++) {
			idleFor(1000);
			idle();
		}
	}

	/** Declines the follow request on top and presses Undo on its snackbar. */
	private static void declineAndUndo(NotificationsActivity screen) throws Exception {
		click(card(screen, 0, 0, "wants to follow you"), R.id.notification_card_inform_btn_follow_left);
		// The short idle lets the snackbar appear, so that its action view can be found in the
		// activity.
		idleFor(500);
		screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
		snackbarGone();
	}

	@Test
	public void aCommentOnMyPhotoCanBeLikedRepliedToAndItsAuthorOpened() throws Exception {
		User owner = signUp();
		Media media = post("caption");
		User fan = signUp();
		MediaComments comment = comment(media, "Nice shot");
		// open signs in as owner, so the comment made as fan shows on owner's social tab.
		View card = card(open(owner), 0, 0, "commented on your photo");
		assertEquals(fan.getUsername(), text(card, R.id.notification_card_inform_tv_user_name));
		assertEquals("Nice shot", text(card, R.id.notification_card_inform_iv_comment));
		click(card, R.id.notification_card_inform_iv_like_icon);
		// Liking from the card adds owner's id to the comment's stored "likedBy".
		waitUntil(() -> stored(comment, "likedBy").contains(owner.getObjectId()), 10000);
		click(card, R.id.notification_card_inform_iv_comment_icon);
		assertEquals(comment.getObjectId(), started().getStringExtra(CommentActivity.SHOW_COMMENT_ID));
		click(card, R.id.notification_card_inform_iv_user_profile_image);
		// Tapping the avatar starts a screen with the commenter's id in the "userId" extra.
		assertEquals(fan.getObjectId(), started().getStringExtra("userId"));
	}

	@Test
	public void newestFirstLikeTagAndFollowCardsOpenThePostAndFollowBack() throws Exception {
		User owner = signUp();
		Media media = post("caption");
		User fan = signUp();
		// fan likes, then tags owner in a post, then follows, so the newest-first cards read
		// follow at 0, tag at 1 and like at 2.
		like(media);
		post("caption", owner);
		follow(owner);
		NotificationsActivity screen = open(owner);
		View follow = card(screen, 0, 0, "started following you");
		card(screen, 0, 1, "tagged you in a post");
		View like = card(screen, 0, 2, "liked your photo");
		// Exactly three cards show, one for each action.
		assertEquals(3, count(screen, 0));
		like.performClick();
		Intent post = started();
		assertEquals(CommentActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(media.getObjectId(), shown(post));
		// The right-hand button on a follow card follows back, which is confirmed in owner's
		// following list.
		click(follow, R.id.notification_card_inform_btn_follow_right);
		waitUntil(() -> following(owner).contains(fan.getObjectId()), 10000);
	}

	@Test
	public void aFollowBackToAnAccountGoneSinceSaysSoOnce() throws Exception {
		User owner = signUp();
		User fan = signUp();
		follow(owner);
		NotificationsActivity screen = open(owner);
		View card = card(screen, 0, 0, "started following you");
		// fan's account is deleted after its card has shown, so the follow back targets a user who
		// no longer exists.
		change(fan, "DELETE", null);
		click(card, R.id.notification_card_inform_btn_follow_right);
		waitUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
		// Idling after the first toast lets any further one appear. The count must still be 1.
		idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void acceptingAFollowRequestMakesTheRequesterAFollower() throws Exception {
		User owner = signUpPrivate();
		User fan = signUp();
		follow(owner);
		NotificationsActivity screen = open(owner);
		View card = card(screen, 0, 0, "wants to follow you");
		// A request from someone to a private account shows Decline on the left, and the right
		// button accepts.
		assertEquals("Decline", text(card, R.id.notification_card_inform_btn_follow_left));
		click(card, R.id.notification_card_inform_btn_follow_right);
		// After accepting, the same position shows a follow card.
		card(screen, 0, 0, "started following you");
		// The undo snackbar is waited out before the server is checked.
		snackbarGone();
		waitUntil(() -> following(fan).contains(owner.getObjectId()), 10000);
		// The request notification is now stored with the type "follow".
		assertEquals("follow", ((List<ParseObject>) call("getNotifications")).get(0).getString("type"));
	}

	@Test
	public void undoKeepsADeclinedRequestAndADeclineRemovesIt() throws Exception {
		User owner = signUpPrivate();
		User fan = signUp();
		follow(owner);
		NotificationsActivity screen = open(owner);
		// After Undo the request card is back on top and the server still holds its single
		// notification.
		declineAndUndo(screen);
		View card = card(screen, 0, 0, "wants to follow you");
		assertEquals(1, ((List<?>) call("getNotifications")).size());
		click(card, R.id.notification_card_inform_btn_follow_left);
		snackbarGone();
		// Once a real decline's snackbar has timed out, the tab shows its empty-state card with
		// the social empty text.
		card(screen, 0, 0, R.id.notification_card_empty_tv_message, screen.getString(R.string.notification_empty_social));
		waitUntil(() -> ((List<?>) call("getNotifications")).isEmpty(), 10000);
		// The declined requester never becomes a follower.
		assertFalse(following(fan).contains(owner.getObjectId()));
	}

	@Test
	public void acceptingARequestWhoseDeclineWasUndoneMakesTheRequesterAFollower() throws Exception {
		User owner = signUpPrivate();
		User fan = signUp();
		follow(owner);
		NotificationsActivity screen = open(owner);
		declineAndUndo(screen);
		// Accepting after an undone decline still works and turns the card into a follow.
		click(card(screen, 0, 0, "wants to follow you"), R.id.notification_card_inform_btn_follow_right);
		card(screen, 0, 0, "started following you");
		snackbarGone();
		waitUntil(() -> following(fan).contains(owner.getObjectId()), 10000);
	}

	@Test
	public void forumRepliesAndVotesShowAndAReplyCanBeLikedAndOpened() throws Exception {
		User owner = signUp();
		User fan = signUp();
		ForumResponse reply = replyToNewThread(owner, fan, "Great thread");
		ForumThread thread = (ForumThread) reply.get("thread");
		// owner favorites the thread as well, which adds a vote card on the forum tab.
		call("favoriteThread", "type", "create", "thread", thread.getObjectId(), "threadCreator", owner.getObjectId());
		NotificationsActivity screen = open(owner);
		// The vote card, made last, sits above the reply card.
		card(screen, 1, 0, "voted for your thread");
		View card = card(screen, 1, 1, "responded to your thread");
		assertEquals("Great thread", text(card, R.id.notification_card_inform_iv_comment));
		click(card, R.id.notification_card_inform_iv_like_icon);
		// Liking from the card adds owner's id to the reply's stored "thumbsUps".
		waitUntil(() -> stored(reply, "thumbsUps").contains(owner.getObjectId()), 10000);
		click(card, R.id.notification_card_inform_iv_comment_icon);
		Intent open = started();
		assertEquals(ForumThreadActivity.class.getName(), open.getComponent().getClassName());
		// The comment icon opens the thread screen with the reply's id in SHOW_RESPONSE_ID.
		assertEquals(reply.getObjectId(), open.getStringExtra(ForumThreadActivity.SHOW_RESPONSE_ID));
	}

	@Test
	public void undoingADislikeClearsTheRatingAndOnlyALikeTellsTheReplier() throws Exception {
		User owner = signUp();
		User fan = signUp();
		ForumResponse reply = replyToNewThread(owner, fan, "Great thread");
		NotificationsActivity screen = open(owner);
		View card = card(screen, 1, 0, "responded to your thread");
		click(card, R.id.notification_card_inform_iv_dislike_icon);
		waitUntil(() -> stored(reply, "thumbsDowns").contains(owner.getObjectId()), 10000);
		// A second tap on dislike undoes the first, emptying "thumbsDowns" without adding a like.
		click(card, R.id.notification_card_inform_iv_dislike_icon);
		waitUntil(() -> stored(reply, "thumbsDowns").isEmpty(), 10000);
		assertTrue(stored(reply, "thumbsUps").isEmpty());
		// fan's forum tab is still empty, so neither the dislike nor its undo notified the
		// replier.
		card(open(fan), 1, 0, R.id.notification_card_empty_tv_message, "No forum notifications yet.");
		logIn(owner);
		// The like goes through the "rate" cloud function as owner, and after that fan's forum tab
		// shows a "liked your response" card.
		call("rate", "id", reply.getObjectId(), "type", "Response", "rating", "like");
		assertEquals(owner.getUsername(), text(card(open(fan), 1, 0, "liked your response"), R.id.notification_card_inform_tv_user_name));
	}
}
