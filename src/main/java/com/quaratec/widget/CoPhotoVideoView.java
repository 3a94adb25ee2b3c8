package com.quaratec.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

import com.quaratec.utility.Dlog;

import java.io.IOException;

/**
 * Video view on a SurfaceView and a MediaPlayer. The player is prepared as soon as a video is
 * opened and gets the surface whenever it exists; start and seekTo before the player is prepared
 * take effect once it is. Reports single, double and two-finger triple taps.
 */
public class CoPhotoVideoView extends SurfaceView implements MediaPlayerInterface, SurfaceHolder.Callback {

	public static final String CLASS_NAME = CoPhotoVideoView.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;

	/** Time in milliseconds in which three two-finger taps count as one gesture */
	private static final int TRIPLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;

	private Uri mUri;
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	private boolean mPrepared = false;
	private boolean mStartWhenPrepared = false;
	private int mSeekWhenPrepared = 0;
	private boolean mMuted = false;
	private int mBufferPercentage = 0;
	private MediaPlayerControlInterface mPlayerControlInterface;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;

	private GestureDetector mGestureDetector;
	private SocialMediaView.OnSingleTapListener mSingleTapListener;
	private SocialMediaView.OnDoubleTapListener mDoubleTapListener;
	private SocialMediaView.TwoFingerTripleTapListener mTwoFingerTripleTapListener;
	private long mFirstDownTime = 0;
	private int mTwoFingerTapCount = 0;

	public CoPhotoVideoView(Context context) {
		this(context, null);
	}

	public CoPhotoVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CoPhotoVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return (mSingleTapListener != null) ? mSingleTapListener.onSingleTap(e) : performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return mDoubleTapListener != null && mDoubleTapListener.onDoubleTap(e);
			}
		});
	}

	public void openVideoPath(String path) {
		openVideoUri(path != null ? Uri.parse(path) : null);
	}

	/**
	 * Releases the current player and prepares the given video; null only clears the view.
	 */
	public void openVideoUri(Uri uri) {
		Dlog.d(CLASS_NAME + ".openVideoUri()", "uri = " + uri, DEBUG_CLASS);
		release();
		mUri = uri;
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
		if (uri == null) {
			return;
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(mPreparedListener);
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
		mMediaPlayer.setOnErrorListener(mErrorListener);
		mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
		mMediaPlayer.setOnInfoListener(mInfoListener);
		try {
			mMediaPlayer.setDataSource(getContext(), uri);
			if (mSurfaceHolder != null) {
				mMediaPlayer.setDisplay(mSurfaceHolder);
			}
			mMediaPlayer.setScreenOnWhilePlaying(true);
			applyVolume();
			mMediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			Dlog.e(CLASS_NAME + ".openVideoUri()", "Unable to open " + uri + ": " + e, DEBUG_CLASS);
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		requestLayout();
		invalidate();
	}

	public Uri getUri() {
		return mUri;
	}

	/**
	 * The current player, or null before a video is opened and after stopPlayback.
	 */
	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public void stopPlayback() {
		release();
		mStartWhenPrepared = false;
	}

	/**
	 * Stops playback and drops the listeners and the controller.
	 */
	public void destroy() {
		stopPlayback();
		mOnPreparedListener = null;
		mOnCompletionListener = null;
		mOnErrorListener = null;
		mSingleTapListener = null;
		mDoubleTapListener = null;
		mTwoFingerTripleTapListener = null;
		mPlayerControlInterface = null;
	}

	/**
	 * A caller may have released the player through getMediaPlayer(); releasing again is harmless.
	 */
	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPrepared = false;
		mBufferPercentage = 0;
	}

	@Override
	public void start() {
		if (mPrepared) {
			mMediaPlayer.start();
		} else {
			mStartWhenPrepared = true;
		}
	}

	@Override
	public void pause() {
		if (mPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		mStartWhenPrepared = false;
	}

	@Override
	public void seekTo(int position) {
		if (mPrepared) {
			mMediaPlayer.seekTo(position);
		} else {
			mSeekWhenPrepared = position;
		}
	}

	@Override
	public boolean isPlaying() {
		return mPrepared && mMediaPlayer.isPlaying();
	}

	/**
	 * In milliseconds; -1 until the player is prepared.
	 */
	@Override
	public int getDuration() {
		return mPrepared ? mMediaPlayer.getDuration() : -1;
	}

	@Override
	public int getCurrentPosition() {
		return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getBufferPercentage() {
		return (mMediaPlayer != null) ? mBufferPercentage : 0;
	}

	@Override
	public boolean isMuted() {
		return mMuted;
	}

	@Override
	public void mute() {
		setMuted(true);
	}

	@Override
	public void unmute() {
		setMuted(false);
	}

	public void setVolume(boolean muted) {
		setMuted(muted);
	}

	/**
	 * Kept across videos: a newly opened video starts with the same sound setting.
	 */
	public void setMuted(boolean muted) {
		mMuted = muted;
		applyVolume();
		if (mPlayerControlInterface != null) {
			mPlayerControlInterface.volumeChanged();
		}
	}

	private void applyVolume() {
		if (mMediaPlayer != null) {
			final float volume = mMuted ? 0f : 1f;
			mMediaPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * Links the controls to this player; they are enabled while the player is prepared.
	 */
	public void setMediaController(MediaPlayerControlInterface playerControlInterface) {
		mPlayerControlInterface = playerControlInterface;
		if (mPlayerControlInterface != null) {
			mPlayerControlInterface.setMediaPlayerInterface(this);
			mPlayerControlInterface.setEnabled(mPrepared);
		}
	}

	public MediaPlayerControlInterface getPlayerControlInterface() {
		return mPlayerControlInterface;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	/**
	 * When the listener is missing or returns false, the completion listener is called next.
	 */
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	/**
	 * Without a single tap listener a confirmed single tap performs a click.
	 */
	public void setSingleTapListener(SocialMediaView.OnSingleTapListener listener) {
		mSingleTapListener = listener;
	}

	public void setDoubleTapListener(SocialMediaView.OnDoubleTapListener listener) {
		mDoubleTapListener = listener;
	}

	public void setOnTwoFingerTripleTapListener(SocialMediaView.TwoFingerTripleTapListener listener) {
		mTwoFingerTripleTapListener = listener;
	}

	/**
	 * Taps go to the gesture detector. A two-finger tap is a pointer-up while exactly two fingers
	 * are down; three of them ending within TRIPLE_TAP_TIMEOUT of the first down fire the two-finger
	 * triple tap listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (mFirstDownTime == 0 || ev.getEventTime() - mFirstDownTime > TRIPLE_TAP_TIMEOUT) {
					mFirstDownTime = ev.getDownTime();
					mTwoFingerTapCount = 0;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (ev.getPointerCount() == 2) {
					mTwoFingerTapCount++;
				} else {
					mFirstDownTime = 0;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mTwoFingerTapCount == 3 && ev.getEventTime() - mFirstDownTime < TRIPLE_TAP_TIMEOUT) {
					mFirstDownTime = 0;
					if (mTwoFingerTripleTapListener != null) {
						mTwoFingerTripleTapListener.onTwoFingerTripleTap(ev);
					}
				}
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The player scales the video to the surface by itself.
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
		}
	}

	private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mPrepared = true;
			if (mPlayerControlInterface != null) {
				mPlayerControlInterface.setEnabled(true);
			}
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
			if (mSeekWhenPrepared != 0) {
				seekTo(mSeekWhenPrepared);
				mSeekWhenPrepared = 0;
			}
			if (mStartWhenPrepared) {
				mStartWhenPrepared = false;
				start();
			}
		}
	};

	private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mPlayerControlInterface != null) {
				mPlayerControlInterface.updatePlayStatus();
			}
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};

	/**
	 * The failed player is released after the listeners ran (they may release it themselves).
	 */
	private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Dlog.e(CLASS_NAME + ".onError()", "what = " + what + ", extra = " + extra, DEBUG_CLASS);
			mPrepared = false;
			mStartWhenPrepared = false;
			if (mOnErrorListener == null || !mOnErrorListener.onError(mp, what, extra)) {
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(mp);
				}
			}
			release();
			return true;
		}
	};

	private final MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			mBufferPercentage = percent;
		}
	};

	/**
	 * A background drawn by the view would cover the surface, so it goes once the video shows.
	 */
	private final MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
				setBackground(null);
			}
			return false;
		}
	};
}
