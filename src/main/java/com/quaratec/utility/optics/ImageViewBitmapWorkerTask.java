package com.quaratec.utility.optics;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Loads an image file into an ImageView off the main thread.
 */
public abstract class ImageViewBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
}
