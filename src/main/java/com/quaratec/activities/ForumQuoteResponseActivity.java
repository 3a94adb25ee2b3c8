/*
 * Lets the signed-in user write a reply that quotes an existing forum response, optionally with
 * one photo or one video, and hands the reply back to the caller as an activity result instead of
 * posting it. The quoted response arrives as a parcelable extra built by newIntent. Picker results
 * come through onActivityResult and go to either the image or the video handler. A chosen video
 * runs through a VideoCompressionUtils pipeline (upload, compress, download) whose Otto bus events
 * drive the status bar, and the final download event turns the compressed file and its thumbnail
 * into ParseFiles. On Done, a video and its thumbnail are saved to Parse one after the other
 * before the result is set, while photo and text-only replies return at once. Lifecycle methods
 * register and unregister the buses and pause or resume transfers, and onStop cancels a running
 * compression so that onResume can offer a tap-to-restart.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumResponseParcelableWrapper;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.ParseFileParcelableWrapper;
import com.quaratec.cloud.User;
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
import com.quaratec.utility.Numbers;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.utility.optics.mediapicker.activities.MediaPickerActivity;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ForumQuoteResponseActivity extends AppCompatActivity implements TextWatcher {

	public static final String CLASS_NAME = ForumQuoteResponseActivity.class.getSimpleName();
	public static final boolean DEBUG_METHOD_CALLS = true;
	public static final boolean DEBUG_THIS = true;

	/**
	 * Extra keys: RES_QUOTE carries the incoming quote and is echoed back, and the others name the
	 * reply text and attachment wrappers placed in the result intent.
	 */
	public static final String RES_QUOTE = "res_quote";
	public static final String RES_QUOTE_TEXT = "res_quote_text";
	public static final String RES_QUOTE_IMAGE = "res_quote_image";
	public static final String RES_QUOTE_VIDEO = "res_quote_video";
	public static final String RES_QUOTE_MEDIA_THUMBNAIL = "res_quote_media_thumbnail";

	/**
	 * Replaced wholesale by the picker's list on each result. Only element 0 is read, and the
	 * download-finished handler builds attachments only when the size is exactly 1.
	 */
	private ArrayList<MediaItem> mSelectedMediaList = new ArrayList<>();

	private TextView tvAttachImage;
	private RelativeLayout rlCompressionStatus;
	private TextView tvCompressionStatus;
	private TextView tvCompressionPercentage;
	private ProgressBar pbCompressionProgress;
	private Activity mActivity;
	/**
	 * Read from the launching intent in onCreate and returned unchanged under RES_QUOTE in every
	 * result intent.
	 */
	private ForumResponseParcelableWrapper mQuote;
	/**
	 * The original picked video, fed to VideoCompressionUtils both on the first upload and when a
	 * canceled compression is restarted.
	 */
	private File mVidFile;

	/**
	 * Compressed video as a ParseFile, set only once the download finishes. It is saved on Done
	 * and then cleared.
	 */
	private ParseFile mFirstAttachment;
	private MenuItem mMiSubmitQuote;
	/**
	 * Selected photo. When non-null and no video thumbnail exists, Done takes the photo branch.
	 */
	private MediaItem mMediaItem;
	private VideoCompressionUtils mVideoCompressionUtils;
	/**
	 * Medium-size image taken from the thumbnail Media, saved after the video on Done.
	 */
	private ParseFile mVideoThumbnail;
	/**
	 * Non-null only after a successful compressed download, and its presence is what selects the
	 * video branch on Done.
	 */
	private Media mVideoThumbnailMedia;

	/**
	 * These two flags stop the activity from registering twice on the application-wide bus and on
	 * the per-upload async bus.
	 */
	private boolean mVideoCompressionBusRegistered = false;
	private boolean mCompressionAsyncBusRegistered = false;
	/**
	 * Set by onStop when it cancels compression. onResume reads it to show the canceled state and
	 * attach the restart listener.
	 */
	private boolean mVideoCompressionCanceled = false;
	/**
	 * Ensures the "ready" snackbar appears only once even if several download-finished events
	 * arrive.
	 */
	private boolean mCompressionComplete = false;
	/**
	 * When true, onBackPressed skips the processing check and confirmation dialog.
	 */
	private boolean mForceExit = false;
	/**
	 * Lets the progress bar reset only on the first compression-started event.
	 */
	private boolean mCompressionStarted = false;
	/**
	 * One-shot restart listener: it nulls itself after the first click, so later onResume calls
	 * attach a null listener and taps do nothing.
	 */
	private View.OnClickListener mStartCompressionClickListener;
	private boolean mAttachmentsSaved = false;
	private boolean mVideoThumnailSaved = false;
	private ImageView ivUserImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quote_thread);
		Utils.trackThisActivityWithGA(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.quote_thread_activity_toolbar);
		setSupportActionBar(toolbar);
		this.mActivity = this;

		// Registration is skipped if the bus is null. The flag also keeps the onResume that
		// follows onCreate from registering a second time.
		if (CoPhotoApplication.getVideoCompressionBus() != null) {
			if (!mVideoCompressionBusRegistered) {
				mVideoCompressionBusRegistered = true;
				CoPhotoApplication.getVideoCompressionBus().register(this);
			}
		}

		rlCompressionStatus = (RelativeLayout) findViewById(R.id.rl_compression_status);
		tvCompressionStatus = (TextView) findViewById(R.id.tv_compression_status);
		tvCompressionPercentage = (TextView) findViewById(R.id.tv_compression_percentage);
		pbCompressionProgress = (ProgressBar) findViewById(R.id.pb_compression_status);
		// Tints the progress drawable with the primary color.
		if (pbCompressionProgress != null) {
			pbCompressionProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.primary),
					PorterDuff.Mode.SRC_IN);
		}
		// Restarts a canceled compression, reusing the existing utils object or creating one from
		// mVidFile, then clears the canceled flag so onResume stops showing the canceled state.
		mStartCompressionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVideoCompressionUtils != null) {
					mVideoCompressionUtils.startCompressionProcess();
				} else {
					mVideoCompressionUtils = new VideoCompressionUtils(ForumQuoteResponseActivity.this, mVidFile);
					mVideoCompressionUtils.startCompressionProcess();
				}
				mVideoCompressionCanceled = false;
				mStartCompressionClickListener = null;
			}
		};
		ActionBar actionBar = getSupportActionBar();
		// All screen setup, including reading mQuote, runs only when an action bar exists. The
		// quote's forum response must be non-null for the text lookup below.
		if (actionBar != null) {
			actionBar.setTitle("Open Thread");
			mQuote = getIntent().getParcelableExtra(RES_QUOTE);

			TextView userText = (TextView) findViewById(R.id.quote_thread_activity_tv_quote_message);
			userText.setText(mQuote.getForumResponse().getString("text"));

			tvAttachImage = (TextView) findViewById(R.id.quote_thread_activity_tv_attach_media);
			tvAttachImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.trackThisEventWithGA(ForumQuoteResponseActivity.this, getString(R.string.ga_category_quote_thread), getString(R.string.ga_action_click), getString(R.string.ga_label_attach_image));
					// Opens the media choice dialog. Its picker results return through
					// onActivityResult with the photo or video request codes.
					Utils.showForumPostDialog(mActivity);
				}
			});

			EditText text = (EditText) findViewById(R.id.quote_thread_activity_et_author_response);
			// The activity itself is the watcher, and onTextChanged toggles the Done item as the
			// user types.
			text.addTextChangedListener(this);
			text.requestFocus();

			ivUserImage = (ImageView) findViewById(R.id.quote_thread_activity_iv_author_profile_picture);
			TextView userName = (TextView) findViewById(R.id.quote_thread_activity_tv_author_username);

			// Assumes a logged-in user whose object is the User subclass.
			User user = (User) ParseUser.getCurrentUser();

			// A missing profile picture falls back to the small default drawable, and the quoted
			// creator gets the same treatment below.
			if (user.getParseFile("picture") != null) {
				CloudManager.setCircularImageWithGlide(this, user.getParseFile("picture").getUrl(), R.drawable.default_profile_pic_small, ivUserImage);
			} else {
				CloudManager.setCircularImageWithGlide(this, null, R.drawable.default_profile_pic_small, ivUserImage);
			}

			userName.setText(user.getUsername());

			ImageView quotedPersonImage = (ImageView) findViewById(R.id.quote_thread_activity_iv_quotee_image);
			ParseUser creator = mQuote.getForumResponse().getCreator();
			// The creator may be null, and both a null creator and a missing picture show the
			// default.
			if (creator != null && creator.getParseFile("picture") != null) {
				CloudManager.setCircularImageWithGlide(this, creator.getParseFile("picture").getUrl(), R.drawable.default_profile_pic_small, quotedPersonImage);
			} else {
				CloudManager.setCircularImageWithGlide(this, null, R.drawable.default_profile_pic_small, quotedPersonImage);
			}
		}
	}

	/**
	 * Reuses the crop menu for its Done item, which starts disabled until text, a photo or a
	 * finished video enables it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_crop, menu);
		mMiSubmitQuote = menu.findItem(R.id.menuDone);
		mMiSubmitQuote.setEnabled(false);
		return true;

	}

	/**
	 * Done checks run in order: empty text is refused, then a running video job is refused, then
	 * the attachment type decides the branch (video thumbnail first, then photo, then text only).
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;

		int id = item.getItemId();
		if (id == R.id.menuDone) {
			Utils.trackThisEventWithGA(this, getString(R.string.ga_category_quote_thread), getString(R.string.ga_action_click), getString(R.string.ga_label_done));
			final EditText text = (EditText) findViewById(R.id.quote_thread_activity_et_author_response);
			if (TextUtils.isEmpty(text.getText().toString())) {
				text.setError("Reply can't be empty");
				returnValue = true;
			} else if (isCurrentlyProcessing()) {
				Toast.makeText(this, "Still processing video", Toast.LENGTH_SHORT).show();
				returnValue = true;
			} else {
				// Video branch: the video is saved first and the thumbnail only inside its success
				// callback, so the result is set only after both uploads succeed.
				if (mVideoThumbnailMedia != null) {

					// Indeterminate dialog covers the video save only and is dismissed before the
					// thumbnail save starts.
					final ProgressDialog progDailog = ProgressDialog.show(this, null, "Saving video...", true);
					mFirstAttachment.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							progDailog.dismiss();
							if (e == null) {
								mAttachmentsSaved = true;
								Dlog.e(CLASS_NAME + ".handleSelectedVideo()", "Video uploaded", true);
								mVideoThumbnail.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException e) {
										if (e == null) {
											mVideoThumnailSaved = true;
											Dlog.e(CLASS_NAME + ".handleSelectedVideo()", "image uploaded", true);
											Intent res = new Intent();
											res.putExtra(RES_QUOTE, mQuote);
											res.putExtra(RES_QUOTE_TEXT, text.getText().toString());
											res.putExtra(RES_QUOTE_VIDEO, new ParseFileParcelableWrapper(mFirstAttachment));
											res.putExtra(RES_QUOTE_MEDIA_THUMBNAIL, new ParseFileParcelableWrapper(mVideoThumbnail));
											setResult(Activity.RESULT_OK, res);
											// Fields are cleared after the result is set, and
											// onBackPressed then closes the screen because nothing
											// is processing.
											ForumQuoteResponseActivity.this.mFirstAttachment = null;
											ForumQuoteResponseActivity.this.mVideoThumbnail = null;

											onBackPressed();
										} else {
											// A thumbnail failure is only logged; the activity
											// stays open with the video already saved.
											Dlog.e(CLASS_NAME + ".handleSelectedVideo()", "Exception while uploading image: " + e.getMessage(), true);
										}
									}
								});
							} else {
								Dlog.e(CLASS_NAME + ".handleSelectedVideo()", "Exception while uploading video: " + e.getMessage(), true);
								Toast.makeText(ForumQuoteResponseActivity.this, "Failed to save, please try again", Toast.LENGTH_SHORT).show();
							}
						}
					});
					// Returns right away while the saves run in the background; the screen closes
					// only from the callback.
					returnValue = super.onOptionsItemSelected(item);
				} else if (mMediaItem != null) {
					Intent res = new Intent();
					res.putExtra(RES_QUOTE, mQuote);
					res.putExtra(RES_QUOTE_TEXT, text.getText().toString());

					ParseFile file = null;
					if (mMediaItem != null) {
						String resPath;
						// A cropped copy takes priority over the original path.
						if (mMediaItem.getPathCropped(this) != null) {
							resPath = mMediaItem.getPathCropped(this);
						} else {
							resPath = mMediaItem.getPathOrigin(this);
						}

						String parseName;

						if (mQuote != null) {
							if (mQuote.getForumResponse() != null) {
								if (mQuote.getForumResponse().getCreator() != null) {
									if (mQuote.getForumResponse().getCreator().getUsername() != null) {
										parseName = mQuote.getForumResponse().getCreator().getUsername();
									}
								}
							}
						}
						// Builds the photo ParseFile through Media. On IOException the image extra
						// is left out but the result is still RESULT_OK with the text.
						try {
							Media media = Media.newPhotoMedia(this, null, resPath, null, null);
							file = media.getFile();
						} catch (IOException e) {
							Dlog.e(CLASS_NAME + ".onOptionsItemSelected()", "Exception: " + e.getMessage(), true);
						}
						if (file != null) {
							res.putExtra(RES_QUOTE_IMAGE, new ParseFileParcelableWrapper(file));
						}
					}
					setResult(Activity.RESULT_OK, res);
					mFirstAttachment = null;
					onBackPressed();
					returnValue = true;
				} else if (!TextUtils.isEmpty(text.getText().toString())) {
					mMiSubmitQuote.setEnabled(true);
					Intent res = new Intent();
					res.putExtra(RES_QUOTE, mQuote);
					res.putExtra(RES_QUOTE_TEXT, text.getText().toString());
					setResult(Activity.RESULT_OK, res);
					onBackPressed();
					returnValue = true;
				} else {
					returnValue = super.onOptionsItemSelected(item);
				}
			}
		} else if (id == android.R.id.home) {
			onBackPressed();

			returnValue = true;
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (DEBUG_THIS)
			Dlog.d(CLASS_NAME + " .onActivityResult()",
					("onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode), DEBUG_THIS);
		// Photo codes (take or choose) go to handleSelectedImage and video codes go to
		// handleSelectedVideo. Other request codes with RESULT_OK are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case Numbers.REQUEST_CODE_TAKE_PHOTO:
					if (DEBUG_THIS) Dlog.d(CLASS_NAME + ".onActivityResult()", "TAKE PHOTO RESULT", true);
					mSelectedMediaList.clear();
					mSelectedMediaList = MediaPickerActivity.getMediaItemSelected(data);
					handleSelectedImage();
					break;
				case Numbers.REQUEST_CODE_CHOOSE_PHOTO:
					if (DEBUG_THIS) Dlog.d(CLASS_NAME + ".onActivityResult()", "CHOOSE PHOTO RESULT", true);
					mSelectedMediaList.clear();
					mSelectedMediaList = MediaPickerActivity.getMediaItemSelected(data);
					handleSelectedImage();
					break;
				case Numbers.REQUEST_CODE_TAKE_VIDEO:
					if (DEBUG_THIS) Dlog.d(CLASS_NAME + ".onActivityResult()", "TAKE VIDEO RESULT", true);
					mSelectedMediaList.clear();
					mSelectedMediaList = MediaPickerActivity.getMediaItemSelected(data);
					handleSelectedVideo();
					break;
				case Numbers.REQUEST_CODE_CHOOSE_VIDEO:
					if (DEBUG_THIS) Dlog.d(CLASS_NAME + ".onActivityResult()", "CHOOSE VIDEO RESULT", true);
					mSelectedMediaList.clear();
					mSelectedMediaList = MediaPickerActivity.getMediaItemSelected(data);
					handleSelectedVideo();
					break;
			}
		} else if (resultCode != Activity.RESULT_CANCELED) {
			Toast.makeText(this, "Sorry, something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
		}
	}

	private void handleSelectedImage() {
		// An empty selection leaves the current state untouched.
		if (mSelectedMediaList.size() > 0) {
			mMediaItem = mSelectedMediaList.get(0);

			if (mMediaItem != null) {
				// The cropped URI is preferred over the original for the preview.
				Uri uri = (mMediaItem.getUriCropped() != null) ? mMediaItem.getUriCropped()
						: mMediaItem.getUriOrigin();
				if (DEBUG_THIS)
					Dlog.d(CLASS_NAME + ".onActivityResult()",
							("MEDIA ITEM: QUOTE THREAD PHOTO"), DEBUG_THIS);

				Glide.with(this)
						.load(uri)
						.placeholder(R.drawable.default_cover)
						.into(getImageView());

				// Enables Done even with empty text; the submit handler still refuses an empty
				// reply.
				mMiSubmitQuote.setEnabled(true);
			}
		}
	}

	/**
	 * Shows the preview and asks whether to upload the video for compression. The attach button
	 * stays disabled until the upload is declined or cancelVideoSelection runs.
	 */
	private void handleSelectedVideo() {
		// An empty selection does nothing. Otherwise the attach button is disabled while the
		// upload prompt is pending.
		if (mSelectedMediaList.size() > 0) {
			MediaItem mediaItem = mSelectedMediaList.get(0);

			if (mediaItem != null) {
				tvAttachImage.setEnabled(false);
				// 50x50 fallback for when the preview has not been laid out yet and reports width
				// or height 0.
				int desiredWidth = 50;
				int desiredHeight = 50;
				mVidFile = new File(mediaItem.getPath(this));

				// Positive creates a fresh compression utility, registers once on its async bus,
				// starts the pipeline and shows the status bar. Negative restores the attach icon,
				// clears the selection and re-enables attaching.
				MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
						.title(R.string.dialog_upload_video_title)
						.content(getString(R.string.video_compression_upload_warning))
						.negativeText(R.string.cancel)
						.positiveText(R.string.dialog_option_upload)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								Utils.trackThisEventWithGA(ForumQuoteResponseActivity.this, getString(R.string.ga_category_share_activity), getString(R.string.ga_action_click), "DIALOG - UPLOAD");
								mVideoCompressionUtils = new VideoCompressionUtils(ForumQuoteResponseActivity.this, mVidFile);
								if (!mCompressionAsyncBusRegistered) {
									mCompressionAsyncBusRegistered = true;
									mVideoCompressionUtils.getAsyncBus().register(ForumQuoteResponseActivity.this);
								}
								mVideoCompressionUtils.startCompressionProcess();
								rlCompressionStatus.setVisibility(View.VISIBLE);
							}
						})
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								Glide.with(ForumQuoteResponseActivity.this).load(R.drawable.comment_attach_media).asBitmap().into(new BitmapImageViewTarget(getImageView()));
								mSelectedMediaList.clear();
								tvAttachImage.setEnabled(true);
							}
						});

				// The dialog does not block, so the preview load below runs at once behind it.
				dialogBuilder.show();

				// Each side is taken from the view only if non-zero; a 320-wide,
				// not-yet-measured-height view gives resize(320, 50).
				if (getImageView().getWidth() != 0) desiredWidth = getImageView().getWidth();
				if (getImageView().getHeight() != 0) desiredHeight = getImageView().getHeight();
				CloudManager.getImageLoader()
						.load(mediaItem.getUriOrigin())
						.resize(desiredWidth, desiredHeight)
						.centerCrop()
						.placeholder(R.drawable.default_cover)
						.into(getImageView());
			}
		}
	}

	/**
	 * Builds the launch intent whose RES_QUOTE extra onCreate reads back with getParcelableExtra.
	 */
	public static Intent newIntent(Context context, ForumResponseParcelableWrapper quote) {
		Intent result = new Intent(context, ForumQuoteResponseActivity.class);
		result.putExtra(RES_QUOTE, quote);
		return result;
	}

	private ImageView getImageView() {
		// Every call also makes the preview visible, so loading into it reveals it.
		View view = findViewById(R.id.quote_thread_activity_iv_author_selected_media_preview);
		view.setVisibility(View.VISIBLE);

		return (ImageView) view;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Leaves the application bus, and onResume registers again.
		if (mVideoCompressionBusRegistered) {
			mVideoCompressionBusRegistered = false;
			CoPhotoApplication.getVideoCompressionBus().unregister(this);
		}

		// Leaving the screen cancels compression outright rather than pausing it, and marks it
		// canceled so onResume can offer a restart. Exceptions here are swallowed and printed only
		// in debug builds.
		if (mCompressionAsyncBusRegistered) {
			try {
				if (mVideoCompressionUtils != null) {
					mCompressionAsyncBusRegistered = false;
					mVideoCompressionUtils.getAsyncBus().unregister(this);

					mVideoCompressionUtils.cancelCompression();
					mVideoCompressionCanceled = true;
				}
			} catch (Exception e) {
				if (BuildConfig.DEBUG_MODE) e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with resumeTransferIfNeeded in onResume.
		if (mVideoCompressionUtils != null) {
			mVideoCompressionUtils.pauseTransferIfNeeded();
		}
	}

	/**
	 * Status text only; progress arrives in the separate progress events.
	 */
	@Subscribe
	public void onCompressionUploadStarted(CompressionUploadStartedEvent event) {
		tvCompressionStatus.setText(getString(R.string.video_compression_uploading));
	}

	@Subscribe
	public void onCompressionUploadProgressEvent(CompressionUploadProgressEvent event) {
		// Progress is shown on a 0 to 100 scale, with the percentage text taken as the event
		// formats it.
		tvCompressionPercentage.setText(event.getProgressPercentage());
		pbCompressionProgress.setMax(100);
		pbCompressionProgress.setProgress(event.getProgress());
		pbCompressionProgress.invalidate();
	}

	@Subscribe
	public void onCompressionUploadFinishedEvent(CompressionUploadFinishedEvent event) {
		if (event.isSuccessful()) {
			tvCompressionStatus.setText(getString(R.string.video_compression_upload_complete));
			tvCompressionPercentage.setText("");
		} else {
			Utils.showErrorMsgDialog(this, "Something went wrong uploading the video for processing. Please go back and select the video again.");
		}
	}

	@Subscribe
	public void onCompressionStarted(CompressionStartedEvent event) {
		tvCompressionStatus.setText(getString(R.string.video_compression_compressing));
		// Only the first start empties the bar (max 0) until a progress event sets max back to
		// 100.
		if (!mCompressionStarted) {
			mCompressionStarted = true;
			pbCompressionProgress.setMax(0);
			pbCompressionProgress.setProgress(0);
			pbCompressionProgress.invalidate();
		}
	}

	@Subscribe
	public void onCompressionProgress(CompressionProgressEvent event) {
		tvCompressionPercentage.setText(event.getProgressPercentage());
		pbCompressionProgress.setMax(100);
		pbCompressionProgress.setProgress(event.getProgress());
		pbCompressionProgress.invalidate();
	}

	@Subscribe
	public void onCompressionFinished(CompressionFinishedEvent event) {
		if (event.isSuccessful()) {
			tvCompressionStatus.setText(getString(R.string.video_compression_compression_success));
			tvCompressionPercentage.setText("");
		} else {
			tvCompressionStatus.setText(getString(R.string.video_compression_failed));
		}
	}

	/**
	 * Unlike compression start, every download start resets the bar.
	 */
	@Subscribe
	public void onCompressionDownloadStarted(CompressionDownloadStartedEvent event) {
		tvCompressionStatus.setText(getString(R.string.video_compression_downloading));
		pbCompressionProgress.setMax(0);
		pbCompressionProgress.setProgress(0);
		pbCompressionProgress.invalidate();
	}

	@Subscribe
	public void onCompressionDownloadProgress(CompressionDownloadProgressEvent event) {
		tvCompressionPercentage.setText(event.getProgressPercentage());
		pbCompressionProgress.setMax(100);
		pbCompressionProgress.setProgress(event.getProgress());
		pbCompressionProgress.invalidate();
	}

	@Subscribe
	public void onCompressionDownloadFinished(CompressionDownloadFinishedEvent event) {
		tvCompressionPercentage.setText("");
		if (event.isSuccessful()) {
			// Snackbar appears on the first success only, while the later steps repeat on every
			// successful event.
			if (!mCompressionComplete) {
				mCompressionComplete = true;
				Snackbar.make(rlCompressionStatus.getRootView(), "Your video is ready for sharing! Thanks for waiting!", Snackbar.LENGTH_SHORT).show();
			}

			// Done is enabled regardless of text, and the status bar is hidden since the pipeline
			// has ended.
			mMiSubmitQuote.setEnabled(true);
			rlCompressionStatus.setVisibility(View.GONE);

			File compressedVidFile = event.getCompressedVidFile();

			if (compressedVidFile != null) {

				MediaItem mediaItem = new MediaItem(2, Uri.fromFile(compressedVidFile));

				// Attachments are built only for a single selected item. A declined upload clears
				// the list, so nothing is built then.
				if (mSelectedMediaList.size() == 1) {
					if (DEBUG_THIS) Dlog.d(CLASS_NAME + ".handleSelectedVideo()", "FIRST VIDEO", true);
					try {
						// Creates the thumbnail Media from the compressed file. Setting
						// mVideoThumbnailMedia is what later routes Done into the video branch.
						Media thumbnail = Media.newVideoMedia(this, null, mediaItem, null, null);
						mVideoThumbnailMedia = thumbnail;
						mFirstAttachment = new ParseFile(compressedVidFile);
						if (thumbnail != null) {
							// The thumbnail's medium-size file is the one uploaded with the video.
							mVideoThumbnail = thumbnail.getMedium();
							if (DEBUG_THIS) Dlog.d(CLASS_NAME + ".handleSelectedVideo()", "mVideoThumbnail created for saving", true);
						}
					} catch (IOException e) {
						Dlog.e(CLASS_NAME + ".handleSelectedVideo()", "Exception: " + e.getMessage(), true);
						Utils.showErrorMsgDialog(this, "Something went wrong preparing the video. Please go back and select the video again.");
					}

				}

			}

		} else {
			Utils.showErrorMsgDialog(this, "Something went wrong uploading the video for processing. Please go back and select the video again.");
		}
	}

	/**
	 * Re-registers on the application bus that onStop left.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!mVideoCompressionBusRegistered) {
			mVideoCompressionBusRegistered = true;
			CoPhotoApplication.getVideoCompressionBus().register(this);
		}

		// After onStop canceled compression, the status bar shows the canceled text and tapping
		// any of its parts runs the restart listener.
		if (mVideoCompressionCanceled) {
			tvCompressionPercentage.setText("");
			tvCompressionStatus.setText(getString(R.string.video_compression_canceled));
			tvCompressionStatus.setOnClickListener(mStartCompressionClickListener);
			rlCompressionStatus.setOnClickListener(mStartCompressionClickListener);
			pbCompressionProgress.setOnClickListener(mStartCompressionClickListener);
		} else if (mVideoCompressionUtils != null) {
			// When no transfer needs resuming, the utility's notification is removed.
			if (!mVideoCompressionUtils.resumeTransferIfNeeded()) {
				mVideoCompressionUtils.deleteNotification();
			}
		}
	}

	private boolean isCurrentlyProcessing() {
		// False when no compression utility exists, as before any upload or after
		// cancelVideoSelection.
		return ((mVideoCompressionUtils != null) && mVideoCompressionUtils.isCurrentlyProcessing());
	}

	/**
	 * Exits directly when forced or idle, and otherwise asks for confirmation first.
	 */
	@Override
	public void onBackPressed() {
		Utils.trackThisEventWithGA(this, getString(R.string.ga_category_share_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_back));
		if (mForceExit) {
			super.onBackPressed();
		} else if (!isCurrentlyProcessing()) {
			super.onBackPressed();
		} else {
			showConfirmExitDialog();
		}
	}

	/**
	 * Returns true when nothing is processing, so the caller may leave, and false after showing
	 * the dialog. Confirming cancels the video and then forces the exit.
	 */
	public boolean showConfirmExitDialog() {
		if (!isCurrentlyProcessing()) {
			return true;
		} else {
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

			dialogBuilder.build().show();

			return false;
		}
	}

	public void cancelVideoSelection() {
		// Dropping the utility makes isCurrentlyProcessing false, which is what lets the forced
		// exit and later Done presses go through.
		if (mVideoCompressionUtils != null) {
			mVideoCompressionUtils.cancelCompression();
			rlCompressionStatus.setVisibility(View.GONE);
			mVideoCompressionUtils = null;
		}
		tvAttachImage.setEnabled(true);
	}

	private void useTheForceExitLuke() {
		// The flag must be set before onBackPressed so that call goes straight to the superclass
		// instead of showing the dialog again.
		mForceExit = true;
		onBackPressed();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * Done is enabled only with non-empty text and no video job running; typing "a"
	 * mid-compression leaves it disabled until the download finishes.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!TextUtils.isEmpty(s) && !isCurrentlyProcessing()) {
			mMiSubmitQuote.setEnabled(true);
		} else {
			mMiSubmitQuote.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

}
