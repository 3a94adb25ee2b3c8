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
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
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

import static com.quaratec.utility.optics.mediapicker.activities.MediaPickerActivityTest.cropShown;
import static com.quaratec.utility.optics.mediapicker.activities.MediaPickerActivityTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class CreatePostActivityTest extends AppHost {

	static User signUp() throws ParseException {
		User user = new User();
		user.setUsername("u" + System.nanoTime());
		user.setPassword("secret");
		user.signUp();
		return user;
	}

	/** Starts the screen the app asked for with a window that has focus, as a device gives it. */
	static Activity focused(Class<? extends Activity> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
	}

	static void done(Activity screen, int toolbar) throws InterruptedException {
		idle();
		((Toolbar) screen.findViewById(toolbar)).getMenu().performIdentifierAction(R.id.menuDone, 0);
	}

	@Test
	public void aPhotoTakenWithTheCameraIsCroppedCaptionedAndPostedAndTheHomeFeedShowsIt() throws Exception {
		User me = signUp();
		Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
		Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		RecyclerView feed = home.findViewById(R.id.rv_home_feed);
		home.findViewById(R.id.home_main_fab_post_media).performClick();
		idle();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		Activity picker = start(pick.intent);
		// The camera writes its picture where the picker asked.
		ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(picker.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), 800, 600);
		shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitUntil(() -> cropShown(picker), 10000);
		picker.findViewById(R.id.save).performClick();
		waitUntil(picker::isFinishing, 10000);
		shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		ShadowActivity.IntentForResult post = shadowOf(home).getNextStartedActivityForResult();
		Activity create = focused(CreatePostActivity.class, post.intent);
		EditText caption = create.findViewById(R.id.share_activity_et_caption);
		caption.requestFocus();
		caption.setText("#sunset over the bay");
		((EditText) create.findViewById(R.id.share_activity_et_location)).setText("Lisbon");
		create.findViewById(R.id.share_activity_et_location).requestFocus();
		assertEquals(1, caption.getText().getSpans(0, 7, ClickableSpan.class).length);
		done(create, R.id.create_post_activity_toolbar);
		waitUntil(create::isFinishing, 10000);
		shadowOf(home).receiveResult(post.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		waitUntil(() -> feed.getAdapter().getItemCount() == 1, 10000);
		feed.scrollToPosition(0);
		waitUntil(() -> feed.findViewHolderForAdapterPosition(0) != null, 5000);
		assertEquals("#sunset over the bay", ((TextView) feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.media_post_item_tv_caption)).getText().toString());
		Media media = ParseQuery.getQuery(Media.class).whereEqualTo("fromUser", me).getFirst();
		assertEquals("Lisbon", media.getLocality());
		assertNotNull(media.getHiRes());
		assertNotNull(media.getThumbnail());
	}

	/** Records a 2 s clip where the camera was told to write it. */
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

	/** Waits for the compressed clip the screen downloads, and plays the device's decoder for it (its thumbnails). */
	static File decodes(Activity screen) throws InterruptedException {
		File[] compressed;
		for (int i = 0; (compressed = screen.getCacheDir().listFiles((dir, name) -> name.startsWith("compressed_"))).length == 0 && i < 600; i++)
			Thread.sleep(50);
		ShadowMediaMetadataRetriever.addMetadata(compressed[0].getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addMetadata(compressed[0].getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(compressed[0].getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addFrame(compressed[0].getPath(), 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		return compressed[0];
	}

	/** The share screen as the home screen starts it for a picked video, after the user chose to upload it. */
	private static ActivityController<CreatePostActivity> upload(File video) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatePostActivity.class).putExtra("extra_media_selected", new MediaItem(2, Uri.fromFile(video)));
		ActivityController<CreatePostActivity> controller = Robolectric.buildActivity(CreatePostActivity.class, intent).setup().windowFocusChanged(true);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		return controller;
	}

	private static MenuItem doneItem(Activity create) {
		return ((Toolbar) create.findViewById(R.id.create_post_activity_toolbar)).getMenu().findItem(R.id.menuDone);
	}

	@Test
	public void aVideoTakenWithTheCameraIsCompressedPostedWithItsThumbnailsAndPlaysInTheHomeFeed() throws Exception {
		User me = signUp();
		Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
		Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		home.findViewById(R.id.home_main_fab_post_media).performClick();
		takeVideo(home);
		ShadowActivity.IntentForResult post = shadowOf(home).getNextStartedActivityForResult();
		Activity create = focused(CreatePostActivity.class, post.intent);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		File compressed = decodes(create);
		waitUntil(doneItem(create)::isEnabled, 30000);
		((EditText) create.findViewById(R.id.share_activity_et_caption)).setText("#waves at dusk");
		done(create, R.id.create_post_activity_toolbar);
		waitUntil(create::isFinishing, 10000);
		ParseQuery<Media> mine = ParseQuery.getQuery(Media.class).whereEqualTo("fromUser", me);
		waitUntil(() -> { try { return mine.count() > 0; } catch (ParseException e) { return false; } }, 20000);
		Media media = mine.getFirst();
		assertEquals("video", media.getType());
		assertEquals(compressed.length(), media.getFile().getData().length);
		assertNotNull(media.getMedium());
		assertNotNull(media.getThumbnail());
		// The device's player plays the posted file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getFile().getUrl()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		shadowOf(home).receiveResult(post.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		RecyclerView feed = home.findViewById(R.id.rv_home_feed);
		waitUntil(() -> feed.findViewHolderForAdapterPosition(0) != null
				&& ((SocialMediaView) feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.media_post_item_smv_shared_media_item)).isVideoPlaying(), 10000);
	}

	@Test
	public void aTransferPausedWhileTheScreenIsCoveredGoesOnWhenItReturns() throws Exception {
		signUp();
		ActivityController<CreatePostActivity> controller = upload(record(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4")));
		controller.pause();
		Thread.sleep(2000);
		assertEquals(0, controller.get().getCacheDir().listFiles((dir, name) -> name.startsWith("compressed_")).length);
		controller.resume();
		waitUntil(doneItem(controller.get())::isEnabled, 30000);
	}

	@Test
	public void leavingTheScreenCancelsTheCompressionAndATapRestartsIt() throws Exception {
		signUp();
		ActivityController<CreatePostActivity> controller = upload(record(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4")));
		controller.pause().stop().restart().start().resume();
		TextView status = controller.get().findViewById(R.id.tv_compression_status);
		assertEquals("Video compression canceled. Tap to restart.", status.getText().toString());
		status.performClick();
		waitUntil(doneItem(controller.get())::isEnabled, 30000);
	}

	@Test
	public void aFileTheServiceCannotCompressShowsTheFailureAndCannotBePosted() throws Exception {
		signUp();
		File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.mp4");
		Files.write(video.toPath(), "not a video".getBytes());
		CreatePostActivity create = upload(video).get();
		TextView status = create.findViewById(R.id.tv_compression_status);
		waitUntil(() -> status.getText().toString().equals("Video compression failed"), 20000);
		assertFalse(doneItem(create).isEnabled());
		NotificationManager notifications = (NotificationManager) create.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Video compression failed", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
	}
}
