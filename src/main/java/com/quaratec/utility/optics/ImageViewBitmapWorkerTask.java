package com.quaratec.utility.optics;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes an image file off the main thread, sampled down to about the desired size, and shows it
 * in an ImageView. The view is held weakly so a pending task does not keep it alive.
 */
public class ImageViewBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

	private WeakReference<ImageView> imageViewReference;
	private int mDesiredImageWidth, mDesiredImageHeight;

	public ImageViewBitmapWorkerTask(ImageView imageView, int desiredWidth, int desiredHeight) {
		imageViewReference = new WeakReference<>(imageView);
		mDesiredImageWidth = desiredWidth;
		mDesiredImageHeight = desiredHeight;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return FileUtils.decodeSampledBitmapFromFile(params[0], mDesiredImageWidth, mDesiredImageHeight);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = imageViewReference.get();
		if (imageView != null && bitmap != null)
			imageView.setImageBitmap(bitmap);
	}
}
