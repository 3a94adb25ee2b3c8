/*
 * Loads an image file off the UI thread and shows it in a CropImageView. The constructor fixes the
 * target size and options; doInBackground decodes a sampled bitmap, either as is (also reading
 * EXIF) or made square; onPostExecute hands it to the view, applies the aspect-ratio options and
 * fades the view in. In square mode with a context, BitmapUtility.createOverlay centres the image
 * over a blurred copy stretched to the square. Without a context, or if that decode yields null,
 * createSquaredBitmap pads it with transparency instead.
 */
package com.quaratec.utility.optics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.quaratec.utility.Dlog;
import com.quaratec.utility.optics.mediapicker.MediaOptions;
import com.quaratec.utility.optics.mediapicker.utils.MediaUtils;
import com.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class CropImageViewBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_CLASS = false; // only enable for debugging class
    public static final String CLASS_NAME = CropImageViewBitmapWorkerTask.class.getSimpleName();

    /**
     * Held weakly so the pending task does not keep the view alive; onPostExecute checks get() for
     * null before touching it.
     */
    private WeakReference<CropImageView> imageViewReference;
    private MediaOptions mMediaOptions = null;
    private boolean createSquareBitmap;
    private int mDesiredImageWidth = 0, mDesiredImageHeight = 0;
    /**
     * Only set in the non-square path, on the background thread, and read in onPostExecute to pass
     * orientation to the view; it stays null for square bitmaps.
     */
    private ExifInterface mExif = null;
    private Context mContext = null;

    public CropImageViewBitmapWorkerTask(Context context,
                                         CropImageView imageView,
                                         int desiredWidth,
                                         int desiredHeight,
                                         MediaOptions mediaOptions,
                                         boolean createSquareBitmap) {

        mContext = context;
        imageViewReference = new WeakReference<>(imageView);
        // A desired size of 0 falls back to the view's current size, which is itself 0 if the view
        // has not been laid out yet.
        mDesiredImageWidth = desiredWidth == 0 ? imageView.getWidth() : desiredWidth;
        mDesiredImageHeight = desiredHeight == 0 ? imageView.getHeight() :
                desiredHeight;

        mMediaOptions = mediaOptions;
        this.createSquareBitmap = createSquareBitmap;
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        // Only the first path is used, so execute must be given at least one argument.
        String filePath = params[0];
        if (!createSquareBitmap) {
            try {
                // EXIF is read before decoding, so if the decode then fails mExif is set but null
                // is returned, and onPostExecute ignores a null bitmap.
                mExif = new ExifInterface(filePath);

                return MediaUtils.decodeSampledBitmapFromFile
                        (filePath, mDesiredImageWidth, mDesiredImageHeight);
            } catch (IOException e) {
                Dlog.d(CLASS_NAME, "IOException:" + e.getMessage(), false);
            } catch (java.lang.OutOfMemoryError e) {   // catch all errors
                Dlog.d(CLASS_NAME, "OutOfMemoryError:" + e.getMessage(), false);
            } catch (Exception e) {   // catch all errors
                Dlog.d(CLASS_NAME, "Exception:" + e.getMessage(), false);
            }
        } else {

            if (mContext == null)
                return createSquaredBitmap(MediaUtils.decodeSampledBitmapFromFile
                        (filePath, mDesiredImageWidth, mDesiredImageHeight));

            Bitmap targetBitmapToOverlay = MediaUtils.decodeSampledBitmapFromFile
                    (filePath, mDesiredImageWidth, mDesiredImageHeight);

            if (targetBitmapToOverlay == null)
                return createSquaredBitmap(MediaUtils.decodeSampledBitmapFromFile
                        (filePath, mDesiredImageWidth, mDesiredImageHeight));

            // The square side is the longer edge, e.g. an 800x600 bitmap gives an 800x800 output
            // with the original centred at (0, 100).
            int size = Math.max(targetBitmapToOverlay.getWidth(), targetBitmapToOverlay.getHeight());
            try {
                return BitmapUtility.createOverlay(targetBitmapToOverlay, size, size, mContext);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {

        if (imageViewReference != null && bitmap != null) {

            final CropImageView cropImageView = imageViewReference.get();

            if (cropImageView != null) {

                // Hidden until the fade begins; onAnimationStart makes it visible again so the
                // image does not flash in at full opacity.
                cropImageView.setVisibility(View.INVISIBLE);

                try {
                    if (mExif != null)
                        cropImageView.setImageBitmap(bitmap, mExif);
                    else
                        cropImageView.setImageBitmap(bitmap);

                } catch (java.lang.OutOfMemoryError e) {
                    Dlog.e(CLASS_NAME + ".onPostExecute()", "Exception: " + e.getMessage(), false);
                } catch (Exception e) {
                    Dlog.e(CLASS_NAME + ".onPostExecute()", "Exception: " + e.getMessage(), false);
                }

                if (mMediaOptions != null) {
                    cropImageView.setAspectRatio(mMediaOptions.getAspectX(), mMediaOptions.getAspectY());
                    // The fixed-ratio flag is posted 500 ms later on the view's queue, so it runs
                    // after setImageBitmap and setAspectRatio have been applied.
                    cropImageView.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    cropImageView.setFixedAspectRatio(mMediaOptions
                                            .isFixAspectRatio());
                                }

                            }, 500

                    );
                }

                Animation fade = new AlphaAnimation(0.0f, 1.0f);
                fade.setDuration(500);
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cropImageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                cropImageView.startAnimation(fade);
            }
        }
    }

    // create same size square bitmap
    private static Bitmap createSquaredBitmap(Bitmap srcBmp) {
        Bitmap dstBmp = null;
        if (srcBmp != null) {
            // Pads to the longer edge, e.g. 600x800 becomes 800x800 with the source drawn at (100,
            // 0); the source is recycled afterwards, so callers must not use it again.
            int dim = Math.max(srcBmp.getWidth(), srcBmp.getHeight());
            dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(dstBmp);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawBitmap(srcBmp, (dim - srcBmp.getWidth()) / 2, (dim - srcBmp.getHeight()) / 2, null);
            srcBmp.recycle();
        }

        return dstBmp;

    }

}
