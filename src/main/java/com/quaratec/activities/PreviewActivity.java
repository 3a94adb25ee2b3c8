package com.quaratec.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.objects.MediaSpec;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.BitmapUtility;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.widget.SocialMediaView;

import java.io.File;
import java.io.IOException;

/**
 * Shows a picked image scaled to the photo file size so the user can drag it into position. Done
 * saves the crop with an overlay as a JPEG and opens CreatePostActivity.
 */
public class PreviewActivity extends AppCompatActivity {

    public static final String CLASS_NAME = PreviewActivity.class.getSimpleName();

    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    private Bitmap mBitmap; // Bitmap
    private MediaSpec mMediaSpec = null; // Contains image information
    private SocialMediaView mSocialMediaView; // View used to crop the image

    /** Creates the activity from a provided bundle.
     *
     * @param savedInstanceState The state of the activity prior closing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Dlog.d(CLASS_NAME + " .onCreate()", "PreviewActivity", DEBUG_THIS);

        super.onCreate(savedInstanceState);

        //Initialize Google Analytics tracker, if not already done.
        Utils.trackThisActivityWithGA(this);

        setContentView(R.layout.activity_preview);

        // Action Bar
        Utils.initActionBar(this,
                            true,
                            "Select",
                            false);

        // Extract media object from intent
        mMediaSpec = (MediaSpec) getIntent().getExtras()
                .get("media");

        // Find social media view, set to enable dragging.
        mSocialMediaView = (SocialMediaView) findViewById(R.id.media_post_card_all_media_view);
        // The "media" extra is required. The extras and mMediaSpec are used with no null check, so
        // a launch without it throws.
        mSocialMediaView.enableDragging(true);

        Dlog.d(CLASS_NAME + " .onCreate()", "onCreate: path = " +
                mMediaSpec.path,
               DEBUG_THIS);

        // Get the image size and its scaled down size
        Point imageSize = BitmapUtility.decodeSize(mMediaSpec.path);
        // Bounds the decode to Media.PHOTO_SIZE_FILE, keeping the image's proportions through
        // BitmapUtility.
        Point maxSize = BitmapUtility.getScaledDownSize(mMediaSpec.path,
                                                        Media.PHOTO_SIZE_FILE.x,
                                                        Media.PHOTO_SIZE_FILE.y);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize shrinks each side at decode time. For example, with a value of 4, a
        // 4000x3000 image decodes at 1000x750.
        options.inSampleSize = BitmapUtility.calculateInSampleSize(imageSize.x,
                                                                   imageSize.y,
                                                                   maxSize.x,
                                                                   maxSize.y);

        // Set bitmap to the width and height
        try {
            BitmapUtility.decodeNormalized(mMediaSpec.path, options, maxSize.x, maxSize.y);
            mBitmap = BitmapUtility.decodeNormalized(mMediaSpec.path, options, maxSize.x,
                                                     maxSize.y);
            mSocialMediaView.setImageForPreview(mBitmap);
        } catch (Throwable e) {
            Dlog.e(CLASS_NAME + ".onCreate()", "Exception: " + e.getMessage(), DEBUG_THIS);
        }
    }

    /**
     * Inflate the menu and add items to the action bar.
     *
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preview, menu);
        return true;
    }


    /** Determine when a menu item was selected.
     *
     * @param item The item clicked by the user.
     * @return true if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = true;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuDone:
                try {
                    Bitmap result = mSocialMediaView.getCroppedBitmap();

                    // Create temp file with path
                    File path = File.createTempFile("camo_preview", ".jpg", getCacheDir());
                    // The overlay is drawn at the full file size, so the saved JPEG matches
                    // Media.PHOTO_SIZE_FILE.
                    result = BitmapUtility.createOverlay(result, Media.PHOTO_SIZE_FILE.x,
                                                         Media.PHOTO_SIZE_FILE.y, this);

                    // Save the bitmap to file
                    BitmapUtility.saveJPEG(result, path);

                    // Go to Post Image Activity
                    Intent intent = new Intent(this, CreatePostActivity.class);
                    MediaItem mediaItem = new MediaItem(1, Uri.fromFile(path));
                    mediaItem.setUriCropped(Uri.fromFile(path));

                    intent.putExtra("extra_media_selected", mediaItem);
                    startActivity(intent);

                } catch (IOException e) {
                    Dlog.e(CLASS_NAME + ".onOptionsItemSelected()",
                           "Exception: " + e.getMessage(),
                           DEBUG_THIS);
                }

                break;
            default:
                // Only unknown items are passed to the superclass. Home and Done always report
                // handled.
                selected = super.onOptionsItemSelected(item);
                break;
        }
        return selected;
    }
}
