/*
 * Drives a screen for composing a forum thread: a category picked from a type-ahead list or a
 * chooser screen, a title, a body, and an optional cover photo or video. On create it loads root
 * forums and their sub-forums in the background into mSubCategoryForums, which both category
 * validation and the type-ahead adapter read. Each field edit re-runs
 * validateFieldsAndSaveValues(false), which enables the submit button only when every field passes
 * and, for a video, compression has finished. A chosen video is handed to VideoCompressionUtils,
 * whose bus events update a status row and finally supply mCompressedVidFile. Submitting uploads
 * any media with Parse in chained background callbacks, saves the thread, broadcasts a list
 * refresh and leaves the screen.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumParcelableWrapper;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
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
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.ForumManager;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.Numbers;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.utility.optics.mediapicker.activities.MediaPickerActivity;
import com.quaratec.utility.optics.mediapicker.utils.MediaUtils;
import com.quaratec.widget.SocialMediaView;
import com.github.clans.fab.FloatingActionButton;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Back navigation is routed through onBackPressed, which checks mForceExit, then the type-ahead
 * state, then whether video compression is running, in that order.
 */
public class PostNewThreadActivity extends BaseActivity {

    public static final String CLASS_NAME = PostNewThreadActivity.class.getSimpleName();
    public static final boolean DEBUG_CLASS = true;
    public static final boolean DEBUG_METHOD_CALLS = true;
    /**
     * Title and body need at least this many characters, which matches the "more than 3
     * characters" messages: "abc" (3) is rejected and "abcd" (4) passes.
     */
    private static final int MINIMUM_FIELD_LENGTH = 4;
    /**
     * Request code for the category chooser; onActivityResult tells it apart from the Numbers
     * media request codes.
     */
    public static final int REQUEST_CHOOSE_CATEGORY = 0x1234;
    /**
     * Compressed video returned by the download-finished event. Being static, it is held by the
     * class rather than by one activity instance; the remove button and cancelVideoSelection reset
     * it, and handleVideoSelection falls back to it when a picked URI has no resolvable path.
     */
    private static File mCompressedVidFile = null;
    private ImageView categoryPicker;
    private ScrollView mScrollView;
    /**
     * Entries keyed by lower-cased sub-forum title, each paired with (sub-forum, parent root
     * forum). The list starts empty and is filled by asynchronous callbacks, so category
     * validation fails until the loads arrive; the type-ahead adapter starts out holding this same
     * list object.
     */
    private ArrayList<SubCategoryContainerItem> mSubCategoryForums = new ArrayList<>();
    private Activity mActivity;
    private MaterialEditText mEtThreadCategory;
    private int mDefaultTextColor;
    private MaterialEditText mEtThreadTitle;
    private MaterialEditText mEtThreadBody;
    /**
     * Set just before a programmatic setText on the category field so its watcher skips exactly
     * one change event and does not reopen or re-filter the type-ahead.
     */
    private boolean mIgnoreNextTextChangedEvent;
    private Button mBtnSubmitThread;
    private boolean mFirstTap = true;
    private boolean mFileSaved;
    private FloatingActionButton mFloatingActionButton;
    private SocialMediaView mSocialMediaView;
    /**
     * Media built at submit time: from the photo path in saveThread, or from the compressed video
     * in saveThreadWithVideo; it provides the ParseFile or thumbnail to upload.
     */
    private Media mCoverMediaItem = null;
    private ImageView mIvRemoveVideoButton;
    private ImageView mThreadCoverImageIcon;
    /**
     * Original picked video, resolved from its content URI; it is the input file given to
     * VideoCompressionUtils.
     */
    private File mVidFile = null;
    private RelativeLayout rlCompressionStatus;
    private TextView tvCompressionStatus;
    private ProgressBar pbCompressionProgress;
    private TextView tvCompressionPercentage;
    /**
     * Whether this activity is registered on the async bus of mVideoCompressionUtils; it keeps
     * registration to one per activity and tells onStop whether to unregister.
     */
    private boolean mCompressionAsyncBusRegistered = false;
    private VideoCompressionUtils mVideoCompressionUtils;
    /**
     * Ensures the upload dialog is offered once per selection; the remove button and
     * cancelVideoSelection reset it to false.
     */
    private boolean mAttemptedCompression = false;
    /**
     * Set by the first successful download-finished event; while a video is selected, the submit
     * button is enabled only when this is true.
     */
    private boolean mCompressionComplete = false;
    /**
     * Tracks registration on the application-wide compression bus: set in onResume, cleared in
     * onStop.
     */
    private boolean mCompressionBusRegistered = false;
    /**
     * True after the user removes or cancels a video or onStop cancels running work; it makes
     * isCurrentlyProcessing report false and makes onResume show a canceled status with a restart
     * listener. An upload-started event clears it.
     */
    private boolean mVideoCompressionCanceled = false;
    /**
     * One-shot restart action: after it runs it sets this field to null, so the next onResume
     * attaches null and removes the listener from the status views.
     */
    private View.OnClickListener mStartCompressionClickListener;
    /**
     * Lets onCompressionStarted reset the progress bar only on the first compression-started event
     * of a selection.
     */
    private boolean mCompressionStarted = false;
    private RelativeLayout mSubmitThreadContainer;
    private ProgressBar pbSharingProgress;
    private TextView tvSharingProgress;
    /**
     * When true, onBackPressed goes straight to the superclass and skips the type-ahead and
     * confirmation checks.
     */
    private boolean mForceExit = false;
    private boolean mCompressionProcessStarted = false;

    /**
     * Current photo or video selection. Null means a text-only post; otherwise it selects the save
     * path and decides whether submit waits for compression.
     */
    private MediaItem mMediaItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_new_thread);
        GoogleAnalyticsUtils.trackThisScreen("Post_Forum");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Kept for the media-picking dialog helper that is called from the click listener below.
        mActivity = this;
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
        }


        // Loads each root forum's sub-forums in nested background callbacks and appends them as
        // they arrive, with no de-duplication. For example, a sub-forum titled "Landscape Tips"
        // under root "Photography" becomes key "landscape tips" with the pair (sub-forum,
        // Photography). If two roots both have a sub-forum with the same title, both entries are
        // added and validateCategory picks the first one.
        ForumManager.getRootForums(new ForumManager.ForumsLoadedListener() {
            @Override
            public void onForumsLoaded(List<Forum> forums) {
                for (final Forum forum : forums) {
                    ForumManager.getSubCategoriesForForum(forum, new ForumManager.ForumsLoadedListener() {
                        @Override
                        public void onForumsLoaded(List<Forum> subforums) {
                            for (Forum subForum : subforums) {
                                // Lower-casing the key lets the type-ahead filter and
                                // validateCategory match regardless of how the user types.
                                String key = subForum.getString("title").toLowerCase();
                                mSubCategoryForums.add(new SubCategoryContainerItem(key, new Pair<Forum, Forum>(subForum, forum)));
                            }
                        }
                    });
                }
            }
        });

        mScrollView = (ScrollView) findViewById(R.id.post_new_thread_sv_parent);
        mEtThreadCategory = (MaterialEditText) findViewById(R.id.activity_post_thread_met_category);
        mEtThreadTitle = (MaterialEditText) findViewById(R.id.activity_post_thread_met_title);
        mEtThreadBody = (MaterialEditText) findViewById(R.id.activity_post_thread_met_post);
        // Captured before any watcher turns the text red, so the watchers can restore the original
        // colour once the length is valid again.
        mDefaultTextColor = mEtThreadBody.getCurrentTextColor();

        mSubmitThreadContainer = (RelativeLayout) findViewById(R.id.activity_post_new_thread_rl_submit_container);

        mSocialMediaView = (SocialMediaView) findViewById(R.id.activity_post_thread_smv_header_media);
        // A 2:1 header is shown while no media is picked; onActivityResult switches it to 1:1 once
        // a photo or video is chosen.
        mSocialMediaView.setAspectRatio(2, 1);

        mIvRemoveVideoButton = (ImageView) findViewById(R.id.activity_post_thread_iv_clear_video_selection);
        // Remove-video button: it stops unfinished compression, clears every video flag and file
        // reference, restores the empty header and pick controls, hides itself, and re-validates
        // so a text-only post can be submitted. Unlike cancelVideoSelection, it keeps the
        // mVideoCompressionUtils instance.
        mIvRemoveVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancels only when compression has not completed; after a completed download
                // there is nothing to stop, and the status row is already hidden.
                if (mVideoCompressionUtils != null && !mCompressionComplete) {
                    mVideoCompressionUtils.cancelCompression();
                    rlCompressionStatus.setVisibility(View.GONE);
                }

                mMediaItem = null;
                mVidFile = null;
                mCompressedVidFile = null;
                mAttemptedCompression = false;
                mCompressionComplete = false;
                // Marked canceled even when nothing was running, so isCurrentlyProcessing reports
                // false and a later onResume shows the canceled state.
                mVideoCompressionCanceled = true;
                mCompressionStarted = false;

                if (mSocialMediaView != null) {
                    mSocialMediaView.reset();
                    mSocialMediaView.setAspectRatio(2, 1);
                    mSocialMediaView.setBackgroundColor(ContextCompat.getColor(PostNewThreadActivity.this, R.color.form_header_background));
                }

                if (mFloatingActionButton != null) {
                    mFloatingActionButton.setVisibility(View.VISIBLE);
                }

                if (mThreadCoverImageIcon != null) {
                    mThreadCoverImageIcon.setVisibility(View.VISIBLE);
                }

                v.setVisibility(View.GONE);

                // Re-validates so the submit button no longer waits on compression of a video that
                // is gone.
                validateFieldsAndSaveValues(false);
            }
        });

        mThreadCoverImageIcon = (ImageView) findViewById(R.id.activity_post_thread_iv_background_icon);
        categoryPicker = (ImageView) findViewById(R.id.post_new_thread_iv_category_picker);
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.activity_post_thread_fab);
        // Opens the shared photo-or-video choice dialog; picked media comes back through
        // onActivityResult with the Numbers request codes.
        View.OnClickListener pickMediaClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackThisEventWithGA(PostNewThreadActivity.this, getString(R.string.ga_category_forum_new_thread), getString(R.string.ga_action_click), getString(R.string.ga_label_take_or_choose_photo));
                Utils.showFeedPostPhotoOrVideoDialog(mActivity);
            }

        };
        mFloatingActionButton.setOnClickListener(pickMediaClickListener);

        rlCompressionStatus = (RelativeLayout) findViewById(R.id.rl_compression_status);
        tvCompressionStatus = (TextView) findViewById(R.id.tv_compression_status);
        tvCompressionPercentage = (TextView) findViewById(R.id.tv_compression_percentage);
        pbCompressionProgress = (ProgressBar) findViewById(R.id.pb_compression_status);

        // Tints the progress drawable with the primary colour using SRC_IN, which keeps the
        // drawable's shape and replaces its colour.
        pbCompressionProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.primary), PorterDuff.Mode.SRC_IN);
        pbSharingProgress = (ProgressBar) findViewById(R.id.activity_post_thread_pb_post_sharing_progress);
        tvSharingProgress = (TextView) findViewById(R.id.activity_post_thread_post_tv_sharing_progress);

        // Restarts compression after a cancel, reusing the existing VideoCompressionUtils or
        // creating one for mVidFile. It is attached to the status views only in onResume, while
        // mVideoCompressionCanceled is set.
        mStartCompressionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoCompressionUtils != null) {
                    mVideoCompressionUtils.startCompressionProcess();
                } else {
                    mVideoCompressionUtils = new VideoCompressionUtils(PostNewThreadActivity.this, mVidFile);
                    mVideoCompressionUtils.startCompressionProcess();
                }

                // Clearing the field makes the restart one-shot for any later onResume.
                mStartCompressionClickListener = null;
            }
        };

        setupClickListenerForCategoryPlusButton();

        // Suggestion list under the category field; its adapter filters mSubCategoryForums by
        // substring.
        final ListView typeHeadList = (ListView) findViewById(R.id.activity_post_thread_lv_category_type_ahead);
        final CategoryListTypeAdapter categoryListTypeAdapter = new CategoryListTypeAdapter();

        typeHeadList.setAdapter(categoryListTypeAdapter);
        // Tapping a suggestion writes its lower-case key into the field (capitalized by
        // setCategoryToSelectedItem), and that text then matches in validateCategory.
        typeHeadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SubCategoryContainerItem item = (SubCategoryContainerItem) categoryListTypeAdapter.getItem(position);
                setCategoryToSelectedItem(item.mName);
            }
        });

        mEtThreadCategory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag is consumed by a single event, so the next real keystroke is handled
                // normally.
                if (mIgnoreNextTextChangedEvent) {
                    mIgnoreNextTextChangedEvent = false;
                } else {
                    validateFieldsAndSaveValues(false);
                    showTypeAhead(s.toString());
                }


            }

            // Opens the list when it is hidden and the text is non-empty, filters on the text, and
            // closes the list when the text is emptied. Example: typing "l" shows the list
            // filtered to titles containing "l"; deleting back to "" runs the filter (an empty
            // term matches every entry) and then hides the list.
            private void showTypeAhead(String s) {
                if (typeHeadList.getVisibility() != View.VISIBLE && !TextUtils.isEmpty(s)) {
                    hideHeaderAndTypeAhead(false);
                }
                categoryListTypeAdapter.getFilter().filter(s);
                if (TextUtils.isEmpty(s)) {
                    hideHeaderAndTypeAhead(true);
                }
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Losing focus with non-empty text runs the category check with errors shown; an empty
        // field is left for submit-time validation.
        mEtThreadCategory.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean isEmpty = TextUtils.isEmpty(mEtThreadCategory.getText());
                if (!hasFocus && !isEmpty) {
                    validateCategory(true);
                }
            }
        });

        // Live length feedback only: under 4 characters the text turns red with a helper line,
        // e.g. "Hey" is red and "Hey!" is normal. The 75-character maximum is checked only in
        // validateTitle.
        mEtThreadTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() < MINIMUM_FIELD_LENGTH) {
                    mEtThreadTitle.setTextColor(ContextCompat.getColor(PostNewThreadActivity.this, R.color.error_red));
                    mEtThreadTitle.setHelperText("You need more than 3 characters.");
                } else {
                    mEtThreadTitle.setTextColor(mDefaultTextColor);
                    mEtThreadTitle.setHelperText("");
                }
                // Runs after every keystroke so the submit button tracks the whole form, not just
                // this field.
                validateFieldsAndSaveValues(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // As with the category field, errors appear on blur only when something was typed.
        mEtThreadTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean isEmpty = TextUtils.isEmpty(mEtThreadTitle.getText());
                if (!hasFocus && !isEmpty) {
                    validateTitle(true);
                }
            }
        });

        // Same live length feedback as the title, with no upper limit for the body.
        mEtThreadBody.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() < MINIMUM_FIELD_LENGTH) {
                    mEtThreadBody.setTextColor(ContextCompat.getColor(PostNewThreadActivity.this, R.color.error_red));
                    mEtThreadBody.setHelperText("You need more than 3 characters.");
                } else {
                    mEtThreadBody.setTextColor(mDefaultTextColor);
                    mEtThreadBody.setHelperText("");
                }
                validateFieldsAndSaveValues(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEtThreadBody.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean isEmpty = TextUtils.isEmpty(mEtThreadBody.getText());
                if (!hasFocus && !isEmpty) {
                    validateBody(true);
                }
            }
        });

        // Submit starts disabled through the validation call at the end of onCreate and is enabled
        // only by validateFieldsAndSaveValues.
        mBtnSubmitThread = (Button) findViewById(R.id.activity_post_thread_btn_post_submit);
        mBtnSubmitThread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveThread();
            }
        });

        // A "Category" extra pre-fills the field, but it validates only once the asynchronously
        // loaded sub-forum list contains a matching title.
        Intent intent = getIntent();
        if (intent.hasExtra("Category")) {
            setCategoryToSelectedItem(intent.getExtras().getString("Category"));
        }

        // Initial pass with errors hidden, which leaves submit disabled for an empty form.
        validateFieldsAndSaveValues(false);
    }

    /**
     * Swaps the button for a progress indicator, then validates with errors shown. An invalid form
     * restores the button. Otherwise it branches: a photo is uploaded before the thread, a
     * compressed video goes through saveThreadWithVideo, an uncompressed video is refused, and a
     * text-only thread is saved directly. Every failure path calls restoreSubmitButton so the user
     * can retry.
     */
    private void saveThread() {
        Utils.trackThisEventWithGA(this, getString(R.string.ga_category_forum_new_thread), getString(R.string.ga_action_click), getString(R.string.ga_label_post));
        mBtnSubmitThread.setVisibility(View.GONE);
        pbSharingProgress.setVisibility(View.VISIBLE);
        tvSharingProgress.setVisibility(View.VISIBLE);


        // The ForumThread returned here is the object that is saved; calls made while typing build
        // and discard their own.
        final ForumThread thread = validateFieldsAndSaveValues(true);
        if (thread != null) {
            Toast.makeText(getApplicationContext(), "Posting...", Toast.LENGTH_SHORT).show();
            try {
                if (mMediaItem != null) {
                    if (mMediaItem.isPhoto()) {
                        String parseUserID = ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser().getObjectId() : "";
                        String filename = "forum-thread-android-photo-" + parseUserID;

                        // Prefers the cropped image and falls back to the original when no cropped
                        // path exists.
                        mCoverMediaItem = Media.newPhotoMedia(this, null, mMediaItem.getPathCropped(this) != null ? mMediaItem.getPathCropped(this) : mMediaItem.getPathOrigin(this), null, null);

                        saveThreadWithPhoto(thread);

                    } else if (mCompressedVidFile != null) {
                        tvSharingProgress.setText(getString(R.string.activity_post_thread_sharing_video));
                        saveThreadWithVideo(thread);
                    } else {
                        Toast.makeText(getApplicationContext(), "Failed to compress video, please try again", Toast.LENGTH_SHORT).show();
                        restoreSubmitButton();
                    }

                } else {
                    // Text-only thread: a single background save, with the result handled in the
                    // callback.
                    thread.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // Local broadcast with action "UPDATE_THREAD_LIST", delivered only
                                // to receivers inside this app process.
                                Intent intent = new Intent("UPDATE_THREAD_LIST");
                                // You can also include some extra data.
                                intent.putExtra("message", "This is my message!");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                Toast.makeText(PostNewThreadActivity.this, "Your thread has been posted.", Toast.LENGTH_SHORT).show();
                                // Forced exit so the back handling does not stop at the type-ahead
                                // or confirmation checks.
                                useTheForceExitLuke();
                            } else {
                                if (DEBUG_CLASS) Dlog.d(CLASS_NAME + " .save.onClick().done()", "Exception: " + e.getLocalizedMessage(), DEBUG_CLASS);
                                Toast.makeText(PostNewThreadActivity.this, "Sorry, something went wrong.", Toast.LENGTH_SHORT).show();
                                if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                                restoreSubmitButton();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Catches only exceptions thrown while starting the save, such as building the
                // photo Media; failures of the background saves arrive in their callbacks instead.
                Dlog.e(CLASS_NAME + ".save.onClick()", "Exception: " + e.getMessage(), DEBUG_CLASS);
                Toast.makeText(PostNewThreadActivity.this, "Sorry, something went wrong.", Toast.LENGTH_SHORT).show();
                restoreSubmitButton();
            }
        } else {
            restoreSubmitButton();
        }
    }

    /**
     * Undoes the three visibility changes made at the start of saveThread.
     */
    private void restoreSubmitButton() {
        mBtnSubmitThread.setVisibility(View.VISIBLE);
        pbSharingProgress.setVisibility(View.GONE);
        tvSharingProgress.setVisibility(View.GONE);
    }

    /**
     * Two chained steps: upload the cover ParseFile, then attach it to the thread and save the
     * thread. If the file upload fails, the thread is never saved. Does nothing when
     * mCoverMediaItem is null.
     */
    private void saveThreadWithPhoto(final ForumThread thread) {

        if (mCoverMediaItem != null) {
            final ParseFile finalCoverFile = mCoverMediaItem.getFile();
            Dlog.d(CLASS_NAME + " .save.onClick()", "coverFile.save", DEBUG_CLASS);
            finalCoverFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        thread.setFile(finalCoverFile);
                        thread.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Intent intent = new Intent("UPDATE_THREAD_LIST");
                                    // You can also include some extra data.
                                    intent.putExtra("message", "This is my message!");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                    Toast.makeText(PostNewThreadActivity.this, "Your thread has been posted.", Toast.LENGTH_SHORT).show();
                                    useTheForceExitLuke();
                                } else {
                                    if (DEBUG_CLASS)
                                        Dlog.d(CLASS_NAME + " .save.onClick().done()", "Exception: " + e.getLocalizedMessage(), DEBUG_CLASS);
                                    Toast.makeText(PostNewThreadActivity.this, "Sorry, something went wrong.", Toast.LENGTH_SHORT).show();
                                    restoreSubmitButton();
                                    if (BuildConfig.DEBUG_MODE)
                                        e.printStackTrace();
                                }
                            }
                        });
                    } else {

                        Toast.makeText(PostNewThreadActivity.this, "Sorry, something went wrong.", Toast.LENGTH_SHORT).show();
                        restoreSubmitButton();
                        if (DEBUG_CLASS)
                            Dlog.d(CLASS_NAME + " .save.onClick().done()", "Exception: " + e.getLocalizedMessage(), DEBUG_CLASS);
                        if (BuildConfig.DEBUG_MODE)
                            e.printStackTrace();
                        // Error
                    }
                }
            });
        }
    }

    /**
     * Three chained uploads: the compressed video file, then a thumbnail taken from a video Media
     * built on the same file, then the thread with both files attached. A failure at any step
     * stops the chain before the thread is saved, and the button is restored.
     */
    private void saveThreadWithVideo(final ForumThread thread) {
        if (mCompressedVidFile != null && !mFileSaved) {
            String parseUserID = ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser().getObjectId() : "";
            mCompressedVidFile.length();
            final ParseFile finalCoverFile = new ParseFile(mCompressedVidFile);
            Dlog.d(CLASS_NAME + " .save.onClick()", "coverFile.save", DEBUG_CLASS);
            finalCoverFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {

                        try {
                            // An IOException while building the video Media aborts after the video
                            // upload, without saving the thread.
                            mCoverMediaItem = Media.newVideoMedia(PostNewThreadActivity.this, null, new MediaItem(2, Uri.fromFile(mCompressedVidFile)), null, null);
                        } catch (IOException ioException) {
                            Dlog.d(CLASS_NAME + " .save.onClick()", "saveThreadWithVideo exception:" + ioException.getMessage(), DEBUG_CLASS);
                            Toast.makeText(PostNewThreadActivity.this, "Sorry, something went wrong.", Toast.LENGTH_SHORT).show();
                            restoreSubmitButton();
                            return;
                        }

                        final ParseFile videoThumbnail = mCoverMediaItem.getMedium();
                        videoThumbnail.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    // The label moves to the thread-sharing stage once both files
                                    // are stored.
                                    tvSharingProgress.setText(getString(R.string.activity_post_thread_sharing_thread));
                                    thread.setFile(finalCoverFile);
                                    thread.setVideoThumbnail(videoThumbnail);

                                    thread.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                Intent intent = new Intent("UPDATE_THREAD_LIST");
                                                // You can also include some extra data.
                                                intent.putExtra("message", "This is my message!");
                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                                Toast.makeText(PostNewThreadActivity.this, "Your thread has been posted.", Toast.LENGTH_SHORT).show();
                                                useTheForceExitLuke();
                                            } else {
                                                if (DEBUG_CLASS) Dlog.d(CLASS_NAME + " .save.onClick().done()", "Exception: " + e.getLocalizedMessage(), DEBUG_CLASS);
                                                Toast.makeText(PostNewThreadActivity.this, "Sorry, something went wrong.", Toast.LENGTH_SHORT).show();
                                                restoreSubmitButton();
                                                if (BuildConfig.DEBUG_MODE) e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    Toast.makeText(PostNewThreadActivity.this, "Sorry, something went wrong.", Toast.LENGTH_SHORT).show();
                                    restoreSubmitButton();
                                    if (DEBUG_CLASS)
                                        Dlog.d(CLASS_NAME + " .save.onClick().done()", "Exception: " + e.getLocalizedMessage(), DEBUG_CLASS);
                                    if (BuildConfig.DEBUG_MODE)
                                        e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(PostNewThreadActivity.this, "Sorry, something went wrong.", Toast.LENGTH_SHORT).show();
                        restoreSubmitButton();
                        if (DEBUG_CLASS)
                            Dlog.d(CLASS_NAME + " .save.onClick().done()", "Exception: " + e.getLocalizedMessage(), DEBUG_CLASS);
                        if (BuildConfig.DEBUG_MODE)
                            e.printStackTrace();
                        // Error
                    }
                }
            });
        }
    }

    /**
     * While compression is running, opening the chooser first asks for confirmation, because
     * continuing cancels the video; otherwise the chooser opens directly and answers with
     * REQUEST_CHOOSE_CATEGORY.
     */
    private void setupClickListenerForCategoryPlusButton() {
        categoryPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackThisEventWithGA(PostNewThreadActivity.this, getString(R.string.ga_category_forum_new_thread), getString(R.string.ga_action_click), getString(R.string.ga_label_forum_picker));
                if (isCurrentlyProcessing()) {
                    showConfirmExitDialogOnCategorySelect();
                } else {
                    startActivityForResult(CategoryChooserActivity.newIntent(PostNewThreadActivity.this), REQUEST_CHOOSE_CATEGORY);
                }
            }
        });
    }

    /**
     * Fills the category without triggering the type-ahead, then moves the user on to the title.
     * WordUtils.capitalize upper-cases each word's first letter, e.g. "landscape tips" becomes
     * "Landscape Tips", and validateCategory still matches it case-insensitively. The cursor is
     * placed at name.length() because capitalizing changes only letter case.
     */
    private void setCategoryToSelectedItem(String name) {
        mIgnoreNextTextChangedEvent = true;
        mEtThreadCategory.setText(WordUtils.capitalize(name));
        mEtThreadCategory.setSelection(name.length());
        // Closing the list also hides the keyboard; focus then moves to the title and the keyboard
        // is shown again for it.
        hideHeaderAndTypeAhead(true);
        validateFieldsAndSaveValues(false);

        mEtThreadTitle.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEtThreadTitle, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Toggles between the typing state (suggestions shown, header image hidden, fields collapsed)
     * and the normal form, and returns true only when visibility actually changed. Cases: hide
     * with the list GONE changes nothing and returns false; hide with the list shown closes it and
     * returns true; show with the list not VISIBLE opens it and returns true; show when already
     * VISIBLE returns false. onBackPressed uses the return value to let the first back press close
     * the list.
     */
    private boolean hideHeaderAndTypeAhead(boolean hide) {
        ListView typeHeadList = (ListView) findViewById(R.id.activity_post_thread_lv_category_type_ahead);
        View backgroundImageContainer = findViewById(R.id.activity_post_thread_rl_background_image_container);
        boolean visible = false;
        if (hide) {
            // The keyboard is dismissed on every hide request, even one that changes nothing else.
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            View view = PostNewThreadActivity.this.getCurrentFocus();
            if (view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        int visibility = typeHeadList.getVisibility();
        if (!(hide && visibility == View.GONE)) {
            if (hide || (visibility != View.VISIBLE)) {
                visible = true;

                typeHeadList.setVisibility(hide ? View.GONE : View.VISIBLE);
                backgroundImageContainer.setVisibility(hide ? View.VISIBLE : View.GONE);
                if (hide) {
                    Utils.animateExpand(mSubmitThreadContainer);
                    Utils.animateExpand(mEtThreadBody);
                    Utils.animateExpand(mEtThreadTitle);
                } else {
                    Utils.animateCollapse(mSubmitThreadContainer);
                    Utils.animateCollapse(mEtThreadBody);
                    Utils.animateCollapse(mEtThreadTitle);
                }

                // The pick button stays hidden while a video is selected; otherwise it is shown
                // only in the normal form state.
                if (mMediaItem != null && mMediaItem.isVideo()) {
                    mFloatingActionButton.setVisibility(View.GONE);
                } else {
                    mFloatingActionButton.setVisibility(hide ? View.VISIBLE : View.GONE);

                }
            }
        }
        return visible;
    }

    /**
     * Disables submit first, then checks category, title and body in that order, stopping at the
     * first failure, so with showErrors only the first failing field receives an error. When all
     * three pass it builds an unsaved ForumThread with trimmed texts and the chosen forum, and
     * enables submit, except for a video, where submit waits for mCompressionComplete. Returns
     * null when any check fails.
     */
    private ForumThread validateFieldsAndSaveValues(boolean showErrors) {
        Forum forum;
        Editable inputTitle;
        Editable inputPost;
        ForumThread thread = null;
        mBtnSubmitThread.setEnabled(false);
        forum = validateCategory(showErrors);
        if (forum != null) {
            inputTitle = validateTitle(showErrors);
            if (inputTitle != null) {
                inputPost = validateBody(showErrors);
                if (inputPost != null) {
                    thread = ForumThread.newThreadActivity(null);
                    thread.setTitle(inputTitle.toString().trim());
                    thread.setPostText(inputPost.toString().trim());
                    thread.setForum(forum);

                    if (mMediaItem != null && mMediaItem.isVideo()) {
                        mBtnSubmitThread.setEnabled(mCompressionComplete);
                    } else {
                        mBtnSubmitThread.setEnabled(true);
                    }

                }
            }
        }
        return thread;
    }

    /**
     * Clears the stored selection, then looks the typed text up case-insensitively among the
     * loaded sub-forums; the first match wins and its sub-forum (pair.first) is returned and
     * stored as the field's tag. Non-empty text with no match reports "Category is invalid" and
     * empty text reports "Category is Required". While the list is still empty, any text counts as
     * invalid.
     */
    private Forum validateCategory(boolean showErrors) {
        Forum forum = null;
        ForumParcelableWrapper parcelable = null;
        Editable inputPost;
        inputPost = mEtThreadCategory.getText();

        // Resetting the tag first means a forum stored by onActivityResult is replaced by whatever
        // the current text matches, or by null.
        mEtThreadCategory.setTag(R.id.selected_forum_key, null);
        if (!TextUtils.isEmpty(inputPost) && mSubCategoryForums != null && mSubCategoryForums.size() > 0) {

            String key = inputPost.toString().toLowerCase();

            SubCategoryContainerItem subCategoryContainerItem = null;
            for (SubCategoryContainerItem item : mSubCategoryForums) {
                if (item.mName.equalsIgnoreCase(key)) {
                    subCategoryContainerItem = item;
                    break;
                }
            }
            if (subCategoryContainerItem != null) {
                Pair<Forum, Forum> forums = subCategoryContainerItem.getForums();
                parcelable = new ForumParcelableWrapper(forums.first);
                mEtThreadCategory.setTag(R.id.selected_forum_key, parcelable);

            }
        }

        if (TextUtils.isEmpty(inputPost) || parcelable == null) {
            if (showErrors) {
                if (!TextUtils.isEmpty(inputPost)) {
                    mEtThreadCategory.setError("Category is invalid");
                } else {
                    mEtThreadCategory.setError("Category is Required");
                }
            }
        } else {
            mEtThreadCategory.setError(null);
            forum = parcelable.getForum();
        }
        return forum;
    }

    /**
     * Returns the body only when it has at least MINIMUM_FIELD_LENGTH characters; empty and short
     * text return null, with their errors shown only when showErrors is true.
     */
    private Editable validateBody(boolean showErrors) {
        Editable inputPost;
        inputPost = mEtThreadBody.getText();
        if (TextUtils.isEmpty(inputPost)) {
            if (showErrors) {
                mEtThreadBody.setError("What do you want to say?");
            }
            inputPost = null;
        } else if (inputPost.length() < MINIMUM_FIELD_LENGTH) {
            if (showErrors) {
                mEtThreadBody.setError("You need more than 3 characters here.");
            }
            inputPost = null;
        } else {
            mEtThreadBody.setError(null);
        }
        return inputPost;
    }

    /**
     * Accepts titles of 4 to 75 characters: a 75-character title passes, and 76 or more returns
     * null with "That title is too long!". The check runs on the untrimmed text.
     */
    private Editable validateTitle(boolean showErrors) {
        Editable inputTitle;
        inputTitle = mEtThreadTitle.getText();
        if (TextUtils.isEmpty(inputTitle)) {
            if (showErrors) {
                mEtThreadTitle.setError("You need a title!");
            }
            inputTitle = null;
        } else if (inputTitle.length() < MINIMUM_FIELD_LENGTH) {
            if (showErrors) {
                mEtThreadTitle.setError("You need more than 3 characters.");
            }
            inputTitle = null;
        } else if (inputTitle.length() > 75) {
            if (showErrors) {
                mEtThreadTitle.setError("That title is too long!");
            }
            inputTitle = null;
        } else {
            mEtThreadTitle.setError(null);
        }
        return inputTitle;
    }

    /**
     * Handles three kinds of results: a forum from the chooser, media from the photo or video
     * pickers, and failures. A chosen forum is stored in the field's tag and its toString() is
     * written as the field text, which validation then resolves against the loaded titles. Media
     * keeps only the first selected item. Any result other than OK or canceled shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Dlog.d(CLASS_NAME + " .onActivityResult()", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode, DEBUG_CLASS);
        List<MediaItem> selectedMediaList = new ArrayList<>();
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_CATEGORY) {
                ForumParcelableWrapper selectedProduct = (ForumParcelableWrapper) data.getParcelableExtra("result_forum");
                mEtThreadCategory.setTag(R.id.selected_forum_key, selectedProduct);
                if (selectedProduct != null) {
                    setCategoryToSelectedItem(selectedProduct.toString());
                }
                validateFieldsAndSaveValues(false);

            } else if (requestCode == Numbers.REQUEST_CODE_TAKE_PHOTO || requestCode == Numbers.REQUEST_CODE_CHOOSE_PHOTO || requestCode == Numbers.REQUEST_CODE_TAKE_VIDEO || requestCode == Numbers.REQUEST_CODE_CHOOSE_VIDEO) {

                // Takes only the first item returned by the media picker.
                selectedMediaList.add(MediaPickerActivity.getMediaItemSelected(data).get(0)); // get selected items

                // Debug-only logging, covering the two photo request codes.
                if (BuildConfig.DEBUG_MODE) {
                    switch (requestCode) {
                        case Numbers.REQUEST_CODE_CHOOSE_PHOTO:
                            Dlog.d(CLASS_NAME + ".onActivityResult()", "CHOOSE PHOTO RESULT", true);
                            break;
                        case Numbers.REQUEST_CODE_TAKE_PHOTO:
                            Dlog.d(CLASS_NAME + ".onActivityResult()", "TAKE PHOTO RESULT", true);
                            break;
                    }
                }
            }

            // Stays empty for a category result, so the media handling below applies only to
            // picker results; a new pick replaces any earlier selection.
            if (selectedMediaList != null && selectedMediaList.size() > 0) {
                mMediaItem = selectedMediaList.get(0);

                if (mMediaItem != null) {
                    if (mMediaItem.isPhoto()) {
                        handlePhotoSelection();
                    } else {
                        handleVideoSelection();
                    }
                    // Square header for any picked media, replacing the 2:1 empty-state ratio.
                    mSocialMediaView.setAspectRatio(1, 1);
                }
            }
        } else if (resultCode != RESULT_CANCELED) {
            Toast.makeText(this, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    private void handlePhotoSelection() {
        // Prefers the cropped URI over the original, the same preference saveThread uses for
        // paths.
        Uri uri = mMediaItem.getUriCropped() != null ? mMediaItem.getUriCropped() : mMediaItem.getUriOrigin();
        if (DEBUG_CLASS)
            Dlog.d(CLASS_NAME + ".onActivityResult()", "THREAD PHOTO WIDTH: " + mSocialMediaView.getWidth(), DEBUG_CLASS);
        mSocialMediaView.setImageUri(uri);
        mThreadCoverImageIcon.setVisibility(View.GONE);
    }

    /**
     * Disables submit until compression finishes, resolves a file path for the picked video and,
     * on the first attempt for this selection, offers to upload it for compression. Accepting
     * creates a new VideoCompressionUtils, registers for its async events, starts it and shows the
     * status row; declining runs the remove button's reset. The preview, remove button and
     * placeholder updates at the end run in every case.
     */
    private void handleVideoSelection() {
        mBtnSubmitThread.setEnabled(false);

        String vidPath = MediaUtils.getRealVideoPathFromURI(getContentResolver(), mMediaItem.getUriOrigin());
        if (vidPath != null) {
            mVidFile = new File(vidPath);

            // Guards against re-prompting; the flag is cleared only by the remove button or
            // cancelVideoSelection.
            if (!mAttemptedCompression) {
                mAttemptedCompression = true;

                if (mVidFile.exists() && mVidFile.canRead()) {
                    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
                            .title(R.string.dialog_upload_video_title)
                            .content(getString(R.string.video_compression_upload_warning))
                            .negativeText(R.string.cancel)
                            .positiveText(R.string.dialog_option_upload)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Utils.trackThisEventWithGA(PostNewThreadActivity.this, getString(R.string.ga_category_forum_new_thread), getString(R.string.ga_action_click), "DIALOG - UPLOAD");

                                    mVideoCompressionUtils = new VideoCompressionUtils(PostNewThreadActivity.this, mVidFile);
                                    // Registration happens only when the flag is false; onStop
                                    // clears the flag and unregisters.
                                    if (!mCompressionAsyncBusRegistered) {
                                        mCompressionAsyncBusRegistered = true;
                                        mVideoCompressionUtils.getAsyncBus().register(PostNewThreadActivity.this);
                                    }
                                    mVideoCompressionUtils.startCompressionProcess();

                                    rlCompressionStatus.setVisibility(View.VISIBLE);
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Reuses the remove button's click logic, which clears the
                                    // selection and hides the button.
                                    mIvRemoveVideoButton.performClick();
                                }
                            });

                    dialogBuilder.show();

                } else {
                    Toast.makeText(this, "Cannot read video.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // No file path could be resolved, so the last compressed file, if any, stands in as
            // the source file.
            mVidFile = mCompressedVidFile;
        }

        mSocialMediaView.shouldAutoPlay();
        mSocialMediaView.tapToControlVideo();
        // Previews the original video path; the download-finished handler later switches the
        // preview to the compressed file.
        mSocialMediaView.setVideoPath(vidPath);
        mIvRemoveVideoButton.setVisibility(View.VISIBLE);

        mFloatingActionButton.setVisibility(View.GONE);
        mThreadCoverImageIcon.setVisibility(View.GONE);
    }

    /**
     * Called when the user confirms leaving or changing category while compression runs. It
     * cancels any VideoCompressionUtils unconditionally and drops it, then resets the same state
     * and views as the remove button and re-validates.
     */
    public void cancelVideoSelection() {

        if (mVideoCompressionUtils != null) {
            mVideoCompressionUtils.cancelCompression();
            rlCompressionStatus.setVisibility(View.GONE);

            mVideoCompressionUtils = null;
        }

        mMediaItem = null;
        mVidFile = null;
        mCompressedVidFile = null;
        mAttemptedCompression = false;
        mCompressionComplete = false;
        mVideoCompressionCanceled = true;
        mCompressionStarted = false;

        if (mSocialMediaView != null) {
            mSocialMediaView.reset();
            mSocialMediaView.setAspectRatio(2, 1);
            mSocialMediaView.setBackgroundColor(ContextCompat.getColor(PostNewThreadActivity.this, R.color.form_header_background));
        }

        if (mFloatingActionButton != null) {
            mFloatingActionButton.setVisibility(View.VISIBLE);
        }

        if (mThreadCoverImageIcon != null) {
            mThreadCoverImageIcon.setVisibility(View.VISIBLE);
        }

        validateFieldsAndSaveValues(false);
    }

    /**
     * Returns true when nothing is processing, meaning the caller may exit. Otherwise it shows a
     * dialog and returns false: "yes" cancels the video and force-exits, and "no" only closes the
     * dialog.
     */
    public boolean showConfirmExitDialog() {
        boolean canExit;
        if (isCurrentlyProcessing()) {
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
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
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.cancel();
                        }
                    });

            MaterialDialog dialog = dialogBuilder.build();
            dialog.show();
            canExit = false;
        } else {
            canExit = true;
        }

        return canExit;
    }

    /**
     * Same prompt as showConfirmExitDialog, but confirming cancels the video and opens the
     * category chooser instead of leaving.
     */
    public boolean showConfirmExitDialogOnCategorySelect() {
        boolean canExit;
        if (isCurrentlyProcessing()) {
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
                    .title(getString(R.string.video_compression_confirm_exit_title))
                    .content(getString(R.string.video_compression_confirm_exit_content))
                    .positiveText(getString(R.string.video_compression_confirm_exit_yes))
                    .negativeText(getString(R.string.video_compression_confirm_exit_no))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.cancel();
                            cancelVideoSelection();
                            startActivityForResult(CategoryChooserActivity.newIntent(PostNewThreadActivity.this), REQUEST_CHOOSE_CATEGORY);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.cancel();
                        }
                    });

            MaterialDialog dialog = dialogBuilder.build();
            dialog.show();
            canExit = false;
        } else {
            canExit = true;
        }

        return canExit;
    }

    /**
     * Sets mForceExit so the following back press goes straight to the superclass handling,
     * skipping the type-ahead and confirmation checks.
     */
    private void useTheForceExitLuke() {
        mForceExit = true;
        onBackPressed();
    }

    private boolean isCurrentlyProcessing() {
        // All three conditions must hold; the canceled flag overrides whatever
        // VideoCompressionUtils reports.
        return mVideoCompressionUtils != null && mVideoCompressionUtils.isCurrentlyProcessing() && !mVideoCompressionCanceled;
    }

    /**
     * Handled in order: a forced exit leaves at once; otherwise the first press closes an open
     * type-ahead; otherwise running compression asks for confirmation; only then does the screen
     * leave. Example: with the list open and compression running, the first press closes the list
     * and the second shows the dialog.
     */
    @Override
    public void onBackPressed() {
        Utils.trackThisEventWithGA(this, getString(R.string.ga_category_forum_new_thread), getString(R.string.ga_action_click), getString(R.string.ga_label_back));
        if (mForceExit) {
            super.onBackPressed();
        } else if (!hideHeaderAndTypeAhead(true)) {
            if (isCurrentlyProcessing()) {
                showConfirmExitDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Otto subscriber methods receive events from every bus this activity is registered on: the
     * application compression bus and, after upload is accepted, the async bus of
     * VideoCompressionUtils. The handlers expect the phases upload, compression and download, each
     * with started, progress and finished events.
     */
    @Subscribe
    public void onCompressionUploadStarted(CompressionUploadStartedEvent uploadStartedEvent) {
        mCompressionProcessStarted = true;
        // A new upload means processing is live again, so isCurrentlyProcessing can report true
        // once more.
        mVideoCompressionCanceled = false;
        tvCompressionStatus.setText(getString(R.string.video_compression_uploading));
    }

    @Subscribe
    public void onCompressionUploadProgressEvent(CompressionUploadProgressEvent progressEvent) {
        tvCompressionPercentage.setText(progressEvent.getProgressPercentage());
        // A maximum of 100 means the event's getProgress() value is drawn as a percentage, next to
        // its preformatted percentage text.
        pbCompressionProgress.setMax(100);
        pbCompressionProgress.setProgress(progressEvent.getProgress());
        pbCompressionProgress.invalidate();
    }

    @Subscribe
    public void onCompressionUploadFinishedEvent(CompressionUploadFinishedEvent uploadFinishedEvent) {
        if (uploadFinishedEvent.isSuccessful()) {
            tvCompressionStatus.setText(getString(R.string.video_compression_upload_complete));
            tvCompressionPercentage.setText("");
        } else {
            // A failed upload only shows an error dialog; no flags change, so the user must remove
            // and re-pick the video.
            Utils.showErrorMsgDialog(this, "Something went wrong uploading the video for processing. Please go back and select the video again.");
        }
    }

    @Subscribe
    public void onCompressionStarted(CompressionStartedEvent compressionStartedEvent) {
        tvCompressionStatus.setText(getString(R.string.video_compression_compressing));
        // Resets the bar only on the first started event; the zero maximum holds until the next
        // progress event sets it back to 100.
        if (!mCompressionStarted) {
            mCompressionStarted = true;
            pbCompressionProgress.setMax(0);
            pbCompressionProgress.setProgress(0);
            pbCompressionProgress.invalidate();
        }
    }

    @Subscribe
    public void onCompressionProgress(CompressionProgressEvent progressEvent) {
        tvCompressionPercentage.setText(progressEvent.getProgressPercentage());
        pbCompressionProgress.setMax(100);
        pbCompressionProgress.setProgress(progressEvent.getProgress());
        pbCompressionProgress.invalidate();
    }

    @Subscribe
    public void onCompressionFinished(CompressionFinishedEvent compressionFinishedEvent) {
        tvCompressionPercentage.setText("");
        // Only the label changes here; completion is decided when the download finishes.
        if (compressionFinishedEvent.isSuccessful()) {
            tvCompressionStatus.setText(getString(R.string.video_compression_compression_success));
        } else {
            tvCompressionStatus.setText(getString(R.string.video_compression_failed));
        }
    }

    @Subscribe
    public void onCompressionDownloadStarted(CompressionDownloadStartedEvent downloadStartedEvent) {
        tvCompressionStatus.setText(getString(R.string.video_compression_downloading));
        // Each download phase starts from an empty bar.
        pbCompressionProgress.setMax(0);
        pbCompressionProgress.setProgress(0);
        pbCompressionProgress.invalidate();
    }

    @Subscribe
    public void onCompressionDownloadProgress(CompressionDownloadProgressEvent progressEvent) {
        tvCompressionPercentage.setText(progressEvent.getProgressPercentage());
        pbCompressionProgress.setMax(100);
        pbCompressionProgress.setProgress(progressEvent.getProgress());
        pbCompressionProgress.invalidate();
    }

    @Subscribe
    public void onCompressionDownloadFinished(CompressionDownloadFinishedEvent downloadFinishedEvent) {
        tvCompressionPercentage.setText("");
        // On success the first event sets the completion flag, shows a snackbar and re-validates,
        // which enables submit if the fields pass. Each success then hides the status row, stores
        // the compressed file and, when it is present, switches the preview to that file at a
        // square ratio.
        if (downloadFinishedEvent.isSuccessful()) {
            if (!mCompressionComplete) {
                mCompressionComplete = true;

                //display snackbar
                Snackbar.make(mScrollView, "Your video is ready for sharing! Thanks for waiting!", Snackbar.LENGTH_SHORT).show();
                validateFieldsAndSaveValues(false);
            }
            rlCompressionStatus.setVisibility(View.GONE);

            mCompressedVidFile = downloadFinishedEvent.getCompressedVidFile();

            if (mCompressedVidFile != null) {
                mSocialMediaView.shouldAutoPlay();
                mSocialMediaView.tapToControlVideo();
                mSocialMediaView.setVideoPath(mCompressedVidFile.getPath());
                mSocialMediaView.setAspectRatio(1, 1);

                mIvRemoveVideoButton.setVisibility(View.VISIBLE);

                mFloatingActionButton.setVisibility(View.GONE);
                mThreadCoverImageIcon.setVisibility(View.GONE);
            }

        } else {
            Utils.showErrorMsgDialog(this, "Something went wrong uploading the video for processing. Please go back and select the video again.");
        }
    }

    @Override
    public void onPause() {
        // Pauses any running transfer of VideoCompressionUtils while the screen is not in the
        // foreground.
        Dlog.d(CLASS_NAME + " .onPause()", "onPause", DEBUG_CLASS);
        super.onPause();

        if (mVideoCompressionUtils != null) {
            mVideoCompressionUtils.pauseTransferIfNeeded();
        }
    }

    @Override
    protected void onResume() {
        Dlog.d(CLASS_NAME + " .onResume()", "onResume", DEBUG_CLASS);

        // The flag keeps resume/stop cycles from registering twice on the application bus.
        if (!mCompressionBusRegistered) {
            mCompressionBusRegistered = true;
            CoPhotoApplication.getVideoCompressionBus().register(this);
        }

        // After a cancel, the status row shows the canceled text, and tapping it, its label or its
        // bar runs the one-shot restart listener, which is null once it has already been used.
        // Otherwise a paused transfer is resumed, and when nothing needed resuming the
        // notification from VideoCompressionUtils is deleted.
        if (mVideoCompressionCanceled) {
            tvCompressionPercentage.setText("");
            tvCompressionStatus.setText(getString(R.string.video_compression_canceled));
            tvCompressionStatus.setOnClickListener(mStartCompressionClickListener);
            rlCompressionStatus.setOnClickListener(mStartCompressionClickListener);
            pbCompressionProgress.setOnClickListener(mStartCompressionClickListener);
        } else {
            if (mVideoCompressionUtils != null) {
                if (!mVideoCompressionUtils.resumeTransferIfNeeded()) {
                    mVideoCompressionUtils.deleteNotification();
                }
            }
        }
        super.onResume();
    }


    /**
     * Unregisters from both buses. The application-bus unregister catches
     * IllegalArgumentException, which Otto throws for an object that is not registered. For the
     * async bus it also deletes the notification, and if work is still running it cancels it and
     * marks the selection canceled, so a return to the screen shows the restart option.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mCompressionBusRegistered) {
            mCompressionBusRegistered = false;

            try {
                CoPhotoApplication.getVideoCompressionBus().unregister(this);
            } catch (IllegalArgumentException e) {
                if (BuildConfig.DEBUG_MODE) {
                    e.printStackTrace();
                }
            }
        }

        if (mCompressionAsyncBusRegistered) {
            if (mVideoCompressionUtils != null) {
                mVideoCompressionUtils.deleteNotification();
                mCompressionAsyncBusRegistered = false;
                mVideoCompressionUtils.getAsyncBus().unregister(this);
                if (mVideoCompressionUtils.isCurrentlyProcessing()) {
                    mVideoCompressionUtils.cancelCompression();
                    mVideoCompressionCanceled = true;
                    mCompressionProcessStarted = false;
                }
            }
        }
    }

    /**
     * Pairs a lower-cased sub-forum title with (sub-forum, parent root forum); the adapter shows
     * pair.second's title as the main category.
     */
    private class SubCategoryContainerItem {
        String mName;

        Pair<Forum, Forum> mForums;

        public SubCategoryContainerItem(String name, Pair<Forum, Forum> forums) {
            this.mName = name;
            this.mForums = forums;
        }

        public String getName() {
            return mName;
        }

        public Pair<Forum, Forum> getForums() {
            return mForums;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SubCategoryContainerItem that = (SubCategoryContainerItem) o;

            // Equality and hash use only the name, so same-titled sub-forums under different
            // parents compare as equal.
            return mName.equals(that.mName);
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }
    }

    /**
     * Type-ahead adapter over the sub-forum entries. Until the first filter result it holds the
     * same list object as mSubCategoryForums, so it sees entries appended later; after that it
     * holds the filtered copy produced by ItemFilter.
     */
    private class CategoryListTypeAdapter extends BaseAdapter implements Filterable {
        private ArrayList<SubCategoryContainerItem> mFilterdForums = new ArrayList<>();

        /**
         * Last search term, used to bold the matching part of each row; it is updated on the UI
         * thread in publishResults.
         */
        private String mCurrentSearchTerm;
        private ItemFilter mItemFilter = new ItemFilter();

        public CategoryListTypeAdapter() {
            mFilterdForums = mSubCategoryForums;
        }

        @Override
        public int getCount() {
            return mFilterdForums.size();
        }

        @Override
        public Object getItem(int position) {
            return mFilterdForums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates rows through FontUtil and caches the two TextViews in view tags, so recycled
         * rows skip findViewById. The title is capitalized and its first case-insensitive match of
         * the search term is wrapped in bold, colour-styled HTML. Example: term "land" and name
         * "Landscape Tips" give the bold part "Land" followed by "scape Tips". The subtitle shows
         * the parent forum's title.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SubCategoryContainerItem subCategoryContainerItem = mFilterdForums.get(position);

            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                convertView = FontUtil.inflate(layoutInflater, R.layout.activity_post_new_thread_type_ahead_search_row , parent, false);
                View textView = convertView.findViewById(R.id.type_ahead_row_text);
                View subTextView = convertView.findViewById(R.id.type_ahead_row_parent);
                convertView.setTag(R.id.type_ahead_row_tag, textView);
                convertView.setTag(R.id.type_ahead_row_parent_tag, subTextView);
            }
            TextView textView = (TextView) convertView.getTag(R.id.type_ahead_row_tag);
            TextView subTextView = (TextView) convertView.getTag(R.id.type_ahead_row_parent_tag);


            String name;
            String subName;

            name = subCategoryContainerItem.mName;
            name = WordUtils.capitalize(name);
            if (!TextUtils.isEmpty(mCurrentSearchTerm)) {
                // Highlight the first case-insensitive match of the search term
                Pattern p = Pattern.compile("(?i)" + Pattern.quote(mCurrentSearchTerm));
                Matcher m = p.matcher(name);
                String modifiedText = "";
                if (m.find()) {
                    int start = m.start();
                    int end = m.end();
                    modifiedText += name.substring(0, start) + "<b><font color=\"#252525\">" + name.substring(start, end) + "</font></b>" + name.substring(end, name.length());
                }
                // With no match, modifiedText stays empty and the plain capitalized name is shown.
                if(!TextUtils.isEmpty(modifiedText)) {
                    name = modifiedText;
                }
            }

            Pair<Forum, Forum> forums = subCategoryContainerItem.mForums;
            String mainForumTitle = forums.second.getString("title");
            subName= "Main Category : " +  mainForumTitle;

            textView.setText(Html.fromHtml(name));
            subTextView.setText(subName);

            return convertView;
        }

        /**
         * Upper-cases only the first character and returns "" for null or empty input; e.g.
         * "photo" becomes "Photo".
         */
        private String capitalize(String line) {
            return TextUtils.isEmpty(line) ? "" : (line.length() == 1 ? line.toUpperCase() : Character.toUpperCase(line.charAt(0)) + line.substring(1));
        }

        @Override
        public Filter getFilter() {
            return mItemFilter;
        }

        /**
         * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
         * thread; the volatile field carries the search term between them.
         */
        private class ItemFilter extends Filter {

            volatile String mTempSearchTerm;

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Keys are stored in lower case, so lower-casing the constraint makes contains()
                // case-insensitive: "Tip" becomes "tip" and matches "landscape tips". An empty
                // constraint matches every entry.
                String filterString = constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();
                final ArrayList<SubCategoryContainerItem> list = mSubCategoryForums;

                int count = list.size();
                final ArrayList<SubCategoryContainerItem> newFilteredList = new ArrayList<>(count);

                SubCategoryContainerItem filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    if (filterableString.mName.contains(filterString)) {
                        newFilteredList.add(filterableString);
                    }
                }

                results.values = newFilteredList;
                results.count = newFilteredList.size();

                // Stored here and copied to mCurrentSearchTerm in publishResults, so the highlight
                // and the list change in the same UI-thread step.
                mTempSearchTerm = filterString;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the adapter's list with the new filtered copy before notifying, so
                // getCount and getView read the same list.
                mFilterdForums = (ArrayList<SubCategoryContainerItem>) results.values;

                mCurrentSearchTerm = mTempSearchTerm;

                notifyDataSetChanged();
            }
        }
    }
}
