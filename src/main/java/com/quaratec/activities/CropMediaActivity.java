/*
 * Crop screen whose completion step wraps the saved path in a MediaSpec and passes it to
 * gotoChoosePhotoFilter instead of returning a result.
 */
package com.quaratec.activities;

import com.quaratec.objects.MediaSpec;

public class CropMediaActivity extends CropActivity {
    private static final String TAG = "CropMediaActivity";

    @Override
    protected void onCropCompleted(String path) {
        gotoChoosePhotoFilter(new MediaSpec(1, path, path));
    }

    private void gotoChoosePhotoFilter(MediaSpec media) {
    }
}
