/*
 * Shows the posts of one forum thread in a list and lets the user reply with text, up to three
 * photos, one video, or a quote of an earlier post. The thread arrives through a SharedState key
 * in the launching intent. onCreate wires the adapter, toolbar and reply bar, and the submit
 * listener funnels into saveThread, which picks what to attach and hands off to continueSaving for
 * the Parse save. Photos upload as soon as they are picked, through handleSelectedImage. A video
 * goes through a compression service whose bus events drive the status bar and, once the video is
 * ready, prepare its file and thumbnail for upload on submit. Lifecycle methods register and
 * unregister the buses and pause or resume transfers, and back navigation returns the thread to
 * the caller unless a video is still processing.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.quaratec.adapters.ForumThreadAdapter;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumResponseParcelableWrapper;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.ParseFileParcelableWrapper;
import com.quaratec.cloud.User;
import com.quaratec.fragments.HomeMainFragment;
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
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.Numbers;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.ReportDialogBuilder;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.utility.optics.mediapicker.activities.MediaPickerActivity;
import com.parse.FunctionCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the adapter's listener so that rows can open a user's profile (goToUserProfile) or
 * start an @-reply (notifyReply) through this activity.
 */
public class ForumThreadActivity
		extends BaseActivity implements ForumThreadAdapter.ForumThreadAdapterListener {
	/**
	 * Gates the debug log calls in the photo and video handling below; DEBUG_THIS simply mirrors
	 * it.
	 */
	public static final boolean DEBUG_METHOD_CALLS = true;
	/**
	 * Request code matched in onActivityResult; a RESULT_OK with it saves a quote reply straight
	 * away, using the returned quote text as the body.
	 */
	public static final int REQUEST_QUOTE = 10;
	/**
	 * A RESULT_OK carrying this code only refreshes the adapter.
	 */
	private static final int REQUEST_EDIT_POST = 20;
	/**
	 * Intent extra key holding the objectId of a response that scrollToResponse should bring into
	 * view.
	 */
	public static final String SHOW_RESPONSE_ID = "showResponseId";
	/**
	 * Caps photos per reply. The add-media button checks it against picked items, and
	 * handleSelectedImage checks it against uploaded files.
	 */
	private static final int POST_IMAGE_LIMIT = 3;
	public static final boolean DEBUG_THIS = DEBUG_METHOD_CALLS;
	public static final String CLASS_NAME = ForumThreadActivity.class.getSimpleName();

	private ForumThreadAdapter mAdapter;
	private ForumThread mForumThread;
	private EditText mReplyBox;
	/**
	 * The quote fields are set from a REQUEST_QUOTE result and cleared after a successful save or
	 * when a video upload is declined.
	 */
	private ForumResponse mQuotedPost;
	/**
	 * Becomes true once the quoted file has uploaded, so a later saveThread attaches it without
	 * uploading it again.
	 */
	private boolean mQuoteImageSaved;
	private ParseFile mQuotedProfileImage;
	private String mQuotedText;
	private ImageView mProfileImage;
	private View.OnClickListener profileImageClickListener;
	private View.OnClickListener submitClickListener;
	private ImageView mSubmitIcon;
	/**
	 * Set only by useTheForceExitLuke, so that onBackPressed finishes without asking about an
	 * active compression.
	 */
	private boolean mForceExit = false;
	/**
	 * Lets the first compression-started event reset the progress bar while later ones only change
	 * the label.
	 */
	private boolean mCompressionStarted = false;
	/**
	 * Makes the "video is ready" snackbar appear at most once per activity instance.
	 */
	private boolean mCompressionComplete = false;
	private RelativeLayout rlCompressionStatus;
	private TextView tvCompressionStatus;
	private TextView tvCompressionPercentage;
	private ProgressBar pbCompressionProgress;
	private VideoCompressionUtils mVideoCompressionUtils;
	/**
	 * These flags track whether this activity is registered on the app-wide compression bus and on
	 * the per-upload async bus, so register and unregister calls pair up across the lifecycle.
	 */
	private boolean mVideoCompressionBusRegistered = false;
	private boolean mCompressionAsyncBusRegistered = false;
	/**
	 * Set when onStop cancels a running compression; onResume then shows a canceled status and
	 * lets a tap restart compression.
	 */
	private boolean mVideoCompressionCanceled = false;
	/**
	 * True once the most recent attachment upload succeeded; saveThread attaches the file list
	 * only while it is true.
	 */
	private boolean mAttachmentsSaved = false;
	private boolean mVideoThumbnailSaved = false;
	/**
	 * Holds either the hi-res file of the first picked photo or the compressed video file;
	 * saveThread treats its presence as "this reply has attachments".
	 */
	private ParseFile mFirstAttachment;
	private ParseFile mVideoThumbnail;
	private File mVidFile;
	private ImageView mIvAddMediaShowMedia;
	/**
	 * Holds uploaded files only, because entries are added inside save callbacks, so their order
	 * follows upload completion rather than pick order.
	 */
	private ArrayList<ParseFile> mSelectedAttachmentsList = new ArrayList<>();
	/**
	 * Holds picked items whether or not they have uploaded yet; its size drives the photo limit
	 * and the first-photo logic.
	 */
	private ArrayList<MediaItem> mSelectedMediaList = new ArrayList<>();
	public RecyclerView mRecyclerViewPostList;
	/**
	 * Makes scrollToResponse act only once per activity instance.
	 */
	private boolean mResponseShown = false;
	/**
	 * Non-null only after a compressed video has finished downloading back; the submit listener
	 * uses it to choose the video upload path.
	 */
	private Media mVideoThumbnailMedia;
	/**
	 * Restarts compression after a cancel. The listener sets this field to null after its first
	 * tap, but views that already hold it keep it.
	 */
	private View.OnClickListener mStartCompressionClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_thread);
		// Registers on the app-wide compression bus early so that events from a running service
		// reach this screen; the flag keeps onResume from registering a second time.
		if (CoPhotoApplication.getVideoCompressionBus() != null && !mVideoCompressionBusRegistered) {
			mVideoCompressionBusRegistered = true;
			CoPhotoApplication.getVideoCompressionBus().register(this);
		}

		ParseSwitches parseSwitches = ParseSwitches.getInstance();
		// When a server-side switch demands logout, the user sees the message first, and the
		// logout runs only when that dialog is dismissed.
		if (parseSwitches.shouldLogout()) {
			MaterialDialog dialog = Utils.showMsgConfirmationDialog(this, "Logout", parseSwitches.getLogOutMessage(), "OK");
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					CoPhotoApplication.logout(ForumThreadActivity.this);
				}
			});
		}

		rlCompressionStatus = (RelativeLayout) findViewById(R.id.rl_compression_status);
		tvCompressionStatus = (TextView) findViewById(R.id.tv_compression_status);
		tvCompressionPercentage = (TextView) findViewById(R.id.tv_compression_percentage);
		pbCompressionProgress = (ProgressBar) findViewById(R.id.pb_compression_status);
		if (pbCompressionProgress != null) {
			// Tint the progress bar with the primary color
			pbCompressionProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.primary), android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Reuses the existing compression helper if one exists, otherwise builds one for mVidFile,
		// and then clears the canceled state that onResume checks.
		mStartCompressionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVideoCompressionUtils != null) {
					mVideoCompressionUtils.startCompressionProcess();
				} else {
					mVideoCompressionUtils = new VideoCompressionUtils(ForumThreadActivity.this, mVidFile);
					mVideoCompressionUtils.startCompressionProcess();
				}
				mVideoCompressionCanceled = false;
				mStartCompressionClickListener = null;
			}
		};

		// The thread is looked up in SharedState under this key. If the key or the stored thread
		// is missing, onCreate returns here and leaves the list, toolbar and reply bar unset.
		final String threadKey = getIntent().getStringExtra("sharedStateKey");
		if (threadKey == null) {
			return;
		}
		mForumThread = (ForumThread) SharedState.get(threadKey);
		if (mForumThread == null) {
			return;
		}
		try {
			// fetchIfNeeded runs synchronously; a failure is only printed, and setup continues
			// with whatever data the object already holds.
			mForumThread.fetchIfNeeded();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		mRecyclerViewPostList = (RecyclerView) findViewById(R.id.forum_thread_rv_post_list);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerViewPostList.setLayoutManager(linearLayoutManager);
		mRecyclerViewPostList.setHasFixedSize(true);
		// The adapter is created here but attached only at the end of onCreate, after the reply
		// bar is set up and the SharedState entry is removed.
		mAdapter = new ForumThreadAdapter(this, mForumThread);
		mAdapter.setForumThreadAdapterListener(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(R.layout.actionbar_back);
			actionBar.setTitle(null);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			// The custom back arrow logs the click, runs the same exit logic as the system back
			// key, and then applies a closing animation.
			actionBar.getCustomView().findViewById(R.id.actionbar_back_iv_back_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.trackThisEventWithGA(ForumThreadActivity.this, getString(R.string.ga_category_forum_single_thread),
							getString(R.string.ga_action_click), getString(R.string.ga_label_back));
					onBackPressed();
					overridePendingTransition(R.anim.no_op, R.anim.play_popup_selector_close);
				}
			});

			// For threads with a picture attachment, make the action bar transparent and move the content up.
			List<ParseFile> attachments = mForumThread.getList("attachments");
			if (attachments != null && attachments.size() > 0) {
				ParseFile videoThumbnail = mForumThread.getVideoThumbnail();
				ParseFile pictureFile = attachments.get(0);

				// A video thread carries a thumbnail, so only threads whose first attachment is a
				// picture and that have no thumbnail get the transparent bar.
				if (pictureFile != null && videoThumbnail == null) {
					actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.transparent_action_bar));
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRecyclerViewPostList.getLayoutParams();
					// Passing 0 to BELOW removes that rule, so the list can start at the parent's
					// top edge beneath the transparent toolbar.
					params.addRule(RelativeLayout.BELOW, 0);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					// A flavor resource string compared with "true" switches the back and overflow
					// icons to their alternate artwork over the picture.
					if (getString(R.string.flavor_settings_use_color_alt).equals("true")) {
						ImageView backButton = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back_iv_back_button);
						backButton.setImageResource(R.drawable.ic_vector_back_arrow_alt);
						if (toolbar != null) {
							// Context.getDrawable(int) exists only from Lollipop on, so older
							// devices load a different drawable through ContextCompat.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
								toolbar.setOverflowIcon(getDrawable(R.drawable.ic_vector_overflow_menu_alt));
							} else {
								toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_more_vert_white_24dp));
							}
						}
					}
				}
			}
		}

		mReplyBox = (EditText) findViewById(R.id.forum_thread_et_reply_box);
		mProfileImage = (ImageView) findViewById(R.id.forum_thread_iv_post_reply_image);
		mSubmitIcon = (ImageView) findViewById(R.id.forum_thread_iv_post_reply_submit);
		User user = (User) User.getCurrentUser();
		mIvAddMediaShowMedia = (ImageView) findViewById(R.id.forum_thread_iv_post_reply_add_media);
		// The reply bar avatar uses the user's "picture" file when one is set and falls back to
		// the default small profile drawable.
		if (user.getParseFile("picture") != null) {
			CloudManager.setCircularImageWithGlide(this, user.getParseFile("picture").getUrl(), R.drawable.default_profile_pic_small, mProfileImage);
		} else {
			CloudManager.setCircularImageWithGlide(this, null, R.drawable.default_profile_pic_small, mProfileImage);
		}

		// Anonymous Parse users get a sign-up prompt as soon as the reply box gains focus.
		mReplyBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
					Utils.promptGuestForSignUp(ForumThreadActivity.this, "Forum Thread Reply Box");
				}
			}
		});

		mReplyBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty box shows the avatar and hides the submit icon; any text swaps them, so
				// submit is only reachable with text present.
				if (s.toString().length() == 0) {
					mSubmitIcon.setVisibility(View.INVISIBLE);
					mProfileImage.setVisibility(View.VISIBLE);
				} else {
					mSubmitIcon.setVisibility(View.VISIBLE);
					mProfileImage.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mIvAddMediaShowMedia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only signed-up users can attach media. A running transfer is paused before the
				// picker dialog opens, and with three items already picked a toast is shown
				// instead.
				if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
					if (mVideoCompressionUtils != null) {
						mVideoCompressionUtils.pauseTransferIfNeeded();
					}
					Utils.trackThisEventWithGA(ForumThreadActivity.this, getString(R.string.ga_category_forum_single_thread),
							getString(R.string.ga_action_click), getString(R.string.ga_label_select_media));

					if (mSelectedMediaList.size() < POST_IMAGE_LIMIT) {
						Utils.showForumPostDialog(ForumThreadActivity.this);
					} else {
						Toast.makeText(ForumThreadActivity.this, "You have selected the maximum number of photos.", Toast.LENGTH_SHORT).show();
					}
				} else {
					Utils.promptGuestForSignUp(ForumThreadActivity.this, "Attach Media");
				}
			}
		});

		// Tapping the avatar focuses the reply box and asks for the soft keyboard.
		profileImageClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				final InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				mReplyBox.requestFocus();
				imm.showSoftInput(mReplyBox, InputMethodManager.SHOW_IMPLICIT);
			}
		};

		submitClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				final InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mReplyBox.getWindowToken(), 0);

				if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
					Utils.trackThisEventWithGA(ForumThreadActivity.this, getString(R.string.ga_category_forum_single_thread),
							getString(R.string.ga_action_click), getString(R.string.ga_label_comment));
					final String reply = mReplyBox.getText().toString();
					// An empty reply does nothing beyond hiding the keyboard.
					if (!TextUtils.isEmpty(reply)) {
						// Submitting is refused while the compression helper reports work in
						// progress, because the video file is not ready yet.
						if (isCurrentlyProcessing()) {
							Toast.makeText(ForumThreadActivity.this, "Still processing video", Toast.LENGTH_SHORT).show();
						} else {
							// mVideoThumbnailMedia is set only once a compressed video has come
							// back. In that case the video is uploaded first, then its thumbnail,
							// and the response is saved only after both succeed. A failed
							// thumbnail upload shows a message and restores the reply text.
							if (mVideoThumbnailMedia != null) {
								final ProgressDialog progDailog = ProgressDialog.show(ForumThreadActivity.this, null, "Saving video...", true);
								mFirstAttachment.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException e) {
										progDailog.dismiss();
										if (e == null) {
											// The contains check keeps the video from being listed
											// twice when a submit is retried after a failed
											// thumbnail upload.
											if (!mSelectedAttachmentsList.contains(mFirstAttachment)) {
												mSelectedAttachmentsList.add(mFirstAttachment);
											}
											mAttachmentsSaved = true;
											Dlog.e(CLASS_NAME + ".handleSelectedVideo()", "Video uploaded", true);
											mVideoThumbnail.saveInBackground(new SaveCallback() {
												@Override
												public void done(ParseException e) {
													if (e == null) {
														mVideoThumbnailSaved = true;
														// saveThread runs only after the thumbnail is
														// stored, so its mVideoThumbnailSaved check sees
														// true and attaches the thumbnail.
														saveThread(reply);
														Dlog.e(CLASS_NAME + ".handleSelectedVideo()", "image uploaded", true);
													} else {
														Dlog.e(CLASS_NAME + ".handleSelectedVideo()", "Exception while uploading image: " + e.getMessage(), true);
														mReplyBox.setText(reply);
														Toast.makeText(ForumThreadActivity.this, "Failed to save, please try again", Toast.LENGTH_SHORT).show();
													}
												}
											});
										} else {
											Dlog.e(CLASS_NAME + ".handleSelectedVideo()", "Exception while uploading video: " + e.getMessage(), true);
											mReplyBox.setText(reply);
											Toast.makeText(ForumThreadActivity.this, "Failed to save, please try again", Toast.LENGTH_SHORT).show();
										}
									}
								});

							} else {
								// This catches only exceptions thrown synchronously while
								// saveThread starts; failures of the background save are reported
								// inside continueSaving.
								try {
									saveThread(reply);

								} catch (Exception e1) {
									Dlog.e(CLASS_NAME + ".handleSelectedImage() Exception ", e1.getMessage(), true);
									Toast.makeText(ForumThreadActivity.this, "Failed to save, please try again", Toast.LENGTH_SHORT).show();
								}
							}
							// The box is cleared right after the save starts, before any callback
							// runs; the failure callbacks above put the reply text back.
							mReplyBox.setText(null);
							Glide.with(ForumThreadActivity.this).load(R.drawable.comment_attach_media).asBitmap().into(new BitmapImageViewTarget(mIvAddMediaShowMedia));
						}
					}
				} else {
					Utils.promptGuestForSignUp(ForumThreadActivity.this, "Submit Button");
				}
			}

		};

		mProfileImage.setOnClickListener(profileImageClickListener);
		mSubmitIcon.setOnClickListener(submitClickListener);

		if (mForumThread.isClosed()) {
			findViewById(R.id.forum_thread_rl_post_reply_container).setVisibility(View.GONE);
		}

		SharedState.remove(threadKey);
		mRecyclerViewPostList.setAdapter(mAdapter);
	}

	/**
	 * Waits 250 ms so the list can lay out, then starts up to six scroll attempts through the
	 * iteration countdown from 5.
	 */
	private void goToPosition(final int position) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				goToPosition(position, 5);
			}
		}, 250);
	}

	/**
	 * Scrolls, then stops once the target is the last completely visible row. Otherwise it retries
	 * after 200 ms with the count lowered by one. From 5 that gives calls at 5, 4, 3, 2, 1 and 0,
	 * and the runnable posted at 0 does nothing.
	 */
	private void goToPosition(final int position, final int iteration) {
		mRecyclerViewPostList.smoothScrollToPosition(position);
		if (position != ((LinearLayoutManager) mRecyclerViewPostList.getLayoutManager()).findLastCompletelyVisibleItemPosition()) {
			mRecyclerViewPostList.smoothScrollToPosition(position);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (iteration > 0) {
						goToPosition(position, iteration - 1);
					}
				}
			}, 200);
		}
	}

	/**
	 * Builds the response and picks one of three paths: upload an unsaved quoted file and then
	 * save, attach an already uploaded quoted file, or attach the picked media. Each path skips
	 * the save if the activity is finishing.
	 */
	private void saveThread(final String reply) {
		GoogleAnalyticsUtils.trackThisEvent("Comments", "Reply", "Thread");

		final ForumResponse forumResponse = new ForumResponse();
		if (mQuotedPost != null) {
			GoogleAnalyticsUtils.trackThisEvent("Comments", "Quote", "Thread");
			// A quote links the parent response and its creator and copies the parent's text into
			// quotedText at save time.
			forumResponse.put("parentResponse", mQuotedPost);
			forumResponse.put("quotedText", mQuotedPost.getString("text"));
			if (mQuotedPost.getCreator() != null) {
				forumResponse.put("parentResponseCreator", mQuotedPost.getCreator());
			}
		}

		if (mQuotedProfileImage != null && !mQuoteImageSaved) {
			mQuotedProfileImage.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					// Records the upload result first, so a later call skips a quoted file that
					// has already uploaded, even if this activity is finishing.
					mQuoteImageSaved = e == null;
					if (!isFinishing()) {
						if (e == null) {
							forumResponse.setFile(mQuotedProfileImage);
							if (mVideoThumbnailSaved) {
								forumResponse.setThumbnail(mVideoThumbnail);
							}
							continueSaving(reply, forumResponse, null);
						} else {
							Toast.makeText(ForumThreadActivity.this, "Failed to save, please try again", Toast.LENGTH_SHORT).show();
						}
					}
				}

			});
		} else if (mQuotedProfileImage != null) {
			if (!isFinishing()) {
				forumResponse.setFile(mQuotedProfileImage);
				if (mVideoThumbnailSaved) {
					forumResponse.setThumbnail(mVideoThumbnail);
				}
				continueSaving(reply, forumResponse, null);
			}
		} else {
			if (!isFinishing()) {
				// Files are attached only while mAttachmentsSaved is true. Each new photo upload
				// resets that flag, so a reply sent while an upload is still running carries no
				// file list.
				if (mFirstAttachment != null && mSelectedAttachmentsList.size() > 0 && mAttachmentsSaved) {
					forumResponse.setFiles(mSelectedAttachmentsList);
					if (mVideoThumbnailSaved) {
						forumResponse.setThumbnail(mVideoThumbnail);
					}
				}
				// The "Posting" dialog depends only on having a first attachment and at least one
				// uploaded file, not on the saved flag.
				if (mFirstAttachment != null && mSelectedAttachmentsList.size() > 0) {
					final ProgressDialog progDailog = ProgressDialog.show(this, null, "Posting", true);
					continueSaving(reply, forumResponse, progDailog);
				} else {
					continueSaving(reply, forumResponse, null);
				}
			}
		}
	}

	/**
	 * Sets the fixed fields every response needs, including state "approved" and type "post", and
	 * saves in the background. progDailog may be null, and if present it is dismissed whether the
	 * save succeeds or fails.
	 */
	private void continueSaving(final String reply, final ForumResponse forumResponse, final ProgressDialog progDailog) {
		forumResponse.put("text", reply);
		forumResponse.put("creator", User.getCurrentUser());
		forumResponse.put("state", "approved");
		forumResponse.put("thread", mForumThread);
		forumResponse.put("threadCreator", mForumThread.getCreator());
		forumResponse.put("type", "post");
		forumResponse.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if (e == null) {
					// On success the quote and media selections are reset so that the next reply
					// starts empty, and the new response is appended to the list.
					mQuoteImageSaved = false;
					mVideoThumbnailMedia = null;
					mVideoThumbnailSaved = false;
					mSelectedMediaList.clear();
					mSelectedAttachmentsList.clear();
					mQuotedPost = null;
					mQuotedText = null;
					mQuotedProfileImage = null;
					mAdapter.addResponseToList(forumResponse);
				} else {
					Dlog.e(CLASS_NAME + ".continueSaving()", "Exception: " + e.getMessage(), true);
					Toast.makeText(ForumThreadActivity.this, "Failed to save, please try again", Toast.LENGTH_SHORT).show();
				}
				// Dismissal is wrapped because the dialog's window may already be gone by the time
				// the background save returns.
				try {
					if (progDailog != null && progDailog.isShowing()) {
						progDailog.dismiss();
					}
				} catch (Throwable ignored) {
					if (BuildConfig.DEBUG_MODE) {
						Dlog.e(CLASS_NAME + ".continueSaving()", "Exception: " + ignored.getMessage(), true);
					}
				}
			}
		});
	}

	/**
	 * Any stop, including one caused by opening another activity, unregisters from both buses and
	 * cancels a running compression; onResume then offers to restart it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mVideoCompressionBusRegistered) {
			mVideoCompressionBusRegistered = false;
			try {
				// Otto throws IllegalArgumentException when unregistering an object that is not
				// registered, so that case is caught and only printed in debug builds.
				CoPhotoApplication.getVideoCompressionBus().unregister(this);
			} catch (IllegalArgumentException e) {
				if (BuildConfig.DEBUG_MODE) {
					e.printStackTrace();
				}
			}
		}
		if (mCompressionAsyncBusRegistered) {
			try {
				if (mVideoCompressionUtils != null) {
					mCompressionAsyncBusRegistered = false;
					mVideoCompressionUtils.getAsyncBus().unregister(this);
					mVideoCompressionUtils.cancelCompression();
					mVideoCompressionCanceled = true;
				}
			} catch (Exception e) {
				if (BuildConfig.DEBUG_MODE) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_QUOTE) {
				// On a RESULT_OK this assumes the returned intent carries the quote extras.
				ForumResponseParcelableWrapper res = data.getParcelableExtra("res_quote");
				mQuotedPost = res.getForumResponse();
				mQuotedText = data.getStringExtra("res_quote_text");
				ParseFileParcelableWrapper file = data.getParcelableExtra("res_quote_image");

				// The thumbnail state is reset first. A quoted video brings its own thumbnail,
				// which is treated as already uploaded, so saveThread attaches it without saving
				// it.
				mVideoThumbnail = null;
				mVideoThumbnailSaved = false;
				if (file == null) {
					file = data.getParcelableExtra("res_quote_video");
					ParseFileParcelableWrapper videoThumbnail = data.getParcelableExtra("res_quote_media_thumbnail");
					if (videoThumbnail != null) {
						mVideoThumbnail = videoThumbnail.getParseFile();
						mVideoThumbnailSaved = true;
					}
				}

				if (file != null) {
					// mQuotedProfileImage ends up holding whichever quoted file came back, the
					// image or else the video.
					mQuotedProfileImage = file.getParseFile();
				}

				saveThread(mQuotedText);

			} else if (requestCode == REQUEST_EDIT_POST) {
				mAdapter.notifyDataSetChanged();

			} else if (requestCode == Numbers.REQUEST_CODE_TAKE_PHOTO || requestCode == Numbers.REQUEST_CODE_CHOOSE_PHOTO) {
				// Only the first item returned by the picker is used, and it is appended to any
				// earlier photos.
				mSelectedMediaList.add(MediaPickerActivity.getMediaItemSelected(data).get(0));
				handleSelectedImage();
			} else if (requestCode == Numbers.REQUEST_CODE_TAKE_VIDEO || requestCode == Numbers.REQUEST_CODE_CHOOSE_VIDEO) {
				// A video replaces any earlier selection, because a reply may carry one video or
				// one to three photos.
				mSelectedAttachmentsList.clear();
				mSelectedMediaList.clear();
				mSelectedMediaList.add(MediaPickerActivity.getMediaItemSelected(data).get(0));
				handleSelectedVideo();
			}
			// This switch only logs which kind of media result arrived; the handling is done
			// above.
			switch (requestCode) {
				case Numbers.REQUEST_CODE_CHOOSE_PHOTO:
					if (DEBUG_THIS) {
						Dlog.d(CLASS_NAME + ".onActivityResult()", "CHOOSE PHOTO RESULT", true);
					}
					break;
				case Numbers.REQUEST_CODE_TAKE_PHOTO:
					if (DEBUG_THIS) {
						Dlog.d(CLASS_NAME + ".onActivityResult()", "TAKE PHOTO RESULT", true);
					}
					break;
				case Numbers.REQUEST_CODE_TAKE_VIDEO:
					if (DEBUG_THIS) {
						Dlog.d(CLASS_NAME + ".onActivityResult()", "TAKE VIDEO RESULT", true);
					}
					break;
				case Numbers.REQUEST_CODE_CHOOSE_VIDEO:
					if (DEBUG_THIS) {
						Dlog.d(CLASS_NAME + ".onActivityResult()", "CHOOSE VIDEO RESULT", true);
					}
					break;
			}
		} else if (resultCode == HomeMainFragment.FORUM_THREAD_EDITED) {
			// The edit screen returns the updated thread through SharedState, and the adapter is
			// pointed at that new instance.
			final String threadKey = data.getStringExtra("sharedStateKey");
			if (threadKey != null) {
				ForumThread thread = (ForumThread) SharedState.get(threadKey);
				if (thread != null) {
					mForumThread = thread;
					mAdapter.updateForumThread(mForumThread);
				}
			}
		} else if (resultCode != Activity.RESULT_CANCELED) {
			// Any other result except a cancel is reported to the user as a generic failure.
			Toast.makeText(this, "Sorry, something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoCompressionUtils != null) {
			// Paired with resumeTransferIfNeeded in onResume, so a transfer waits while the screen
			// is in the background.
			mVideoCompressionUtils.pauseTransferIfNeeded();
		}
	}

	@Subscribe
	public void onCompressionUploadStarted(CompressionUploadStartedEvent event) {
		// Bus subscriber: while the compressed video transfers, the status label and percentage
		// follow the upload events.
		tvCompressionStatus.setText(getString(R.string.video_compression_uploading));
	}

	@Subscribe
	public void onCompressionUploadProgressEvent(CompressionUploadProgressEvent event) {
		tvCompressionPercentage.setText(event.getProgressPercentage());
		// Max is set back to 100 on every progress event, because the started handlers set it to 0
		// to reset the bar.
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
			Utils.showErrorMsgDialog(ForumThreadActivity.this, getResources().getString(R.string.video_upload_failed));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.trackThisScreen("Forum_Thread");
	}

	/**
	 * Runs once per activity instance. If the launching intent names a response, it searches the
	 * adapter for that objectId. On a match it forces the keyboard open, focuses the reply box and
	 * scrolls to the match index plus 3; a match at index 2 scrolls to position 5.
	 */
	public void scrollToResponse() {
		if (!mResponseShown) {
			mResponseShown = true;
			if (getIntent().getExtras().containsKey(SHOW_RESPONSE_ID)) {
				String id = getIntent().getStringExtra(SHOW_RESPONSE_ID);

				for (int i = 0; i < mAdapter.size(); i++) {
					if (mAdapter.get(i).getObjectId().equals(id)) {
						final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.toggleSoftInputFromWindow(findViewById(R.id.forum_thread_activity_rl_container).getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
						mReplyBox.requestFocus();
						goToPosition(i + 3);
						break;
					}
				}
			}
		}
	}

	@Subscribe
	public void onCompressionStarted(CompressionStartedEvent event) {
		tvCompressionStatus.setText(getString(R.string.video_compression_compressing));
		// The bar is zeroed only on the first started event, so repeated start events keep the
		// progress already shown.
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
		// A successful compression clears the percentage, while a failure only changes the status
		// label.
		if (event.isSuccessful()) {
			tvCompressionStatus.setText(getString(R.string.video_compression_compression_success));
			tvCompressionPercentage.setText("");

		} else {
			tvCompressionStatus.setText(getString(R.string.video_compression_failed));
		}
	}

	@Subscribe
	public void onCompressionDownloadStarted(CompressionDownloadStartedEvent event) {
		tvCompressionStatus.setText(getString(R.string.video_compression_downloading));
		// The bar is zeroed before download progress arrives, and the progress handler sets max
		// back to 100.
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

	/**
	 * When the compressed video has come back, the status bar is hidden and the snackbar is shown
	 * once. With exactly one picked item, a video Media and the upload file are built from the
	 * returned file, which arms the video path in the submit listener.
	 */
	@Subscribe
	public void onCompressionDownloadFinished(CompressionDownloadFinishedEvent event) {
		tvCompressionPercentage.setText("");
		if (event.isSuccessful()) {
			if (!mCompressionComplete) {
				mCompressionComplete = true;
				Snackbar.make(rlCompressionStatus.getRootView(), "Your video is ready for sharing! Thanks for waiting!", Snackbar.LENGTH_SHORT).show();
			}
			rlCompressionStatus.setVisibility(View.GONE);

			File compressedVidFile = event.getCompressedVidFile();
			if (compressedVidFile != null) {
				MediaItem mediaItem = new MediaItem(2, Uri.fromFile(compressedVidFile));
				if (mSelectedMediaList.size() == 1) {
					if (DEBUG_METHOD_CALLS) {
						Dlog.d(CLASS_NAME + ".handleSelectedVideo()", "FIRST VIDEO", true);
					}
					try {
						Media media = Media.newVideoMedia(this, null, mediaItem, null, null);
						mVideoThumbnailMedia = media;
						mFirstAttachment = new ParseFile(compressedVidFile);

						if (media != null) {
							// The thumbnail uploaded on submit is the Media's medium-size file.
							mVideoThumbnail = media.getMedium();
							if (DEBUG_METHOD_CALLS) {
								Dlog.d(CLASS_NAME + ".handleSelectedVideo()", "mVideoThumbnail created for saving", true);
							}
						}
					} catch (IOException e) {
						Dlog.e(CLASS_NAME + ".handleSelectedVideo()", "Exception: " + e.getMessage(), true);
					}
				}
			}
		} else {
			// A failed download leaves the selection unchanged and only tells the user to pick the
			// video again.
			Utils.showErrorMsgDialog(ForumThreadActivity.this, "Something went wrong uploading the video for processing. Please go back and select the video again.");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// This re-registers the app bus that onStop unregistered.
		if (!mVideoCompressionBusRegistered) {
			mVideoCompressionBusRegistered = true;
			CoPhotoApplication.getVideoCompressionBus().register(this);
		}
		// After a cancel in onStop, the status bar says so, and tapping any part of it restarts
		// compression through mStartCompressionClickListener.
		if (mVideoCompressionCanceled) {
			tvCompressionPercentage.setText("");
			tvCompressionStatus.setText(getString(R.string.video_compression_canceled));
			tvCompressionStatus.setOnClickListener(mStartCompressionClickListener);
			rlCompressionStatus.setOnClickListener(mStartCompressionClickListener);
			pbCompressionProgress.setOnClickListener(mStartCompressionClickListener);

		} else if (mVideoCompressionUtils != null) {
			// The notification is removed when there is no paused transfer to resume.
			if (!mVideoCompressionUtils.resumeTransferIfNeeded()) {
				mVideoCompressionUtils.deleteNotification();
			}
		}
	}

	/**
	 * False when no compression helper exists, which is the case before any video is chosen and
	 * after cancelVideoSelection.
	 */
	private boolean isCurrentlyProcessing() {
		return (mVideoCompressionUtils != null && mVideoCompressionUtils.isCurrentlyProcessing());
	}

	/**
	 * Keeps only the last picked item. It asks the user to confirm the upload, shows a preview of
	 * the item, and starts compression only when the user agrees.
	 */
	private void handleSelectedVideo() {

		if (mSelectedMediaList.size() > 0) {
			if (mSelectedAttachmentsList.size() > 0) {
				mSelectedAttachmentsList.clear();
				Toast.makeText(this, "You may only select 1 video or 1-3 photos. Clearing selected photos.", Toast.LENGTH_LONG).show();
			}

			MediaItem mediaItem;
			// With several items picked, only the last one is kept; from [a, b] the list becomes
			// [b].
			if (mSelectedMediaList.size() > 1) {
				mediaItem = mSelectedMediaList.get(mSelectedMediaList.size() - 1);
				mSelectedMediaList.clear();
				mSelectedMediaList.add(mediaItem);
			} else {
				mediaItem = mSelectedMediaList.get(0);
			}
			if (mediaItem != null) {
				mVidFile = new File(mediaItem.getPath(this));
				MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
						.title(R.string.dialog_upload_video_title)
						.content(getString(R.string.video_compression_upload_warning))
						.negativeText(R.string.cancel)
						.positiveText(R.string.dialog_option_upload)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								Utils.trackThisEventWithGA(ForumThreadActivity.this, ForumThreadActivity.this.getString(R.string.ga_category_share_activity), ForumThreadActivity.this.getString(R.string.ga_action_click), "DIALOG - UPLOAD");
								// Each confirmed upload gets a fresh compression helper. Its async
								// bus is registered only while the flag says no registration is
								// active, and onStop clears that flag.
								mVideoCompressionUtils = new VideoCompressionUtils(ForumThreadActivity.this, mVidFile);
								if (!mCompressionAsyncBusRegistered) {
									mCompressionAsyncBusRegistered = true;
									mVideoCompressionUtils.getAsyncBus().register(ForumThreadActivity.this);
								}
								mVideoCompressionUtils.startCompressionProcess();
								rlCompressionStatus.setVisibility(View.VISIBLE);
							}
						})
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// Declining the upload clears the reply text, the preview, the
								// media lists and any quote state.
								mReplyBox.setText(null);
								Glide.with(ForumThreadActivity.this).load(R.drawable.comment_attach_media).asBitmap().into(new BitmapImageViewTarget(mIvAddMediaShowMedia));
								mQuoteImageSaved = false;
								mSelectedMediaList.clear();
								mSelectedAttachmentsList.clear();
								mQuotedPost = null;
								mQuotedText = null;
								mQuotedProfileImage = null;
							}
						});

				dialogBuilder.show();

				// The 50 by 50 fallback covers a view that has not been laid out yet and still
				// reports a size of 0.
				int width = 50;
				int height = 50;
				if (mIvAddMediaShowMedia.getWidth() != 0) {
					width = mIvAddMediaShowMedia.getWidth();
				}
				if (mIvAddMediaShowMedia.getHeight() != 0) {
					height = mIvAddMediaShowMedia.getHeight();
				}

				CloudManager.getImageLoader().load(mediaItem.getUriOrigin()).resize(width, height).centerCrop().placeholder(R.drawable.default_cover).into(mIvAddMediaShowMedia);
			}
		}
	}

	/**
	 * Previews the newest picked photo, preferring its cropped version, and starts uploading its
	 * hi-res file. The file joins mSelectedAttachmentsList only when the upload callback reports
	 * success.
	 */
	private void handleSelectedImage() {
		if (mSelectedMediaList.size() > 0) {
			MediaItem mediaItem = mSelectedMediaList.get(mSelectedMediaList.size() - 1);
			if (mediaItem != null) {
				Uri mediaUri;
				if (mediaItem.getUriCropped() != null) {
					mediaUri = mediaItem.getUriCropped();
				} else {
					mediaUri = mediaItem.getUriOrigin();
				}
				int width = 50;
				int height = 50;
				if (mIvAddMediaShowMedia.getWidth() != 0) {
					width = mIvAddMediaShowMedia.getWidth();
				}
				if (mIvAddMediaShowMedia.getHeight() != 0) {
					height = mIvAddMediaShowMedia.getHeight();
				}
				Glide.with(this).load(mediaUri).override(width, height).fitCenter().placeholder(R.drawable.default_cover).into(mIvAddMediaShowMedia);

				// The first photo gets a longer hint that up to two more can be added.
				if (mSelectedMediaList.size() == 1) {
					Toast.makeText(this, "Photo added. Click the photo to add up to two more photos.", Toast.LENGTH_LONG).show();

				} else {
					Toast.makeText(this, "Photo added.", Toast.LENGTH_SHORT).show();
				}

				String mediaPath;
				if (mediaItem.getPathCropped(this) != null) {
					mediaPath = mediaItem.getPathCropped(this);
				} else {
					mediaPath = mediaItem.getPathOrigin(this);
				}
				if (DEBUG_METHOD_CALLS) {
					Dlog.d(CLASS_NAME + ".onActivityResult()", "MEDIA ITEM: Post PHOTO", true);
				}
				// The first photo also becomes mFirstAttachment, which saveThread uses as the sign
				// that the reply has attachments.
				if (mSelectedMediaList.size() == 1) {
					if (DEBUG_METHOD_CALLS) {
						Dlog.d(CLASS_NAME + ".handleSelectedImage()", "FIRST IMAGE", true);
					}
					try {
						ParseFile attachment = Media.newPhotoMedia(this, null, mediaPath, null, null).getHiRes();
						mFirstAttachment = attachment;
						// The saved flag stays false while this upload runs, so saveThread does
						// not attach a half-finished set.
						mAttachmentsSaved = false;
						mFirstAttachment.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e == null) {
									mSelectedAttachmentsList.add(mFirstAttachment);
									mAttachmentsSaved = true;
								}
							}
						});

					} catch (IOException e) {
						Dlog.e(CLASS_NAME + ".handleSelectedImage()", "Exception: " + e.getMessage(), true);
					}

				} else {
					// Further photos are checked against the count of uploaded files rather than
					// picked items, so three photos still uploading do not block a fourth pick
					// here.
					if (mSelectedAttachmentsList.size() < POST_IMAGE_LIMIT) {
						if (DEBUG_METHOD_CALLS) {
							Dlog.d(CLASS_NAME + ".handleSelectedImage()", "ANOTHER IMAGE", true);
						}
						try {
							final ParseFile attachment = Media.newPhotoMedia(this, null, mediaPath, null, null).getHiRes();
							mAttachmentsSaved = false;
							if (attachment != null) {
								attachment.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException e) {
										if (e == null) {
											mSelectedAttachmentsList.add(attachment);
											mAttachmentsSaved = true;
										}
									}
								});
							}

						} catch (IOException e) {
							Dlog.e(CLASS_NAME + ".handleSelectedImage()", "Exception: " + e.getMessage(), true);
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the no-internet dialog when the device reports no connection.
	 */
	private void setupHeader() {
		if (!ConnectionUtils.isConnectedToInternet(getApplicationContext())) {
			Utils.showNoInternetDialog(this);
		}
	}

	@Override
	public void goToUserProfile(ParseUser user) {
		if (user != null) {
			// While a video is processing, leaving for a profile first needs the confirm dialog,
			// which cancels the video if the user goes ahead.
			if (isCurrentlyProcessing()) {
				showConfirmExitDialogToProfile(user);
			} else {
				CoPhotoApplication.startViewProfileActivity(this, user, false);
			}
		}
	}

	@Override
	public void notifyReply(ParseUser user) {
		if (user != null) {
			final EditText replyBox = (EditText) findViewById(R.id.forum_thread_et_reply_box);

			Utils.trackThisEventWithGA(this, getString(R.string.ga_category_forum_single_thread),
					getString(R.string.ga_action_click), getString(R.string.ga_label_reply));

			if (replyBox != null) {
				String replyText = "@" + user.getUsername() + " ";
				replyBox.setText(replyText);
				replyBox.requestFocus();
				replyBox.setSelection(replyText.length());
			} else {
				Toast.makeText(this, R.string.unknown_user_name_message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Calls the "delete" cloud function with the object's id and type "Thread". On success, with
	 * finishOnCompletion, the thread goes back to the caller through SharedState with
	 * FORUM_THREAD_DELETED, and the activity finishes.
	 */
	private void delete(final ParseObject parseObject, final boolean finishOnCompletion) {
		Map<String, Object> withParameters = new HashMap<>();
		withParameters.put("id", parseObject.getObjectId());
		withParameters.put("type", "Thread");

		final ProgressDialog progDialog = ProgressDialog.show(this, null, "Deleting", true);
		ParseCloud.callFunctionInBackground("delete", withParameters, new FunctionCallback<Object>() {
			public void done(Object result, ParseException e) {
				// When the activity is already finishing, the result is dropped without touching
				// the dialog or the UI.
				if (!isFinishing()) {
					progDialog.dismiss();
					if (e == null) {
						if (finishOnCompletion) {
							Intent intent = new Intent().putExtra("sharedStateKey", SharedState.put(mForumThread));
							setResult(HomeMainFragment.FORUM_THREAD_DELETED, intent);
							finish();
						}
					} else {
						Toast.makeText(ForumThreadActivity.this, "Failed to delete, please try again.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Report, delete and edit return false and close/open returns true, but each case handles
		// its action before returning.
		switch (item.getItemId()) {
			case R.id.menuReport:
				// Only signed-up users can report; the report dialog offers an undo snackbar
				// anchored to the content view.
				if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
					ReportDialogBuilder reportDialogBuilder = new ReportDialogBuilder(this, mForumThread);
					reportDialogBuilder.setGoogleAnalytics("More", "Thread");
					reportDialogBuilder.useUndoSnackbar(findViewById(android.R.id.content)).startReportOptionDialog();
				} else {
					Utils.promptGuestForSignUp(this, "Menu Options - Report");
				}
				return false;
			case R.id.menuDelete:
				Utils.trackThisEventWithGA(this, getString(R.string.ga_category_forum_single_thread),getString(R.string.ga_action_click), getString(R.string.ga_label_delete_thread));
				delete(mForumThread, true);
				return false;
			case R.id.single_thread_owner_open_edit_forum_thread:
				Utils.trackThisEventWithGA(this, getString(R.string.ga_category_forum_single_thread), getString(R.string.ga_action_click), getString(R.string.ga_label_edit_thread));
				// The edit screen is started with request code 1002.
				CoPhotoApplication.goToEditPostTextActivity(this, null, mForumThread, 1002);
				return false;
			case R.id.menuCloseThread:
				Utils.trackThisEventWithGA(this, getString(R.string.ga_category_forum_single_thread), getString(R.string.ga_action_click), getString(R.string.ga_label_close_thread));
				setThreadStatus(ForumThread.STATE_CLOSED);
				return true;
			case R.id.menuOpenThread:
				Utils.trackThisEventWithGA(this, getString(R.string.ga_category_forum_single_thread), getString(R.string.ga_action_click), getString(R.string.ga_label_open_thread));
				setThreadStatus(ForumThread.STATE_APPROVED);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Sets the new state locally first, then saves in the background. On failure the previous
	 * value is restored, or the key is removed if there was none, so the local object matches the
	 * server again.
	 */
	private void setThreadStatus(String state) {
		final Object previousState = mForumThread.get(ForumThread.KEY_STATE);
		mForumThread.put(ForumThread.KEY_STATE, state);
		final ProgressDialog progDialog = ProgressDialog.show(this, null, "Saving", true);

		mForumThread.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if (e != null) {
					if (previousState != null) {
						mForumThread.put(ForumThread.KEY_STATE, previousState);
					} else {
						mForumThread.remove(ForumThread.KEY_STATE);
					}
				}
				if (!isFinishing()) {
					closeProgress();
					if (e != null) {
						Toast.makeText(ForumThreadActivity.this, "Failed to close/open. Please try again", Toast.LENGTH_SHORT).show();
					} else {
						// Rebuilding the menu swaps the open and close items, and the reply bar is
						// shown or hidden to match the new state.
						ForumThreadActivity.this.invalidateOptionsMenu();
						View replyContainer = findViewById(R.id.forum_thread_rl_post_reply_container);
						if (replyContainer != null) {
							replyContainer.setVisibility(mForumThread.isClosed() ? View.GONE : View.VISIBLE);
							mRecyclerViewPostList.getAdapter().notifyDataSetChanged();
						}
					}
				}
			}

			// Dismissal is wrapped because the dialog's window may already be gone when the save
			// returns.
			private void closeProgress() {
				try {
					progDialog.dismiss();
				} catch (Throwable ignored) {
					if (BuildConfig.DEBUG_MODE) {
						ignored.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int menuResource;

		// The owner menus appear only when the thread creator's objectId equals the current
		// user's. A closed thread gets the menu with the reopen item, an open one gets the close
		// item, and everyone else gets the plain menu.
		if (mForumThread != null && mForumThread.getCreator() != null && User.getCurrentUser() != null &&
				User.getCurrentUser().getObjectId() != null &&
				TextUtils.equals(mForumThread.getCreator().getObjectId(), User.getCurrentUser().getObjectId())) {
			if (mForumThread.isClosed()) {
				menuResource = R.menu.single_thread_owner_closed;
			} else {
				menuResource = R.menu.single_thread_owner_open;
			}
		} else {
			menuResource = R.menu.single_thread;
		}

		getMenuInflater().inflate(menuResource, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sets mForceExit before calling onBackPressed, so that method takes its finish path without
	 * checking for an active compression.
	 */
	private void useTheForceExitLuke() {
		mForceExit = true;
		onBackPressed();
	}

	/**
	 * Cancels and drops the compression helper, so isCurrentlyProcessing turns false. It also
	 * clears both selection lists and resets the attach icon.
	 */
	public void cancelVideoSelection() {
		if (mVideoCompressionUtils != null) {
			mVideoCompressionUtils.cancelCompression();
			rlCompressionStatus.setVisibility(View.GONE);
			mVideoCompressionUtils = null;
		}
		mSelectedMediaList.clear();
		mSelectedAttachmentsList.clear();
		Glide.with(this).load(R.drawable.comment_attach_media).asBitmap().into(new BitmapImageViewTarget(mIvAddMediaShowMedia));

	}

	/**
	 * Returns true at once when nothing is processing. Otherwise it shows the dialog and returns
	 * false, and the user's later choice decides whether to cancel the video and exit.
	 */
	public boolean showConfirmExitDialog() {
		boolean canExit = true;
		if (isCurrentlyProcessing()) {
			canExit = false;
			MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
					.title(this.getString(R.string.video_compression_confirm_exit_title))
					.content(this.getString(R.string.video_compression_confirm_exit_content))
					.positiveText(this.getString(R.string.video_compression_confirm_exit_yes))
					.negativeText(this.getString(R.string.video_compression_confirm_exit_no))
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							dialog.cancel();
							// The video selection is canceled before the forced exit, so no
							// compression keeps running after the screen closes.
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
		}
		return canExit;
	}
	/**
	 * Same confirm flow as showConfirmExitDialog, except that the positive choice opens the given
	 * user's profile instead of exiting.
	 */
	public boolean showConfirmExitDialogToProfile(final ParseUser user) {
		boolean canExit = true;
		if (isCurrentlyProcessing()) {
			canExit = false;
			MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
					.title(this.getString(R.string.video_compression_confirm_exit_title))
					.content(this.getString(R.string.video_compression_confirm_exit_content))
					.positiveText(this.getString(R.string.video_compression_confirm_exit_yes))
					.negativeText(this.getString(R.string.video_compression_confirm_exit_no))
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							dialog.cancel();
							cancelVideoSelection();
							CoPhotoApplication.startViewProfileActivity(ForumThreadActivity.this, user, false);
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
		}
		return canExit;
	}

	/**
	 * Both finish paths put the thread into SharedState and return FORUM_THREAD_EDITED, even if
	 * nothing changed, so the caller can refresh its copy. An active compression instead leads to
	 * the confirm dialog.
	 */
	@Override
	public void onBackPressed() {
		Utils.trackThisEventWithGA(ForumThreadActivity.this, ForumThreadActivity.this.getString(R.string.ga_category_share_activity), ForumThreadActivity.this.getString(R.string.ga_action_click), ForumThreadActivity.this.getString(R.string.ga_label_back));
		if (mForceExit) {
			Intent intent = new Intent().putExtra("sharedStateKey", SharedState.put(mForumThread));
			setResult(HomeMainFragment.FORUM_THREAD_EDITED, intent);
			finish();

		} else if (isCurrentlyProcessing()) {
			showConfirmExitDialog();

		} else {
			Intent intent = new Intent().putExtra("sharedStateKey", SharedState.put(mForumThread));
			setResult(HomeMainFragment.FORUM_THREAD_EDITED, intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is detached on destroy and the list reference is cleared.
		if (mRecyclerViewPostList != null) {
			mRecyclerViewPostList.setAdapter(null);
			mRecyclerViewPostList = null;
		}
	}
}
