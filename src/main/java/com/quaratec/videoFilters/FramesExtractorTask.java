package com.quaratec.videoFilters;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.quaratec.activities.EditVideoFilterActivity;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This task extracts frames from a video file, converts them to scaled down
 * jpegs and saves them next to the video file. The conversions are done
 * asynchronously and the resulting thumbnails are used for selecting a frame.
 */
public class FramesExtractorTask extends AsyncTask<File, Integer, List<File>> {

    // ////////////////////////////////////////
    // CONSTANTS
    // ////////////////////////////////////////
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;
    public static final String  CLASS_NAME = FramesExtractorTask.class.getSimpleName();

    // ////////////////////////////////////////
    // INSTANCE MEMBERS
    // ////////////////////////////////////////

    /**
     * Progress dialog to be shown while we extract frames from the video
     */
    private ProgressDialog progressDlg;

    /**
     * Number of frames extracted, used for progress bar
     */
    int numberOfFrames;

    /**
     * Weak reference for the LinearLayour holding all the extracted frames
     */
    private WeakReference<LinearLayout> framesViewReference;

    /**
     * Weak reference for the {@link OnFrameClickListener} listening for clicks on the thumbnails
     */
    private WeakReference<OnFrameClickListener> listenerReference;

    /**
     * The parent activity
     */
    private Activity mActivity;

    /**
     * The collective scaled down dimensions needed to hold the frames.
     */
    private int mWidth;

    private int mHeight;

    
    /**
     * The dialog is built up front so onPreExecute only has to show it. The views and the listener
     * are held weakly, so the task does not keep them alive.
     */
    public FramesExtractorTask(Activity ctx, LinearLayout framesView, OnFrameClickListener listener) {
        this.mActivity = ctx;
        this.framesViewReference = new WeakReference<LinearLayout>(framesView);
        this.listenerReference = new WeakReference<OnFrameClickListener>(listener);
        this.createDialog(mActivity);
    }

    // ////////////////////////////////////////
    // AsyncTask Life Cycle
    // ////////////////////////////////////////
    @Override
    protected void onPreExecute() {
        showProgress();
    }

    /**
     * Runs off the main thread. Returns one path per frame retrieved from the video, in time order.
     */
    @Override
    protected List<File> doInBackground(File... params) {

        List<File> jpegImages = new ArrayList<File>();
        // Only the first file is used, and the frames are written into its parent directory.
        File myFile = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
        int videoLength;

        retriever.setDataSource(myFile.getAbsolutePath());
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long timeInmillisec = (time != null) ? Long.parseLong(time) : 0;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeInmillisec);
        // Truncated to whole seconds, so a 59.9 s clip counts as 59.
        videoLength = (int) seconds;

        // Frame i is taken at i * increment seconds. For example, 300 s gives 30 frames every 10
        // s, 90 s gives 18 frames every 5 s, and 30 s gives 10 frames every 3 s.
        long increment = 1;
        
        // Longer videos get a larger interval between frames; 15 seconds or less loads a frame every second.
        if (videoLength > 120) {
            numberOfFrames = videoLength / 10;
            increment = 10;
        } else if (videoLength > 60) {
            numberOfFrames = videoLength / 5;
            increment = 5;
        } else if (videoLength > 15) {
            numberOfFrames = videoLength / 3;
            increment = 3;
        } else {
            numberOfFrames = videoLength;
        }

        for (int i = 1; i <= numberOfFrames; i++) {
            // The time is in microseconds. OPTION_CLOSEST returns the frame nearest that time, not
            // the nearest sync frame.
            Bitmap bitmap = retriever.getFrameAtTime(1000000L * i * increment, MediaMetadataRetriever.OPTION_CLOSEST);
            
            // Names run img00000001.jpg, img00000002.jpg and so on, so list index i-1 holds frame
            // i. Existing files with these names are overwritten.
            // A null frame ends extraction, and later timestamps are not tried.
            if (bitmap == null) {
                break;
            }
            jpegImages.add(new File(myFile.getParentFile() + "/" + String.format("img%08d.jpg", i)));
            try {
                OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(myFile.getParentFile() + "/"
                        + (String.format("img%08d.jpg", i)))));
                
                // The height-to-width ratio keeps the source aspect ratio at a fixed 100 dp width.
                double scale = (1.0 * bitmap.getHeight()) / (bitmap.getWidth() * 1.0); 
                
                //we want to match our aspect ratio.
                mWidth = Utils.dpToPx(100);
                // For example, a 1920x1080 frame gives a scale of 0.5625, so the thumbnail is 100
                // dp wide and about 56 dp high.
                mHeight =(int) (scale * Utils.dpToPx(100));
                // createScaledBitmap rejects a zero height, so the thumbnail falls back to a
                // square.
                if(mHeight == 0){
                    mHeight = Utils.dpToPx(100);
                }
                
                // JPEG stores no alpha, so the frame is marked opaque before encoding.
                bitmap.setHasAlpha(false);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap (bitmap, mWidth, mHeight, false);
                // A quality of 20 out of 100 keeps the thumbnail files small.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 20, os);
                os.close();
                
                // Both bitmaps are recycled on each pass so native pixel memory does not build up
                // across frames.
                if(!scaledBitmap.isRecycled()){
                    scaledBitmap.recycle();
                }
                if(!bitmap.isRecycled()){
                    bitmap.recycle();
                }
            } catch (IOException e) {
                // A frame that fails to write is logged and skipped, and its path stays in the
                // list.
                Dlog.e(CLASS_NAME + ".FramesExtractorTask()", "Exception: " + e.getMessage(), false);
            }
        }
        return jpegImages;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Dlog.e(CLASS_NAME + ".FramesExtractorTask()", "Exception: " + e.getMessage(), false);
            }
        }
    }

    @Override
    protected void onPostExecute(List<File> result) {
        // check if task was canceled
        if (isCancelled() && result != null) {
            // The result of a cancelled task is discarded, so only the dialog gets hidden.
            result.clear();
            result = null;
        }

        if (result != null && result.size() > 0) {
            OnFrameClickListener listener = null;
            if (listenerReference != null) {
                listener = listenerReference.get();
            }

            if (framesViewReference != null) {
                LinearLayout parentView = framesViewReference.get();
                int len = result.size();
                for (int i = 0; i < len; i++) {
                    // Index i becomes the view's tag and id and is the value the listener
                    // receives. Only the first frame starts out selected.
                    parentView.addView(ImageUtils.createFrameImage(mActivity, result.get(i).getAbsolutePath(), i,
                            listener, mWidth, mHeight, (i == 0) ? true : false));
                }
                // The paths are published through a static field, indexed the same way as the
                // frame views.
                EditVideoFilterActivity.imageListWithPath = result;
            }
            hideProgress();
        } else {
            hideProgress();
        }
    }

    // ////////////////////////////////////////
    // Progress Dialog
    // ////////////////////////////////////////

    private void setProgress(int cur) {
        publishProgress(cur);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDlg != null) {
            progressDlg.setProgress(values[0].intValue() / numberOfFrames * 100);
        }
    }

    private Dialog createDialog(Activity activity) {
        progressDlg = new ProgressDialog(activity);
        progressDlg.setMessage("Preparing video for editing...");
        progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog is not cancelable, so the user cannot dismiss it while extraction runs.
        progressDlg.setCancelable(false);
        progressDlg.getWindow().setGravity(Gravity.CENTER);
        return progressDlg;
    }

    /**
     * This method shows the progress spinner if it's created and the activity is not finishing
     */
    private void showProgress() {
        // Showing a dialog for a finishing activity can throw a bad window token exception.
        if (mActivity != null && !mActivity.isFinishing()) {
            if (progressDlg != null) {
                progressDlg.show();
            }
        }
    }

    /**
     * This method hides the progress spinner if its created and showing
     */
    private void hideProgress() {
        if (progressDlg != null && progressDlg.isShowing()) {
            progressDlg.dismiss();
        }
    }
}
