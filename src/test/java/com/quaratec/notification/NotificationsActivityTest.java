package com.quaratec.notification;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.ForumThreadActivity;
import com.quaratec.activities.HomeMainActivity;
import com.quaratec.activities.SwipeDataActivity;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.MediaComments;
import com.quaratec.cloud.User;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsActivityTest extends AppHost {

	private static User signUp(boolean isPrivate) throws ParseException {
		User user = new User();
		user.setUsername("u" + System.nanoTime());
		user.setPassword("secret");
		user.put("private", isPrivate);
		user.signUp();
		return user;
	}

	@SuppressWarnings("unchecked")
	private static <T> T call(String function, Object... keysAndValues) {
		HashMap<String, Object> params = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			params.put((String) keysAndValues[i], keysAndValues[i + 1]);
		try {
			return (T) ParseCloud.callFunction(function, params);
		} catch (ParseException e) {
			throw new AssertionError(e);
		}
	}

	/** A photo post of the current user, made as CreatePostActivity makes one, with the tags of the given users. */
	private static Media post(User... tagged) throws Exception {
		File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Media media = Media.newPhotoMedia(RuntimeEnvironment.getApplication(), "caption", jpg.getPath(), null, null);
		for (User user : tagged)
			media.createNewTags(user, new Point(10, 10), 64);
		media.save();
		return media;
	}

	/** A thread of the current user and another user's reply to it, saved as the thread screen saves one. */
	private static ForumResponse replyToNewThread(User replier, String text) throws ParseException {
		Forum forum = new Forum();
		forum.put("title", "Forum " + System.nanoTime());
		forum.put("state", "approved");
		forum.save();
		ForumThread thread = ForumThread.newThreadActivity(null);
		thread.setTitle("Thread " + System.nanoTime());
		thread.setForum(forum);
		thread.save();
		ParseUser.logIn(replier.getUsername(), "secret");
		ForumResponse response = new ForumResponse();
		response.put("text", text);
		response.put("creator", replier);
		response.put("state", "approved");
		response.put("thread", thread);
		response.put("threadCreator", replier);
		response.put("type", "post");
		response.save();
		return response;
	}

	/** Signs the user in and opens Notifications from the home screen's drawer. */
	private static NotificationsActivity open(User user) throws Exception {
		ParseUser.logIn(user.getUsername(), "secret");
		Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
		Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		ListView drawer = home.findViewById(R.id.drawer);
		drawer.getAdapter().getView(3, null, drawer).performClick();
		return (NotificationsActivity) next();
	}

	/** The card at the position of the tab once it shows the message. */
	private static View card(NotificationsActivity screen, int tab, int position, String message) throws Exception {
		return card(screen, tab, position, R.id.notification_card_inform_tv_action_message, message);
	}

	private static View card(NotificationsActivity screen, int tab, int position, int id, String message) throws Exception {
		View[] card = new View[1];
		waitUntil(() -> {
			Fragment page = ((SwipeDataActivity.ViewPagerAdapter) screen.getViewPager().getAdapter()).getItem(tab);
			RecyclerView list = page.getView() == null ? null : page.getView().findViewById(R.id.explore_swipe_data_tab_rv);
			RecyclerView.ViewHolder row = list == null ? null : list.findViewHolderForAdapterPosition(position);
			card[0] = row == null ? null : row.itemView;
			return card[0] != null && message.equals(text(card[0], id));
		}, 10000);
		return card[0];
	}

	private static int count(NotificationsActivity screen, int tab) {
		Fragment page = ((SwipeDataActivity.ViewPagerAdapter) screen.getViewPager().getAdapter()).getItem(tab);
		return ((RecyclerView) page.getView().findViewById(R.id.explore_swipe_data_tab_rv)).getAdapter().getItemCount();
	}

	private static String text(View view, int id) {
		TextView text = view.findViewById(id);
		return text == null ? null : text.getText().toString();
	}

	private static void click(View card, int id) {
		card.findViewById(id).performClick();
	}

	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Lets the undo snackbar time out (or finish hiding after Undo). */
	private static void snackbarGone() throws InterruptedException {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			idle();
		}
	}

	private static List<Object> stored(ParseObject object, String field) {
		try {
			List<Object> list = ParseQuery.getQuery(object.getClassName()).get(object.getObjectId()).getList(field);
			return list == null ? new ArrayList<>() : list;
		} catch (ParseException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean follows(User follower, User user) {
		try {
			return ParseQuery.getQuery("_User").whereEqualTo("tracking", user).whereEqualTo("objectId", follower.getObjectId()).count() == 1;
		} catch (ParseException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aCommentOnMyPhotoCanBeLikedRepliedToAndItsAuthorOpened() throws Exception {
		User owner = signUp(false);
		Media media = post();
		User fan = signUp(false);
		MediaComments comment = call("mediaComment", "mediaId", media.getObjectId(), "comment", "Nice shot", "mediaOwnerId", owner.getObjectId());
		View card = card(open(owner), 0, 0, "commented on your photo");
		assertEquals(fan.getUsername(), text(card, R.id.notification_card_inform_tv_user_name));
		assertEquals("Nice shot", text(card, R.id.notification_card_inform_iv_comment));
		click(card, R.id.notification_card_inform_iv_like_icon);
		waitUntil(() -> stored(comment, "likedBy").contains(owner.getObjectId()), 10000);
		click(card, R.id.notification_card_inform_iv_comment_icon);
		assertEquals(comment.getObjectId(), started().getStringExtra(CommentActivity.SHOW_COMMENT_ID));
		click(card, R.id.notification_card_inform_iv_user_profile_image);
		assertEquals(fan.getObjectId(), started().getStringExtra("userId"));
	}

	@Test
	public void newestFirstLikeTagAndFollowCardsOpenThePostAndFollowBack() throws Exception {
		User owner = signUp(false);
		Media media = post();
		User fan = signUp(false);
		call("likeMedia", "mediaId", media.getObjectId(), "unlike", false, "mediaOwnerId", owner.getObjectId());
		post(owner);
		call("followUser", "followedUser", owner.getObjectId(), "unfollow", false);
		NotificationsActivity screen = open(owner);
		View follow = card(screen, 0, 0, "started following you");
		card(screen, 0, 1, "tagged you in a post");
		View like = card(screen, 0, 2, "liked your photo");
		assertEquals(3, count(screen, 0));
		like.performClick();
		Intent post = started();
		assertEquals(CommentActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(media.getObjectId(), ((Media) SharedState.get(post.getStringExtra("sharedStateKey"))).getObjectId());
		click(follow, R.id.notification_card_inform_btn_follow_right);
		waitUntil(() -> follows(owner, fan), 10000);
	}

	@Test
	public void acceptingAFollowRequestMakesTheRequesterAFollower() throws Exception {
		User owner = signUp(true);
		User fan = signUp(false);
		call("followUser", "followedUser", owner.getObjectId(), "unfollow", false);
		NotificationsActivity screen = open(owner);
		View card = card(screen, 0, 0, "wants to follow you");
		assertEquals("Decline", text(card, R.id.notification_card_inform_btn_follow_left));
		click(card, R.id.notification_card_inform_btn_follow_right);
		card(screen, 0, 0, "started following you");
		snackbarGone();
		waitUntil(() -> follows(fan, owner), 10000);
		assertEquals("follow", ((List<ParseObject>) call("getNotifications")).get(0).getString("type"));
	}

	@Test
	public void undoKeepsADeclinedRequestAndADeclineRemovesIt() throws Exception {
		User owner = signUp(true);
		signUp(false);
		call("followUser", "followedUser", owner.getObjectId(), "unfollow", false);
		User fan = signUp(false);
		call("followUser", "followedUser", owner.getObjectId(), "unfollow", false);
		NotificationsActivity screen = open(owner);
		click(card(screen, 0, 0, "wants to follow you"), R.id.notification_card_inform_btn_follow_left);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
		snackbarGone();
		View card = card(screen, 0, 0, "wants to follow you");
		assertEquals(2, count(screen, 0));
		assertEquals(2, ((List<?>) call("getNotifications")).size());
		click(card, R.id.notification_card_inform_btn_follow_left);
		snackbarGone();
		assertEquals(1, count(screen, 0));
		waitUntil(() -> ((List<?>) call("getNotifications")).size() == 1, 10000);
		assertFalse(follows(fan, owner));
	}

	@Test
	public void forumRepliesAndVotesShowAndAReplyCanBeLikedAndOpened() throws Exception {
		User owner = signUp(false);
		User fan = signUp(false);
		ParseUser.logIn(owner.getUsername(), "secret");
		ForumResponse reply = replyToNewThread(fan, "Great thread");
		ForumThread thread = (ForumThread) reply.get("thread");
		call("favoriteThread", "type", "create", "thread", thread.getObjectId(), "threadCreator", owner.getObjectId());
		NotificationsActivity screen = open(owner);
		card(screen, 1, 0, "voted for your thread");
		View card = card(screen, 1, 1, "responded to your thread");
		assertEquals("Great thread", text(card, R.id.notification_card_inform_iv_comment));
		click(card, R.id.notification_card_inform_iv_like_icon);
		waitUntil(() -> stored(reply, "thumbsUps").contains(owner.getObjectId()), 10000);
		click(card, R.id.notification_card_inform_iv_comment_icon);
		Intent open = started();
		assertEquals(ForumThreadActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(reply.getObjectId(), open.getStringExtra(ForumThreadActivity.SHOW_RESPONSE_ID));
	}

	@Test
	public void undoingADislikeClearsTheRatingAndOnlyALikeTellsTheReplier() throws Exception {
		User owner = signUp(false);
		User fan = signUp(false);
		ParseUser.logIn(owner.getUsername(), "secret");
		ForumResponse reply = replyToNewThread(fan, "Great thread");
		NotificationsActivity screen = open(owner);
		View card = card(screen, 1, 0, "responded to your thread");
		click(card, R.id.notification_card_inform_iv_dislike_icon);
		waitUntil(() -> stored(reply, "thumbsDowns").contains(owner.getObjectId()), 10000);
		click(card, R.id.notification_card_inform_iv_dislike_icon);
		waitUntil(() -> stored(reply, "thumbsDowns").isEmpty(), 10000);
		assertTrue(stored(reply, "thumbsUps").isEmpty());
		card(open(fan), 1, 0, R.id.notification_card_empty_tv_message, "No forum notifications yet.");
		ParseUser.logIn(owner.getUsername(), "secret");
		call("rate", "id", reply.getObjectId(), "type", "Response", "rating", "like");
		assertEquals(owner.getUsername(), text(card(open(fan), 1, 0, "liked your response"), R.id.notification_card_inform_tv_user_name));
	}
}
