/*
 * End-to-end tests of posting. In the camera tests, a photo or video goes from home's post button
 * through the share screen to the backend and back into the home feed. Those tests take the intent
 * home launched for a result, build the share screen from it, and hand its result back to home.
 * The other tests build the share screen straight from a picked-video intent with upload, then
 * drive the activity lifecycle to see how video compression reacts to pausing, leaving and a file
 * it cannot read. doneItem gives the toolbar's Done item, which the tests wait to see enabled or
 * check is disabled after a failure.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.style.ClickableSpan;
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
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.widget.SocialMediaView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class CreatePostActivityTest extends AppHost {

	@Test
	public void aPhotoTakenWithTheCameraIsCroppedCaptionedAndPostedAndTheHomeFeedShowsIt() throws Exception {
		User me = signUp();
		Activity home = home();
		RecyclerView feed = home.findViewById(R.id.rv_home_feed);
		home.findViewById(R.id.home_main_fab_post_media).performClick();
		takePhoto(home);
		ShadowActivity.IntentForResult post = shadowOf(home).getNextStartedActivityForResult();
		// Builds the share screen from exactly the intent home launched, so it gets the extras the
		// camera flow produced.
		Activity create = focused(CreatePostActivity.class, post.intent);
		EditText caption = create.findViewById(R.id.share_activity_et_caption);
		// Focus moves from the caption to the location field before the span check. The check
		// covers characters 0 to 7, which is #sunset.
		caption.requestFocus();
		caption.setText("#sunset over the bay");
		((EditText) create.findViewById(R.id.share_activity_et_location)).setText("Lisbon");
		create.findViewById(R.id.share_activity_et_location).requestFocus();
		assertEquals(1, caption.getText().getSpans(0, 7, ClickableSpan.class).length);
		done(create, R.id.create_post_activity_toolbar);
		waitUntil(create::isFinishing, 10000);
		// Hands the share screen's result back to home, after which the feed is expected to show
		// the new post.
		returnResult(create, home);
		waitUntil(() -> feed.getAdapter().getItemCount() == 1, 10000);
		assertEquals("#sunset over the bay", text(row(feed, 0), R.id.media_post_item_tv_caption));
		// The first Media stored for this user must carry the location and both image sizes.
		Media media = ParseQuery.getQuery(Media.class).whereEqualTo("fromUser", me).getFirst();
		assertEquals("Lisbon", media.getLocality());
		assertNotNull(media.getHiRes());
		assertNotNull(media.getThumbnail());
	}

	/** The share screen as the home screen starts it for a picked video, after the user chose to upload it. */
	private static ActivityController<CreatePostActivity> upload(File video) {
		// The picked file travels as a MediaItem under extra_media_selected.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatePostActivity.class).putExtra("extra_media_selected", new MediaItem(2, Uri.fromFile(video)));
		// After setup and window focus, the latest dialog is the upload choice. Tapping its
		// positive button starts compression, and the controller is returned for lifecycle steps.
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
		Activity home = home();
		home.findViewById(R.id.home_main_fab_post_media).performClick();
		takeVideo(home);
		ShadowActivity.IntentForResult post = shadowOf(home).getNextStartedActivityForResult();
		Activity create = focused(CreatePostActivity.class, post.intent);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// The positive button above answers the upload prompt. decodes gives the compressed file,
		// whose length must later equal the stored video's bytes.
		File compressed = decodes(create);
		// Done becomes enabled only after compression, hence the longer wait.
		waitUntil(doneItem(create)::isEnabled, 30000);
		((EditText) create.findViewById(R.id.share_activity_et_caption)).setText("#waves at dusk");
		done(create, R.id.create_post_activity_toolbar);
		waitUntil(create::isFinishing, 10000);
		ParseQuery<Media> mine = ParseQuery.getQuery(Media.class).whereEqualTo("fromUser", me);
		// The save runs after the screen has finished, so the test waits for a Media row to
		// appear.
		waitUntil(() -> mine.count() > 0, 20000);
		Media media = mine.getFirst();
		assertEquals("video", media.getType());
		assertEquals(compressed.length(), media.getFile().getData().length);
		assertNotNull(media.getMedium());
		assertNotNull(media.getThumbnail());
		// The device's player plays the posted file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getFile().getUrl()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The result goes back to home only after the player info is registered, so the feed's
		// video can play.
		returnResult(create, home);
		RecyclerView feed = home.findViewById(R.id.rv_home_feed);
		// The holder at position 0 may not exist until the feed lays out, so it is checked before
		// its video view is read.
		waitUntil(() -> feed.findViewHolderForAdapterPosition(0) != null
				&& ((SocialMediaView) feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.media_post_item_smv_shared_media_item)).isVideoPlaying(), 10000);
	}

	@Test
	public void aTransferPausedWhileTheScreenIsCoveredGoesOnWhenItReturns() throws Exception {
		signUp();
		ActivityController<CreatePostActivity> controller = upload(record(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4")));
		controller.pause();
		Thread.sleep(2000);
		// While the screen is paused, no compressed_ file appears in the cache, so the transfer is
		// held.
		assertEquals(0, controller.get().getCacheDir().listFiles((dir, name) -> name.startsWith("compressed_")).length);
		controller.resume();
		// Resuming lets the work go on until Done is enabled.
		waitUntil(doneItem(controller.get())::isEnabled, 30000);
	}

	@Test
	public void leavingTheScreenCancelsTheCompressionAndATapRestartsIt() throws Exception {
		signUp();
		ActivityController<CreatePostActivity> controller = upload(record(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4")));
		// A full stop and restart cancels the work, whereas pause alone only holds it, and the
		// status line then offers a tap to restart.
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
		// Plain text bytes under a .mp4 name make a file the compressor cannot decode.
		Files.write(video.toPath(), "not a video".getBytes());
		CreatePostActivity create = upload(video).get();
		TextView status = create.findViewById(R.id.tv_compression_status);
		waitUntil(() -> status.getText().toString().equals("Video compression failed"), 20000);
		assertFalse(doneItem(create).isEnabled());
		NotificationManager notifications = (NotificationManager) create.getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure also posts a notification. The first one posted carries the same text.
		assertEquals("Video compression failed", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
	}
}
