/*
 * Defines the contract for loading an image from a URI into a view.
 */
package com.quaratec.utility.optics.mediapicker.imageloader;

import android.net.Uri;
import android.widget.ImageView;

public interface MediaImageLoader {

    public void displayImage(Uri imageUri, ImageView imageView);
}
