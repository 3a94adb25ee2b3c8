/*
 * Tests the frame strip of the video filter screen. A recorded clip whose duration and frames are
 * registered on Robolectric's metadata retriever yields one thumbnail per whole second, each saved
 * to a file. Tapping a frame marks it by widening it.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaratec.AppHost;
import com.quaratec.utility.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class EditVideoFilterActivityTest extends AppHost {

	@Test
	public void theFramesOfAVideoFillTheStripAndTheTappedFrameIsMarked() throws Exception {
		File video = record(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"));
		// The device's decoder: a 3.5 s clip, one frame taken at each whole second.
		ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3500");
		for (int s = 1; s <= 3; s++)
			ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), s * 1000000L, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
		Activity screen = start(new Intent(RuntimeEnvironment.getApplication(), EditVideoFilterActivity.class).putExtra("videoPath", video.getAbsolutePath()));
		// imageListWithPath is a static list of the saved frame files. The view with id 2 is also
		// awaited, because the strip is reached as its parent.
		waitUntil(() -> EditVideoFilterActivity.imageListWithPath != null && screen.findViewById(2) != null, 10000);
		LinearLayout strip = (LinearLayout) screen.findViewById(2).getParent();
		// A 3500 ms clip with frames at 1, 2 and 3 s gives three views. A fourth second would lie
		// past the end.
		assertEquals(3, strip.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertTrue(EditVideoFilterActivity.imageListWithPath.get(i).isFile());
			assertNotNull(((ImageView) strip.getChildAt(i)).getDrawable());
		}
		// A marked frame is 100 px wider than the dpToPx(100) width of the rest. Frame 0 starts
		// marked, and tapping frame 2 moves the mark there.
		int plain = Utils.dpToPx(100), marked = plain + 100;
		assertEquals(marked, strip.getChildAt(0).getLayoutParams().width);
		strip.getChildAt(2).performClick();
		assertEquals(plain, strip.getChildAt(0).getLayoutParams().width);
		assertEquals(marked, strip.getChildAt(2).getLayoutParams().width);
	}
}
