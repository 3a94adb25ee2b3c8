/*
 * Exercises the forum thread screen against the backend. Each test calls signUp for one or more
 * users, builds forums, a thread and responses through ForumHost, and opens the screen. It then
 * acts as the user would and checks both the rows shown and what was stored. The private helpers
 * open the screen the way the app does, wait for the list to reach a row count, pick a long-press
 * option and trigger toolbar items. Since saves and loads finish later, tests poll with waitUntil
 * rather than asserting at once. Before tapping a button again, they wait until it has a click
 * listener again.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.User;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForumThreadActivityTest extends ForumHost {

	/** Opens the thread as the home cards do, from a screen of the app. */
	private static ForumThreadActivity open(ForumThread thread, String responseId) throws Exception {
		// A bare Activity is the screen the thread is opened from; goToForumThread starts the
		// thread screen from it, and next() hands back the started screen.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// Only the object id goes in, through createWithoutData, so the screen has to load the
		// thread itself instead of using the test's loaded copy.
		CoPhotoApplication.goToForumThread(from, null, ForumThread.createWithoutData(ForumThread.class, thread.getObjectId()), 1002, responseId);
		return (ForumThreadActivity) next();
	}

	/** The screen's list once it holds the number of rows (the header, the opening post, the responses). */
	private static RecyclerView rows(ForumThreadActivity screen, int count) throws InterruptedException {
		// The count is the header plus the opening post plus one row per shown response, so 2
		// means a thread without replies and 3 means one reply.
		waitUntil(() -> screen.mRecyclerViewPostList.getAdapter().getItemCount() == count, 10000);
		return screen.mRecyclerViewPostList;
	}

	/** Long-presses a response and picks an option of its dialog (0 Reply, 1 Quote, 2 Delete or Report). */
	private static void longPress(View row, int option) {
		// The long press goes to the row's item container, the view that opens the options dialog;
		// the latest alert dialog is then the one it just showed.
		row.findViewById(R.id.forum_thread_response_item_ll_item_container).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	/** Picks an item of the screen's toolbar menu as the user would. */
	static void menu(Activity screen, int item) throws InterruptedException {
		// idle() runs before the toolbar menu is read, so that work still pending on the screen is
		// done first.
		idle();
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
	}

	@Test
	public void showsTheHeaderTheTopResponseFirstAndTheApprovedRepliesOldestFirst() throws Exception {
		User author = signUp();
		Forum forum = forum(forum(null));
		ForumThread thread = thread(forum);
		ForumResponse first = reply(thread, "First reply");
		// A second user makes the later replies, so the quote points at a response by the first
		// user, the author.
		signUp();
		ForumResponse quoting = reply(thread, "Second reply");
		// The quote fields are the ones the quote screen stores in
		// quotingAResponseSavesTheReplyWithTheQuote: the parent response, its text and its
		// creator.
		quoting.put("parentResponse", first);
		quoting.put("quotedText", "First reply");
		quoting.put("parentResponseCreator", author);
		quoting.save();
		// This response is marked deleted and must not show. That leaves five rows: header,
		// opening post, top response, and the two remaining replies.
		ForumResponse deleted = reply(thread, "Deleted reply");
		deleted.put("state", "deleted");
		deleted.save();
		// topPost makes the quoting reply appear a second time, as the top response at row 2,
		// above the replies in time order.
		thread.put("topPost", quoting);
		thread.save();

		ForumThreadActivity screen = open(thread, null);
		RecyclerView list = rows(screen, 5);
		View header = row(list, 0);
		assertEquals(thread.getTitle(), text(header, R.id.forum_thread_header_view_tv_title));
		// The category and vote count are filled in after the title, so they are polled rather
		// than asserted.
		waitUntil(() -> forum.getTitle().equals(text(header, R.id.forum_thread_header_view_tv_category)), 5000);
		waitUntil(() -> "0 votes".equals(text(header, R.id.forum_thread_header_view_tv_thread_vote_count)), 5000);
		assertEquals("Opening post", text(row(list, 1), R.id.forum_thread_response_item_tv_response_text));
		View top = row(list, 2);
		assertEquals("Top response", text(top, R.id.forum_thread_response_item_tv_heading_label));
		assertEquals("Second reply", text(top, R.id.forum_thread_response_item_tv_response_text));
		View oldest = row(list, 3);
		// The heading counts the two shown replies and leaves out the deleted one.
		assertEquals("2 responses", text(oldest, R.id.forum_thread_response_item_tv_heading_label));
		assertEquals("First reply", text(oldest, R.id.forum_thread_response_item_tv_response_text));
		// The username on the first reply arrives later and must be the author's, not that of the
		// user now signed in.
		waitUntil(() -> author.getUsername().equals(text(oldest, R.id.forum_thread_response_item_tv_username)), 5000);
		View quoted = row(list, 4);
		assertEquals("First reply", text(quoted, R.id.forum_thread_response_item_tv_quoted_text));
		assertTrue(quoted.findViewById(R.id.forum_thread_response_item_fl_quoted_container).isShown());
		assertTrue(screen.findViewById(R.id.forum_thread_rl_post_reply_container).isShown());
	}

	@Test
	public void aReplyIsSavedForTheThreadAndItsCreator() throws Exception {
		User author = signUp();
		ForumThread thread = thread(forum(forum(null)));
		// The replier is now the current user, while the thread stays the author's; the saved
		// reply must record both.
		User replier = signUp();
		ForumThreadActivity screen = open(thread, null);
		RecyclerView list = rows(screen, 2);
		EditText box = screen.findViewById(R.id.forum_thread_et_reply_box);
		box.setText("My reply");
		screen.findViewById(R.id.forum_thread_iv_post_reply_submit).performClick();
		waitUntil(() -> list.getAdapter().getItemCount() == 3, 10000);
		assertEquals("My reply", text(row(list, 2), R.id.forum_thread_response_item_tv_response_text));
		// getFirst is enough because this reply is the thread's only response.
		ForumResponse saved = ParseQuery.getQuery(ForumResponse.class).whereEqualTo("thread", thread).getFirst();
		assertEquals("My reply", saved.getString("text"));
		assertEquals(replier.getObjectId(), saved.getCreator().getObjectId());
		assertEquals(author.getObjectId(), saved.getParseUser("threadCreator").getObjectId());
		// The thread is fetched again so that the local copy shows the stored post count: one
		// reply gives totalPosts 1.
		thread.fetch();
		assertEquals(1, thread.getTotalPosts());
	}

	@Test
	public void quotingAResponseSavesTheReplyWithTheQuote() throws Exception {
		User author = signUp();
		ForumThread thread = thread(forum(forum(null)));
		ForumResponse quoted = reply(thread, "Worth quoting");
		User replier = signUp();
		ForumThreadActivity screen = open(thread, null);
		RecyclerView list = rows(screen, 3);
		// Option 1, Quote, opens a separate quote screen that shows the quoted response's text.
		longPress(row(list, 2), 1);
		Activity quote = next();
		assertEquals("Worth quoting", ((TextView) quote.findViewById(R.id.quote_thread_activity_tv_quote_message)).getText().toString());
		((EditText) quote.findViewById(R.id.quote_thread_activity_et_author_response)).setText("I agree");
		Menu menu = ((Toolbar) quote.findViewById(R.id.quote_thread_activity_toolbar)).getMenu();
		// Done must be enabled once reply text has been typed.
		assertTrue(menu.findItem(R.id.menuDone).isEnabled());
		menu.performIdentifierAction(R.id.menuDone, 0);
		assertTrue(quote.isFinishing());
		// The quote screen has finished, so its result is passed back to the thread screen before
		// the test waits for a fourth row.
		returnResult(quote, screen);
		waitUntil(() -> list.getAdapter().getItemCount() == 4, 10000);
		// Filtering by creator separates the new reply from the author's quoted one.
		ForumResponse saved = ParseQuery.getQuery(ForumResponse.class).whereEqualTo("thread", thread).whereEqualTo("creator", replier).getFirst();
		assertEquals("I agree", saved.getString("text"));
		assertEquals("Worth quoting", saved.getString("quotedText"));
		assertEquals(quoted.getObjectId(), saved.getParseObject("parentResponse").getObjectId());
		assertEquals(author.getObjectId(), saved.getParseUser("parentResponseCreator").getObjectId());
	}

	@Test
	public void replyingToAUserPrefillsTheMention() throws Exception {
		User author = signUp();
		ForumThread thread = thread(forum(forum(null)));
		reply(thread, "Hello");
		signUp();
		ForumThreadActivity screen = open(thread, null);
		RecyclerView list = rows(screen, 3);
		// Option 0, Reply, fills the box with an at-sign mention of the response author plus a
		// space, and focuses the box.
		longPress(row(list, 2), 0);
		EditText box = screen.findViewById(R.id.forum_thread_et_reply_box);
		assertEquals("@" + author.getUsername() + " ", box.getText().toString());
		assertTrue(box.hasFocus());
	}

	@Test
	public void ratingAResponseLikesDislikesAndClearsTheRating() throws Exception {
		signUp();
		ForumThread thread = thread(forum(forum(null)));
		ForumResponse response = reply(thread, "Rate me");
		User rater = signUp();
		ForumThreadActivity screen = open(thread, null);
		RecyclerView list = rows(screen, 3);
		View row = row(list, 2);
		View like = row.findViewById(R.id.forum_thread_response_item_iv_like_response);
		View dislike = row.findViewById(R.id.forum_thread_response_item_iv_dislike_response);
		// The like count changes at once on the tap; the stored thumbsUps list is polled until it
		// holds only the rater's id.
		like.performClick();
		assertEquals("1", text(row, R.id.forum_thread_response_item_tv_like_count));
		waitUntil(() -> Arrays.asList(rater.getObjectId()).equals(stored(response, "thumbsUps")), 10000);
		// Before dislike is tapped, the test waits until like has a click listener again, and
		// takes that as the end of the first save.
		waitUntil(like::hasOnClickListeners, 5000);
		// Switching to dislike moves the rating: likes go from 1 to 0, dislikes to 1, and the
		// rater's id moves from thumbsUps to thumbsDowns.
		dislike.performClick();
		assertEquals("0", text(row, R.id.forum_thread_response_item_tv_like_count));
		assertEquals("1", text(row, R.id.forum_thread_response_item_tv_dislike_count));
		waitUntil(() -> Arrays.asList(rater.getObjectId()).equals(stored(response, "thumbsDowns")), 10000);
		assertEquals(0, stored(response).getList("thumbsUps").size());
		waitUntil(dislike::hasOnClickListeners, 5000);
		// A second tap on dislike clears the rating, which empties thumbsDowns and sets the count
		// back to 0.
		dislike.performClick();
		waitUntil(() -> stored(response, "thumbsDowns").isEmpty(), 10000);
		assertEquals("0", text(row, R.id.forum_thread_response_item_tv_dislike_count));
	}

	@Test
	public void theVoteButtonAddsAndRemovesTheUsersVote() throws Exception {
		signUp();
		ForumThread thread = thread(forum(forum(null)));
		User voter = signUp();
		ForumThreadActivity screen = open(thread, null);
		RecyclerView list = rows(screen, 2);
		View header = row(list, 0);
		View vote = header.findViewById(R.id.forum_thread_header_view_ll_vote_button_container);
		waitUntil(() -> "0 votes".equals(text(header, R.id.forum_thread_header_view_tv_thread_vote_count)), 5000);
		// One tap shows "1 vote", singular, at once. After that the stored totalVotes must be 1,
		// and there must be one threadVote response with state upVote by the voter.
		vote.performClick();
		assertEquals("1 vote", text(header, R.id.forum_thread_header_view_tv_thread_vote_count));
		waitUntil(vote::hasOnClickListeners, 10000);
		assertEquals(1, stored(thread).getTotalVotes());
		assertEquals(1, ParseQuery.getQuery(ForumResponse.class).whereEqualTo("thread", thread).whereEqualTo("creator", voter)
				.whereEqualTo("type", "threadVote").whereEqualTo("state", "upVote").count());
		// The second tap withdraws the vote, giving "0 votes" on screen and totalVotes 0 in
		// storage.
		vote.performClick();
		assertEquals("0 votes", text(header, R.id.forum_thread_header_view_tv_thread_vote_count));
		waitUntil(vote::hasOnClickListeners, 10000);
		assertEquals(0, stored(thread).getTotalVotes());
	}

	@Test
	public void deletingOwnResponseRemovesItAndRecountsTheThread() throws Exception {
		signUp();
		ForumThread thread = thread(forum(forum(null)));
		ForumResponse mine = reply(thread, "Oops");
		ForumThreadActivity screen = open(thread, null);
		RecyclerView list = rows(screen, 3);
		assertEquals(1, stored(thread).getTotalPosts());
		// For one's own response, option 2 is Delete. The response stays in storage with state
		// deleted, its row goes away, and totalPosts drops from 1 to 0.
		longPress(row(list, 2), 2);
		waitUntil(() -> list.getAdapter().getItemCount() == 2, 10000);
		assertEquals("deleted", stored(mine).getString("state"));
		assertEquals(0, stored(thread).getTotalPosts());
	}

	@Test
	public void reportingAThreadOrAResponseFlagsItForTheReporter() throws Exception {
		signUp();
		ForumThread thread = thread(forum(forum(null)));
		ForumResponse response = reply(thread, "Spam spam");
		User reporter = signUp();
		ForumThreadActivity screen = open(thread, null);
		RecyclerView list = rows(screen, 3);
		// menuReport starts a report on the thread and reportAsSpam answers it; the thread's flag
		// list must then hold only the reporter's id.
		menu(screen, R.id.menuReport);
		reportAsSpam();
		List<String> reporterOnly = Arrays.asList(reporter.getObjectId());
		waitUntil(() -> reporterOnly.equals(stored(thread, "flag")), 10000);
		// On another user's response, option 2 is Report, so the same steps flag the response.
		longPress(row(list, 2), 2);
		reportAsSpam();
		waitUntil(() -> reporterOnly.equals(stored(response, "flag")), 10000);
	}

	@Test
	public void theOwnerEditsTheTitleAndText() throws Exception {
		signUp();
		ForumThread thread = thread(forum(forum(null)));
		ForumThreadActivity screen = open(thread, null);
		RecyclerView list = rows(screen, 2);
		// This owner-only menu item opens the edit screen for the title and the opening post.
		menu(screen, R.id.single_thread_owner_open_edit_forum_thread);
		Activity edit = next();
		((EditText) edit.findViewById(R.id.edit_post_text_met_title)).setText("A better title");
		((EditText) edit.findViewById(R.id.edit_post_text_met_post)).setText("A better post");
		done(edit, R.id.toolbar);
		waitUntil(edit::isFinishing, 10000);
		// The edit screen finishes with result code 1002; that result is handed back, and row 1
		// must then show the new post text.
		assertEquals(1002, shadowOf(edit).getResultCode());
		returnResult(edit, screen);
		idle();
		assertEquals("A better post", text(row(list, 1), R.id.forum_thread_response_item_tv_response_text));
		ForumThread saved = stored(thread);
		assertEquals("A better title", saved.getTitle());
		assertEquals("A better post", saved.getPostText());
	}

	@Test
	public void theOwnerClosesAndReopensTheThread() throws Exception {
		signUp();
		ForumThread thread = thread(forum(forum(null)));
		ForumThreadActivity screen = open(thread, null);
		View replies = screen.findViewById(R.id.forum_thread_rl_post_reply_container);
		menu(screen, R.id.menuCloseThread);
		// Closing hides the reply bar and stores the thread as closed; reopening shows the bar
		// again and stores state approved.
		waitUntil(() -> replies.getVisibility() == View.GONE, 10000);
		assertTrue(stored(thread).isClosed());
		menu(screen, R.id.menuOpenThread);
		waitUntil(() -> replies.getVisibility() == View.VISIBLE, 10000);
		assertEquals("approved", stored(thread).getString("state"));
	}

	@Test
	public void theOwnerDeletesTheThread() throws Exception {
		signUp();
		ForumThread thread = thread(forum(forum(null)));
		ForumThreadActivity screen = open(thread, null);
		menu(screen, R.id.menuDelete);
		waitUntil(screen::isFinishing, 10000);
		// The screen finishes itself with result code 1003, and the thread is stored as deleted.
		assertEquals(1003, shadowOf(screen).getResultCode());
		assertEquals("deleted", stored(thread).getString("state"));
	}

	@Test
	public void opensWithTheReplyBoxReadyWhenAskedForAResponse() throws Exception {
		signUp();
		ForumThread thread = thread(forum(forum(null)));
		ForumResponse response = reply(thread, "Answer this");
		// Passing a response id opens the screen ready to answer, with the reply box focused.
		ForumThreadActivity screen = open(thread, response.getObjectId());
		waitUntil(() -> screen.findViewById(R.id.forum_thread_et_reply_box).hasFocus(), 10000);
	}

	@Test
	public void aGuestIsAskedToSignUpInsteadOfReplyingVotingOrRating() throws Exception {
		signUp();
		ForumThread thread = thread(forum(forum(null)));
		ForumResponse response = reply(thread, "Hello guests");
		// An anonymous login replaces the signed-up user, so the viewer is a guest.
		ParseAnonymousUtils.logInInBackground().waitForCompletion();
		ForumThreadActivity screen = open(thread, null);
		RecyclerView list = rows(screen, 3);
		String signUp = screen.getString(R.string.core_guest_sign_up_title);
		row(list, 2).findViewById(R.id.forum_thread_response_item_iv_like_response).performClick();
		// Like, vote and reply must each show the sign-up dialog; each dialog is dismissed so that
		// getLatestDialog finds the next one.
		assertEquals(signUp, ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		row(list, 0).findViewById(R.id.forum_thread_header_view_ll_vote_button_container).performClick();
		assertEquals(signUp, ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		EditText box = screen.findViewById(R.id.forum_thread_et_reply_box);
		box.setText("Guest reply");
		screen.findViewById(R.id.forum_thread_iv_post_reply_submit).performClick();
		assertEquals(signUp, ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
		// After idle, storage must be unchanged: thumbsUps is absent (null, not empty), there are
		// zero votes, and there is still only the one post from the earlier reply.
		idle();
		assertEquals(null, stored(response).getList("thumbsUps"));
		assertEquals(0, stored(thread).getTotalVotes());
		assertEquals(1, stored(thread).getTotalPosts());
	}

	@Test
	public void aReplyCarriesUpToThreePhotosTakenThroughThePicker() throws Exception {
		signUp();
		ForumThread thread = thread(forum(forum(null)));
		ForumThreadActivity screen = open(thread, null);
		View attach = screen.findViewById(R.id.forum_thread_iv_post_reply_add_media);
		// Three picks reach the limit, so the fourth tap on attach only shows the maximum toast.
		for (int i = 0; i < 3; i++) {
			attach.performClick();
			takePhoto(screen);
		}
		attach.performClick();
		assertEquals("You have selected the maximum number of photos.", ShadowToast.getTextOfLatestToast());
		Thread.sleep(3000); // the user waits while the photos upload
		idle();
		((EditText) screen.findViewById(R.id.forum_thread_et_reply_box)).setText("Three shots");
		screen.findViewById(R.id.forum_thread_iv_post_reply_submit).performClick();
		rows(screen, 3);
		ForumResponse saved = ParseQuery.getQuery(ForumResponse.class).whereEqualTo("thread", thread).getFirst();
		// All three photos must be stored in the reply's attachments list.
		assertEquals(3, saved.getList("attachments").size());
	}

	@Test
	public void aVideoReplyCanceledByLeavingTheThreadRestartsOnATapAndIsPosted() throws Exception {
		signUp();
		ForumThread thread = thread(forum(forum(null)));
		// This test builds the screen through an ActivityController instead of open(), so it can
		// pause, stop and restart the screen.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		CoPhotoApplication.goToForumThread(from, null, ForumThread.createWithoutData(ForumThread.class, thread.getObjectId()), 1002, null);
		ActivityController<ForumThreadActivity> controller = Robolectric.buildActivity(ForumThreadActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		ForumThreadActivity screen = controller.get();
		screen.findViewById(R.id.forum_thread_iv_post_reply_add_media).performClick();
		takeVideo(screen);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// Taking the screen through pause, stop, restart, start and resume must leave the
		// compression canceled, and the status line must say so.
		controller.pause().stop().restart().start().resume();
		TextView status = screen.findViewById(R.id.tv_compression_status);
		assertEquals("Video compression canceled. Tap to restart.", status.getText().toString());
		// A tap on the status line restarts compression; the status bar must be gone before the
		// reply is posted.
		status.performClick();
		File compressed = decodes(screen);
		waitUntil(() -> screen.findViewById(R.id.rl_compression_status).getVisibility() == View.GONE, 30000);
		((EditText) screen.findViewById(R.id.forum_thread_et_reply_box)).setText("Watch this");
		screen.findViewById(R.id.forum_thread_iv_post_reply_submit).performClick();
		ParseQuery<ForumResponse> replies = ParseQuery.getQuery(ForumResponse.class).whereEqualTo("thread", thread);
		waitUntil(() -> replies.count() > 0, 20000);
		ForumResponse saved = replies.getFirst();
		// The first attachment must have the compressed file's length in bytes, and a video
		// thumbnail must be stored as well.
		assertEquals(compressed.length(), ((ParseFile) saved.getList("attachments").get(0)).getData().length);
		assertTrue(saved.has(ForumResponse.KEY_VIDEO_THUMBNAIL));
	}
}
