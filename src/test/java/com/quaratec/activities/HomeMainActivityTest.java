package com.quaratec.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.utility.Utils;
import com.quaratec.widget.HomeFeedViewHolder;
import com.quaratec.widget.SocialMediaView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeMainActivityTest extends AppHost {

	private static User signUp() throws ParseException {
		User user = new User();
		user.setUsername("u" + System.nanoTime());
		user.setPassword("secret");
		user.signUp();
		return user;
	}

	/** A photo post of the current user, made as CreatePostActivity makes one. */
	private static Media photo(String caption) throws Exception {
		File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Media.newPhotoMedia(RuntimeEnvironment.getApplication(), caption, jpg.getPath(), null, null);
	}

	private static Media post(String caption) throws Exception {
		Media media = photo(caption);
		media.save();
		return media;
	}

	/** The current user follows the given one, in the relation the app reads (cloud/HashTagStream). */
	private static void follow(ParseUser followed) throws ParseException {
		ParseUser me = ParseUser.getCurrentUser();
		me.getRelation("tracking").add(followed);
		me.save();
	}

	/** The home screen once its feed holds the given number of rows (the suggested-users dialog already seen). */
	private static Activity home(int rows) throws Exception {
		Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
		Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		waitUntil(() -> feed(home).getAdapter().getItemCount() == rows, 10000);
		return home;
	}

	private static RecyclerView feed(Activity home) {
		return home.findViewById(R.id.rv_home_feed);
	}

	private static View card(Activity home, int i) throws Exception {
		feed(home).scrollToPosition(i);
		waitUntil(() -> feed(home).findViewHolderForAdapterPosition(i) != null, 5000);
		return feed(home).findViewHolderForAdapterPosition(i).itemView;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String caption(Activity home, int i) throws Exception {
		return text(card(home, i), R.id.media_post_item_tv_caption);
	}

	@Test
	public void feedShowsOwnAndFollowedPostsNewestFirstAndAFinishedUploadAddsTheNewPostOnTop() throws Exception {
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
		CloudManager.uploadPost(home, photo("new one"));
		waitUntil(() -> feed(home).getAdapter().getItemCount() == 3, 10000);
		assertEquals("new one", caption(home, 0));
	}

	@Test
	public void olderPostsLoadOnScrollAndThreadsShowOnlyWhileTheConfigIncludesTheForum() throws Exception {
		signUp();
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
		thread.put("title", "a thread");
		thread.save();
		Activity home = home(12);
		assertTrue(card(home, 0).findViewById(R.id.forum_thread_post_item_tv_title_overlay) != null);
		assertEquals("p13", caption(home, 1));
		card(home, 11);
		waitUntil(() -> feed(home).getAdapter().getItemCount() == 15, 10000);
		assertEquals("p0", caption(home, 14));
		setServerConfig("{\"androidIncludeForumInHomeFeed\":false}");
		try {
			assertEquals("p13", caption(home(12), 0));
		} finally {
			setServerConfig("{\"androidIncludeForumInHomeFeed\":true}");
		}
	}

	/** The media as the backend holds it now, or null once it is gone. */
	private static Media stored(Media media) {
		try {
			return ParseQuery.getQuery(Media.class).get(media.getObjectId());
		} catch (ParseException e) {
			if (e.getCode() == ParseException.OBJECT_NOT_FOUND)
				return null;
			throw new AssertionError(e);
		}
	}

	private static int likes(Media media) {
		return stored(media).getInt("totalLikes");
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void tap(View view, long time) {
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 5, 5, 0));
	}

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
		long now = SystemClock.uptimeMillis();
		View image = holder(home, 0).mSocialMediaView.getImageView();
		tap(image, now);
		tap(image, now + 100);
		waitUntil(() -> likes(media) == 1, 10000);
		HomeFeedViewHolder reopened = holder(home(1), 0);
		assertTrue(reopened.mSocialMediaView.getMedia().getLikeStatus());
		assertEquals("1 like", reopened.mTvTotalLikes.getText().toString());
	}

	private static void like(Media media) throws ParseException {
		HashMap<String, Object> params = new HashMap<>();
		params.put("mediaId", media.getObjectId());
		params.put("unlike", false);
		params.put("mediaOwnerId", media.getFromUser().getObjectId());
		ParseCloud.callFunction("likeMedia", params);
	}

	@Test
	public void theLikeCountListsTheLikersNewestFirstAndALikerOpensTheirProfile() throws Exception {
		User owner = signUp();
		Media media = post("popular");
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
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(first.getObjectId(), profile.getStringExtra("userId"));
	}

	@Test
	public void aVideoPostPlaysMutedInItsCardAndATapTurnsTheSoundOn() throws Exception {
		signUp();
		Media video = new Media(Media.TYPE_VIDEO);
		video.setFromUser(ParseUser.getCurrentUser());
		video.setFile(new ParseFile("clip.mp4", new byte[]{0, 0, 0, 24}));
		video.save();
		// The device's decoder: it knows this clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(video.getFile().getUrl())),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		SocialMediaView view = holder(home(1), 0).mSocialMediaView;
		waitUntil(view::isVideoPlaying, 5000);
		assertTrue(view.getVideoView().isMuted());
		tap(view.getVideoView(), SystemClock.uptimeMillis());
		idleFor(500);
		assertFalse(view.getVideoView().isMuted());
		assertTrue(view.isVideoPlaying());
	}

	@Test
	public void theTagCountShowsWhoIsTaggedAndATagOpensTheirProfile() throws Exception {
		User friend = signUp();
		signUp();
		Media media = photo("tagged");
		media.createNewTags(friend.getObjectId(), new Point(160, 80), 320);
		media.save();
		Activity home = home(1);
		View card = card(home, 0);
		waitUntil(() -> card.findViewById(R.id.media_post_item_tv_total_tags).isShown(), 10000);
		assertEquals("1 person tagged", text(card, R.id.media_post_item_tv_total_tags));
		card.findViewById(R.id.media_post_item_tv_total_tags).performClick();
		SocialMediaView view = holder(home, 0).mSocialMediaView;
		waitUntil(() -> view.getTags().size() == 1, 10000);
		assertEquals(friend.getUsername(), view.getTags().get(0).getLabel());
		view.getTags().get(0).performClick();
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(friend.getObjectId(), profile.getStringExtra("userId"));
	}

	/** Opens the "..." menu of card i and picks an option. */
	private static void option(Activity home, int i, int option) throws Exception {
		card(home, i).findViewById(R.id.media_post_item_ib_additional_actions).performClick();
		idle();
		DialogFragment menu = (DialogFragment) home.getFragmentManager().findFragmentByTag("FragmentDialogMediaAction");
		menu.getView().findViewById(option).performClick();
		idle();
	}

	@Test
	public void theOwnerEditsTheCaptionAndTheCardShowsTheSavedOne() throws Exception {
		signUp();
		Media media = post("old caption");
		Activity home = home(1);
		option(home, 0, R.id.feed_option_btn_edit_caption);
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		Activity edit = start(request.intent);
		((EditText) edit.findViewById(R.id.edit_post_text_met_media_text)).setText("new caption");
		((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuDone, 0);
		waitUntil(edit::isFinishing, 10000);
		assertEquals("new caption", stored(media).getCaption());
		shadowOf(home).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle();
		assertEquals("new caption", caption(home, 0));
	}

	/** Confirms the delete dialog and lets the "Deleting…" snackbar run out, or presses its Undo. */
	private static void confirmDelete(Activity home, boolean undo) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
		option(home, 0, R.id.feed_option_delete);
		confirmDelete(home, true);
		assertEquals(2, feed(home).getAdapter().getItemCount());
		option(home, 0, R.id.feed_option_delete);
		confirmDelete(home, false);
		waitUntil(() -> feed(home).getAdapter().getItemCount() == 1, 5000);
		assertEquals("kept", caption(home, 0));
		waitUntil(() -> stored(deleted) == null, 10000);
		assertEquals("kept", stored(kept).getCaption());
	}

	@Test
	public void anotherUsersPostIsReportedAfterTheUndoTime() throws Exception {
		User owner = signUp();
		Media media = post("spam");
		User me = signUp();
		follow(owner);
		Activity home = home(1);
		option(home, 0, R.id.feed_option_report);
		MaterialDialog reasons = (MaterialDialog) ShadowDialog.getLatestDialog();
		reasons.getCustomView().findViewById(R.id.report_options_dialog_rb_option_spam).performClick();
		reasons.getActionButton(DialogAction.POSITIVE).performClick();
		idleFor(4000);
		waitUntil(() -> stored(media).getList("flag") != null, 10000);
		assertEquals(Arrays.asList(me.getObjectId()), stored(media).getList("flag"));
	}

	@Test
	public void aPhotoIsSharedToAnotherAppThroughTheGallery() throws Exception {
		signUp();
		post("shared");
		Activity home = home(1);
		option(home, 0, R.id.feed_option_share);
		idleFor(3000);
		System.out.println("DIALOG " + ShadowDialog.getLatestDialog() + " " + ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText());
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 10000);
		Intent send = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals("shared", send.getStringExtra(Intent.EXTRA_TITLE));
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
	}

	@Test
	public void aPhotoIsSavedToTheGalleryFolderAndScanned() throws Exception {
		signUp();
		Media media = post("saved");
		Activity home = home(1);
		option(home, 0, R.id.feed_option_save);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				home.getString(R.string.app_name) + "/" + media.getObjectId() + ".png");
		waitUntil(saved::exists, 10000);
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
	}
}
