package com.quaratec.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseQuery;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.widget.SocialMediaView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class VideoScratchTest extends AppHost {

	/** Records a 2 s clip where the camera is told to write it. */
	static File record(File file) throws Exception {
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=10",
				"-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		return file;
	}

	/** Picks "Take video" in the media dialog the screen shows and plays the camera; the picker's result goes back to the screen. */
	static void takeVideo(Activity screen) throws Exception {
		idle();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		Activity picker = start(pick.intent);
		ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		record(new File(picker.getExternalFilesDir(Environment.DIRECTORY_MOVIES), output.getLastPathSegment()));
		shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
		shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The share screen as the home screen starts it for a picked video, after the user chose to upload it. */
	private static ActivityController<CreatePostActivity> upload(File video) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatePostActivity.class).putExtra("extra_media_selected", new MediaItem(2, Uri.fromFile(video)));
		ActivityController<CreatePostActivity> controller = Robolectric.buildActivity(CreatePostActivity.class, intent).setup().windowFocusChanged(true);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		return controller;
	}

	private static MenuItem done(Activity create) {
		return ((Toolbar) create.findViewById(R.id.create_post_activity_toolbar)).getMenu().findItem(R.id.menuDone);
	}

	@Test
	public void aVideoTakenWithTheCameraIsCompressedPostedWithItsThumbnailsAndPlaysInTheHomeFeed() throws Exception {
		User me = CreatePostActivityTest.signUp();
		Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
		Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		home.findViewById(R.id.home_main_fab_post_media).performClick();
		takeVideo(home);
		ShadowActivity.IntentForResult post = shadowOf(home).getNextStartedActivityForResult();
		Activity create = start(post.intent);
		create.onWindowFocusChanged(true);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		waitUntil(done(create)::isEnabled, 30000);
		// The device's decoder gives the frames of the compressed clip for its thumbnails.
		File compressed = create.getCacheDir().listFiles((dir, name) -> name.startsWith("compressed_"))[0];
		ShadowMediaMetadataRetriever.addMetadata(compressed.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addMetadata(compressed.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(compressed.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addFrame(compressed.getPath(), 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		((EditText) create.findViewById(R.id.share_activity_et_caption)).setText("#waves at dusk");
		((Toolbar) create.findViewById(R.id.create_post_activity_toolbar)).getMenu().performIdentifierAction(R.id.menuDone, 0);
		waitUntil(create::isFinishing, 10000);
		ParseQuery<Media> mine = ParseQuery.getQuery(Media.class).whereEqualTo("fromUser", me);
		waitUntil(() -> { try { return mine.count() > 0; } catch (Exception e) { return false; } }, 20000);
		Media media = mine.getFirst();
		assertEquals("video", media.getType());
		assertEquals(compressed.length(), media.getFile().getData().length);
		assertNotNull(media.getMedium());
		assertNotNull(media.getThumbnail());
		// The player of the device plays the posted file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getFile().getUrl()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		shadowOf(home).receiveResult(post.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		RecyclerView feed = home.findViewById(R.id.rv_home_feed);
		waitUntil(() -> {
			for (int i = 0; i < feed.getChildCount(); i++) {
				SocialMediaView card = feed.getChildAt(i).findViewById(R.id.media_post_item_smv_shared_media_item);
				if (card != null) System.out.println("DBG card " + card.isVideoPlaying() + " " + (card.getVideoView() == null ? null : card.getVideoView().getUri()) + " " + media.getFile().getUrl());
				if (card != null && card.isVideoPlaying() && media.getFile().getUrl().equals(card.getVideoView().getUri().toString()))
					return true;
			}
			return false;
		}, 10000);
	}

	@Test
	public void aTransferPausedWhileTheScreenIsCoveredGoesOnWhenItReturns() throws Exception {
		CreatePostActivityTest.signUp();
		ActivityController<CreatePostActivity> controller = upload(record(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4")));
		controller.pause();
		Thread.sleep(2000);
		assertEquals(0, controller.get().getCacheDir().listFiles((dir, name) -> name.startsWith("compressed_")).length);
		controller.resume();
		waitUntil(done(controller.get())::isEnabled, 30000);
	}

	@Test
	public void leavingTheScreenCancelsTheCompressionAndATapRestartsIt() throws Exception {
		CreatePostActivityTest.signUp();
		ActivityController<CreatePostActivity> controller = upload(record(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4")));
		controller.pause().stop().restart().start().resume();
		CreatePostActivity create = controller.get();
		TextView status = create.findViewById(R.id.tv_compression_status);
		assertEquals("Video compression canceled. Tap to restart.", status.getText().toString());
		status.performClick();
		waitUntil(done(create)::isEnabled, 30000);
	}

	@Test
	public void aFileTheServiceCannotCompressShowsTheFailureAndCannotBePosted() throws Exception {
		CreatePostActivityTest.signUp();
		File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.mp4");
		Files.write(video.toPath(), "not a video".getBytes());
		CreatePostActivity create = upload(video).get();
		TextView status = create.findViewById(R.id.tv_compression_status);
		waitUntil(() -> status.getText().toString().equals("Video compression failed"), 20000);
		assertFalse(done(create).isEnabled());
		NotificationManager notifications = (NotificationManager) create.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Video compression failed", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void aVideoReplyCanceledByLeavingTheThreadRestartsOnATapAndIsPosted() throws Exception {
		ForumHost.signUp();
		com.quaratec.cloud.ForumThread thread = ForumHost.thread(ForumHost.forum(ForumHost.forum(null)));
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		com.quaratec.CoPhotoApplication.goToForumThread(from, null, com.quaratec.cloud.ForumThread.createWithoutData(com.quaratec.cloud.ForumThread.class, thread.getObjectId()), 1002, null);
		ActivityController<ForumThreadActivity> controller = Robolectric.buildActivity(ForumThreadActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		ForumThreadActivity screen = controller.get();
		screen.findViewById(R.id.forum_thread_iv_post_reply_add_media).performClick();
		takeVideo(screen);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		controller.pause().stop().restart().start().resume();
		TextView status = screen.findViewById(R.id.tv_compression_status);
		assertEquals("Video compression canceled. Tap to restart.", status.getText().toString());
		status.performClick();
		// The device's decoder gives the frames of the compressed clip for its thumbnail, before the screen hears of it.
		File[] compressed;
		for (int i = 0; (compressed = screen.getCacheDir().listFiles((dir, name) -> name.startsWith("compressed_"))).length == 0 && i < 600; i++)
			Thread.sleep(50);
		ShadowMediaMetadataRetriever.addMetadata(compressed[0].getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addMetadata(compressed[0].getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(compressed[0].getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addFrame(compressed[0].getPath(), 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		waitUntil(() -> screen.findViewById(R.id.rl_compression_status).getVisibility() == android.view.View.GONE, 30000);
		((EditText) screen.findViewById(R.id.forum_thread_et_reply_box)).setText("Watch this");
		screen.findViewById(R.id.forum_thread_iv_post_reply_submit).performClick();
		ParseQuery<com.quaratec.cloud.ForumResponse> replies = ParseQuery.getQuery(com.quaratec.cloud.ForumResponse.class).whereEqualTo("thread", thread);
		waitUntil(() -> { try { return replies.count() > 0; } catch (Exception e) { return false; } }, 20000);
		com.quaratec.cloud.ForumResponse saved = replies.getFirst();
		assertEquals(compressed[0].length(), ((com.parse.ParseFile) saved.getList("attachments").get(0)).getData().length);
		assertNotNull(saved.getParseFile("videoThumbnailFile"));
	}
}
