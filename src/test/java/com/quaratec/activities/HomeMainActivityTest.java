/*
 * Drives the home screen end to end under Robolectric, using the backend helpers inherited from
 * AppHost. Each test signs up users, saves posts, threads or server config, and opens the home
 * screen. It then acts on feed cards and checks both the views and the stored objects. The local
 * helpers build on one another: home(rows) waits for the feed to hold a row count, card and
 * caption reach into a row by adapter position, and holder calls card before asking the
 * RecyclerView for the row's view holder. Asynchronous effects are polled with waitUntil, except
 * where a timer such as the undo snackbar has to run out.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.fragments.FragmentDialogSuggestedUsers;
import com.quaratec.fragments.HomeMainFragment;
import com.quaratec.notification.NotificationsActivity;
import com.quaratec.tutorial.ShareAppActivity;
import com.quaratec.widget.HomeFeedViewHolder;
import com.quaratec.widget.SocialMediaView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeMainActivityTest extends AppHost {

	/** The home screen once its feed holds the given number of rows. */
	private static Activity home(int rows) throws Exception {
		Activity home = home();
		// The feed fills asynchronously, so this polls for up to 10 seconds. With rows 0 the
		// condition can already hold before anything loads, which is why tests using home(0) check
		// the empty state separately.
		waitUntil(() -> feed(home).getAdapter().getItemCount() == rows, 10000);
		return home;
	}

	private static RecyclerView feed(Activity home) {
		return home.findViewById(R.id.rv_home_feed);
	}

	private static View card(Activity home, int i) throws Exception {
		return row(feed(home), i);
	}

	private static String caption(Activity home, int i) throws Exception {
		return text(card(home, i), R.id.media_post_item_tv_caption);
	}

	@Test
	public void feedShowsOwnAndFollowedPostsNewestFirstAndAFinishedUploadAddsTheNewPostOnTop() throws Exception {
		// Three accounts are set up. The first posts but is never followed, so its post must stay
		// out. The third follows only the second, so its feed holds its own post and the friend's:
		// two rows, newest first.
		signUp();
		post("not followed");
		User friend = signUp();
		post("friend's");
		signUp();
		follow(friend);
		post("mine");
		Activity home = home(2);
		assertEquals("mine", caption(home, 0));
		assertEquals("friend's", caption(home, 1));
		assertEquals(friend.getUsername(), text(card(home, 1), R.id.view_media_header_tv_username));
		// The upload goes through CloudManager from the open screen. The new post must appear
		// without a reload: the count goes from 2 to 3 and the new post lands at position 0.
		CloudManager.uploadPost(home, photo("new one"));
		waitUntil(() -> feed(home).getAdapter().getItemCount() == 3, 10000);
		assertEquals("new one", caption(home, 0));
	}

	@Test
	public void olderPostsLoadOnScrollAndThreadsShowOnlyWhileTheConfigIncludesTheForum() throws Exception {
		signUp();
		// One one-byte file is saved once and shared by all 14 photos; only the captions p0 to p13
		// are checked.
		ParseFile file = new ParseFile("p.jpg", new byte[]{1});
		file.save();
		for (int i = 0; i < 14; i++) {
			Media media = new Media(Media.TYPE_PHOTO);
			media.setFromUser(ParseUser.getCurrentUser());
			media.setFile(file);
			media.setCaption("p" + i);
			media.save();
		}
		ForumThread thread = ForumThread.newThreadActivity(null);
		thread.setTitle("a thread");
		thread.save();
		// Fifteen items are stored, but the first load stops at 12 rows: the thread at row 0, then
		// 11 photos from p13 down to p3.
		Activity home = home(12);
		assertEquals("a thread", text(card(home, 0), R.id.forum_thread_post_item_tv_title_overlay));
		assertEquals("p13", caption(home, 1));
		// Touching row 11, the last one loaded, has to fetch the older page. The count then
		// reaches all 15 rows, with p0 at position 14.
		card(home, 11);
		waitUntil(() -> feed(home).getAdapter().getItemCount() == 15, 10000);
		assertEquals("p0", caption(home, 14));
		// With the forum excluded, a fresh home screen holds only the 14 photos. Its first page is
		// still 12 rows, now starting at p13.
		setServerConfig("{\"androidIncludeForumInHomeFeed\":false}");
		assertEquals("p13", caption(home(12), 0));
	}

	/**
	 * Reads totalLikes from the stored copy of the post, so assertions check the backend rather
	 * than the card's own counter.
	 */
	private static int likes(Media media) throws ParseException {
		return stored(media).getInt("totalLikes");
	}

	/**
	 * Builds a synthetic tap: DOWN, then UP 20 ms later, both at (5,5) in the view.
	 */
	private static void tap(View view, long time) {
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * Calls card first so that row i has been fetched before the RecyclerView is asked for its
	 * holder at that adapter position.
	 */
	private static HomeFeedViewHolder holder(Activity home, int i) throws Exception {
		card(home, i);
		return (HomeFeedViewHolder) feed(home).findViewHolderForAdapterPosition(i);
	}

	@Test
	public void theLikeButtonLikesAndUnlikesADoubleTapLikesAndTheFeedKnowsWhatTheUserLiked() throws Exception {
		signUp();
		Media media = post("liked");
		Activity home = home(1);
		View card = card(home, 0);
		card.findViewById(R.id.media_post_item_ib_like_toggle).performClick();
		waitUntil(() -> likes(media) == 1, 10000);
		assertEquals("1 like", text(card, R.id.media_post_item_tv_total_likes));
		idleFor(1000);
		card.findViewById(R.id.media_post_item_ib_like_toggle).performClick();
		waitUntil(() -> likes(media) == 0, 10000);
		assertEquals("0 likes", text(card, R.id.media_post_item_tv_total_likes));
		idleFor(1000);
		// Both taps share one clock base, 100 ms apart. That keeps them well inside Android's
		// default 300 ms double-tap timeout, so they read as one double tap on the image.
		long now = SystemClock.uptimeMillis();
		View image = holder(home, 0).mSocialMediaView.getImageView();
		tap(image, now);
		tap(image, now + 100);
		waitUntil(() -> likes(media) == 1, 10000);
		// A freshly opened home screen must rebuild the like from stored state: the media reports
		// it as liked by this user, and the count reads 1 like.
		HomeFeedViewHolder reopened = holder(home(1), 0);
		assertTrue(reopened.mSocialMediaView.getMedia().getLikeStatus());
		assertEquals("1 like", reopened.mTvTotalLikes.getText().toString());
	}

	@Test
	public void theLikeCountListsTheLikersNewestFirstAndALikerOpensTheirProfile() throws Exception {
		User owner = signUp();
		Media media = post("popular");
		// The likes come in order: first likes, then second. Second follows the owner so the post
		// is in their feed. The list must show second above first.
		User first = signUp();
		like(media);
		User second = signUp();
		follow(owner);
		like(media);
		Activity home = home(1);
		card(home, 0).findViewById(R.id.media_post_item_tv_total_likes).performClick();
		Activity likers = next();
		RecyclerView list = likers.findViewById(R.id.lvTaggedPeopleList);
		waitUntil(() -> list.getAdapter().getItemCount() == 2, 10000);
		assertEquals(second.getUsername(), text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tvUserName));
		assertEquals(first.getUsername(), text(list.findViewHolderForAdapterPosition(1).itemView, R.id.tvUserName));
		// Row 1 is the earlier liker. Clicking it must start the profile screen with that user's
		// objectId as userId.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent profile = started();
		assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(first.getObjectId(), profile.getStringExtra("userId"));
	}

	@Test
	public void aVideoPostPlaysMutedInItsCardAndATapTurnsTheSoundOn() throws Exception {
		signUp();
		Media video = new Media(Media.TYPE_VIDEO);
		video.setFromUser(ParseUser.getCurrentUser());
		// The file holds only four bytes; the player never reads it, only the URL it is registered
		// under below.
		video.setFile(new ParseFile("clip.mp4", new byte[]{0, 0, 0, 24}));
		video.save();
		// The device's decoder: it knows this clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(video.getFile().getUrl())),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The registration above gives the clip 3000 ms and no preparation delay, so the card can
		// start playback as soon as it is bound, and it starts muted.
		SocialMediaView view = holder(home(1), 0).mSocialMediaView;
		waitUntil(view::isVideoPlaying, 5000);
		assertTrue(view.getVideoView().isMuted());
		// A single tap on the playing video must unmute it without stopping playback.
		tap(view.getVideoView(), SystemClock.uptimeMillis());
		idleFor(500);
		assertFalse(view.getVideoView().isMuted());
		assertTrue(view.isVideoPlaying());
	}

	@Test
	public void theTagCountShowsWhoIsTaggedAndATagOpensTheirProfile() throws Exception {
		User friend = signUp();
		User other = signUp();
		signUp();
		Media media = photo("tagged");
		// Each tag is placed at a point on a 320-wide frame. Two tagged users give the plural
		// label "2 people tagged".
		media.createNewTags(friend.getObjectId(), new Point(160, 80), 320);
		media.createNewTags(other.getObjectId(), new Point(80, 160), 320);
		media.save();
		Activity home = home(1);
		View card = card(home, 0);
		// The tag count is not shown until the card has the tags, so the test waits for it to
		// become visible before reading it.
		waitUntil(() -> card.findViewById(R.id.media_post_item_tv_total_tags).isShown(), 10000);
		assertEquals("2 people tagged", text(card, R.id.media_post_item_tv_total_tags));
		card.findViewById(R.id.media_post_item_tv_total_tags).performClick();
		SocialMediaView view = holder(home, 0).mSocialMediaView;
		waitUntil(() -> view.getTags().size() == 2, 10000);
		// The tags come back from the card's cache and again from the backend: one bubble a tag all the same.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; )
			idle();
		// After two seconds of idling the count must still be 2, even though the tags arrived
		// twice.
		assertEquals(2, view.getTags().size());
		assertEquals(friend.getUsername(), view.getTags().get(0).getLabel());
		// Tag 0 belongs to the friend, the first one created; clicking its bubble must start their
		// profile screen.
		view.getTags().get(0).performClick();
		Intent profile = started();
		assertEquals(friend.getObjectId(), profile.getStringExtra("userId"));
	}

	/** Opens the "..." menu of card i and picks an option. */
	private static void option(Activity home, int i, int option) throws Exception {
		option(home, card(home, i), R.id.media_post_item_ib_additional_actions, option);
	}

	@Test
	public void theOwnerEditsTheCaptionAndTheCardShowsTheSavedOne() throws Exception {
		signUp();
		Media media = post("old caption");
		Activity home = home(1);
		option(home, 0, R.id.feed_option_btn_edit_caption);
		// The edit screen was started for a result. The test launches it from the recorded intent
		// and later hands the result back with returnResult.
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		Activity edit = start(request.intent);
		((EditText) edit.findViewById(R.id.edit_post_text_met_media_text)).setText("new caption");
		done(edit, R.id.toolbar);
		// The stored caption is checked only once the edit screen is finishing.
		waitUntil(edit::isFinishing, 10000);
		assertEquals("new caption", stored(media).getCaption());
		returnResult(edit, home);
		idle();
		// After the result is delivered, card 0 must show the new caption, with no reload by the
		// test.
		assertEquals("new caption", caption(home, 0));
	}

	/** Confirms the delete dialog and lets the "Deleting…" snackbar run out, or presses its Undo. */
	private static void confirmDelete(Activity home, boolean undo) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first second lets the snackbar appear before Undo is pressed. The 3000 ms afterwards
		// give the undo period time to run out, so the delete either goes through or stays
		// cancelled.
		idleFor(1000);
		if (undo)
			home.findViewById(R.id.snackbar_action).performClick();
		idleFor(3000);
	}

	@Test
	public void theOwnerDeletesAPostAfterTheUndoTimeAndUndoKeepsIt() throws Exception {
		signUp();
		Media kept = post("kept");
		Media deleted = post("deleted");
		Activity home = home(2);
		// Row 0 is "deleted", the newer post. The first round presses Undo, so both rows remain.
		option(home, 0, R.id.feed_option_delete);
		confirmDelete(home, true);
		assertEquals(2, feed(home).getAdapter().getItemCount());
		option(home, 0, R.id.feed_option_delete);
		confirmDelete(home, false);
		waitUntil(() -> feed(home).getAdapter().getItemCount() == 1, 5000);
		assertEquals("kept", caption(home, 0));
		// stored returns null once the object is gone from the backend. The other post must be
		// untouched.
		waitUntil(() -> stored(deleted) == null, 10000);
		assertEquals("kept", stored(kept).getCaption());
	}

	@Test
	public void anotherUsersPostIsReportedAfterTheUndoTimeAndLeavesTheReportersFeed() throws Exception {
		User owner = signUp();
		Media media = post("spam");
		User me = signUp();
		follow(owner);
		Activity home = home(1);
		option(home, 0, R.id.feed_option_report);
		reportAsSpam();
		waitUntil(() -> stored(media).getList("flag") != null, 10000);
		// The report is stored on the post as a flag list holding exactly the reporter's objectId.
		assertEquals(Arrays.asList(me.getObjectId()), stored(media).getList("flag"));
		// Reopening shows no rows and the empty-feed message: the reported post no longer reaches
		// the reporter's feed.
		Activity again = home(0);
		waitUntil(() -> again.findViewById(R.id.fragment_home_tv_no_feed).isShown(), 10000);
	}

	/** Share and Post to Instagram both hand the photo to another app, which Instagram is. */
	@Test
	public void aPhotoIsSharedToAnotherAppThroughTheGallery() throws Exception {
		signUp();
		post("shared");
		Activity home = home(1);
		// The device's gallery: the rows the app inserts, and the files behind them.
		ShadowContentResolver gallery = shadowOf(home.getContentResolver());
		// Starting the insert ids at 0 makes the first inserted gallery row id 1 and the second id
		// 2. This matches the uri built for option i as i + 1.
		gallery.setNextDatabaseIdForInserts(0);
		int[] options = {R.id.feed_option_share, R.id.feed_option_instagram};
		for (int i = 0; i < options.length; i++) {
			Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1);
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			// The output stream registered for the expected row captures what the app writes
			// there. A non-empty stream shows the photo was written into the gallery before the
			// share intent went out.
			gallery.registerOutputStream(row, file);
			option(home, 0, options[i]);
			waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 10000);
			Intent send = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("image/*", send.getType());
			assertEquals("shared", send.getStringExtra(Intent.EXTRA_TITLE));
			// The send intent must stream the gallery row just inserted, and carry the caption as
			// its title.
			assertEquals(row, send.getParcelableExtra(Intent.EXTRA_STREAM));
			assertTrue(file.size() > 0);
		}
	}

	@Test
	public void aPhotoIsSavedToTheGalleryFolderAndScanned() throws Exception {
		signUp();
		Media media = post("saved");
		Activity home = home(1);
		option(home, 0, R.id.feed_option_save);
		// The expected file is DCIM, then a folder named after the app, then the post's objectId
		// with a .png extension.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				home.getString(R.string.app_name) + "/" + media.getObjectId() + ".png");
		waitUntil(saved::exists, 10000);
		// The first broadcast the application sent must be the media-scanner request for that same
		// file.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
	}
	/** Opens the "..." menu of thread card i and picks an option. */
	private static void threadOption(Activity home, int i, int option) throws Exception {
		option(home, card(home, i), R.id.forum_thread_post_item_ib_additional_actions, option);
	}

	@Test
	public void aThreadCardClosesReopensAndSharesItsThread() throws Exception {
		signUp();
		ForumThread thread = ForumThread.newThreadActivity(null);
		thread.setTitle("Card thread");
		thread.setPostText("Shared as text");
		thread.save();
		Activity home = home(1);
		// The same option toggles the thread: first the stored state becomes closed, then approved
		// again.
		threadOption(home, 0, R.id.feed_option_open_close);
		waitUntil(() -> "closed".equals(stored(thread).getString("state")), 10000);
		threadOption(home, 0, R.id.feed_option_open_close);
		waitUntil(() -> "approved".equals(stored(thread).getString("state")), 10000);
		threadOption(home, 0, R.id.feed_option_share);
		Intent send = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// A thread is shared as plain text carrying its title, not its post text.
		assertEquals("text/plain", send.getType());
		assertEquals("Card thread", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Opens the drawer of the screen and taps its row i (0 is the header), returning the screen it asked for. */
	private static Intent drawer(Activity screen, int i) throws Exception {
		((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		// Idling lets the opened drawer lay out its rows before getChildAt reads them by index.
		idle();
		ListView rows = screen.findViewById(R.id.drawer);
		rows.getChildAt(i).performClick();
		return started();
	}

	@Test
	public void eachDrawerEntryOpensItsScreenAndTheHeaderTheOwnProfile() throws Exception {
		User me = signUp();
		Activity home = home(0);
		assertEquals("@" + me.getUsername(), text(home, R.id.drawer_header_id));
		// Row 1 is the home entry. On the home screen itself it starts nothing, so started()
		// returns null.
		assertEquals(null, drawer(home, 1));
		assertEquals(ExploreActivity.class.getName(), drawer(home, 2).getComponent().getClassName());
		assertEquals(NotificationsActivity.class.getName(), drawer(home, 3).getComponent().getClassName());
		// Row 4 opens a profile by extra rather than by checked class: the userId must be the
		// signed-up user's.
		assertEquals(me.getObjectId(), drawer(home, 4).getStringExtra("userId"));
		assertEquals(ForumListActivity.class.getName(), drawer(home, 5).getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), drawer(home, 6).getComponent().getClassName());
		Intent support = drawer(home, 7);
		assertEquals(Intent.ACTION_SENDTO, support.getAction());
		assertEquals("mailto:support@example.com", support.getDataString());
		// Row 0 is the header, and like row 4 it opens the user's own profile.
		assertEquals(me.getObjectId(), drawer(home, 0).getStringExtra("userId"));
		// From another screen the home row must return to the home screen, with exactly
		// FLAG_ACTIVITY_CLEAR_TOP and no other flags.
		Intent back = drawer(start(new Intent(home, ExploreActivity.class)), 1);
		assertEquals(HomeMainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
	}

	@Test
	public void aServerForcedLogoutShowsItsMessageAndLeavesForTheLandingScreen() throws Exception {
		signUp();
		setServerConfig("{\"androidForceLogOut\":true}");
		config();
		// The screen is started directly rather than through home(), because no feed is expected:
		// the logout dialog must already be showing right after start.
		Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please log in again.", dialog.getContentView().getText().toString());
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		Intent[] landing = {null};
		// The lambda cannot assign a local variable, so the started intent is captured through a
		// one-element array.
		waitUntil(() -> (landing[0] = shadowOf(home).getNextStartedActivity()) != null, 10000);
		// By the time the landing screen is requested, confirming the dialog has logged the user
		// out.
		assertEquals(null, ParseUser.getCurrentUser());
		assertEquals(LandingActivity.class.getName(), landing[0].getComponent().getClassName());
	}

	@Test
	public void theTutorialShowsOnAConfiguredVisitOnlyOncePerRun() throws Exception {
		User me = signUp();
		// The stored visit count is set to 10 before config() runs. With it, the first opening
		// must start the tutorial, and a second opening in the same run must start nothing.
		me.put("totalVisits", 10);
		me.save();
		config();
		Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		assertEquals(ShareAppActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void aNewUserSeesTheSuggestedUsersPostsAndTheirDialogOnlyOnce() throws Exception {
		User suggested = signUp();
		post("suggested");
		signUp();
		setServerConfig("{\"suggestedUserIds\":[\"" + suggested.getObjectId() + "\"]}");
		// The new user follows no one. The suggested ids in the config alone must bring the
		// suggested user's post into the feed.
		config();
		Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		waitUntil(() -> feed(home).getAdapter().getItemCount() == 1, 10000);
		assertEquals("suggested", caption(home, 0));
		// Following them through the dialog: SuggestedHuntersActivityTest.
		Activity again = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		// A second start in the same run must not add the suggested-users dialog fragment.
		assertEquals(null, ((HomeMainActivity) again).getSupportFragmentManager().findFragmentByTag(FragmentDialogSuggestedUsers.CLASS_NAME));
	}

	@Test
	public void withAnAdUnitTheFeedRunsThroughMoPubAndStillShowsThePostsWhileTheAdServerIsOut() throws Exception {
		signUp();
		post("beside ads");
		setServerConfig("{\"androidAdsUnitId\":\"0123456789abcdef\"}");
		config();
		Activity home = home(1);
		// Setting an ad unit id must wrap the feed in a MoPubRecyclerAdapter. With no ad server
		// answering, the post must still show at position 0.
		assertTrue(feed(home).getAdapter() instanceof MoPubRecyclerAdapter);
		assertEquals("beside ads", caption(home, 0));
	}

	@Test
	public void aGuestIsAskedToSignUpToLikeOrReportAndIsOfferedNoSuggestedUsers() throws Exception {
		User friend = signUp();
		Media media = post("seen by a guest");
		// An anonymous login makes the current user a guest. The guest follows the friend so the
		// post is in their feed.
		ParseAnonymousUtils.logInInBackground().waitForCompletion();
		follow(friend);
		Activity home = home(1);
		assertEquals(null, ((HomeMainActivity) home).getSupportFragmentManager().findFragmentByTag(FragmentDialogSuggestedUsers.CLASS_NAME));
		card(home, 0).findViewById(R.id.media_post_item_ib_like_toggle).performClick();
		assertEquals(home.getString(R.string.core_guest_sign_up_title), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		option(home, 0, R.id.feed_option_report);
		assertEquals(home.getString(R.string.core_guest_sign_up_title), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
		// Neither guest action reached the backend: likes stay 0 and no flag list exists.
		assertEquals(0, likes(media));
		assertEquals(null, stored(media).getList("flag"));
	}

	@Test
	public void aLikeOfAPostDeletedMeanwhileIsTakenBackAndTheUserIsTold() throws Exception {
		signUp();
		Media media = post("gone soon");
		Activity home = home(1);
		View card = card(home, 0);
		// The post is deleted on the backend after its card was shown. The click must still show 1
		// like at once; then the failed save brings a toast and sets the count back to 0 likes.
		media.delete();
		card.findViewById(R.id.media_post_item_ib_like_toggle).performClick();
		assertEquals("1 like", text(card, R.id.media_post_item_tv_total_likes));
		waitUntil(() -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals(home.getString(R.string.comment_activity_action_not_available), ShadowToast.getTextOfLatestToast());
		waitUntil(() -> text(card, R.id.media_post_item_tv_total_likes).equals("0 likes"), 5000);
	}

	@Test
	public void aPullWhileOfflineSaysSoAndKeepsThePosts() throws Exception {
		signUp();
		post("kept offline");
		HomeMainActivity home = (HomeMainActivity) home(1);
		ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network makes the pull to refresh show the internet error dialog.
		// The post already on screen stays, and the empty-feed message stays hidden.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		((HomeMainFragment) home.getSupportFragmentManager().findFragmentByTag(HomeMainFragment.CLASS_NAME)).onRefresh();
		assertEquals(home.getString(R.string.error_message_internet), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
		assertEquals("kept offline", caption(home, 0));
		assertFalse(home.findViewById(R.id.fragment_home_tv_no_feed).isShown());
	}
}
