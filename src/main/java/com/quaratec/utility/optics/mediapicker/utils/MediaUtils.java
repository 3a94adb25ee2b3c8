package com.quaratec.utility.optics.mediapicker.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.quaratec.utility.optics.BitmapUtility;

public class MediaUtils {

	/**
	 * Decodes the file at BitmapUtility's power-of-two sample size. For example, 4000x3000 asked
	 * for 1080x1080 decodes at 1/2, 2000x1500. Returns null when the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = BitmapUtility.calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static String getRealImagePathFromURI(ContentResolver contentResolver, Uri uri) {
		return getRealPathFromURI(contentResolver, uri, MediaStore.Images.Media.DATA);
	}

	public static String getRealVideoPathFromURI(ContentResolver contentResolver, Uri uri) {
		return getRealPathFromURI(contentResolver, uri, MediaStore.Video.Media.DATA);
	}

	/**
	 * A file URI gives its own path; a content URI gives the provider's data column, or null when
	 * the provider has no row or no such column.
	 */
	private static String getRealPathFromURI(ContentResolver contentResolver, Uri uri, String column) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();

		String path = null;
		Cursor cursor = contentResolver.query(uri, new String[]{column}, null, null, null);
		if (cursor != null) {
			int index = cursor.getColumnIndex(column);
			if (index >= 0 && cursor.moveToFirst())
				path = cursor.getString(index);
			cursor.close();
		}
		return path;
	}
}
