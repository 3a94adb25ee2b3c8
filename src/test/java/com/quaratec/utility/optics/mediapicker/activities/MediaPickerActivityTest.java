/*
 * Runs the media picker with the request code that chooses its source: 998 picks a photo from the
 * gallery, 996 a video and 999 opens the camera. `ShadowGPUImage` stands in for GPUImage so
 * filtering returns the unfiltered picture. `choose` checks the gallery intent the picker started
 * and answers it with the chosen file. The picker then either crops a photo and returns it,
 * returns a video as chosen, or ends with RESULT_CANCELED when backed out of.
 */
package com.quaratec.utility.optics.mediapicker.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.utility.optics.ShadowGPUImage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowGPUImage.class)
public class MediaPickerActivityTest extends AppHost {

	private static MediaPickerActivity picker(int requestCode) throws Exception {
		// The picker reads its source from the "request_code" extra.
		return (MediaPickerActivity) start(new Intent(RuntimeEnvironment.getApplication(), MediaPickerActivity.class).putExtra("request_code", requestCode));
	}

	/** The gallery hands back the file the user chose. */
	private static void choose(Activity picker, String action, Uri from, Uri chosen) {
		ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(action, gallery.intent.getAction());
		assertEquals(from, gallery.intent.getData());
		// Answering with RESULT_OK and the chosen Uri as data is what a gallery app hands back.
		shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(chosen));
	}

	@Test
	public void theGalleryHandsBackAPhotoCroppedSquareAndAVideoAsChosen() throws Exception {
		File jpg = File.createTempFile("gallery", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		// A 900x600 picture is not square, so an equal-sided result proves the square crop was
		// applied.
		jpeg(jpg, 900, 600);
		MediaPickerActivity picker = picker(998);
		choose(picker, Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.fromFile(jpg));
		waitUntil(() -> cropShown(picker), 10000);
		picker.findViewById(R.id.toggleCropSquare).performClick();
		// Toggling square crop swaps in `PhotoCropNewFragment`; waiting for both the fragment and
		// the crop view keeps the save tap from reaching the old fragment.
		waitUntil(() -> picker.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoCropNewFragment && cropShown(picker), 10000);
		idleFor(1000);
		picker.findViewById(R.id.save).performClick();
		// Saving runs in the background, so this waits until the picker is finishing before
		// reading its result.
		waitUntil(picker::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		MediaItem photo = MediaPickerActivity.getMediaItemSelected(shadowOf(picker).getResultIntent()).get(0);
		assertTrue(photo.isPhoto());
		// The original path is kept alongside the cropped copy.
		assertEquals(jpg.getPath(), photo.getPathOrigin(picker));
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Bounds-only decoding reads the cropped file's width and height without loading its
		// pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getPathCropped(picker), size);
		assertEquals(size.outWidth, size.outHeight);

		Activity videoPicker = picker(996);
		// No file is written for the clip: the video result carries the chosen Uri as it is, and
		// the asserts follow `choose` with no wait.
		Uri clip = Uri.fromFile(new File(jpg.getParent(), "clip.mp4"));
		choose(videoPicker, Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip);
		MediaItem video = MediaPickerActivity.getMediaItemSelected(shadowOf(videoPicker).getResultIntent()).get(0);
		assertTrue(video.isVideo());
		assertEquals(clip, video.getUriOrigin());
	}

	@Test
	public void backingOutOfTheCameraOrTheCropEndsThePickerCancelled() throws Exception {
		Activity camera = picker(999);
		// The camera picker starts its capture intent as soon as it opens.
		ShadowActivity.IntentForResult shot = shadowOf(camera).getNextStartedActivityForResult();
		shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());

		File jpg = File.createTempFile("gallery", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		// A square 300x300 picture still goes through the crop screen, which the cancel tap then
		// backs out of.
		jpeg(jpg, 300, 300);
		Activity gallery = picker(998);
		choose(gallery, Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.fromFile(jpg));
		waitUntil(() -> cropShown(gallery), 10000);
		gallery.findViewById(R.id.cancel).performClick();
		idle();
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
	}
}
