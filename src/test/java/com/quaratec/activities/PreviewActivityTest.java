/*
 * Checks the photo step of posting. A picked 900 by 600 JPEG, confirmed with Done on the preview
 * screen, must be saved at Media.PHOTO_SIZE_FILE dimensions and forwarded to the create-post
 * screen. That screen must show it and enable Done. ShadowGPUImage is installed through @Config so
 * the GPU image code can run under Robolectric.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.widget.Toolbar;

import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.objects.MediaSpec;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.widget.SocialMediaView;
import com.quaratec.utility.optics.ShadowGPUImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowGPUImage.class)
public class PreviewActivityTest extends AppHost {

	@Test
	public void thePositionedPhotoIsSavedAsASquareAndArrivesOnTheShareScreen() throws Exception {
		File jpg = File.createTempFile("pick", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		jpeg(jpg, 900, 600);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("media", new MediaSpec(1, jpg.getPath()));
		Activity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
		// A second of idling lets the preview load the image before Done is pressed.
		idleFor(1000);
		shadowOf(preview).clickMenuItem(R.id.menuDone);
		Intent next = shadowOf(preview).getNextStartedActivity();
		String saved = ((MediaItem) next.getParcelableExtra("extra_media_selected")).getPathCropped(preview);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// With inJustDecodeBounds only the width and height are read; no pixels are decoded and no
		// bitmap is returned.
		BitmapFactory.decodeFile(saved, size);
		assertEquals(Media.PHOTO_SIZE_FILE.x, size.outWidth);
		assertEquals(Media.PHOTO_SIZE_FILE.y, size.outHeight);
		Activity create = focused(CreatePostActivity.class, next);
		// The create screen must be in photo mode and show the very file that was saved.
		assertEquals("SHARE PHOTO", ((Toolbar) create.findViewById(R.id.create_post_activity_toolbar)).getTitle().toString());
		assertEquals(saved, ((SocialMediaView) create.findViewById(R.id.share_activity_smv_all_media_view)).getImagePath());
		assertTrue(((Toolbar) create.findViewById(R.id.create_post_activity_toolbar)).getMenu().findItem(R.id.menuDone).isEnabled());
	}
}
