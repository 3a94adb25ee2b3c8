/*
 * A square FrameLayout that shows either a photo with draggable, tappable name tags or a video
 * with play, pause and mute controls. It turns touches into clicks, double taps, two-finger triple
 * taps and tag spots for outside listeners. Each content setter first calls reset(), which removes
 * tags, hides both containers and stops playback, so only one medium is shown at a time. Tags are
 * child views of the photo container, getTags() rebuilds their list from the children on every
 * call, and layout margins carry each tag's pixel position. In tag-editing mode this view's
 * onTouch drives hit testing, dragging and spotting; otherwise the zoomable image view handles its
 * own gestures and forwards them through default listeners, while video loads only on the first
 * play click.
 */
package com.quaratec.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratec.R;
import com.quaratec.utility.Configuration;
import com.quaratec.utility.Dlog;
import com.quaratec.widget.CoPhotoVideoView;
import com.quaratec.widget.SocialMediaView;
import com.quaratec.widget.ZoomableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SocialImageView extends FrameLayout implements View.OnTouchListener {
    private static final String TAG = "SocialImageView";

	/**
	 * Window for the two-finger triple tap, measured from the first down of a sequence: the system
	 * double-tap timeout plus 100 ms. For example, a 300 ms system timeout gives 400 ms for all
	 * three taps.
	 */
	private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout()+100;

	// Layout
	private RelativeLayout mPhotoContainerRelativeLayout;
	private RelativeLayout mVideoContainerRelativeLayout;
	private ZoomableImageView mPhotoImageView = null;
	private ImageView mVideoThumbnailImageView = null;
	private ImageView mVideoBackgroundImageView = null;
	private ProgressBar mVideoLoadingProgress;

	// Gesture detection
	private GestureDetector mGestureDetector;

	/**
	 * Down time that opened the current multi-tap window; 0 means no window is open, so the next
	 * ACTION_DOWN opens one.
	 */
	private long mFirstDownTime = 0L;
	/**
	 * Set by the first ACTION_UP of a window, so the triple-tap check runs only from the second
	 * ACTION_UP onward.
	 */
	private boolean mSeparateTouches = false;
	/**
	 * Number of two-pointer ACTION_POINTER_UP events in the current window; the listener fires
	 * only when it equals exactly 3.
	 */
	private byte mTwoFingerTapCount = 0;

	private ImageButton mPlayImageButton;
	private ImageButton mMuteImageButton;
	/**
	 * Current mute state, seeded from the "mute" preference and flipped by the mute button.
	 */
	private boolean mIsMuted;

	// Video
	private CoPhotoVideoView mVideoView;
	private Uri mVideoUri;
	private Uri mVideoThumbnailUri;
	/**
	 * Margins copied from the mute button's bounds at inflation and reused when the button is laid
	 * out again on play.
	 */
	private int topMargin;
	private int leftMargin;
	private int rightMargin;

	// Data
	private boolean mTagEditingEnabled = true;
	/**
	 * True between an ACTION_DOWN and an ACTION_UP on the photo in editing mode; a drag moves a
	 * tag only while this is set.
	 */
	private boolean mIsTouchDown = false;

    /**
     * When true, onMeasure uses the height spec for both dimensions; otherwise it uses the width
     * spec.
     */
    private boolean mSizeToHeight;

	/**
	 * Tag picked by the last hitTest, or null.
	 */
	private Tag mSelectedTag = null;
	/**
	 * True when the last down cleared an existing selection; the following up then skips onSpot,
	 * so a tap off a selected tag only deselects it.
	 */
	private boolean mSelectionCleared = false;
	/**
	 * Set by onPrepared and cleared by reset(); while it is false, a play click shows the loading
	 * spinner.
	 */
	private boolean mVideoPrepared = false;

	public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;

	public static final String CLASS_NAME = SocialImageView.class.getName();

	/*****************************************************************************
	 * SocialImageView Constructors
	 *****************************************************************************/

	public SocialImageView(Context context) {
		super(context);
		initialize(context);
	}

	public SocialImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initialize(context);
	}

	public SocialImageView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initialize(context);
	}

	/**
	 * Inflates the layout into this view, caches the child views and wires the video and button
	 * listeners. It ends with reset(), so the view starts with both containers hidden. Every
	 * constructor calls it.
	 */
	private void initialize(Context context) {
		Dlog.v(CLASS_NAME + ".initialize()", "initialize", DEBUG_METHOD_CALLS);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_social_image, this, true);
		mPhotoContainerRelativeLayout = (RelativeLayout)view.findViewById(R.id.view_social_media_photo_container);
		mVideoContainerRelativeLayout = (RelativeLayout)view.findViewById(R.id.view_social_media_video_container);
		mPhotoImageView = (ZoomableImageView)view.findViewById(R.id.tagImage);
		mVideoView = (CoPhotoVideoView)view.findViewById(R.id.view_social_media_video);
		mVideoThumbnailImageView = (ImageView)view.findViewById(R.id.view_social_media_thumbnail);
		mVideoBackgroundImageView = (ImageView)view.findViewById(R.id.view_social_media_video_background);
		mVideoLoadingProgress = (ProgressBar)view.findViewById(R.id.video_loading_progress);
		mPlayImageButton = (ImageButton)view.findViewById(R.id.view_social_media_play);
		mMuteImageButton = (ImageButton)view.findViewById(R.id.view_social_media_mute);

		// The mute button stays hidden until playback starts.
		mMuteImageButton.setVisibility(View.GONE);
		leftMargin = mMuteImageButton.getLeft();
		topMargin = mMuteImageButton.getTop();
		rightMargin = mMuteImageButton.getRight();

		mPhotoImageView.setOnTouchListener(this);

		// On completion the video rewinds to the start and the view returns to its idle look:
		// thumbnail shown, play icon set, mute button hidden.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Dlog.v(CLASS_NAME + ".setOnCompletionListener()", "initialize::OnCompletionListener.onCompletion", DEBUG_METHOD_CALLS);

				mVideoView.seekTo(0);
				mVideoThumbnailImageView.setVisibility(View.VISIBLE);
				Picasso.with(context).load(R.drawable.ic_play_button_small).into(mPlayImageButton);
				mPlayImageButton.setVisibility(VISIBLE);
				mMuteImageButton.setVisibility(View.INVISIBLE);
			}
		});

		// Marks the video as ready and replaces the spinner and thumbnail with the playing state
		// and a pause icon.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				Dlog.v(CLASS_NAME + ".setOnPreparedListener()", "initialize::OnPreparedListener.onPrepared", DEBUG_METHOD_CALLS);

				mVideoPrepared = true;
				if (mVideoLoadingProgress != null) {
					mVideoLoadingProgress.setVisibility(View.GONE);
				}
				mVideoThumbnailImageView.setVisibility(View.GONE);
				Picasso.with(context).load(R.drawable.ic_pause_button_small).into(mPlayImageButton);
				mPlayImageButton.setVisibility(VISIBLE);
			}
		});

		// mute button
		setupMuteButton();

		// Set play onClick
		mPlayImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVideoView != null) {

					Dlog.v(CLASS_NAME + ".mPlayImageButton.setOnClickListener()", "initialize::OnClickListener.onClick: isPlaying = " + mVideoView.isPlaying(), DEBUG_METHOD_CALLS);

					// Playing: pause, show the play icon, and hide the mute button and the video
					// wrapper.
					if (mVideoView.isPlaying()) {
						mVideoView.pause();
						Picasso.with(context).load(R.drawable.ic_play_button_small).into(mPlayImageButton);
						mMuteImageButton.setVisibility(View.INVISIBLE);
						FrameLayout videoViewWrapper = (FrameLayout)findViewById(R.id.videoViewWrapper);
						videoViewWrapper.setVisibility(View.INVISIBLE);
					} else {
						// Not playing: show the mute button and the wrapper, pin the mute button
						// to the bottom-right corner, then start or resume.
						mMuteImageButton.setVisibility(View.VISIBLE);
						FrameLayout videoViewWrapper = (FrameLayout)findViewById(R.id.videoViewWrapper);
						videoViewWrapper.setVisibility(View.VISIBLE);

						RelativeLayout.LayoutParams muteParams =
								new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
						muteParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						muteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

						muteParams.setMargins(leftMargin,topMargin,rightMargin,76);
						mMuteImageButton.setLayoutParams(muteParams);
						// Until onPrepared has run, the spinner covers the wait; onPrepared hides
						// it again.
						if (!mVideoPrepared && (mVideoLoadingProgress != null)){
							mVideoLoadingProgress.setVisibility(View.VISIBLE);
						}

						// A null URI means this is the first play since setVideoUri. The play
						// button hides, a 50x50 copy of the thumbnail fills the background, and
						// the stored video URI is opened and started. Later clicks only hide the
						// thumbnail and show the pause icon.
						if (mVideoView.getUri() == null ) {
							mPlayImageButton.setVisibility(View.GONE);
							CloudManager.getImageLoader().load(mVideoThumbnailUri).resize(50, 50).into(mVideoBackgroundImageView);
							mVideoView.openVideoUri(mVideoUri);
							mVideoView.start();
						} else {
							mVideoThumbnailImageView.setVisibility(GONE);
							Picasso.with(context).load(R.drawable.ic_pause_button_small).into(mPlayImageButton);
						}

						// Runs on both paths; seeking to the current position resumes from where
						// pause left off.
						mVideoView.start();
						mVideoView.seekTo(mVideoView.getCurrentPosition());
						SocialImageView.this.requestLayout();
						SocialImageView.this.invalidate();
					}
				}
			}
		});

		// Registered after the listener above and does the same UI steps, and it also keeps the
		// prepared MediaPlayer in mMediaPlayer.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				Dlog.v(CLASS_NAME + ".setOnPreparedListener()", "initialize::OnPreparedListener.onPrepared", DEBUG_METHOD_CALLS);

				mVideoPrepared = true;
				mMediaPlayer = mp;

				if (mVideoLoadingProgress != null){
					mVideoLoadingProgress.setVisibility(View.GONE);
				}
				mVideoThumbnailImageView.setVisibility(View.GONE);
				Picasso.with(context).load(R.drawable.ic_pause_button_small).into(mPlayImageButton);
				mPlayImageButton.setVisibility(VISIBLE);
			}
		});

		// Used by onTouch in editing mode and forwards only double taps, to the outside double-tap
		// listener. Events it consumes, such as a double tap the listener accepts, skip onTouch's
		// own handling.
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onDoubleTap(MotionEvent e) {
				Dlog.v(CLASS_NAME + ".onDoubleTap()", "onDoubleTap", DEBUG_METHOD_CALLS);
				return mOnDoubleTapListener == null ? false : mOnDoubleTapListener.onDoubleTap(e);
			}
		});

		// Set initial state
		reset();
	}


	/**
	 * Set when the video is prepared.
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * Reads the saved mute state, defaulting to muted, applies it to the video view and makes the
	 * button toggle it. A toggle changes only the field and the video view; the preference is read
	 * here but never written.
	 */
	private void setupMuteButton() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		if (sharedPreferences != null) {
			mIsMuted = sharedPreferences.getBoolean("mute", true);
			mVideoView.setMuted(mIsMuted);
			setVolumeImage();
			mMuteImageButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					mVideoView.setMuted(!mIsMuted);
					mIsMuted = !mIsMuted;
					setVolumeImage();
				}
			});
		}
	}

	/**
	 * Loads the speaker-off or speaker-on icon into the mute button to match mIsMuted.
	 */
	private void setVolumeImage() {
		if (mIsMuted) {
			Picasso.with(getContext().getApplicationContext()).load(R.drawable.ic_volume_off).into(mMuteImageButton);
		} else {
			Picasso.with(getContext().getApplicationContext()).load(R.drawable.ic_volume_on).into(mMuteImageButton);
		}
	}


    /**
     * Passing one spec for both dimensions makes the view square. With mSizeToHeight set, a 600 px
     * height spec gives a 600x600 view whatever the width spec says.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if ( mSizeToHeight ) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Dlog.v(CLASS_NAME + ".onSizeChanged()", "onSizeChanged: new = " + w + "x" + h + ", old = " + oldw + "x" + oldh, DEBUG_METHOD_CALLS);

		super.onSizeChanged(w, h, oldw, oldh);
		// Tags are laid out again only when the size really changed and a photo is loaded.
		if (w != oldw || h != oldh) {
			if (mPhotoImageView != null && mPhotoImageView.getDrawable() != null) {
				updateTagPositions();

				// The container relayout is posted to the handler's queue, so it runs after this
				// size-change callback returns rather than inside it.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						if (mPhotoContainerRelativeLayout != null) {
							mPhotoContainerRelativeLayout.requestLayout();
						}
					}
				});
			}
		}
    }

	/*****************************************************************************
	 * SocialImageView properties
	 *****************************************************************************/

	public void setImageForPreview(Bitmap bitmap) {
		// Shows a local bitmap with no tags: reset() clears the previous content, then editing is
		// turned off so the image view handles its own gestures.
		reset();

		mPhotoContainerRelativeLayout.setVisibility(View.VISIBLE);
		mPhotoImageView.setImageDrawableScaleXY(new BitmapDrawable(getContext().getResources(), bitmap), true);
		setTagEditing(false);
	}

	/**
	 * Parses the string as a URI and hands it to setImageUri.
	 */
	public void setImagePath(String path, int displayWidth, int displayHeight, Callback callback) {
		setImageUri(Uri.parse(path), displayWidth, displayHeight, callback);
	}

	/**
	 * Loads the image through the shared Picasso loader at the given display size and passes the
	 * result to the callback, which may be null.
	 */
	public void setImageUri(Uri uri, final int displayWidth, final int displayHeight, final Callback callback) {
		Dlog.v(CLASS_NAME + ".setImageUri()", "setImageUri: " + uri + ", target = " + displayWidth + "x" + displayHeight, DEBUG_METHOD_CALLS);

		reset();

		mPhotoContainerRelativeLayout.setVisibility(View.VISIBLE);
        Picasso imageLoader = CloudManager.getImageLoader();

		imageLoader.load(uri)
				.resize(displayWidth, displayHeight)
				.into(mPhotoImageView, new Callback() {

					@Override
					public void onError() {
						Dlog.e(CLASS_NAME + ".onError()", "setImageUri::Callback.onError", DEBUG_METHOD_CALLS);

						if (callback != null) {
                            callback.onError();
                        }
					}

					@Override
					public void onSuccess() {
						Dlog.v(CLASS_NAME + ".onSuccess()", "setImageUri::Callback.onSuccess", DEBUG_METHOD_CALLS);

                        if (callback != null) {
                            callback.onSuccess();
                        }
					}
				});
	}

	public void setVideoPath(String path, String thumbnailPath) {
		Dlog.v(CLASS_NAME + ".openVideoPath()", "openVideoPath: " + path, DEBUG_METHOD_CALLS);

		setVideoUri(Uri.parse(path), Uri.parse(thumbnailPath));
	}

	/**
	 * Prepares playback without loading the video. It unloads any previous URI, stores both URIs
	 * and shows a square, center-cropped thumbnail as wide as the screen. The play button, hidden
	 * by reset(), appears only once the thumbnail loads, and the video itself opens on the first
	 * play click.
	 */
	public void setVideoUri(Uri uri, Uri thumbnailUri) {
		Dlog.v(CLASS_NAME + ".setVideoUri()", "setVideoUri: " + uri, DEBUG_METHOD_CALLS);

		reset();

		// Clearing the old URI makes the play handler see getUri() == null and open the new video.
		if (mVideoView.getUri() != null) {
			mVideoView.openVideoUri(null);
		}

		mVideoUri = uri;
		mVideoThumbnailUri = thumbnailUri;

		mVideoContainerRelativeLayout.setVisibility(View.VISIBLE);
		mVideoThumbnailImageView.setVisibility(View.VISIBLE);
		CloudManager.getImageLoader().load(mVideoThumbnailUri)
				.resize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().widthPixels)
				.centerCrop()
				.into(mVideoThumbnailImageView, new Callback() {
					@Override
					public void onError() {
						Dlog.e(CLASS_NAME + ".onError()", "setVideoUri::Callback.onError", DEBUG_METHOD_CALLS);
					}

					@Override
					public void onSuccess() {
						Dlog.v(CLASS_NAME + ".onSuccess()", "setVideoUri::Callback.onSuccess", DEBUG_METHOD_CALLS);
						mPlayImageButton.setVisibility(View.VISIBLE);
					}
				});
	}

	/**
	 * Returns the view to an empty state: tags removed, background and padding cleared, both
	 * containers and all controls hidden, playback stopped and both video URIs dropped. Clearing
	 * mVideoPrepared makes the next play show the spinner.
	 */
	public void reset() {
		Dlog.v(CLASS_NAME + ".reset()", "reset", DEBUG_METHOD_CALLS);

		untagAll();
		setBackgroundResource(0);
		setPadding(0, 0, 0, 0);

		mVideoPrepared = false;
		mPhotoContainerRelativeLayout.setVisibility(View.GONE);
		mVideoContainerRelativeLayout.setVisibility(View.GONE);
		mPlayImageButton.setVisibility(GONE);
		mMuteImageButton.setVisibility(GONE);
		mVideoLoadingProgress.setVisibility(View.GONE);
		mVideoView.stopPlayback();
		mVideoThumbnailImageView.setImageBitmap(null);

		Picasso.with(getContext().getApplicationContext()).load(R.drawable.ic_play_button_small).into(mPlayImageButton);
		mVideoUri = null;
		mVideoThumbnailUri = null;
	}

	/**
	 * Rebuilds each tag's layout params from its stored position after a size change.
	 */
	private void updateTagPositions() {
		Dlog.v(CLASS_NAME + ".updateTagPositions()", "updateTagPositions", DEBUG_METHOD_CALLS);

		List<Tag> tags = getTags();
		for (int i = 0; i < tags.size(); i++) {
			Tag tag = tags.get(i);
			RelativeLayout.LayoutParams params = getTagLayoutParams(tag);
			tag.setLayoutParams(params);
		}
	}

	public void enableDragging(boolean enabled) {
		mPhotoImageView.setDragEnabled(enabled);
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		mPhotoImageView.setScaleType(scaleType);
	}

	/**
	 * Switches who owns touches on the photo. With editing on, dragging is off and raw touches go
	 * to this view's onTouch for hit testing, dragging and spotting. With editing off, the
	 * zoomable view handles its own touches and default listeners forward clicks, double taps and
	 * two-finger triple taps outward. The video and thumbnail wiring below is the same in both
	 * modes.
	 */
	public void setTagEditing(boolean enabled) {
		Dlog.v(CLASS_NAME + ".setTagEditing()", "setTagEditing: current = " + mTagEditingEnabled + ", set = " + enabled, DEBUG_METHOD_CALLS);

		mTagEditingEnabled = enabled;
		if (mTagEditingEnabled) {
			mPhotoImageView.setDragEnabled(false);
			mPhotoImageView.setOnTouchListener(this);
			mPhotoImageView.setOnClickListener(null);
			mPhotoImageView.setDoubleTapListener(null);
		} else {
			mPhotoImageView.setDragEnabled(true);
			mPhotoImageView.setOnTouchListener(null);
			mPhotoImageView.setOnClickListener(getDefaultClickListener());
			mPhotoImageView.setDoubleTapListener(getDefaultDoubleClickListener());
			mPhotoImageView.setOnTwoFingerTripleTapListener(getDefaultTwoFingerTripleTapListener());
		}

		// A tap on the video acts as a tap on the play button, toggling play and pause.
		mVideoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayImageButton != null) {
					mPlayImageButton.performClick();
				}
			}
		});
		mVideoView.setDoubleTapListener(getDefaultDoubleClickListener());
		mVideoView.setOnTwoFingerTripleTapListener(getDefaultTwoFingerTripleTapListener());

		// The thumbnail runs its own detector for single and double taps and counts two-finger
		// taps by hand. It always returns true, so it receives the whole gesture.
		mVideoThumbnailImageView.setOnTouchListener(new OnTouchListener() {

			// onSingleTapConfirmed waits out the double-tap timeout, so a double tap does not also
			// fire a click.
			GestureDetector mGestureDetector = new GestureDetector(getContext(),new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					boolean handled = false;
					if (mOnClickListener != null) {
						mOnClickListener.onClick(mVideoThumbnailImageView);
						handled = true;
					}
					return handled;
				};

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return mOnDoubleTapListener == null ? false : mOnDoubleTapListener.onDoubleTap(e);
				};

			});

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				switch (motionEvent.getActionMasked()) {
					case MotionEvent.ACTION_DOWN: {
						// A down with no window open, or after the window expired, starts a new
						// window at this down time with the counters cleared.
						if (mFirstDownTime == 0 || motionEvent.getEventTime()-mFirstDownTime > DOUBLE_TAP_TIMEOUT) {
							reset(motionEvent.getDownTime());
						}
						break;
					}
					case MotionEvent.ACTION_POINTER_UP: {
						// getPointerCount still includes the lifting pointer here, so 2 means a
						// two-finger tap just ended. Lifting from three or more fingers closes the
						// window instead.
						if (motionEvent.getPointerCount() == 2) {
							Dlog.d(CLASS_NAME + ".onTouch()", "DOUBLE FINGER TAP", DEBUG_THIS);
							mTwoFingerTapCount++;
						} else {
							mFirstDownTime = 0;
						}
						break;
					}
					case MotionEvent.ACTION_UP: {
						// The first up of a window only arms the check. Example: three two-finger
						// taps inside the window bring the pointer-up count to 1, 2 and 3. The
						// third ACTION_UP sees a count of 3 and less than DOUBLE_TAP_TIMEOUT since
						// the first down, so it fires the listener and closes the window.
						if (mSeparateTouches) {
							if (mTwoFingerTapCount == 3 && motionEvent.getEventTime()-mFirstDownTime < DOUBLE_TAP_TIMEOUT) {
								Dlog.d(CLASS_NAME + ".onTouch()", "DOUBLE FINGER DOUBLE TAP", DEBUG_THIS);
								if (mOnTwoFingerTripleTapListener != null) {
									mOnTwoFingerTripleTapListener.onTwoFingerTripleTap(motionEvent);
								}
								mFirstDownTime = 0;
								return true;
							}
						} else {
							mSeparateTouches = true;
						}
						break;
					}
				}

				// Reached for every event except a consumed triple tap, so the detector still sees
				// each tap.
				mGestureDetector.onTouchEvent(motionEvent);
				return true;
			}
		});
	}

	/**
	 * Opens a new multi-tap window at eventTime; it is separate from the public reset().
	 */
	private void reset(long eventTime) {
		mFirstDownTime = eventTime;
		mSeparateTouches = false;
		mTwoFingerTapCount = 0;
	}

	/*****************************************************************************
	 * Event handlers
	 *****************************************************************************/

	// Listeners
	private TaggingListener mTaggingListener = null;
	private OnDoubleTapListener mOnDoubleTapListener = null;
	private TwoFingerTripleTapListener mOnTwoFingerTripleTapListener = null;
	private OnClickListener mOnClickListener = null;

	/**
	 * Default listeners for non-editing mode read the outer listener fields at call time, so later
	 * setters take effect without rewiring. Each returns false, or does nothing, when no outside
	 * listener is set.
	 */
	private SocialMediaView.TwoFingerTripleTapListener getDefaultTwoFingerTripleTapListener() {
		return new SocialMediaView.TwoFingerTripleTapListener() {
			@Override public boolean onTwoFingerTripleTap(MotionEvent motionEvent) {
				return mOnTwoFingerTripleTapListener == null ? false : mOnTwoFingerTripleTapListener.onTwoFingerTripleTap(motionEvent);
			}
		};
	}

	private SocialMediaView.OnDoubleTapListener getDefaultDoubleClickListener() {
		return new SocialMediaView.OnDoubleTapListener() {
			@Override public boolean onDoubleTap(MotionEvent e) {
				return mOnDoubleTapListener == null ? false : mOnDoubleTapListener.onDoubleTap(e);
			}
		};
	}

	private OnClickListener getDefaultClickListener() {
		return new OnClickListener() {
			@Override public void onClick(View v) {
				if (mOnClickListener != null) {
					mOnClickListener.onClick(v);
				}
			}
		};
	}

	public void setListener(TaggingListener listener) {
		mTaggingListener = listener;
	}

	public void setOnDoubleTapListener(OnDoubleTapListener listener) {
		mOnDoubleTapListener = listener;
	}

	/**
	 * Sets the listener that the two-finger triple tap on the photo, video or thumbnail fires.
	 */
	public void setOnThreeFingerDoubleTapListener(TwoFingerTripleTapListener listener) {
		mOnTwoFingerTripleTapListener = listener;
	}

	/**
	 * Stores the listener instead of registering it on this FrameLayout. The internal touch paths
	 * call it, passing this view from onTouch and the touched child otherwise.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}

	/*****************************************************************************
	 * Tags
	 *****************************************************************************/

	public Tag newTag(String label, String profileImageUrl, Point position, Point imageSize) {
		// Creates a tag bound to this view without adding it; tag() shows it.
		return new Tag(getContext(), label, profileImageUrl, position, imageSize);
	}

	/**
	 * The tag position is used directly as the left and top margins in the photo container, in
	 * pixels.
	 */
	RelativeLayout.LayoutParams getTagLayoutParams(Tag tag) {
		Point tagPosition = new Point(0, 0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = tag.getPosition().x;
		params.topMargin = tag.getPosition().y;
		return params;
	}

	/**
	 * Adds the tag to the photo container at its position; a null tag is ignored.
	 */
	public void tag(Tag tag) {
		if (tag != null) {
			Dlog.v(CLASS_NAME + ".tag()", "tag: " + tag.getLabel() + " (" + tag.getPosition().x + ", " + tag.getPosition().y + ")", DEBUG_METHOD_CALLS);
			mPhotoContainerRelativeLayout.addView(tag, getTagLayoutParams(tag));
		}
	}

	public void untag(Tag tag) {
		// The tag must not be null, since it is logged before removal.
		Dlog.v(CLASS_NAME + ".untag()", "untag: " + tag.getLabel() + " (" + tag.getPosition().x + ", " + tag.getPosition().y + ")", DEBUG_METHOD_CALLS);
		mPhotoContainerRelativeLayout.removeView(tag);
	}

	public void untagAll() {
		Dlog.v(CLASS_NAME + ".untagAll()", "untagAll", DEBUG_METHOD_CALLS);

		// Iterates a snapshot from getTags(), so removing views does not shift the loop's indices.
		List<Tag> tags = getTags();
		for (int i = 0; i < tags.size(); i++) {
			untag(tags.get(i));
		}
	}

	public List<Tag> getTags() {
		// Builds a fresh list of the photo container's Tag children in child order and skips every
		// other child.
		List<Tag> tagList = new ArrayList<Tag>();
		for (int i = 0; i < mPhotoContainerRelativeLayout.getChildCount(); i++) {
			View view = mPhotoContainerRelativeLayout.getChildAt(i);
			if (view instanceof Tag) {
				tagList.add((Tag) view);
			}
		}
		return tagList;
	}

	protected void onDeleteClicked(Tag tag) {
		Dlog.v(CLASS_NAME + ".onDeleteClicked()", "onDeleteClicked: " + tag, DEBUG_METHOD_CALLS);

		// Removes the tag first, then notifies the tagging listener.
		untag(tag);

		if (mTaggingListener != null) {
			mTaggingListener.onUntag(tag);
		}
	}

	/*****************************************************************************
	 * Utility Methods
	 *****************************************************************************/

	private Point imageToDisplay(Point imagePoint, Point imagePointSize) {
		// Maps a point in image pixels to view pixels by scaling each axis by view size over image
		// size. For example, with a 2000x1500 image in a 1000x750 view, (400, 300) maps to (200,
		// 150).
		Point displaySize = new Point(getWidth(), getHeight());

		// Scale the point
		float xScale = (float)displaySize.x/imagePointSize.x;
		float yScale = (float)displaySize.y/imagePointSize.y;
		float xPos = imagePoint.x*xScale;
		float yPos = imagePoint.y*yScale;

		return new Point((int)xPos, (int)yPos);
	}

	/**
	 * Inverse of imageToDisplay: it scales by image size over view size. The image size comes from
	 * Media.PHOTO_SIZE_FILE when low-res images are configured and from the drawable otherwise.
	 * For example, with a 2000x2000 image in a 1000x1000 view, (100, 50) maps to (200, 100).
	 */
	private Point displayToImage(Point displayPoint) {
		Point displaySize = new Point(getWidth(), getHeight());
		Drawable drawable = mPhotoImageView.getDrawable();
		Point imageSize;

		if (Configuration.showLowResImages()) {
			imageSize = Media.PHOTO_SIZE_FILE;
		} else {
			imageSize = new Point(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}

		float xScale = (float)imageSize.x/displaySize.x;
		float yScale = (float)imageSize.y/displaySize.y;
		float xPos = displayPoint.x*xScale;
		float yPos = displayPoint.y*yScale;

		Point newPoint = new Point((int)xPos, (int)yPos);

		return newPoint;
	}

	/**
	 * Clamps a point so that a 100x32 dp box starting there stays inside the view. Example at
	 * density 3 in a 1080 px wide view: the box is 300 px wide, so x = 900 becomes 780, and y = -5
	 * becomes 0.
	 */
	private Point normalize(Point point) {
		Resources res = getResources();
		float TAG_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, res.getDisplayMetrics());
		float TAG_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, res.getDisplayMetrics());

		float x = point.x;
		float y = point.y;

		if (x + TAG_WIDTH > getWidth()) {
			x = getWidth() - TAG_WIDTH;
		} else if (x < 0) {
			x = 0;
		}

		if (y + TAG_HEIGHT > getHeight()) {
			y = getHeight() - TAG_HEIGHT;
		} else if (y < 0) {
			y = 0;
		}

		return new Point((int)x, (int)y);
	}

	/**
	 * Handles touches on the photo in editing mode. The gesture detector sees every event first,
	 * and only events it does not consume are handled here. DOWN hit-tests and selects a tag, MOVE
	 * drags the selected tag while the finger is down, and UP reports a spot or falls back to the
	 * click listener. Always returns true, so the image view's own touch handling does not run
	 * while this listener is set.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {

	    // Let GestureDetector see the event; if it consumed it, bail.
	    if (!mGestureDetector.onTouchEvent(motionEvent)) {
	        if (mTagEditingEnabled && v == mPhotoImageView && motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
	            if (mIsTouchDown && mSelectedTag != null) {
	                positionTag(mSelectedTag, motionEvent);
	            }
	        } else if (mTagEditingEnabled && v == mPhotoImageView && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
	            mIsTouchDown = true;
	            hitTest(motionEvent);
	        } else if (v == mPhotoImageView && motionEvent.getAction() == MotionEvent.ACTION_UP) {
	            mIsTouchDown = false;
	            if (mPhotoImageView != null && mPhotoImageView.getDrawable() != null
	                    && mTagEditingEnabled && mTaggingListener != null) {
	                // A spot is reported only when no tag was hit on the down and that down did
	                // not just clear a selection.
	                if (mSelectedTag == null && !mSelectionCleared) {
	                    Point cursor = normalize(rawToLocal(motionEvent));
	                    // Normalized to the image container
	                    mTaggingListener.onSpot(cursor);
	                }
	            } else if (mOnClickListener != null) {
	                mOnClickListener.onClick(this);
	            }
	        }
	    }
	    return true;
	}

    /**
     * Centres the tag on the finger and moves it only when it fits wholly inside the view;
     * otherwise the tag stays where it last fit. Example: a 200x60 tag with the finger at (500,
     * 400) in a 1080x1080 view gives (400, 370), which is inside, so the tag moves.
     */
    private void positionTag(Tag tag, MotionEvent motionEvent) {
		Point containerSize = new Point(getWidth(), getHeight());
		Point tagSize = new Point(tag.getWidth(), tag.getHeight());
		Point cursorPos = rawToLocal(motionEvent);
		cursorPos.x = cursorPos.x - tagSize.x/2;
		cursorPos.y = cursorPos.y - tagSize.y/2;

		if (cursorPos.x >= 0 && cursorPos.x <= containerSize.x-tagSize.x &&
				cursorPos.y >= 0 && cursorPos.y < containerSize.y-tagSize.y) {
			tag.setPosition(cursorPos);

		    RelativeLayout.LayoutParams params = getTagLayoutParams(tag);
		    tag.setLayoutParams(params);
			tag.requestLayout();
		}
	}

	/**
	 * Selects the first tag, in child order, whose hit rectangle contains the touch, or clears the
	 * selection when no tag does.
	 */
	private void hitTest(MotionEvent motionEvent) {
		List<Tag> tags = getTags();
		Tag hitTag = null;
		for (int i = 0; i < tags.size() && hitTag == null; i++) {
			Tag tag = tags.get(i);
			Rect tagRect = new Rect();
			tag.getHitRect(tagRect);
			Point hitPoint = rawToLocal(motionEvent);
			if (hitPoint.x >= tagRect.left && hitPoint.x <= tagRect.right &&
					hitPoint.y >= tagRect.top && hitPoint.y <= tagRect.bottom) {
				hitTag = tag;
			}
		}
		select(hitTag);
	}

	/**
	 * Colours the chosen tag and resets all the others. It then records in mSelectionCleared
	 * whether this call went from a selected tag to none.
	 */
	private void select(Tag selectedTag) {
		List<Tag> tags = getTags();
		for (int i = 0; i < tags.size(); i++) {
			Tag tag = tags.get(i);
			if (selectedTag != null && selectedTag == tag) {
				tag.setTagSelected(true);
			} else {
				tag.setTagSelected(false);
			}
			tag.invalidate();
		}

		if (mSelectedTag != null && selectedTag == null) {
			mSelectionCleared = true;
		} else {
			mSelectionCleared = false;
		}
		mSelectedTag = selectedTag;
	}

	/**
	 * Converts the event's screen coordinates to coordinates relative to the photo image view;
	 * returns null once that view has been released.
	 */
	Point rawToLocal(MotionEvent motionEvent) {
		Point point = null;
		if (mPhotoImageView != null) {
			int photoViewPosition[] = new int[2];
			mPhotoImageView.getLocationOnScreen(photoViewPosition);
			float offsetX = motionEvent.getRawX() - photoViewPosition[0];
			float offsetY = motionEvent.getRawY() - photoViewPosition[1];
			point = new Point((int)offsetX, (int)offsetY);
		}
		return point;
	}

	public Bitmap getCroppedBitmap() {
		// Delegates to the image view; returns null after clearView().
		return mPhotoImageView != null ? (mPhotoImageView.getCroppedBitmap()) : null;
	}


	/**
	 * Teardown: drops every outside listener and child reference and clears the selected tag.
	 * Afterwards most methods here would dereference null fields, so the view must not be used
	 * again.
	 */
	public void clearView() {
		mGestureDetector = null;
		mTaggingListener = null;
		mOnDoubleTapListener = null;
		mOnTwoFingerTripleTapListener = null;
		mOnClickListener = null;

		if ( mSelectedTag != null ) {
			mSelectedTag.clearTag();
			mSelectedTag = null;
		}
		if ( mPhotoImageView != null ) {
			mPhotoImageView.setOnTouchListener(null);
			mPhotoImageView.setOnClickListener(null);
			mPhotoImageView.setDoubleTapListener(null);
			mPhotoImageView.setOnTwoFingerTripleTapListener(null);
			mPhotoImageView.destroy(true);
			mPhotoImageView = null;
		}
		if ( mVideoThumbnailImageView != null ) {
			mVideoThumbnailImageView.setOnTouchListener(null);
			mVideoThumbnailImageView = null;
		}
		if ( mVideoView != null ) {
			mVideoView.setOnCompletionListener(null);
			mVideoView.setOnPreparedListener(null);
			mVideoView.setOnClickListener(null);
			mVideoView.setDoubleTapListener(null);
			mVideoView.setOnTwoFingerTripleTapListener(null);
			mVideoView = null;
		}
		if ( mPlayImageButton != null ) {
			mPlayImageButton.setOnClickListener(null);
			mPlayImageButton = null;
		}
		if ( mMuteImageButton != null ) {
			mMuteImageButton.setOnClickListener(null);
			mMuteImageButton = null;
		}

		mVideoBackgroundImageView = null;
		mPhotoContainerRelativeLayout = null;
		mVideoContainerRelativeLayout = null;

		mVideoUri = null;
		mVideoThumbnailUri = null;
	}

	/*****************************************************************************
	 * Tag class
	 *****************************************************************************/

	public class Tag extends LinearLayout {
		private final static String TAG = "SocialImageView.Tag";

		private TextView mLabelTextView;
		private ImageView mDeleteImageView;
		private ImageView mUserPhoto;

		/**
		 * Top-left corner in the photo container, in pixels. getPosition returns this same Point
		 * object, and setPosition replaces it.
		 */
		private Point mPosition;
		/**
		 * Image size passed at creation and returned by getImageSize.
		 */
		private Point mImageSize;

		/**
		 * As an inner class, the tag reads the outer view's editing flag and calls its delete
		 * handler.
		 */
		Tag(Context context, String label, String imageUrl, Point position, Point imageSize) {
			super(context);
			mPosition = position;
			mImageSize = imageSize;
			initialize(context, label, imageUrl);
		}

		/**
		 * Inflates the tag layout into this vertical LinearLayout, sets the label, and loads the
		 * profile picture, or the default picture when the URL is null.
		 */
		private void initialize(Context context, String label, String imageUrl) {
			Dlog.v(CLASS_NAME + ".initialize()", "initialize: label = " + label + ", position = (" + mPosition.x + ", " + mPosition.y + ")" + ", image = " + mImageSize.x + "x" + mImageSize.y, DEBUG_METHOD_CALLS);

			LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.view_social_image_tag, this, true);
			setOrientation(LinearLayout.VERTICAL);

			mDeleteImageView = (ImageView) view.findViewById(R.id.delete_tag);
			mUserPhoto = (ImageView) view.findViewById(R.id.view_tag_profile_image);
			mLabelTextView = (TextView) view.findViewById(R.id.text_tag);
			mLabelTextView.setText(label);

			// The editing state is read once here; enableDelete can change the delete icon later.
			if (!mTagEditingEnabled) {
				mDeleteImageView.setVisibility(View.GONE);
			}
			if (imageUrl != null) {
                CloudManager.getImageLoader().load(imageUrl)
                        .placeholder(R.drawable.default_profile_pic_small).into(mUserPhoto);
				mUserPhoto.setVisibility(View.VISIBLE);
			} else {
				CloudManager.getImageLoader().load(R.drawable.default_profile_pic_small).into(mUserPhoto);
				mUserPhoto.setVisibility(View.VISIBLE);
			}

			// The editing flag is checked again at click time, so turning editing off disables
			// deletion even while the icon is visible.
			mDeleteImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mTagEditingEnabled) {
						onDeleteClicked(Tag.this);
					}
				}
			});
		}

		public void setLabel(String label) {
			mLabelTextView.setText(label);
		}

		public String getLabel() {
			return mLabelTextView.getText().toString();
		}

		public Point getPosition() {
			return mPosition;
		}

		public Point getImageSize() {
			return mImageSize;
		}

		public void enableDelete(boolean enabled) {
			Dlog.v(CLASS_NAME + ".enableDelete()", "enableDelete: " + enabled, DEBUG_METHOD_CALLS);
			mDeleteImageView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}

		/**
		 * A selected tag shows its label in the primary colour; all others show it in white.
		 */
		void setTagSelected(boolean selected) {
			if (selected) {
				mLabelTextView.setTextColor(getContext().getResources().getColor(R.color.primary));
			} else {
				mLabelTextView.setTextColor(Color.WHITE);
			}
		}

		void setPosition(Point position) {
			mPosition = position;
		}

		@Override
		public String toString() {
			return getLabel() + " (" + mPosition.x + ", " + mPosition.y + ")";
		}

		/**
		 * Releases the tag's references. The tag must not be used afterwards, since getLabel and
		 * toString would dereference null.
		 */
		public void clearTag() {
			if (mDeleteImageView != null) {
				mDeleteImageView.setOnClickListener(null);
				mDeleteImageView = null;
			}
			mLabelTextView = null;
			mDeleteImageView = null;
			mUserPhoto = null;

			mPosition = null;
			mImageSize = null;
		}
	}

	/*****************************************************************************
	 * Callbacks
	 *****************************************************************************/

	public static interface TaggingListener {
		/**
		 * Receives the tapped point clamped by normalize, in pixels relative to the photo view.
		 */
		public void onSpot(Point position);
		/**
		 * Called after the tag has been removed from the view.
		 */
		public void onUntag(Tag tag);
	}

	public static interface OnDoubleTapListener {
		public boolean onDoubleTap(MotionEvent e);
	}

	public static interface TwoFingerTripleTapListener {
		public boolean onTwoFingerTripleTap(MotionEvent e);
	}

    /**
     * Chooses which measure spec sets the side of the square; it takes effect on the next measure
     * pass.
     */
    public void setSizeToHeight(boolean enabled) {
        mSizeToHeight = enabled;
    }
}
