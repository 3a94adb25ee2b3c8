package com.quaratec.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.quaratec.cloud.Media;
import com.quaratec.utility.Dlog;

/**
 * ImageView that fits a drawable to the view, then, when drag is enabled, lets the user pan and
 * pinch-zoom within clamped bounds and reports double taps and two-finger triple taps.
 */
public class ZoomableImageView extends ImageView {

	/** Class name to use in logging */
	public static final String CLASS_NAME = ZoomableImageView.class.getName();

	/** The number of elements in a transform matrix */
	private static final int MATRIX_SIZE = 9;

	/** Debug setting for this class */
	public static final boolean DEBUG_THIS = false;

	/** Debug setting for methods of this class */
	public static final boolean DEBUG_METHOD_CALLS = false;

	/** Length of time in milliseconds to allow inputs before registering a touch as single down up event */
	private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;

	/** Gesture detector instance to detect gestures */
	private GestureDetector mGestureDetector;

	/** Scale detector instance to handle scaling image */
	private ScaleGestureDetector mScaleDetector;

	/** Time of first down event */
	private long mFirstDownTime = 0;

	/** If we are receiving separate down and up events for each gesture */
	private boolean mSeparateTouches = false;

	/** The number of separate double taps in a row with two fingers down */
	private byte mTwoFingerTapCount = 0;

	/** Scale factor for display of image */
	private float mScaleFactor = 1.f;

	/** Minimum scale factor, set when the image is fitted to the view */
	private float mMinScaleFactor = 1.f;

	// For matrix manipulations

	/** Matrix used to transform image */
	private Matrix mMatrix;

	/** If not null, setValues() should be called with this array on the next onDraw() call */
	private float[] mPendingMatrixValues;

	/** Width of image */
	private float mImageWidth;

	/** Height of image. */
	private float mImageHeight;

	/** Scroll anywhere along with the zoomable image so it doesn't have to be centered */
	private boolean mDragEnabled = false;

	/** Last X position of point on screen */
	private float mLastTouchX;

	/** Last Y position of point on screen */
	private float mLastTouchY;

	/** Object listening for double taps that have occurred on this view */
	private SocialMediaView.OnDoubleTapListener mDoubleTapListener;

	/** Object listening for two finger triple taps that have occurred on this view */
	private SocialMediaView.TwoFingerTripleTapListener mTwoFingerTripleTapListener;

	/** ID for the pointer currently down on the screen */
	private int mActivePointerId = INVALID_POINTER_ID;

	/** If true, the image is kept centered when smaller than the view and may zoom up to 15x */
	private boolean mRelaxedScaleZones;

	/** Invalid pointerID meaning no pointer is currently detected */
	private static final int INVALID_POINTER_ID = -1;

	private boolean viewCleared = false;

	public ZoomableImageView(Context context) {
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setupGestures(context);
	}

	public void setupGestures(Context context) {
		if (context != null) {
			mGestureDetector = new GestureDetector(context, new GestureListener());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Pending values are applied once at draw time and then cleared, so later draws keep any
		// edits made to mMatrix since.
		if (mPendingMatrixValues != null) {
			mMatrix.setValues(mPendingMatrixValues);
			Dlog.d(CLASS_NAME + " .onDraw()", "New matrix: " + mMatrix, DEBUG_THIS);
			mPendingMatrixValues = null;
		}
		// mMatrix is edited in place by drag and scale, so it is handed to the ImageView on every
		// draw to make those edits show.
		setImageMatrix(mMatrix);
		super.onDraw(canvas);
	}

	/**
	 * Reset multi touch values starting at the time
	 * @param time Onset of the touch event
	 */
	private void reset(long time) {
		mFirstDownTime = time;
		mSeparateTouches = false;
		mTwoFingerTapCount = 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean returnValue;
		if (!mDragEnabled) {
			// Dragging disabled, use default touch handling
			returnValue = super.onTouchEvent(ev);
		} else {
			// Consuming every event keeps the rest of the gesture coming here. When drag is
			// disabled, gesture and scale detection never run either.
			returnValue = true;
			// Check for double tap and any other important gestures
			// Check for scale gesture
			if (mGestureDetector != null) {
				mGestureDetector.onTouchEvent(ev);
			}
			if (mScaleDetector != null) {
				mScaleDetector.onTouchEvent(ev);
			}
			// Check for drag
			final int action = MotionEventCompat.getActionMasked(ev);
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					// Only reset multi touch when the time lapse exceeds a threshold
					if ((mFirstDownTime == 0) || (ev.getEventTime() - mFirstDownTime > DOUBLE_TAP_TIMEOUT)) {
						reset(ev.getDownTime());
					}
					final int pointerIndex = MotionEventCompat.getActionIndex(ev);
					final float x = MotionEventCompat.getX(ev, pointerIndex);
					final float y = MotionEventCompat.getY(ev, pointerIndex);
					// Remember where we started
					mLastTouchX = x;
					mLastTouchY = y;
					// On ACTION_DOWN only one pointer is down, so index 0 is the active one.
					mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					// Find the index of the active pointer and fetch its position
					if (mMatrix != null) {
						final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
						final float x = MotionEventCompat.getX(ev, pointerIndex);
						final float y = MotionEventCompat.getY(ev, pointerIndex);
						// Calculate the distance moved
						final float dx = x - mLastTouchX;
						final float dy = y - mLastTouchY;

						float[] values = new float[MATRIX_SIZE];
						mMatrix.getValues(values);
						Dlog.d(CLASS_NAME + " .onTouchEvent()", "Drag: " + dx + ", " + dy, DEBUG_THIS);

						float translateX = values[Matrix.MTRANS_X];
						float translateY = values[Matrix.MTRANS_Y];
						float scaledWidth = values[Matrix.MSCALE_X] * mImageWidth;
						// Height also uses MSCALE_X because scaling here keeps X and Y scale
						// equal.
						float scaledHeight = values[Matrix.MSCALE_X] * mImageHeight;

						// Check if we dragged out of bounds and translate view if necessary
						if (mRelaxedScaleZones) {
							// Relaxed mode pins a smaller image to the centre whatever the drag.
							// Example: view 1080 wide, image 800 wide gives translateX = 140.
							translateX += dx;
							if (scaledWidth < getWidth()) {
								translateX = ((float) getWidth() - scaledWidth) / 2.0f;
							} else {
								// A larger image may only slide until an edge meets the view edge.
								// Example: 1500 wide in a 1080 view keeps translateX in [-420, 0].
								translateX = Math.min(0, Math.max(translateX, -(scaledWidth - getWidth())));
							}
							translateY += dy;
							if (scaledHeight < getHeight()) {
								translateY = ((float) getHeight() - scaledHeight) / 2.0f;
							} else {
								translateY = Math.min(0, Math.max(translateY, -(scaledHeight - getHeight())));
							}
						} else {
							translateX += dx;
							if (scaledWidth < getWidth()) {
								// Strict mode lets a smaller image move but keeps it fully inside
								// the view: translateX stays in [0, view width - scaled width].
								translateX = Math.max(0, Math.min(translateX, getWidth() - scaledWidth));
							} else {
								translateX = Math.min(0, Math.max(translateX, -(scaledWidth - getWidth())));
							}
							translateY += dy;
							if (scaledHeight < getHeight()) {
								translateY = Math.max(0, Math.min(translateY, getHeight() - scaledHeight));
							} else {
								translateY = Math.min(0, Math.max(translateY, -(scaledHeight - getHeight())));
							}
						}

						values[Matrix.MTRANS_X] = translateX;
						values[Matrix.MTRANS_Y] = translateY;
						mMatrix.setValues(values);

						invalidate();

						// Remember this touch position for the next move event
						mLastTouchX = x;
						mLastTouchY = y;
					}
					break;
				}

				case MotionEvent.ACTION_UP: {
					mActivePointerId = INVALID_POINTER_ID;
					// The first ACTION_UP only marks the start of separate taps. Later ups fire
					// the listener after three two-finger taps within the timeout.
					if (!mSeparateTouches) {
						mSeparateTouches = true;
					} else if ((mTwoFingerTapCount == 3) && ((ev.getEventTime() - mFirstDownTime) < DOUBLE_TAP_TIMEOUT)) {
						if (mTwoFingerTripleTapListener != null) {
							mTwoFingerTripleTapListener.onTwoFingerTripleTap(ev);
						}
						// Subvert triple tap reset
						mFirstDownTime = 0; // Set time to invalid in case we get a zoom touch event
						return true;
					}
					break;
				}

				case MotionEvent.ACTION_CANCEL: {
					mActivePointerId = INVALID_POINTER_ID;
					break;
				}

				case MotionEvent.ACTION_POINTER_UP: {
					// A pointer count of two at this event means one of exactly two fingers
					// lifted, which counts as a two-finger tap.
					if (ev.getPointerCount() == 2) {
						mTwoFingerTapCount++;
					} else {
						mFirstDownTime = 0; // More than two fingers is a pinch zoom action
					}
					final int pointerIndex = MotionEventCompat.getActionIndex(ev);
					final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

					if (pointerId == mActivePointerId) {
						// This was our active pointer going up. Choose a new
						// active pointer and adjust accordingly.
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
						mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
						mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
						mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
					}
					break;
				}
			}

		}
		return returnValue;
	}

	/**
	 * Returns a cropped bitmap of what needs to be displayed
	 *
	 * @return Bitmap cropped to the correct height and width
	 */
	public Bitmap getCroppedBitmap() {
		Bitmap returnBitmap;
		// A drawable that is not a BitmapDrawable throws ClassCastException here.
		BitmapDrawable d = (BitmapDrawable) this.getDrawable();
		if (d == null) {
			returnBitmap = null;
		} else {
			float[] values = new float[MATRIX_SIZE];
			mMatrix.getValues(values);
			float scaledWidth = values[Matrix.MSCALE_X] * mImageWidth;
			float scaledHeight = values[Matrix.MSCALE_X] * mImageHeight;
			Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			// This renders the view's current pan and zoom at view size, applying any pending
			// matrix values first.
			onDraw(c);

			// Only the empty band on one axis is cropped, and width is checked first.
			if (scaledWidth < getWidth()) {
				// Center image horizontally
				int leftX = (int) (((float) getWidth() - scaledWidth) / 2.0f);
				b = Bitmap.createBitmap(b, leftX, 0, (int) scaledWidth, getHeight());
			} else if (scaledHeight < getHeight()) {
				// Center image vertically
				int topY = (int) (((float) getHeight() - scaledHeight) / 2.0f);
				b = Bitmap.createBitmap(b, 0, topY, getWidth(), (int) scaledHeight);
			}

			// The longer side is matched to Media.PHOTO_SIZE_FILE and the other side follows the
			// ratio, truncated to whole pixels. Example: 800x1200 with a y of 1600 gives
			// 1066x1600.
			if (b.getHeight() > b.getWidth()) {
				// Scale the bitmap so its longer side matches the photo file size
				float scale = ((float) Media.PHOTO_SIZE_FILE.y) / b.getHeight();
				returnBitmap = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * scale), Media.PHOTO_SIZE_FILE.y, true);
			} else {
				float scale = ((float) Media.PHOTO_SIZE_FILE.x) / b.getWidth();
				returnBitmap = Bitmap.createScaledBitmap(b, Media.PHOTO_SIZE_FILE.x, (int) (b.getHeight() * scale), true);
			}
		}
		return returnBitmap;
	}

	public void setOnTwoFingerTripleTapListener(SocialMediaView.TwoFingerTripleTapListener listener) {
		mTwoFingerTripleTapListener = listener;
	}


	/**
	 * Provides callback to socialMediaView since we override
	 * double tap listener with gesture detector
	 * @param e MotionEvent from detector
	 *
	 * @return Return value of double tap listener if present else false
	 */
	private boolean doubleTapped(MotionEvent e) {
		return (mDoubleTapListener != null) ? mDoubleTapListener.onDoubleTap(e) : false;
	}

	/**
	 * Set listener to receive callbacks when double tap occurs
	 * @param doubleTapListener Object implementing double tap interface
	 */
	public void setDoubleTapListener(SocialMediaView.OnDoubleTapListener doubleTapListener) {
		mDoubleTapListener = doubleTapListener;
	}

	public void setDragEnabled(boolean dragEnabled) {
		mDragEnabled = dragEnabled;
	}

	/**
	 * Detects scaling transformation gestures using the ScaleGestureDetector.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			boolean returnValue = false;
			// Sanity check
			if (mMatrix != null) {
				float prevScaleFactor = mScaleFactor;
				// The scale is cumulative. It is clamped to [min, 15] in relaxed mode and to [min,
				// 5 x min] otherwise. Example: a min of 0.5 caps at 2.5.
				mScaleFactor *= detector.getScaleFactor();
				mScaleFactor = mRelaxedScaleZones ?
						Math.max(mMinScaleFactor, Math.min(mScaleFactor, 15.0f))
						: Math.max(mMinScaleFactor, Math.min(mScaleFactor, mMinScaleFactor * 5.0f));

				float[] values = new float[MATRIX_SIZE];
				mMatrix.getValues(values);
				float translateX = values[Matrix.MTRANS_X];
				float translateY = values[Matrix.MTRANS_Y];
				// Shifting by half the size change keeps the image's own centre fixed, not the
				// pinch focus. Example: width 1000, scale 1.0 to 1.2 moves translateX by -100.
				translateX -= mImageWidth * (mScaleFactor - prevScaleFactor) / 2.0f;
				translateY -= mImageHeight * (mScaleFactor - prevScaleFactor) / 2.0f;
				values[Matrix.MTRANS_X] = translateX;
				values[Matrix.MTRANS_Y] = translateY;
				// Scale entries are overwritten directly, which assumes the matrix has no rotation
				// or skew.
				values[Matrix.MSCALE_X] = mScaleFactor;
				values[Matrix.MSCALE_Y] = mScaleFactor;
				mMatrix.setValues(values);

				invalidate();
				returnValue = true;
			}
			return returnValue;
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// A plain setImageDrawable always uses strict scale zones.
		setImageDrawableScaleXY(drawable, false);
	}

	public void setImageDrawableScaleXY(final Drawable drawable, final boolean scaleXY) {
		super.setImageDrawable(drawable);
		if (drawable != null) {
			mRelaxedScaleZones = scaleXY;
			Runnable setupScaling = new Runnable() {
				@Override
				public void run() {

					// Make sure the layout width is set before the scaling can work
					if (!viewCleared && getWidth() == 0) {
						postDelayed(this, 100);
						return;
					}

					// Do the following to make sure the photo fits in the view
					setScaleType(ScaleType.MATRIX);

					mImageWidth = drawable.getIntrinsicWidth();
					mImageHeight = drawable.getIntrinsicHeight();

					mMatrix = new Matrix();
					int leftOffset = 0;
					int topOffset = 0;
					// Relaxed mode fits the whole image. Strict mode fits the shorter side, so the
					// image fills the view. Example: a 2000x1000 image in a 1080x1080 view gives
					// scale 1.08 and leftOffset -540.
					if (mRelaxedScaleZones) {
						if (mImageWidth < mImageHeight) {
							mScaleFactor = Math.min(getHeight() / mImageHeight, getWidth() / mImageWidth);
							leftOffset =  (int) (0.5f * (getWidth() - mImageWidth * mScaleFactor));
						} else {
							mScaleFactor = Math.min(getWidth() / mImageWidth, getHeight() / mImageHeight);
							topOffset = (int) (0.5f * (getHeight() - mImageHeight * mScaleFactor));
						}
					} else {
						if (mImageWidth > mImageHeight) {
							mScaleFactor = getHeight() / mImageHeight;
							leftOffset =  (int) (0.5f * (getWidth() - mImageWidth * mScaleFactor));
						} else {
							mScaleFactor = getWidth() / mImageWidth;
							topOffset = (int) (0.5f * (getHeight() - mImageHeight * mScaleFactor));
						}
					}
					mMatrix.setScale(mScaleFactor, mScaleFactor);
					// Translating after the scale puts the offsets in view pixels, rounded to
					// whole pixels.
					mMatrix.postTranslate((int) (leftOffset + 0.5f), (int) (topOffset + 0.5f));
					if (scaleXY) {
						RectF imgRect = new RectF(0f, 0f, mImageWidth, mImageHeight);
						RectF viewRect = new RectF(0f, 0f, getWidth(), getHeight());
						mMatrix.setRectToRect(imgRect, viewRect, Matrix.ScaleToFit.CENTER);
					}
					setImageMatrix(mMatrix);
					// The fitted scale becomes the floor, so pinching out never goes below the
					// initial fit.
					mMinScaleFactor = mScaleFactor;
				}
			};

			// The first attempt runs synchronously on the calling thread.
			setupScaling.run();

		}
	}

	/**
	 * Detects single and double taps.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return performClick();
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return doubleTapped(e);
		}
	}

	/**
	 * Get whether or not the view is zoomed in beyond the minimum factor
	 */
	public boolean isZoomed() {
		return mScaleFactor > mMinScaleFactor;
	}

	/**
	 * Destroy the view's references and listeners
	 * @param clearGestures - also clear the gesture detector
	 */
	public void destroy(boolean clearGestures) {
		// This stops any pending setupScaling retries.
		viewCleared = true;
		if (clearGestures && mGestureDetector != null) {
			mGestureDetector.setOnDoubleTapListener(null);
			mGestureDetector = null;
		}
		mScaleDetector = null;
		mScaleFactor = 1.f;
		mMinScaleFactor = 1.f;
		// With mMatrix null, drag moves and onScale do nothing.
		mMatrix = null;
		mPendingMatrixValues = null;
		mImageWidth = 0f;
		mImageHeight = 0f;
		mLastTouchX = 0f;
		mLastTouchY = 0f;
		mActivePointerId = INVALID_POINTER_ID;
		mDoubleTapListener = null;
		mTwoFingerTripleTapListener = null;
	}
}
