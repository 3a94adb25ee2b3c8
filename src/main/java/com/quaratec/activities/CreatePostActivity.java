/*
 * Lets the user add a caption, location, tagged people and an optional Facebook share to one
 * selected photo or video, then hands the post to CloudManager. The media item arrives as an
 * intent extra. A photo is shown straight away. A video first goes through VideoCompressionUtils
 * once the user confirms an upload dialog, and Otto events from the compression buses update a
 * status strip until a compressed file arrives. The Done menu item gates posting: it starts
 * disabled and is enabled once a photo is displayed or a compressed video is ready. Registrations
 * on the social, compression and async buses are guarded by flags, and are undone in onDestroy and
 * onStop.
 */
package com.quaratec.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.Media;
import com.quaratec.events.FacebookPublishActionsEvent;
import com.quaratec.events.FacebookShareEvent;
import com.quaratec.events.ParseFacebookLinkEvent;
import com.quaratec.objects.MediaTagSpec;
import com.quaratec.services.CompressionDownloadFinishedEvent;
import com.quaratec.services.CompressionDownloadProgressEvent;
import com.quaratec.services.CompressionDownloadStartedEvent;
import com.quaratec.services.CompressionFinishedEvent;
import com.quaratec.services.CompressionProgressEvent;
import com.quaratec.services.CompressionStartedEvent;
import com.quaratec.services.CompressionUploadFinishedEvent;
import com.quaratec.services.CompressionUploadProgressEvent;
import com.quaratec.services.CompressionUploadStartedEvent;
import com.quaratec.services.VideoCompressionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.SocialMediaUtils;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.BitmapUtility;
import com.quaratec.utility.optics.ImageViewBitmapWorkerTask;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.utility.optics.mediapicker.utils.MediaUtils;
import com.quaratec.widget.SocialMediaView;
import com.facebook.FacebookException;
import com.parse.ParseFacebookUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CreatePostActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both flags are true, so every Dlog call guarded by DEBUG_METHOD_CALLS || DEBUG_CLASS runs.
     */
    public static final boolean DEBUG_METHOD_CALLS = true;
    public static final boolean DEBUG_CLASS = true;

    /**
     * Prefix for every log tag written by this class.
     */
    public static final String CLASS_NAME = CreatePostActivity.class.getSimpleName();

    /**
     * Request code for TagPeopleActivity; onActivityResult reads the "MediaTags" extra only when
     * this code comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_TAG_PEOPLE = 1;

    /**
     * Bundle key under which mPendingPublishReauthorization survives recreation;
     * onSaveInstanceState writes it and onCreate reads it back.
     */
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

    /**
     * Original video file, resolved from the item's content URI in onWindowFocusChanged; both the
     * compression utility and the preview player are built from it.
     */
    private File mVidFile;

    /**
     * The media chosen on the previous screen, read from the "extra_media_selected" extra. Most
     * branches treat type 1 as a photo and any other type as a video.
     */
    private MediaItem mMediaItem;

    /**
     * First item of the share menu; it is null until onCreateOptionsMenu runs.
     */
    private MenuItem mDoneMenuItem;

    /**
     * Status strip for the upload, compression and download stages. It is hidden for photos and
     * again after a successful download.
     */
    private RelativeLayout rlCompressionStatus;
    private TextView tvCompressionStatus;
    private TextView tvCompressionPercentage;
    private ProgressBar pbCompressionProgress;

    /**
     * Restarts a canceled compression; onResume attaches it to the status views while
     * mVideoCompressionCanceled is set.
     */
    private View.OnClickListener mStartCompressionClickListener;

    /**
     * Cancelled and cleared in onStop when set.
     */
    private ImageViewBitmapWorkerTask mImageViewLoadingtask;

    private ScrollView mSvScrollView;

    private SocialMediaView mSocialMediaView;
    private EditText etCaption;
    private EditText etLocation;
    private TextView tvTagPeopleLabel;
    private TextView tvTagPeopleDisplay;
    /**
     * Captured from the caption field in onCreate, so the tag display can switch between hint
     * styling (no tags) and normal text styling (tags chosen).
     */
    private int mEditTextHintTextColor;
    private int mEditTextTextColor;

    private Button mBtnFacebook;

    private Bus mSocialMediaBus;
    private SocialMediaUtils mSocialMediaUtils = null;
    /**
     * Toggled by the Facebook button through checkIfFacebookShareable; when true, Done starts a
     * Facebook share instead of finishing immediately.
     */
    private boolean mShareOnFacebook = false;
    /**
     * Carried across activity recreation through PENDING_PUBLISH_KEY.
     */
    private boolean mPendingPublishReauthorization = false;

    /**
     * Tags returned by TagPeopleActivity; sent back to it when it is reopened and turned into
     * Media tags in shareMedia. Null until the first tag result.
     */
    private ArrayList<MediaTagSpec> mMediaTagSpecs = null;

    /**
     * Created when the user confirms the upload dialog. cancelVideoSelection nulls it, which makes
     * isCurrentlyProcessing return false.
     */
    private VideoCompressionUtils mVideoCompressionUtils;
    /**
     * Set from the download-finished event. Once it is set, onWindowFocusChanged skips the video
     * setup, onResume reloads the preview from it and shareMedia posts it.
     */
    private File mCompressedVidFile = null;
    /**
     * Once-guard, so the share section and the "ready" snackbar appear only on the first
     * successful download.
     */
    private boolean mCompressionComplete = false;
    /**
     * Ensures the upload dialog is offered only once, however often window focus changes.
     */
    private boolean mAttemptedCompression = false;
    /**
     * Track registration on the application compression bus (onResume to onStop) and on the
     * utility's async bus (dialog confirmation to onStop), so onStop unregisters only subscribers
     * that were registered.
     */
    private boolean mCompressionBusRegistered = false;
    private boolean mCompressionAsyncBusRegistered = false;
    /**
     * Ensures the player setup and thumbnail extraction run only once.
     */
    private boolean mVideoInitialized = false;
    /**
     * Set in onStop when an in-flight compression is canceled; onResume then shows the canceled
     * state and wires up the restart listener.
     */
    private boolean mVideoCompressionCanceled = false;

    /**
     * Pairs the registration in onCreate with the unregistration in onDestroy.
     */
    private boolean mSocialMediaBusRegistered = false;

    /**
     * Set by useTheForceExitLuke so onBackPressed leaves without checking for running compression.
     */
    private boolean mForceExit = false;

    /**
     * Lets onCompressionStarted reset the progress bar only on its first event.
     */
    private boolean mCompressionStarted = false;

    /**
     * Set once a Facebook share has been handed to SocialMediaUtils; when the user returns,
     * onResume reads it and finishes with a result.
     */
    private boolean mFacebookShareAttempted = false;

    /**
     * Set once shareMedia has handed the post to CloudManager, so Done is not enabled again.
     */
    private boolean mPostUploaded = false;

    /**
     * Reads the media item, sets the title, registers on the social bus, restores the
     * pending-publish flag, binds views and installs listeners. The media itself is displayed
     * later, in onWindowFocusChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DEBUG_METHOD_CALLS || DEBUG_CLASS) {
            Dlog.d(CLASS_NAME + " .onCreate()", "onCreate", true);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);
        // setup Toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.create_post_activity_toolbar);
        mMediaItem = (MediaItem) getIntent().getExtras().get("extra_media_selected");
        // For example, type 1 gives "SHARE PHOTO", any other type gives "SHARE VIDEO" and a null
        // item gives just "SHARE".
        toolbar.setTitle("SHARE" + (mMediaItem != null ? " " + (mMediaItem.getType() == 1 ? "PHOTO" : "VIDEO") : ""));
        setSupportActionBar(toolbar);

        // A missing item shows a toast and triggers the forced back exit. The rest of onCreate
        // still runs, so later steps check mMediaItem for null themselves.
        if (mMediaItem == null) {
            Toast.makeText(this, "Sorry, something went wrong selecting your media.", Toast.LENGTH_LONG).show();
            useTheForceExitLuke();
        }

        mSocialMediaUtils = SocialMediaUtils.getInstance(this, null);

        final DisplayMetrics dimension = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dimension);

        // Get the bus from CoPhotoApplication if not null
        mSocialMediaBus = CoPhotoApplication.getSocialMediaBus();
        // The flag guard keeps the activity from registering twice; onDestroy clears it when
        // unregistering.
        if (mSocialMediaBus != null && !mSocialMediaBusRegistered) {
            mSocialMediaBusRegistered = true;
            mSocialMediaBus.register(this);
        }

        if (savedInstanceState != null) {
            mPendingPublishReauthorization =
                    savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }

        rlCompressionStatus = (RelativeLayout) findViewById(R.id.rl_compression_status);
        tvCompressionStatus = (TextView) findViewById(R.id.tv_compression_status);
        tvCompressionPercentage = (TextView) findViewById(R.id.tv_compression_percentage);
        pbCompressionProgress = (ProgressBar) findViewById(R.id.pb_compression_status);

        // Tints the progress drawable with the primary color; SRC_IN keeps the drawable's shape
        // and alpha and replaces only its color.
        pbCompressionProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.primary), PorterDuff.Mode.SRC_IN);

        mSvScrollView = (ScrollView) findViewById(R.id.share_activity_scroll_view);
        mSocialMediaView = (SocialMediaView) findViewById(R.id.share_activity_smv_all_media_view);
        etCaption = (EditText) findViewById(R.id.share_activity_et_caption);
        etLocation = (EditText) findViewById(R.id.share_activity_et_location);
        tvTagPeopleLabel = (TextView) findViewById(R.id.share_activity_tv_tag_people_label);
        tvTagPeopleDisplay = (TextView) findViewById(R.id.share_activity_tv_tag_people_display);

        // Read before any styling is applied, so these hold the layout's default caption colors.
        mEditTextHintTextColor = etCaption.getCurrentHintTextColor();
        mEditTextTextColor = etCaption.getCurrentTextColor();

        // For type 2 the tagging row and the social share section start hidden.
        // onCompressionDownloadFinished shows the share label and social buttons again once a
        // compressed file exists, but the tag container stays hidden.
        if (mMediaItem != null && mMediaItem.getType() == 2) {
            findViewById(R.id.create_post_ll_tag_people_container).setVisibility(View.GONE);
            findViewById(R.id.share_activity_tv_share_label).setVisibility(View.GONE);
            findViewById(R.id.share_activity_ll_social_button_section).setVisibility(View.GONE);
        }

        mBtnFacebook = (Button) findViewById(R.id.share_activity_btn_facebook);

        etCaption.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the caption loses focus, its trimmed text is replaced by the
                // SpannableString from Utils.highlightTags, so leading and trailing spaces are
                // dropped each time focus leaves.
                if (!hasFocus) {
                    final SpannableString highlightedText =
                            Utils.highlightTags(
                                    etCaption.getText().toString().trim(),
                                    CreatePostActivity.this);
                    etCaption.setText(highlightedText);
                }
            }
        });

        // Both tag views and the Facebook button are routed to this activity's onClick.
        tvTagPeopleLabel.setOnClickListener(this);
        tvTagPeopleDisplay.setOnClickListener(this);
        mBtnFacebook.setOnClickListener(this);

        // Reuses the existing compression utility if there is one, otherwise builds a new one for
        // mVidFile. Clearing mVideoCompressionCanceled stops onResume from showing the canceled
        // state again.
        mStartCompressionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoCompressionUtils != null) {
                    mVideoCompressionUtils.startCompressionProcess();
                } else {
                    mVideoCompressionUtils = new VideoCompressionUtils(CreatePostActivity.this, mVidFile);
                    mVideoCompressionUtils.startCompressionProcess();
                }
                mVideoCompressionCanceled = false;
                mStartCompressionClickListener = CreatePostActivity.this;
            }
        };
    }

    /**
     * Runs on every window focus change, both gaining and losing focus, so the one-time steps are
     * guarded by mAttemptedCompression and mVideoInitialized. A photo is shown at once as a square
     * of screen width and enables Done unless the post was already handed off. A video without a
     * compressed file gets the upload dialog and a preview built from the original file. For
     * example, a 1080 px wide screen gives a 1080 by 1080 view.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        final int width = getResources().getDisplayMetrics().widthPixels;

        if (mMediaItem != null) {
            Dlog.d(CLASS_NAME + " .onCreate()", "onCreate: path = " + mMediaItem.getPathCropped(this) + ", thumbnail = " + mMediaItem.getPathCropped(this), true);
            if (mMediaItem.getType() == 1) {
                rlCompressionStatus.setVisibility(View.GONE);
                String path = null;
                // Prefers the cropped path and falls back to the original path.
                if (mMediaItem.getPathCropped(this) != null) {
                    path = mMediaItem.getPathCropped(this);
                } else {
                    path = mMediaItem.getPathOrigin(this);
                }
                // The isFinishing check skips display when the activity is already closing, such
                // as after the forced exit in onCreate.
                if (path != null && !isFinishing()) {
                    mDoneMenuItem.setEnabled(!mPostUploaded);
                    mSocialMediaView.setImagePath(path);
                    mSocialMediaView.resize(width, width);
                    mSocialMediaView.setVisibility(View.VISIBLE);
                }
            } else if (mMediaItem != null && mCompressedVidFile == null) {
                String originalPath = MediaUtils.getRealVideoPathFromURI(getContentResolver(), mMediaItem.getUriOrigin());
                if (originalPath != null) {
                    mVidFile = new File(originalPath);
                    // The dialog is offered once. Upload registers on the utility's async bus
                    // (guarded by its flag), starts compression and shows the status strip. Cancel
                    // forces an exit. Tapping outside the dialog does not dismiss it.
                    if (!mAttemptedCompression) {
                        mAttemptedCompression = true;
                        if (mVidFile.exists() && mVidFile.canRead()) {
                            final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
                                    .title(R.string.dialog_upload_video_title)
                                    .content(getString(R.string.video_compression_upload_warning))
                                    .negativeText(R.string.cancel)
                                    .positiveText(R.string.dialog_option_upload)
                                    .canceledOnTouchOutside(false)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Utils.trackThisEventWithGA(CreatePostActivity.this, getString(R.string.ga_category_share_activity), getString(R.string.ga_action_click), "DIALOG - UPLOAD");

                                            mVideoCompressionUtils = new VideoCompressionUtils(CreatePostActivity.this, mVidFile);
                                            if (!mCompressionAsyncBusRegistered) {
                                                mCompressionAsyncBusRegistered = true;
                                                mVideoCompressionUtils.getAsyncBus().register(CreatePostActivity.this);
                                            }

                                            mVideoCompressionUtils.startCompressionProcess();
                                            rlCompressionStatus.setVisibility(View.VISIBLE);
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            useTheForceExitLuke();
                                        }
                                    });

                            dialogBuilder.show();
                        } else {
                            // An unreadable file only produces a toast; the readability check
                            // below then also fails, so no preview is built.
                            Toast.makeText(this, "Cannot read video.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    mVidFile = mCompressedVidFile;
                }

                // Sets the preview view to type 1 with tag editing off, auto-play and
                // tap-to-control. The file must exist and be readable.
                if (!mVideoInitialized && mVidFile != null && mVidFile.exists() && mVidFile.canRead()) {
                    mVideoInitialized = true;
                    mSocialMediaView.setType(1);
                    mSocialMediaView.setTagEditing(false);
                    mSocialMediaView.shouldAutoPlay();
                    mSocialMediaView.tapToControlVideo();

                    // get video thumbnail
                    final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(mVidFile.getAbsolutePath());
                    final Bitmap thumbnail = mmr.getFrameAtTime();
                    try { mmr.release(); } catch (IOException e) { }

                    // createOverlay turns the frame into a width by width bitmap, which is shown
                    // as the video's placeholder drawable.
                    if (thumbnail != null) {
                        try {
                            final Bitmap squareBlurredBitmap = BitmapUtility.createOverlay(thumbnail, width, width, this);
                            final BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), squareBlurredBitmap);
                            mSocialMediaView.setVideoFile(mVidFile, bitmapDrawable);
                            mSocialMediaView.setVisibility(View.VISIBLE);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    // If the thumbnail was null or the overlay failed, the file is set without a
                    // placeholder so the preview still appears.
                    if (mSocialMediaView.getVideoFile() == null) {
                        mSocialMediaView.setVideoFile(mVidFile);
                        mSocialMediaView.setVisibility(View.VISIBLE);
                    }
                    mSocialMediaView.resize(width, width);
                }
            }
            mSvScrollView.scrollTo(0, 33);
        }
    }

    /**
     * False whenever no compression utility exists. The back, tag and Facebook paths use it to
     * decide whether to warn before leaving.
     */
    private boolean isCurrentlyProcessing() {
        return (mVideoCompressionUtils != null && mVideoCompressionUtils.isCurrentlyProcessing());
    }

    /**
     * The compression subscribers follow the stages of the pipeline (upload, compress, download).
     * Each stage's start event sets the status text and each progress event updates the percentage
     * text and the bar.
     */
    @Subscribe
    public void onCompressionUploadStarted(final CompressionUploadStartedEvent event) {
        tvCompressionStatus.setText(getString(R.string.video_compression_uploading));
    }

    @Subscribe
    public void onCompressionUploadProgressEvent(final CompressionUploadProgressEvent event) {
        // The bar's max is set to 100 on every progress event, because the started handlers reset
        // it to 0.
        tvCompressionPercentage.setText(event.getProgressPercentage());

        pbCompressionProgress.setMax(100);
        pbCompressionProgress.setProgress(event.getProgress());
        pbCompressionProgress.invalidate();
    }

    @Subscribe
    public void onCompressionUploadFinishedEvent(final CompressionUploadFinishedEvent event) {
        // Success clears the percentage text. Failure only shows an error dialog, and the status
        // strip stays visible.
        if (event.isSuccessful()) {
            tvCompressionStatus.setText(getString(R.string.video_compression_upload_complete));
            tvCompressionPercentage.setText("");
        } else {
            Utils.showErrorMsgDialog(this, "Something went wrong uploading the video for processing. Please go back and select the video again.");
        }
    }

    /**
     * Sets the status text on every event, but zeroes the bar only on the first one. A max of 0
     * leaves the bar empty until the first progress event restores max 100.
     */
    @Subscribe
    public void onCompressionStarted(final CompressionStartedEvent event) {
        tvCompressionStatus.setText(getString(R.string.video_compression_compressing));

        // Only do this one time.
        if (!mCompressionStarted) {
            mCompressionStarted = true;

            pbCompressionProgress.setMax(0);
            pbCompressionProgress.setProgress(0);
            pbCompressionProgress.invalidate();
        }
    }

    @Subscribe
    public void onCompressionProgress(final CompressionProgressEvent event) {
        tvCompressionPercentage.setText(event.getProgressPercentage());

        pbCompressionProgress.setMax(100);
        pbCompressionProgress.setProgress(event.getProgress());
        pbCompressionProgress.invalidate();
    }

    @Subscribe
    public void onCompressionFinished(final CompressionFinishedEvent event) {
        // The percentage text is cleared in both outcomes; only the status text differs.
        tvCompressionPercentage.setText("");
        if (event.isSuccessful()) {
            tvCompressionStatus.setText(getString(R.string.video_compression_compression_success));
        } else {
            tvCompressionStatus.setText(getString(R.string.video_compression_failed));
        }
    }

    /**
     * Unlike the compression start, the bar is zeroed on every download start.
     */
    @Subscribe
    public void onCompressionDownloadStarted(final CompressionDownloadStartedEvent event) {
        tvCompressionStatus.setText(getString(R.string.video_compression_downloading));

        pbCompressionProgress.setMax(0);
        pbCompressionProgress.setProgress(0);
        pbCompressionProgress.invalidate();
    }

    @Subscribe
    public void onCompressionDownloadProgress(final CompressionDownloadProgressEvent event) {
        tvCompressionPercentage.setText(event.getProgressPercentage());

        pbCompressionProgress.setMax(100);
        pbCompressionProgress.setProgress(event.getProgress());
        pbCompressionProgress.invalidate();
    }

    /**
     * A successful download reveals the video's share section and the snackbar once, enables Done,
     * hides the status strip and stores the compressed file. That file is what onResume replays
     * and what shareMedia posts. A failed download shows the error dialog and leaves Done
     * disabled.
     */
    @Subscribe
    public void onCompressionDownloadFinished(final CompressionDownloadFinishedEvent event) {
        tvCompressionPercentage.setText("");

        if (event.isSuccessful()) {
            if (!mCompressionComplete) {
                mCompressionComplete = true;

                if (mMediaItem.getType() == 2) {
                    findViewById(R.id.share_activity_tv_share_label).setVisibility(View.VISIBLE);
                    findViewById(R.id.share_activity_ll_social_button_section).setVisibility(View.VISIBLE);
                }

                final Snackbar snackbar = Snackbar.make(mSvScrollView, "Your video is ready for sharing! Thanks for waiting!", Snackbar.LENGTH_SHORT);
                snackbar.show();
            }

            // For a video, Done is first enabled here (shareMedia re-enables it only after a
            // failed share), so a post cannot start before a compressed file exists.
            mDoneMenuItem.setEnabled(true); // enable sharing of video on Done MenuItem.
            rlCompressionStatus.setVisibility(View.GONE);
            mCompressedVidFile = event.getCompressedVidFile();
        } else {
            Utils.showErrorMsgDialog(this, "Something went wrong uploading the video for processing. Please go back and select the video again.");
        }
    }

    /**
     * On returning from a Facebook share attempt, this finishes at once with result code 1 for a
     * photo or 3 for a video. The key from SharedState.put(mMediaItem) is sent as
     * "sharedStateKey". Otherwise it registers on the compression bus, either restores the
     * canceled state or resumes a paused transfer, and reloads the compressed preview.
     */
    @Override
    protected void onResume() {
        if (DEBUG_METHOD_CALLS || DEBUG_CLASS) {
            Dlog.d(CLASS_NAME + " .onResume()", "onResume", true);
        }

        if (mShareOnFacebook && mFacebookShareAttempted && mMediaItem != null) {
            final Intent intent =
                    new Intent().putExtra("sharedStateKey",
                            SharedState.put(mMediaItem));

            if (mMediaItem.isPhoto()) {
                setResult(1, intent);
            }
            else if (mMediaItem.isVideo()){
                setResult(3, intent);
            }
            finish();
        } else {
            // Paired with the unregistration in onStop, so each resume and stop cycle registers
            // and unregisters exactly once.
            if (!mCompressionBusRegistered) {
                mCompressionBusRegistered = true;
                CoPhotoApplication.getVideoCompressionBus().register(this);
            }

            // After onStop has canceled compression, the status text and bar become tap targets
            // that restart it through mStartCompressionClickListener.
            if (mVideoCompressionCanceled) {
                tvCompressionPercentage.setText("");
                tvCompressionStatus.setText(getString(R.string.video_compression_canceled));
                tvCompressionStatus.setOnClickListener(mStartCompressionClickListener);
                rlCompressionStatus.setOnClickListener(mStartCompressionClickListener);
                pbCompressionProgress.setOnClickListener(mStartCompressionClickListener);
            } else {
                // Resumes a transfer that onPause paused; if resumeTransferIfNeeded reports
                // nothing to resume, the utility's notification is removed.
                if (mVideoCompressionUtils != null) {
                    if (!mVideoCompressionUtils.resumeTransferIfNeeded()) {
                        mVideoCompressionUtils.deleteNotification();
                    }
                }
            }

            // Each resume resets the preview and points it at the compressed file with auto-play
            // and tap control.
            if (mCompressedVidFile != null) {
                mSocialMediaView.reset();
                mSocialMediaView.shouldAutoPlay();
                mSocialMediaView.tapToControlVideo();
                mSocialMediaView.setVideoPath(mCompressedVidFile.getAbsolutePath());
            }

            super.onResume();
        }
    }

    /**
     * Stores only the pending-publish flag; onCreate reads it back under the same key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DEBUG_METHOD_CALLS || DEBUG_CLASS) {
            Dlog.d(CLASS_NAME + " .onSaveInstanceState()", "onSaveInstanceState", true);
        }

        super.onSaveInstanceState(outState);
        outState.putBoolean(PENDING_PUBLISH_KEY, mPendingPublishReauthorization);
    }

    /**
     * Pauses any running transfer while the screen is not in the foreground; onResume resumes it.
     */
    @Override
    public void onPause() {
        if (DEBUG_METHOD_CALLS || DEBUG_CLASS) {
            Dlog.d(CLASS_NAME + " .onPause()", "onPause", true);
        }

        super.onPause();

        if (mVideoCompressionUtils != null) {
            mVideoCompressionUtils.pauseTransferIfNeeded();
        }
    }

    /**
     * A tag result is applied only on RESULT_OK for REQUEST_CODE_TAG_PEOPLE.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG_METHOD_CALLS || DEBUG_CLASS) {
            Dlog.d(CLASS_NAME + " .onActivityResult()", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode, true);
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_TAG_PEOPLE) {
                mMediaTagSpecs = data.getExtras().getParcelableArrayList("MediaTags");
                // For example, three specs show "3 People", and a single spec shows that user's
                // username.
                if (mMediaTagSpecs != null && mMediaTagSpecs.size() > 0) {
                    if (mMediaTagSpecs.size() > 1) {
                        final String displayText = mMediaTagSpecs.size() + " People";
                        tvTagPeopleDisplay.setText(displayText);
                    } else {
                        tvTagPeopleDisplay.setText(mMediaTagSpecs.get(0).username);
                    }
                    tvTagPeopleLabel.setVisibility(View.VISIBLE);
                    tvTagPeopleDisplay.setTextColor(mEditTextTextColor);
                } else {
                    tvTagPeopleDisplay.setText(getString(R.string.share_activity_tag_hint));
                    tvTagPeopleDisplay.setTextColor(mEditTextHintTextColor);
                    tvTagPeopleLabel.setVisibility(View.INVISIBLE);
                }

                if (DEBUG_METHOD_CALLS || DEBUG_CLASS) {
                    Dlog.d(CLASS_NAME + " .onActivityResult()", "onActivityResult: mediaTagSpecs = " + (mMediaTagSpecs != null ? mMediaTagSpecs.size() : "null"), true);
                }
            }
        }

        // Forwarded on every result, whatever the request or result code, so Parse and Facebook
        // SDK flows started from this screen receive their results.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        if (mSocialMediaUtils != null && mSocialMediaUtils.getFacebookCallbackManager() != null) {
            mSocialMediaUtils.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Takes the menu's first item as the Done item and starts it disabled. It is enabled in
     * onWindowFocusChanged for a photo, in onCompressionDownloadFinished for a video, and again in
     * shareMedia after a failure.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share_activity, menu);
        mDoneMenuItem = menu.getItem(0);
        mDoneMenuItem.setEnabled(false); // disable done until media is finished compressing for sharing or on first photo post
        return true;
    }

    /**
     * Home goes through onBackPressed, so the same check for running compression applies. Done is
     * disabled before shareMedia so a second tap cannot post twice. If shareMedia did not hand off
     * the post, handling stops there with Done already re-enabled. Otherwise the keyboard closes,
     * and the activity either starts a Facebook share, which finishes later through onResume or
     * the share events, or finishes now with result 1 or 3.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuDone:
                Utils.trackThisEventWithGA(this, getString(R.string.ga_category_share_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_done));
                if (mMediaItem.isPhoto()) {
                    mDoneMenuItem.setEnabled(false);
                    shareMedia();
                    if (!mPostUploaded) {
                        break;
                    }
                    Utils.closeCurrentKeyboard(this);
                    if (mShareOnFacebook) {
                        sharePostOnFacebook();
                    } else {
                        if (mMediaItem != null) {
                            final Intent intent =
                                    new Intent().putExtra("sharedStateKey",
                                            SharedState.put(mMediaItem));

                            if (mMediaItem.isPhoto()) {
                                setResult(1, intent);
                            } else if (mMediaItem.isVideo()){
                                setResult(3, intent);
                            }
                            finish();
                        }
                    }
                } else {
                    mDoneMenuItem.setEnabled(false);
                    shareMedia();
                    if (!mPostUploaded) {
                        break;
                    }
                    Utils.closeCurrentKeyboard(this);
                    if (mShareOnFacebook) {
                        sharePostOnFacebook();
                    } else {
                        if (mMediaItem != null) {
                            final Intent intent =
                                    new Intent().putExtra("sharedStateKey",
                                            SharedState.put(mMediaItem));

                            if (mMediaItem.isPhoto()) {
                                setResult(1, intent);
                            } else if (mMediaItem.isVideo()){
                                setResult(3, intent);
                            }
                            finish();
                        }
                    }
                }
                break;
            default:
                val = super.onOptionsItemSelected(item);
                break;
        }

        return val;
    }

    /**
     * Type 1 renders the drawable currently shown in the image view into a bitmap and shares that.
     * Type 2 shares the trimmed caption text instead of a bitmap. mFacebookShareAttempted is set
     * only after a share call returns, and onResume uses it to finish. Any exception or missing
     * bitmap shows an error dialog.
     */
    private void sharePostOnFacebook() {
        if (mSocialMediaUtils != null && mMediaItem != null) {
            if (mMediaItem.getType() == 1 && mSocialMediaView.getImageView() != null && mSocialMediaView.getImageView().getDrawable() != null) {
                try {
                    // Always renders at 1080 by 1080, whatever the drawable's own size.
                    final Bitmap shareBitmap = convertDrawableToBitmap(mSocialMediaView.getImageView().getDrawable(), 1080, 1080);
                    if (shareBitmap != null) {
                        mSocialMediaUtils.sharePostOnFacebook(mMediaItem, shareBitmap, null);
                        mFacebookShareAttempted = true;
                    } else {
                        Utils.showErrorMsgDialog(this, "Sorry, we couldn't share the image to Facebook. Please try again later.");
                    }
                } catch (Exception exe) {
                    Dlog.d(CLASS_NAME + ".sharePostOnFacebook()", "Casting Exception!", true);
                    if (BuildConfig.DEBUG_MODE) {
                        exe.printStackTrace();
                    }

                    Utils.showErrorMsgDialog(this, "Sorry, we couldn't share the image to Facebook. Please try again later.");
                }
            } else if (mMediaItem.getType() == 2) {
                mSocialMediaUtils.sharePostOnFacebook(mMediaItem, null, etCaption.getText().toString().trim());
                mFacebookShareAttempted = true;
            }
        }
    }

    /**
     * Creates an ARGB_8888 bitmap of the requested size and draws the drawable over its full area.
     * The drawable's own bounds are set to that size first, so it is stretched to fit without
     * keeping its aspect ratio. At 1080 by 1080 with 4 bytes per pixel, this allocates 4,665,600
     * bytes.
     */
    public Bitmap convertDrawableToBitmap(final Drawable drawable, final int imageWidth, final int imageHeight) {
        final Bitmap mutableBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(mutableBitmap);

        drawable.setBounds(0, 0, imageWidth, imageHeight);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    /**
     * Both tag views open TagPeopleActivity with the current item and any existing tags. While
     * compression is running they show the pause warning first. The Facebook button toggles
     * sharing through checkIfFacebookShareable.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share_activity_tv_tag_people_label:
            case R.id.share_activity_tv_tag_people_display:
                Utils.trackThisEventWithGA(this, getString(R.string.ga_category_share_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_tag_a_friend));

                if (isCurrentlyProcessing()) {
                    showConfirmExitDialogOnTag();
                } else {
                    final Intent intent = new Intent(this, TagPeopleActivity.class);
                    intent.putExtra("extra_media_selected", mMediaItem);
                    intent.putExtra("MediaTags", mMediaTagSpecs);

                    startActivityForResult(intent, REQUEST_CODE_TAG_PEOPLE);
                }
                break;
            case R.id.share_activity_btn_facebook:
                Utils.trackThisEventWithGA(this, getString(R.string.ga_category_share_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_facebook));
                checkIfFacebookShareable();
                break;
        }
    }

    /**
     * When sharing is off, there are three cases. An unlinked account starts the Parse–Facebook
     * link, and onParseFacebookLinkDone calls this method again. A linked account without publish
     * permission requests it, and onGetFacebookPublishActionsResult calls this method again. A
     * linked account with permission turns sharing on and highlights the button. When sharing is
     * on, a tap turns it off.
     */
    private void checkIfFacebookShareable() {
        Dlog.d(CLASS_NAME + ".checkIfFacebookShareable()", "CALLED", true);

        if (mSocialMediaUtils != null) {
            if (!mShareOnFacebook) {
                if (!SocialMediaUtils.isFacebookLinkedWithParse()) {
                    Dlog.d(CLASS_NAME + ".checkIfFacebookShareable()", "FACEBOOK NOT LINKED", true);
                    mShareOnFacebook = false;
                    mSocialMediaUtils.linkParseWithFacebook(true);
                } else {
                    Dlog.d(CLASS_NAME + ".checkIfFacebookShareable()", "FACEBOOK LINKED", true);
                    if (!SocialMediaUtils.hasFacebookPublishActions()) {
                        Dlog.d(CLASS_NAME + ".checkIfFacebookShareable()", "NO PUBLISH ACTIONS", true);
                        mShareOnFacebook = false;
                        // showConfirmExitDialog returns true only when no compression is running.
                        // Otherwise it shows its dialog, and the permission request is not made.
                        final boolean exit = showConfirmExitDialog();

                        if (exit) {
                            mSocialMediaUtils.getFacebookPublishActions(false);
                        }
                    } else {
                        mShareOnFacebook = true;
                        toggleFacebookViewEnabled(true);
                        Dlog.d(CLASS_NAME + ".checkIfFacebookShareable()", "GOOD TO GO", true);
                    }
                }
            } else {
                mShareOnFacebook = false;
                toggleFacebookViewEnabled(false);
            }
        }
    }

    /**
     * Only the button's background and text colors mark the on and off states.
     */
    private void toggleFacebookViewEnabled(final boolean enabled) {
        if (enabled) {
            mBtnFacebook.setBackgroundColor(ContextCompat.getColor(this, R.color.facebook_blue_transparent));
            mBtnFacebook.setTextColor(ContextCompat.getColor(this, R.color.material_design_light_text));
        } else {
            mBtnFacebook.setBackgroundColor(ContextCompat.getColor(this, R.color.share_activity_social_disabled));
            mBtnFacebook.setTextColor(ContextCompat.getColor(this, R.color.share_activity_social_text_disabled));
        }
    }

    /**
     * Builds a photo or video Media from the trimmed caption and location, adds any tags and
     * passes it to CloudManager.uploadPost. mPostUploaded becomes true only after that call
     * returns without an exception. Any exception in the block re-enables Done and shows an error
     * dialog.
     */
    private void shareMedia() {
        if (DEBUG_METHOD_CALLS || DEBUG_CLASS) {
            Dlog.d(CLASS_NAME + " .shareMedia()", "shareMedia: mediaTagSpecs = " + (mMediaTagSpecs != null ? mMediaTagSpecs.size() : "null"), true);
        }

        Media newMedia = null;
        String caption = etCaption.getText().toString().trim();
        final int captionLength = caption.length();

        try {
            // A caption that trims to empty, such as "   ", is sent as null.
            if (captionLength == 0) {
                caption = null;
            }

            final String location = etLocation.getText().toString().trim();

            if (mMediaItem.getType() == 1) {
                GoogleAnalyticsUtils.trackThisScreen("Post_Publish_Photo");

                // Uses the cropped path when there is one, otherwise the original path.
                newMedia = Media.newPhotoMedia(this, caption,
                        mMediaItem.getPathCropped(this) != null ? mMediaItem.getPathCropped(this) : mMediaItem.getPathOrigin(this), null, location);
            } else {
                GoogleAnalyticsUtils.trackThisScreen("Post_Publish_Video");

                // Points the item's origin URI at the compressed file before the video Media is
                // built from the item. Without a compressed file, only a toast is shown.
                if (mCompressedVidFile != null) {
                    mMediaItem.setUriOrigin(Uri.fromFile(mCompressedVidFile));
                    newMedia = Media.newVideoMedia(this, caption, mMediaItem, null, location);
                } else {
                    Toast.makeText(this, "Unable to share video", Toast.LENGTH_SHORT).show();
                }
            }
            // Each spec becomes a tag from its userId and its left and top point, passed with the
            // current screen width in pixels.
            if (mMediaTagSpecs != null) {
                final DisplayMetrics dimension = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dimension);
                for (final MediaTagSpec mediaTagSpec : mMediaTagSpecs) {
                    if (newMedia != null) {
                        newMedia.createNewTags(mediaTagSpec.userId, new Point(mediaTagSpec.left, mediaTagSpec.top), dimension.widthPixels);
                    }
                }
            }

            CloudManager.uploadPost(getApplicationContext(), newMedia);
            mPostUploaded = true;
        } catch (Exception e) {
            Dlog.e(CLASS_NAME + ".shareMedia()", "Exception: " + e.getMessage(), true);
            mDoneMenuItem.setEnabled(true);
            Utils.showErrorMsgDialog(this, "Sorry, something went wrong sharing your post. Please try again.");
        }
    }

    /**
     * Finishes with result code 1 or 3 after a cancellation or a success, each with its own toast.
     * A result that is neither canceled nor successful leaves the screen open with no feedback.
     */
    @Subscribe
    public void onFacebookShare(final FacebookShareEvent event) {
        if (!event.isCancelled()) {
            if (event.isSuccessful()) {
                Toast.makeText(this, "Posted to Facebook", Toast.LENGTH_SHORT).show();

                if (mMediaItem != null) {
                    final Intent intent =
                            new Intent().putExtra("sharedStateKey",
                                    SharedState.put(mMediaItem));

                    if (mMediaItem.isPhoto()) {
                        setResult(1, intent);
                    }
                    else if (mMediaItem.isVideo()){
                        setResult(3, intent);
                    }
                    finish();
                }
            }
        } else {
            Toast.makeText(this, "Canceled. Your post was not shared with Facebook.", Toast.LENGTH_SHORT).show();
            if (mMediaItem != null) {
                final Intent intent =
                        new Intent().putExtra("sharedStateKey",
                                SharedState.put(mMediaItem));

                if (mMediaItem.isPhoto()) {
                    setResult(1, intent);
                }
                else if (mMediaItem.isVideo()){
                    setResult(3, intent);
                }
                finish();
            }
        }
    }

    /**
     * Any Facebook error delivered on the bus shows a toast and still finishes with the normal
     * result, since the post itself was already handed to CloudManager.
     */
    @Subscribe
    public void onFacebookShareError(final FacebookException exe) {
        Toast.makeText(this, "Sorry, but we were unable to share your post to Facebook.", Toast.LENGTH_SHORT).show();
        if (mMediaItem != null) {
            final Intent intent =
                    new Intent().putExtra("sharedStateKey",
                            SharedState.put(mMediaItem));

            if (mMediaItem.isPhoto()) {
                setResult(1, intent);
            }
            else if (mMediaItem.isVideo()){
                setResult(3, intent);
            }
            finish();
        }
    }

    /**
     * A granted permission runs the check again, which now finds publish actions and turns sharing
     * on. An error is only logged, and sharing stays off.
     */
    @Subscribe
    public void onGetFacebookPublishActionsResult(final FacebookPublishActionsEvent event) {
        final Exception exception = event.getException();
        Dlog.d(CLASS_NAME + ".onGetFacebookPublishActionsResult()", "CALLED", true);
        if (exception == null) {
            Dlog.d(CLASS_NAME + ".onGetFacebookPublishActionsResult()", "PERMISSION GRANTED", true);
            checkIfFacebookShareable();
        } else {
            Dlog.d(CLASS_NAME + ".onGetFacebookPublishActionsResult()", "ERROR: " + exception.getMessage(), true);
        }
    }

    /**
     * A successful link runs the check again, which moves on to the publish-permission step. A
     * failed link changes nothing.
     */
    @Subscribe
    public void onParseFacebookLinkDone(final ParseFacebookLinkEvent event) {
        final Exception exception = event.getException();

        if (exception == null) {
            checkIfFacebookShareable();
        }
    }

    /**
     * Unregisters from the social bus only if onCreate registered; an IllegalArgumentException
     * from unregister is swallowed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mSocialMediaBus != null && mSocialMediaBusRegistered) {
            mSocialMediaBusRegistered = false;
            try {
                mSocialMediaBus.unregister(CreatePostActivity.this);
            } catch (IllegalArgumentException e) {
                if (BuildConfig.DEBUG_MODE) {
                    e.printStackTrace();
                }
                // ignore
            }
        }
    }

    /**
     * Sets mForceExit before calling onBackPressed, so the back handler leaves even while
     * compression is running.
     */
    private void useTheForceExitLuke() {
        mForceExit = true;
        onBackPressed();
    }

    /**
     * With mForceExit set, or with no compression running, it leaves normally. Otherwise it shows
     * the confirm dialog and stays.
     */
    @Override
    public void onBackPressed() {
        Utils.trackThisEventWithGA(this, getString(R.string.ga_category_share_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_back));

        if (mForceExit) {
            super.onBackPressed();
        } else if (isCurrentlyProcessing()) {
            showConfirmExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cancels the compression, hides the status strip and drops the utility, so
     * isCurrentlyProcessing then returns false.
     */
    public void cancelVideoSelection() {
        if (mVideoCompressionUtils != null) {
            mVideoCompressionUtils.cancelCompression();
            rlCompressionStatus.setVisibility(View.GONE);
            mVideoCompressionUtils = null;
        }
    }

    /**
     * Returns true when nothing is processing and shows no dialog. Otherwise it shows the dialog
     * and returns false; confirming cancels the compression and force-exits, and declining only
     * closes the dialog.
     */
    public boolean showConfirmExitDialog() {
        if (isCurrentlyProcessing()) {
            final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
                    .title(getString(R.string.video_compression_confirm_exit_title))
                    .content(getString(R.string.video_compression_confirm_exit_content))
                    .positiveText(getString(R.string.video_compression_confirm_exit_yes))
                    .negativeText(getString(R.string.video_compression_confirm_exit_no))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.cancel();
                            cancelVideoSelection();

                            useTheForceExitLuke();
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.cancel();
                        }
                    });

            final MaterialDialog materialDialog = dialogBuilder.build();
            materialDialog.show();

            return false;
        }

        return true;
    }

    /**
     * Same pattern as showConfirmExitDialog with the pause wording, but confirming opens
     * TagPeopleActivity without canceling anything. Compression is canceled only if onStop runs
     * while the tag screen covers this one, and onResume then offers a restart.
     */
    public boolean showConfirmExitDialogOnTag() {
        if (isCurrentlyProcessing()) {
            final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
                    .title(getString(R.string.video_compression_confirm_exit_title))
                    .content(getString(R.string.video_compression_confirm_exit_content_pause))
                    .positiveText(getString(R.string.video_compression_confirm_exit_yes_pause))
                    .negativeText(getString(R.string.video_compression_confirm_exit_no))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.cancel();
                            final Intent intent = new Intent(CreatePostActivity.this, TagPeopleActivity.class);
                            intent.putExtra("extra_media_selected", mMediaItem);
                            intent.putExtra("MediaTags", mMediaTagSpecs);

                            startActivityForResult(intent, REQUEST_CODE_TAG_PEOPLE);
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.cancel();
                }
            });

            final MaterialDialog materialDialog = dialogBuilder.build();
            materialDialog.show();

            return false;
        }
        return true;
    }

    /**
     * Removes the compression bus subscription. If the async bus was registered and the utility
     * exists, it also unregisters there, cancels compression and sets mVideoCompressionCanceled
     * for onResume. It then destroys the social media helper and cancels any image loading task.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mCompressionBusRegistered) {
            mCompressionBusRegistered = false;
            CoPhotoApplication.getVideoCompressionBus().unregister(this);
        }

        if (mCompressionAsyncBusRegistered) {
            if (mVideoCompressionUtils != null) {
                mCompressionAsyncBusRegistered = false;
                mVideoCompressionUtils.getAsyncBus().unregister(this);
                mVideoCompressionUtils.cancelCompression();
                mVideoCompressionCanceled = true;
            }
        }

        // After this, the null checks in the Facebook methods skip their work.
        if (mSocialMediaUtils != null) {
            mSocialMediaUtils.destroy();
            mSocialMediaUtils = null;
        }

        if (mImageViewLoadingtask != null) {
            mImageViewLoadingtask.cancel(true);
            mImageViewLoadingtask = null;
        }
    }
}
