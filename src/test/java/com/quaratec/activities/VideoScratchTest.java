package com.quaratec.activities;

import android.app.Activity;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseQuery;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.utility.Utils;
import com.quaratec.widget.SocialMediaView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoScratchTest extends AppHost {

	/** Records a short clip as the camera would, and lets the device's decoder give its frames. */
	static void record(File file) throws Exception {
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=10",
				"-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		decodes(file);
	}

	static void decodes(File file) {
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		for (String path : new String[] {file.getPath(), file.getAbsolutePath()}) {
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
			for (long t : new long[] {-1, 0, 1, 1000000})
				ShadowMediaMetadataRetriever.addFrame(path, t, frame);
		}
	}

	@Test
	public void aVideoTakenWithTheCameraIsCompressedPostedAndPlaysInTheHomeFeed() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		User me = CreatePostActivityTest.signUp();
		Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
		Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		home.findViewById(R.id.home_main_fab_post_media).performClick();
		idle();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		Activity picker = start(pick.intent);
		ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		record(new File(picker.getExternalFilesDir(Environment.DIRECTORY_MOVIES), output.getLastPathSegment()));
		shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
		shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		ShadowActivity.IntentForResult post = shadowOf(home).getNextStartedActivityForResult();
		Activity create = start(post.intent);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		MenuItem done = ((Toolbar) create.findViewById(R.id.create_post_activity_toolbar)).getMenu().findItem(R.id.menuDone);
		waitUntil(done::isEnabled, 30000);
		File[] compressed = create.getCacheDir().listFiles((dir, name) -> name.startsWith("compressed_"));
		System.out.println("DBG compressed " + java.util.Arrays.toString(compressed));
		for (File f : compressed) decodes(f);
		((EditText) create.findViewById(R.id.share_activity_et_caption)).setText("#waves at dusk");
		((Toolbar) create.findViewById(R.id.create_post_activity_toolbar)).getMenu().performIdentifierAction(R.id.menuDone, 0);
		waitUntil(create::isFinishing, 10000);
		Media media = ParseQuery.getQuery(Media.class).whereEqualTo("fromUser", me).getFirst();
		System.out.println("DBG media " + media.getType() + " " + media.getFile() + " " + media.getThumbnail() + " " + media.getMedium());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getFile().getUrl()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		shadowOf(home).receiveResult(post.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		RecyclerView feed = home.findViewById(R.id.rv_home_feed);
		waitUntil(() -> {
			for (int i = 0; i < feed.getChildCount(); i++) {
				SocialMediaView view = feed.getChildAt(i).findViewById(R.id.media_post_item_smv_shared_media_item);
				if (view != null && view.getVideoView() != null && view.getVideoView().isPlaying())
					return true;
			}
			return false;
		}, 10000);
	}
}
