/*
 * Static helpers that read the theme's action bar height and create temporary files, using the
 * app's external "caches" directory when external storage is mounted and the internal cache
 * otherwise.
 */
package com.quaratec.utility.optics.mediapicker.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Environment;

import com.quaratec.R;

import java.io.File;
import java.io.IOException;

public class Utils {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getActionbarHeight(Activity activity) {
        // On Honeycomb and later the platform attribute is read; older versions fall back to the
        // app's own actionBarSize attribute.
        final int actionbarResId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.attr.actionBarSize
                : R.attr.actionBarSize;
        TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(
                new int[] { actionbarResId });
        // The default of 0 is returned when the theme lacks the attribute; the TypedArray must be
        // recycled after reading.
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        return actionBarHeight;
    }

    /**
     * Returns a new temp file.
     * 
     * @param context
     * @return a new temp file.
     * @throws IOException
     */
    public static File createTempFile(Context context) throws IOException {
        File newTempFile;
        // Only the exact MEDIA_MOUNTED state selects external storage; any other state, such as
        // read-only, uses the cache directory.
        if (!hasExternalStorage()) {
            newTempFile = createTempFile(context, context.getCacheDir());
        } else {
            newTempFile = createTempFile(context, context.getExternalFilesDir("caches"));
        }
        return newTempFile;
    }

    public static boolean hasExternalStorage() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static File createTempFile(Context context, File directory) throws IOException {
        // The current time in milliseconds serves as the prefix, and createTempFile adds a unique
        // number; the null suffix makes the name end in ".tmp".
        return File.createTempFile(String.valueOf(System.currentTimeMillis()), null, directory);
    }
}
