/*
 * Shows the image named by the MediaSpec in the "media" extra inside a crop view. On Done, it
 * scales the crop to the requested width and height and writes it as a JPEG to a new media file.
 * It then hands that file's path to onCropCompleted, which by default returns it as a RESULT_OK
 * result under PARAM_PATH. Subclasses override onCropCompleted to change what happens after the
 * save.
 */
package com.quaratec.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.quaratec.R;
import com.quaratec.objects.MediaSpec;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.BitmapUtility;
import com.quaratec.utility.optics.FileUtils;
import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CropActivity extends AppCompatActivity {

    public static final String PARAM_ASPECT_X = "aspectX";
    public static final String PARAM_ASPECT_Y = "aspectY";
    public static final String PARAM_PATH = "path";
    public static final String PARAM_WIDTH = "width";
    public static final String PARAM_HEIGHT = "height";
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;

    public static final String CLASS_NAME = CropActivity.class.getName();
    private CropImageView mCropImageView;

    /**
     * Filled from PARAM_WIDTH and PARAM_HEIGHT, keeping -1 when an extra is absent.
     */
    private int mOutputWidth = -1;
    private int mOutputHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);

        setContentView(R.layout.activity_crop);

        // Set up the action bar.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_crop);

        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            MediaSpec media = (MediaSpec) extras.get("media");
            if (media != null) {
                // Each aspect value defaults to 10 when its extra is absent.
                int aspectX = extras.getInt(PARAM_ASPECT_X, 10);
                int aspectY = extras.getInt(PARAM_ASPECT_Y, 10);
                mOutputWidth = extras.getInt(PARAM_WIDTH, -1);
                mOutputHeight = extras.getInt(PARAM_HEIGHT, -1);
                Dlog.v(CLASS_NAME + ".onCreate()", "onCreate: path = " + media.path + ", "
                                + "output = " + mOutputWidth + "x" + mOutputHeight + ", aspect = "
                                + aspectX + "x" + aspectY, false);

                try {
                    if (media.path != null) {
                        // Reads the file's EXIF data; an IOException here is logged and setup
                        // carries on.
                        new ExifInterface(media.path);
                    } else {
                        // A media spec without a path shows a toast and closes the screen.
                        Toast.makeText(getApplicationContext(),
                                "Sorry, we are unable to crop this media at the moment. Please try again later.",
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (IOException e) {
                    Dlog.e(CLASS_NAME + ".onCreate()", "Exception: " + e.getMessage(), false);
                }
                mCropImageView = (CropImageView) findViewById(R.id.activity_crop_image);
                if (media.path != null) {
                    // decodeFile returns null when the file cannot be decoded, leaving the crop
                    // view empty.
                    mCropImageView.setImageBitmap(BitmapFactory.decodeFile(media.path));
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_crop, menu);
        return true;
    }

    /**
     * Base completion step returns the saved path to the caller; subclasses may replace it.
     */
    protected void onCropCompleted(String path) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(PARAM_PATH, path);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menuDone) {

            try {
                Bitmap cropped = mCropImageView.getCroppedImage();
                if (cropped != null) {
                    // A null file becomes FileNotFoundException, an IOException, so the catch
                    // below logs it and the screen stays open.
                    File file = FileUtils.getOutputMediaFile(1, this);
                    if (file == null) throw new FileNotFoundException();

                    // Only save when an output size was given
                    if (mOutputWidth > 0 && mOutputHeight > 0) {
                        // Scaling ignores the crop's shape, e.g. an 800x600 crop with a requested
                        // 400x400 output is squeezed to a square.
                        Bitmap scaled = Bitmap.createScaledBitmap(cropped, mOutputWidth,
                                mOutputHeight, true);

                        // createScaledBitmap can hand back the same bitmap when the size already
                        // matches, and recycling it then would free the image about to be saved.
                        if (scaled != null && scaled != cropped && !cropped.isRecycled()) {
                            cropped.recycle();
                        }

                        BitmapUtility.saveJPEG(scaled, file);

                        // Called only after the JPEG has been written, so the path given to
                        // onCropCompleted points at a complete file.
                        onCropCompleted(file.getAbsolutePath());
                    }
                }
            } catch (IOException ioe) {
                Dlog.e(CLASS_NAME + ".onOptionsItemSelected()", "Exception: " + ioe.getMessage()
                        , false);
            }

        } else if (id == android.R.id.home) {
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
