package com.quaratec.utility.optics;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.quaratec.utility.Dlog;
import com.quaratec.utility.optics.mediapicker.utils.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

	public static final boolean DEBUG_CLASS = false; // only enable for debugging class
	public static final String CLASS_NAME = FileUtils.class.getSimpleName();

	/**
	 * Decodes at a power-of-two sample size that keeps both sides at or above reqWidth x
	 * reqHeight (see MediaUtils). Null when the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		return MediaUtils.decodeSampledBitmapFromFile(path, reqWidth, reqHeight);
	}

	/**
	 * A new, not yet written file named after the current time: IMG_*.jpg in the app's external
	 * Pictures folder for type 1 (photo), VID_*.mp4 in its Movies folder for type 2 (video).
	 * Null when external storage is not available.
	 */
	public static File getOutputMediaFile(int type, Context context) {
		File dir = context.getExternalFilesDir(type == 2 ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			Dlog.e(CLASS_NAME + ".getOutputMediaFile()", "No external files folder", DEBUG_CLASS);
			return null;
		}

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return new File(dir, type == 2 ? "VID_" + timeStamp + ".mp4" : "IMG_" + timeStamp + ".jpg");
	}
}
