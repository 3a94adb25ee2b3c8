package com.quaratec.utility.optics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Static helpers for decoding, orienting, cropping, scaling and saving bitmaps. Each transform
 * returns a new bitmap and never recycles its input.
 */
public class BitmapUtility {

	public static final int PHOTO_SIZE_TRIMMED = 1080;
	public static final int MEDIUM_THUMBNAIL_SIZE = 320;
	private static final int COMPRESSION_QUALITY = 60;

	private static final String TAG = "BitmapUtility";

	/**
	 * Creates the overlay.
	 *
	 * @param overlay the image file path of the overlay
	 * @param width   desired image width
	 * @param height  desired image height
	 * @param context
	 * @return the overlay bitmap
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static Bitmap createOverlay(String overlay, int width, int height, Context context) throws IOException {

		Log.v(TAG, "createOverlay: size = " + width + "x" + height + ", overlay = " +
				overlay);

		Bitmap bmOverlay = decodeNormalized(overlay);

		return createOverlay(bmOverlay, width, height, context);
	}


	/**
	 * Creates the overlay.
	 *
	 * @param bmOverlay the overlay bitmap
	 * @param width     desired image width
	 * @param height    desired image height
	 * @param context   the context
	 * @return the overlay bitmap
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static Bitmap createOverlay(Bitmap bmOverlay, int width, int height, Context
			context) throws IOException {

		int overlapBitmapWidth = bmOverlay.getWidth();
		int overlapBitmapHeight = bmOverlay.getHeight();


		Log.v(TAG, "createOverlay: overlay = " + overlapBitmapWidth + "x" + overlapBitmapHeight
				+ ", output = " +
				width + "x" + height);

		Bitmap bmTemp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmTemp);

		// Centres the overlay at its own size without scaling it. For a 1080x1080 output and a
		// 1080x720 overlay, it spans (0,180) to (1080,900). If the overlay is larger than the
		// output, the start goes negative and the canvas clips the edges.
		int startWidth = (width / 2) - (overlapBitmapWidth / 2);
		int endWidth = startWidth + overlapBitmapWidth;
		int startHeight = (height / 2) - (overlapBitmapHeight / 2);
		int endHeight = startHeight + overlapBitmapHeight;

		// The background is blurred at half size to cut the blur cost. The stretch back to full
		// size below softens it further.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmOverlay, overlapBitmapWidth / 2,
				overlapBitmapHeight / 2, true);
		Bitmap scaledDownBlurredBitmap = fastblur(scaledBitmap, context, 10);

		// Usefull for anti aliased bitmaps
		Paint filterPaint = new Paint();
		filterPaint.setFilterBitmap(true);

		// Set about 30% translucency for the blurred background
		filterPaint.setAlpha(180);

		// Draw blurred bitmap
		// As the scaled down blurred bitmap is drawn here, the image is scaled up by the OS
		// completing the effect.
		canvas.drawBitmap(scaledDownBlurredBitmap,
				new Rect(0, 0, scaledDownBlurredBitmap.getWidth(), scaledDownBlurredBitmap.getHeight()),
				new Rect(0, 0, bmTemp.getWidth(), bmTemp.getHeight()), filterPaint);

		// Draw overlay bitmap
		canvas.drawBitmap(bmOverlay, new Rect(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight
				()), new Rect(startWidth, startHeight, endWidth, endHeight), new Paint
				(Paint.FILTER_BITMAP_FLAG));

		return bmTemp;
	}

	/**
	 * Gets the Bitmap from Drawable.
	 *
	 * @param context    the context
	 * @param drawableId the drawable id
	 * @return the bitmap from drawable
	 */
	public static Bitmap getBitmapFromDrawable(Context context, int drawableId) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);

		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		} else {
			return getBitmapFromDrawable(drawable);
		}
	}

	/**
	 * Gets the bitmap from Drawable.
	 *
	 * @param drawable the drawable
	 * @return the bitmap from drawable
	 */
	public static Bitmap getBitmapFromDrawable(Drawable drawable) {
		// Drawables without an intrinsic size report -1, which createBitmap rejects.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
				.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Saves bitmap in JPEG format with the compression quality
	 *
	 * @param bmImage       the bitmap to be saved
	 * @param fileName      the file to be saved
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void saveJPEG(Bitmap bmImage, File fileName) throws IOException {
		Log.v(TAG, "saveJPEG: " + fileName.getAbsolutePath());

		FileOutputStream fos = new FileOutputStream(fileName);
		// Quality is 0 to 100; 60 trades detail for smaller files.
		bmImage.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, fos);

		fos.flush();
		fos.close();
	}

	/**
	 * Save image in app cache.
	 *
	 * @param context   the context
	 * @param bmImage   the bitmap to be written
	 * @return the file object, or null if saving failed
	 */
	public static File saveJPEGInAppCache(Context context, Bitmap bmImage) {
		Log.d(TAG, "saveImageInAppCache: ");
		File fileName = null;
		try {
			// createTempFile gives each call a unique name in the cache dir. On any IOException,
			// null is returned.
			fileName = File.createTempFile("camo_filter", ".jpg", context.getCacheDir());
			saveJPEG(bmImage, fileName);

		} catch (IOException e) {
			Log.e(TAG, "saveImageInAppCache: Error while saving bitmap in => " + context
					.getCacheDir()
					.getAbsolutePath());
			fileName = null;
		}

		return fileName;
	}



	/**
	 * Gets the dimension of the bitmap.
	 *
	 * @param  fileName the absolute path of the bitmap
	 * @return the dimensions of the bitmap
	 */
	public static Point decodeSize(String fileName) {
		Log.v(TAG, "decodeSize: " + fileName);
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Only the header is read, so no pixels are allocated. On a decoding error, BitmapFactory
		// reports -1 for both sizes.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);

		return new Point(options.outWidth, options.outHeight);
	}

	/**
	 * Calculates sample size in powers of 2.
	 *
	 * @param options the BitmapFactory options
	 * @param width   the desired width
	 * @param height  the desired height
	 * @return int the sample size
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
		return calculateInSampleSize(options.outWidth, options.outHeight, width, height);
	}

	/**
	 * Calculates sample size in powers of 2.
	 *
	 * @param originalWidth  the original width
	 * @param originalHeight the original height
	 * @param desiredWidth   the desired width
	 * @param desiredHeight  the desired height
	 * @return the sample size
	 */
	public static int calculateInSampleSize(int originalWidth, int originalHeight, int
			desiredWidth, int desiredHeight) {

		Log.v(TAG, "calculateInSampleSize: original = " + originalWidth + "x" + originalHeight +
				", required = " + desiredWidth + "x" + desiredHeight);
		int inSampleSize = 1;

		// Steps are only taken while both halved sides stay above the desired size, so the sampled
		// image stays at least as large as requested on both sides. For 4000x3000 to 1080x1080,
		// the halves are 2000x1500: 1 doubles to 2, then 2000/2 = 1000 stops the loop, so the
		// result is 2 (2000x1500). If only one side exceeds the target, the result stays 1.
		if (originalHeight > desiredHeight || originalWidth > desiredWidth) {

			int halfHeight = originalHeight / 2;
			int halfWidth = originalWidth / 2;

			while ((halfHeight / inSampleSize) > desiredHeight && (halfWidth / inSampleSize) >
					desiredWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Rectifies the Bitmaps orientation to be canonical.
	 * Mostly used in case of Bitmap created using Camera (jpg)
	 *
	 * @param fileName the absolute path of the bitmap file
	 * @return The Bitmap in canonical format
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static Bitmap decodeNormalized(String fileName) throws IOException {
		Log.v(TAG, "decodeNormalized: " + fileName);
		float rotation = 0;
		Bitmap bitmap = BitmapFactory.decodeFile(fileName);

		switch (getOrientation(fileName)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
		}

		Log.v(TAG, "decodeNormalized: rotation = " + rotation);

		if (rotation > 0) {
			bitmap = rotate(bitmap, rotation);
		}

		return bitmap;
	}

	/**
	 * Rectifies the Bitmaps orientation to be canonical and resizes it to
	 * the given width and height.
	 * Mostly used in case of Bitmap created using Camera (jpg)
	 *
	 * @param fileName      the absolute path of the bitmap file
	 * @param options       the options for BitmapFactory
	 * @param desiredWidth  the desired width
	 * @param desiredHeight the desired height
	 * @return The Bitmap in canonical format
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static Bitmap decodeNormalized(String fileName, BitmapFactory.Options
			options, int desiredWidth, int desiredHeight) throws IOException {
		Log.v(TAG, "decodeNormalized: " + fileName + ", sample = " +
				options.inSampleSize + ", width = " + desiredWidth + ", height = " +
				desiredHeight);

		float rotation = 0;
		int width = desiredWidth, height = desiredHeight;
		Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);

		// Only the three pure rotations are corrected; mirrored or transposed EXIF values leave
		// the bitmap as decoded.
		switch (getOrientation(fileName)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				// After a quarter turn the target is swapped, so the result is desiredHeight wide
				// and desiredWidth tall.
				width = desiredHeight;
				height = desiredWidth;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				width = desiredHeight;
				height = desiredWidth;
				break;

		}

		Log.v(TAG, "decodeNormalized: rotation = " + rotation + ", width = " + width
				+ ", height = " + height);

		if (rotation > 0) {
			bitmap = rotate(bitmap, rotation);
		}

		// The rotated bitmap is stretched to exactly width x height, so the aspect ratio is not
		// preserved.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Gets the exif orientation.
	 *
	 * @param fileName the absolute path of the bitmap file
	 * @return the orientation attribute of Exif data
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static int getOrientation(String fileName) throws IOException {
		int orientation = ExifInterface.ORIENTATION_NORMAL;

		// A null path skips EXIF reading and counts as ORIENTATION_NORMAL. A file without the tag
		// also yields NORMAL.
		if (fileName != null) {
			ExifInterface exif = new ExifInterface(fileName);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		}

		Log.v(TAG, "getOrientation: " + fileName + ", orientation = " + orientation);

		return orientation;
	}

	/**
	 * Rotates the Bitmap by the specified rotation angle.
	 *
	 * @param bitmap   the bitmap to be rotated
	 * @param rotation the angle by which to rotate
	 * @return the Bitmap rotated by the given angle
	 */
	public static Bitmap rotate(Bitmap bitmap, float rotation) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
				.getHeight(), matrix, true);
	}

	/**
	 * Crop image around coordinates and given size.
	 *
	 * @param bitmap the bitmap from which to crop
	 * @param x      the x coordinate
	 * @param y      the y coordinate
	 * @param size   the size of the crop
	 * @return the Bitmap of the cropped image
	 */
	public static Bitmap applyRegionOfInterest(Bitmap bitmap, int x, int y, int size) {
		// If the square would run past the right or bottom edge, that origin falls back to 0
		// instead of clamping. For example, x=500, size=1080 on a 1440-wide bitmap starts at x=0.
		// The size must not exceed either side of the bitmap.
		return Bitmap.createBitmap(
				bitmap,
				(x + size) > bitmap.getWidth() ? 0 : x,
				(y + size) > bitmap.getHeight() ? 0 : y,
				size,
				size
		);
	}

	/**
	 * Mirror's the Bitmap in vertical direction.
	 *
	 * @param src      the source bitmap to be mirrored
	 * @param rotation the angle of rotaion
	 * @return the mirrored Bitmap (inverted around vertical axis)
	 */
	public static Bitmap getMirrorBitmap(Bitmap src, float rotation) {

		Matrix matrix = new Matrix();

		Matrix flipMatrix = new Matrix();
		// Row-major 3x3 matrix that negates x, which mirrors the image around the vertical axis.
		// It is applied after the rotation.
		flipMatrix.setValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1});
		matrix.postConcat(flipMatrix);

		Bitmap rotatedBitmap = rotate(src, rotation);

		return Bitmap.createBitmap(
				rotatedBitmap,
				0,
				0,
				rotatedBitmap.getWidth(),
				rotatedBitmap.getHeight(),
				matrix,
				true
		);
	}

	/**
	 * Resize the image bitmap in relation to the display dimension
	 * in order to prevent distorted bitmap
	 *
	 * @param display  the default display
	 * @param fileName the filename of the bitmap
	 * @return scaled down size point
	 */
	public static Point getScaledDownSize(Display display, String fileName) {
		// Infinity marks an axis that already fits the display, so the other axis's ratio wins. If
		// both are infinite, the bitmap keeps its size.
		double wRatio = Double.POSITIVE_INFINITY, hRatio = Double.POSITIVE_INFINITY;
		Point scaledDownSize = new Point();
		Point displaySize = new Point();
		Point bitmapSize = decodeSize(fileName);

		display.getSize(displaySize);

		Log.v(TAG, "getScaledDownSize: display = " + displaySize.x + "x" + displaySize.y + ", bitmap = " + bitmapSize.x + "x" + bitmapSize.y);
		if (displaySize.x < bitmapSize.x) {
			wRatio = ((double) displaySize.x / (double) bitmapSize.x);
		}

		if (displaySize.y < bitmapSize.y) {
			hRatio = ((double) displaySize.y / (double) bitmapSize.y);
		}

		if (wRatio == Double.POSITIVE_INFINITY && hRatio == Double.POSITIVE_INFINITY) {
			scaledDownSize.x = bitmapSize.x;
			scaledDownSize.y = bitmapSize.y;
		} else if (wRatio <= hRatio) {
			scaledDownSize.x = displaySize.x;
			scaledDownSize.y = (int) (wRatio * bitmapSize.y);
		} else {
			scaledDownSize.x = (int) (hRatio * bitmapSize.x);
			scaledDownSize.y = displaySize.y;
		}

		Log.v(TAG, "getScaledDownSize: scaledDownSize = " + scaledDownSize.x + "x" + scaledDownSize.y);
		return scaledDownSize;
	}

	/**
	 * Resize the image bitmap in relation to the specified width and height
	 * in order to prevent distorted bitmap
	 *
	 * @param fileName      the filename of the bitmap
	 * @param desiredWidth  the desired/required width
	 * @param desiredHeight the desired/required height
	 * @return scaled down size of bitmap
	 */
	public static Point getScaledDownSize(String fileName, int desiredWidth, int desiredHeight) {
		Point scaledDownSize;
		Point displaySize = new Point(desiredWidth, desiredHeight);
		Point bitmapSize = decodeSize(fileName);

		Log.v(TAG, "getScaledDownSize: display = " + displaySize.x + "x" + displaySize.y + ", bitmap = " + bitmapSize.x + "x" + bitmapSize.y);
		// The longer side takes the desired length and the other keeps the aspect ratio. For
		// example, 3000x4000 with 1080x1080 gives 810x1080. A square bitmap returns the desired
		// size as is.
		if (bitmapSize.y > bitmapSize.x) {
			scaledDownSize = new Point((int) (displaySize.y * ((float) bitmapSize.x / (float) bitmapSize.y)), displaySize.y);
		} else if (bitmapSize.x > bitmapSize.y) {
			scaledDownSize = new Point(displaySize.x, (int) (displaySize.x * ((float) bitmapSize.y / (float) bitmapSize.x)));
		} else {
			scaledDownSize = new Point(desiredWidth, desiredHeight);
		}

		return scaledDownSize;
	}


	/**
	 * Crop image about the center and fit it in the size of screen.
	 *
	 * @param imageFileName Image filename
	 * @param outputSize    Desired output size
	 * @param rotation      The rotation of the input image file
	 * @param appRotation   Identifies whether the app is in landscape or
	 *                      portrait mode
	 * @param frontCam      Identifies whether front or rear camera is used
	 * @return Bitmap of the cropped image
	 */
	public static Bitmap cropImage(
			String imageFileName,
			int outputSize,
			int rotation,
			int appRotation,
			Boolean frontCam
	) {
		Log.v(TAG, "cropImage: imageFilePath = " + imageFileName + ", displayOrientation = " +
				rotation);
		float rotateAngle = 0;

		Bitmap sampledBitmap = FileUtils.decodeSampledBitmapFromFile(
				imageFileName,
				outputSize,
				outputSize
		);
		Bitmap bitmapToCrop = null;
		Bitmap bitmapToMirror = null;

		Log.v(TAG, "cropImage: Sampled bitmap size = " + sampledBitmap.getWidth() + "x" +
				sampledBitmap.getHeight());

		int imageOriginX = 0;
		int imageOriginY = 0;
		// The crop is a square of the shorter sampled side. The offsets below pick which end of
		// the longer side it comes from.
		int size = Math.min(sampledBitmap.getWidth(), sampledBitmap.getHeight());

		int bitmapOrientation = ExifInterface.ORIENTATION_UNDEFINED;

		try {
			bitmapOrientation = getOrientation(imageFileName);
		} catch (IOException e) {
			Log.e(TAG, "cropImage: Error occurred while getting bitmap orientation of file " +
					"=> " + imageFileName);
		}

		switch (bitmapOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:

				Log.v(TAG, "cropImage: Bitmap orientation = ExifInterface.ORIENTATION_ROTATE_90");

				rotateAngle = 90;

				// Identify if the front or rear facing cam is used.
				// For front cams, crop image at the bottom of the Bitmap
				if (frontCam) {
					// Cater for mirroring. Calculate new imageOriginX and
					// imageOriginY to crop
					imageOriginY = Math.abs(sampledBitmap.getWidth() - sampledBitmap.getHeight());
				}
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:

				Log.v(TAG, "cropImage: Bitmap orientation = ExifInterface" +
						".ORIENTATION_ROTATE_180");

				rotateAngle = 180;

				// Cater for mirroring. Calculate new imageOriginX and
				// imageOriginY to crop
				imageOriginX = Math.abs(sampledBitmap.getWidth() - sampledBitmap.getHeight());
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:

				Log.v(TAG, "cropImage: Bitmap orientation = ExifInterface" +
						".ORIENTATION_ROTATE_270");

				rotateAngle = 270;

				if (!frontCam) {
					// Cater for mirroring. Calculate new imageOriginX and
					// imageOriginY to crop
					imageOriginY = Math.abs(sampledBitmap.getWidth() - sampledBitmap.getHeight());
				}

				break;

			// Without EXIF data, the crop origin follows the rotation argument instead, and no
			// rotation is applied.
			case ExifInterface.ORIENTATION_UNDEFINED:

				Log.v(TAG, "cropImage: Bitmap orientation = ExifInterface" +
						".ORIENTATION_UNDEFINED");
				rotateAngle = 0;

				if (rotation == 90) {
					imageOriginX = Math.abs(sampledBitmap.getWidth() - sampledBitmap
							.getHeight());
				}

				if (rotation == 180) {
					imageOriginY = Math.abs(sampledBitmap.getWidth() - sampledBitmap
							.getHeight());
				}

				if (rotation == 270) {
					imageOriginX = 0;
					imageOriginY = 0;
				}
				break;

			case ExifInterface.ORIENTATION_NORMAL:
				Log.v(TAG, "cropImage: Bitmap orientation = ExifInterface" +
						".ORIENTATION_NORMAL");
				break;
		}

		Log.v(TAG, "cropImage: Crop Anchor at (x = " + imageOriginX + ", y = " + imageOriginY +
				"), regionOfInterestSize = " + size);
		Log.v(TAG, "cropImage: Image rotation angle = " + rotateAngle);

		if (!frontCam) {
			Log.v(TAG, "cropImage: Rear camera is used.");
			bitmapToCrop = rotate(
					sampledBitmap,
					rotateAngle
			);

			Log.v(
					TAG,
					"cropImage: rotated bitmap size = " + bitmapToCrop.getWidth() + "x" + bitmapToCrop
							.getHeight()
			);
		} else {
			Log.v(TAG, "cropImage: Front camera is used. Fetching mirror bitmap.");
			bitmapToMirror = getMirrorBitmap(
					sampledBitmap,
					rotateAngle
			);

			Log.v(
					TAG,
					"cropImage: Mirror bitmap size = " + bitmapToMirror.getWidth() + "x" + bitmapToMirror
							.getHeight()
			);
		}

		Bitmap roiBitmap = applyRegionOfInterest(
				(!frontCam) ? bitmapToCrop : bitmapToMirror,
				imageOriginX,
				imageOriginY,
				size
		);

		Log.v(TAG, "cropImage: roiBitmap size = " + roiBitmap.getWidth() + "x" + roiBitmap
				.getHeight());

		// Scaling without filtering; the square is stretched to outputSize in both directions.
		Bitmap scaledDownBitmap = Bitmap.createScaledBitmap(
				roiBitmap,
				outputSize,
				outputSize,
				false
		);

		Log.v(TAG, "cropImage: Scaled down bitmap size = " + scaledDownBitmap.getWidth() +
				"x" + scaledDownBitmap.getHeight());

		return scaledDownBitmap;
	}

	/**
	 * Runs the blur on the GPU through GPUImage and returns a new bitmap. The radius argument is
	 * not read.
	 */
	public static Bitmap fastblur(Bitmap sentBitmap, Context context, int radius) {
		GPUImage mGPUImage = new GPUImage(context);
		mGPUImage.setFilter(new GPUImageiOSBlurFilter());
		return mGPUImage.getBitmapWithFilterApplied(sentBitmap);
	}

	/**
	 * Gets the RoundedBitmapDrawable drawable object for the particular resource
	 *
	 * @param resource the resource
	 * @return the RoundedBitmapDrawable object
	 */
	public static RoundedBitmapDrawable getRoundedBitmapFromResource(Context context, int resource) {
		Resources res = context.getResources();
		Bitmap src = BitmapFactory.decodeResource(res, resource);
		RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, src);
		// Circular clipping uses the shorter side as the diameter.
		dr.setCircular(true);
		return dr;
	}
}
