/*
 * Collapsible media control bar with a play/pause button, a mute button, a 0–1000 scrub bar and a
 * remaining-time label, driving a MediaPlayerInterface supplied through setMediaPlayerInterface.
 * show() expands the bar, refreshes it and starts a ProgressHandler loop of SHOW_PROGRESS ticks
 * plus a delayed FADE_OUT; hide() stops the loop and collapses the bar. Thumb drags, touch
 * gestures and skips all end in the same seek listener, which turns progress into a seekTo
 * position. The player, views, formatter and the dragging and showing flags are static, so all
 * instances share them and the latest writer wins. The player must be set before show, key events
 * or gestures, because they use it unchecked.
 */
package com.quaratec.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaratec.R;
import com.quaratec.utility.Dlog;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class AllMediaMediaController extends LinearLayout implements MediaPlayerControlInterface, MediaPlayerControlEventsListener {

    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = AllMediaMediaController.class.getSimpleName();

    // Min and Max Video Progresses
    public static final int MAX_VIDEO_PROGRESS = 1000;
    public static final int DEFAULT_VIDEO_START = 0;
    /**
     * One skip moves 100 of the 1000 units, a tenth of the duration: 12 s of a 120 s clip.
     */
    public static final int SKIP_VIDEO_PROGRESS = 100;

    public static final int ONE_FINGER = 1;

    // Private Static Parameters
    private static MediaPlayerInterface mMediaPlayerInterface;
    private static PlayerControllerVisibilityListener mVisibilityListener;
    /**
     * True while the thumb is held. setProgress, hide and the SHOW_PROGRESS loop all stand down,
     * so the thumb isn't moved or the bar closed under the finger.
     */
    private static boolean mDragging;
    /**
     * Set when an expand or collapse animation starts, not when it ends, so isShowing reports the
     * target state mid-animation.
     */
    private static boolean mShowing;
    private static View mControllerView;
    /**
     * Reused by stringForTime, which must clear the builder before each format because Formatter
     * appends to it.
     */
    private static StringBuilder mFormatBuilder;
    private static Formatter mFormatter;
    private static int lastPlayedSeconds = -1;
    /**
     * Current position as 0–1000 progress, used only to time the next SHOW_PROGRESS tick. The
     * product is formed as a long because 3,000,000 ms × 1000 would overflow an int. A zero
     * duration returns 0 rather than dividing by zero.
     */
    private static int getProgress() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        int position = mMediaPlayerInterface.getCurrentPosition();
        int duration = mMediaPlayerInterface.getDuration();
        int progress = 0;

        if (duration != 0) {
            long result = ((long) MAX_VIDEO_PROGRESS * position);
            progress = (int) (result / duration);
        }

        return progress;
    }

    // Private Parameters
    private ImageButton mIbPlayPause;
    private ImageButton mIbMuteUnmute;
    private Drawable mPlayDrawable;
    private Drawable mPauseDrawable;
    private Drawable mMutedDrawable;
    private Drawable mUnmutedDrawable;
    private View mViewScrubberDisabler;
    /**
     * Static so the static setProgress can update them; each initUi overwrites them with the
     * newest instance's views.
     */
    private static SeekBar mSbScrubber;
    private static TextView mTvTimeCode;
    private Context mContext;
    private Handler mHideHandler = new Handler();
    private Runnable mHideRunnable;

    private int mSeekProgress = 0;
    private int mVideoDuration = 0;
    private boolean mFirstTimeLoading = true;
    private boolean mManualDragging;

    /**
     * Message what-codes switched on in ProgressHandler.handleMessage.
     */
    private static final int FADE_OUT = 124;
    private static final int SHOW_PROGRESS = 123;
    /**
     * Auto-hide delay in milliseconds, also the retry interval for a fade-out while paused.
     */
    private static final int DEFAULT_TIMEOUT = 5000;

    // Static Handler
    private ProgressHandler mHandler = new ProgressHandler(this);

    /* Constructors */
    public AllMediaMediaController(Context context) {
        super(context);
        initUi(context);
    }

    public AllMediaMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUi(context);
    }

    public AllMediaMediaController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUi(context);
    }

    private void initUi(Context context) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        // Inflating with this view as root attaches the layout and returns this view itself. So
        // mControllerView is the controller, and it is the view the animations resize. Play/pause
        // and the scrubber start disabled (mute stays enabled) until a caller calls
        // setEnabled(true).
        mControllerView = inflate(context, R.layout.view_custom_media_controller, this);
        mContext = context;

        mPlayDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_play);
        mPauseDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_pause);
        mMutedDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_muted);
        mUnmutedDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_unmuted);

        // ImageButtons
        mIbPlayPause = (ImageButton) mControllerView.findViewById(R.id.custom_media_controller_ib_play_pause);
        mIbMuteUnmute = (ImageButton) mControllerView.findViewById(R.id.custom_media_controller_ib_mute_unmute);

        // TextViews
        mTvTimeCode = (TextView) mControllerView.findViewById(R.id.custom_media_controller_tv_time);

        // SeekBars
        mSbScrubber = (SeekBar) mControllerView.findViewById(R.id.custom_media_controller_sb_scrub);
        mViewScrubberDisabler = mControllerView.findViewById(R.id.custom_media_controller_view);

        // Initialize Enabled State to Inactive
        setEnabled(false);

        mIbPlayPause.requestFocus();
        mIbPlayPause.setOnClickListener(mPauseListener);
        mIbMuteUnmute.setOnClickListener(mMuteListener);

        mSbScrubber.setOnSeekBarChangeListener(mSeekListener);
        // Must match MAX_VIDEO_PROGRESS, since every conversion between progress and milliseconds
        // divides or multiplies by that constant.
        mSbScrubber.setMax(MAX_VIDEO_PROGRESS);

        // Built per instance but stored statically, so the newest instance's formatter serves
        // every instance.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }

    /* Implemented Interface Methods */
    @Override
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Expands only when not showing. It always refreshes the icon and queues an immediate progress
     * tick. For a nonzero timeout it also replaces any pending FADE_OUT, so the countdown restarts
     * now. A timeout of 0 queues no new fade-out and leaves an earlier one in place. Needs a
     * player set, since updatePausePlay uses it unchecked.
     */
    @Override
    public void show(int timeInMilliSeconds) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
        if (DEBUG_METHOD_CALLS) Dlog.i(CLASS_NAME + " - show: timeInMilliSeconds = " + timeInMilliSeconds, false);

        if (!isShowing()) {
            // Thumb and label are filled in before expanding, so the bar opens with current
            // values.
            setProgress();
            if (mIbPlayPause != null) mIbPlayPause.requestFocus();
            animateExpand(mControllerView);
        }
        updatePausePlay();

        if (mHandler != null) {
            mHandler.sendEmptyMessage(SHOW_PROGRESS);

            Message msg = mHandler.obtainMessage(FADE_OUT);
            if (timeInMilliSeconds != 0) {
                mHandler.removeMessages(FADE_OUT);
                mHandler.sendMessageDelayed(msg, timeInMilliSeconds);
            }
        }

        if (mVisibilityListener != null) {
            mVisibilityListener.onControlsVisibilityChange(true);
        }
    }

    public static boolean isShowing() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        return mShowing;
    }

    public boolean isFirstTimeLoading() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
        return mFirstTimeLoading;
    }

    /**
     * Does nothing while the thumb is dragged, so a fade-out can't close the bar under the finger.
     * Stops the progress loop before collapsing, and tells the visibility listener false even when
     * the bar was already hidden.
     */
    @Override
    public void hide() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
        if (!mDragging) {
            if (isShowing()) {
                try {
                    if (mHandler != null) {
                        mHandler.removeMessages(SHOW_PROGRESS);
                    }
                    animateCollapse(mControllerView);
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from stopping the loop or collapsing is logged
                    // and swallowed, so hide never throws it.
                    Dlog.w(CLASS_NAME, "MediaController: already removed", false);
                }
            }
            if (mVisibilityListener != null) mVisibilityListener.onControlsVisibilityChange(false);
        }
    }

    /**
     * The flag is ignored: FADE_OUT is posted at once. ProgressHandler then hides only if playing;
     * while paused it reposts the fade for 5 s later.
     */
    @Override
    public void hide(boolean delayed) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
        if (DEBUG_METHOD_CALLS) Dlog.i(CLASS_NAME + " - hide: delayed = " + delayed, false);

        if (mHandler != null) {
            mHandler.sendEmptyMessage(FADE_OUT);
        }
    }

    @Override
    public void volumeChanged() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
        updateMuteUnmute();
    }

    @Override
    public void updatePlayStatus() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
        updatePausePlay();
    }

    @Override
    public void setVisibilityListener(PlayerControllerVisibilityListener visibilityListener) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
    }

    /**
     * Works in whole seconds, truncated: 65,400 ms gives "01:05", and 3,725,000 ms is 1 h 2 min 5
     * s, giving "1:02:05". The hour field appears only when nonzero.
     */
    private static String stringForTime(int timeMs) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
        if (DEBUG_METHOD_CALLS) Dlog.i(CLASS_NAME + " - stringForTime: long timeMs = " + timeMs, false);

        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Reads position and duration, then sets the thumb to position × 1000 / duration along with
     * the buffered mark and the remaining-time label; position 30,000 of 120,000 ms gives thumb
     * 250. With no player, or while dragging, it returns 0 and leaves the UI untouched, so a drag
     * isn't overwritten. A zero duration skips the thumb but still updates the buffer mark and the
     * label.
     */
    private static int setProgress() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        if (mMediaPlayerInterface == null || mDragging) {
            return 0;
        }

        int position = mMediaPlayerInterface.getCurrentPosition();
        int duration = mMediaPlayerInterface.getDuration();

        if (mSbScrubber != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = (long) MAX_VIDEO_PROGRESS * position / duration;
                mSbScrubber.setProgress((int) pos);
            }
            int percent = mMediaPlayerInterface.getBufferPercentage();
            // Buffer percentage 0–100 is scaled by 10 to the 0–1000 range: 45% becomes 450.
            mSbScrubber.setSecondaryProgress(percent * 10);
        }

        if (mTvTimeCode != null) {
            // Shows time remaining, not elapsed: position 30,000 of 120,000 ms shows "01:30".
            mTvTimeCode.setText(stringForTime(duration - position));
        }

        int playedSeconds = position / 1000;
        if (lastPlayedSeconds != playedSeconds) {
            lastPlayedSeconds = playedSeconds;
        }

        return position;
    }

    /**
     * Any trackball motion shows the bar for 5 s; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
        show(DEFAULT_TIMEOUT);

        return false;
    }

    /**
     * Play/pause-type keys act only on a first ACTION_DOWN but are consumed on every action,
     * including release and repeats. MEDIA_PLAY and MEDIA_PAUSE/STOP act only when the player's
     * state would change. Volume and camera keys pass to normal dispatch without showing the bar.
     * Back and menu hide the bar and are consumed. Any other key shows the bar and then dispatches
     * normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        int keyCode = event.getKeyCode();

        // Repeat count 0 on ACTION_DOWN marks the initial press, so a held key toggles only once.
        final boolean uniqueDown =
                event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

        boolean dispatched = true;

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show(DEFAULT_TIMEOUT);
                if (mIbPlayPause != null) {
                    mIbPlayPause.requestFocus();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mMediaPlayerInterface.isPlaying()) {
                mMediaPlayerInterface.start();
                updatePausePlay();
                show(DEFAULT_TIMEOUT);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mMediaPlayerInterface.isPlaying()) {
                mMediaPlayerInterface.pause();
                updatePausePlay();
                show(DEFAULT_TIMEOUT);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // don't show the controls for volume adjustment
            dispatched = super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (uniqueDown) {
                hide();
            }
        } else {
            show(DEFAULT_TIMEOUT);
            dispatched = super.dispatchKeyEvent(event);
        }

        return dispatched;
    }

    /**
     * The button shows the action a click will take: the pause icon while playing, the play icon
     * otherwise. Needs a player set.
     */
    private void updatePausePlay() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        if (mIbPlayPause == null) {
            return;
        }

        if (mMediaPlayerInterface.isPlaying()) {
            mIbPlayPause.setImageDrawable(mPauseDrawable);
        } else {
            mIbPlayPause.setImageDrawable(mPlayDrawable);
        }
    }

    /**
     * Chooses start or pause from the player's own state, then syncs the icon.
     */
    private void doPauseResume() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        if (mMediaPlayerInterface.isPlaying()) {
            mMediaPlayerInterface.pause();
        } else {
            mMediaPlayerInterface.start();
        }

        updatePausePlay();
    }

    /**
     * Unlike updatePausePlay, this tolerates a missing player and then shows the unmuted icon.
     */
    private void updateMuteUnmute() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        if (mIbMuteUnmute != null) {
            if (mMediaPlayerInterface != null && mMediaPlayerInterface.isMuted()) {
                mIbMuteUnmute.setImageDrawable(mMutedDrawable);
            } else {
                mIbMuteUnmute.setImageDrawable(mUnmutedDrawable);
            }
        }
    }

    /**
     * The mute toggle is chosen from the player's reported state; needs a player set.
     */
    private void doMuteUnmute() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        if (mMediaPlayerInterface.isMuted()) {
            mMediaPlayerInterface.unmute();
        } else {
            mMediaPlayerInterface.mute();
        }

        updateMuteUnmute();
    }

    /* Interface Methods */
    @Override
    public void setMediaPlayerInterface(MediaPlayerInterface mediaPlayerInterface) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        // Static assignment, so it changes the player for every instance's controls and for the
        // handler.
        mMediaPlayerInterface = mediaPlayerInterface;
    }

    /**
     * Enables or disables play/pause and the scrubber along with this layout; the mute button
     * keeps its own state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        if (mIbPlayPause != null) {
            mIbPlayPause.setEnabled(enabled);
        }

        if (mSbScrubber != null) {
            mSbScrubber.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /**
     * Both accessibility hooks report this class's name in place of the LinearLayout one.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(getClass().getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(getClass().getName());
    }

    /**
     * A tap only logs; it neither shows nor hides the bar.
     */
    @Override
    public void onTap() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        Dlog.i(CLASS_NAME, "Single Tap Up", false);
    }

    /**
     * One pointer scrubs by drag distance. Two or more pointers skip a fixed 100 units, forward
     * for a positive delta and backward for zero or negative.
     */
    @Override
    public void onHorizontalScroll(MotionEvent event, float delta) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        if (event.getPointerCount() == ONE_FINGER) {
            // Simple Scrub
            updateVideoProgressBar(delta);
        } else {
            if (delta > 0) {
                skipVideoForward();
            } else {
                skipVideoBackwards();
            }
        }
    }

    @Override
    public void onVerticalScroll(MotionEvent event, float delta) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

    }

    /**
     * Swipes skip a tenth of the duration: right goes forward, left goes backward.
     */
    @Override
    public void onSwipeRight() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        skipVideoForward();
    }

    @Override
    public void onSwipeLeft() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        skipVideoBackwards();
    }

    @Override
    public void onSwipeBottom() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

    }

    @Override
    public void onSwipeTop() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

    }

    // Progress Bar Helpers
    private void updateVideoProgressBar(float delta) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        // Calls the seek listener with fromuser true, so the player seeks at once. The thumb is
        // not moved here and stays put until the next setProgress, so every skip or scrub made
        // before then starts from that same thumb position.
        mSeekListener.onProgressChanged(mSbScrubber, extractHorizontalDeltaScale(delta, mSbScrubber), true);
    }

    private void skipVideoForward() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        mSeekListener.onProgressChanged(mSbScrubber, forwardSkippingUnit(), true);
    }

    private void skipVideoBackwards() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        mSeekListener.onProgressChanged(mSbScrubber, backwardSkippingUnit(), true);
    }

    /**
     * This view's width is the full-scale distance: dragging across the whole width spans the
     * entire range.
     */
    private int extractHorizontalDeltaScale(float deltaX, SeekBar seekbar) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        return extractDeltaScale(getWidth(), deltaX, seekbar);
    }

    private int extractVerticalDeltaScale(float deltaY, SeekBar seekbar) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        return extractDeltaScale(getHeight(), deltaY, seekbar);
    }

    // Scale Helper
    private int extractDeltaScale(int availableSpace, float deltaX, SeekBar seekbar) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        // Progress moves by the delta's share of the available space times the seek bar max, after
        // truncating the delta to whole pixels. Example: width 1080, thumb 300, delta 216.7
        // truncates to 216, scale 0.2, giving 300 + 200 = 500; a delta of -216 gives 100.
        int x = (int) deltaX;
        float progress = seekbar.getProgress();
        float newProgress;
        float scale;

        if (x < 0) {
            scale = -x / (float) availableSpace;
            newProgress = progress - seekbar.getMax() * scale;
        } else {
            scale = x / (float) availableSpace;
            newProgress = progress + seekbar.getMax() * scale;
        }

        return (int) newProgress;
    }

    // Skipping Helpers
    private int forwardSkippingUnit() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        // Thumb progress plus one skip: 400 becomes 500.
        return mSbScrubber.getProgress() + SKIP_VIDEO_PROGRESS;
    }

    private int backwardSkippingUnit() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        return mSbScrubber.getProgress() - SKIP_VIDEO_PROGRESS;
    }

    /* Animation Methods */
    public void animateExpand(final View v) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
        if (v == null) return;

        // Measures at the parent's exact width with unbounded height to learn the natural height;
        // the view must have a parent and layout params.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows in proportion to elapsed time and switches to WRAP_CONTENT on the
                // final frame, so afterwards the view sizes to its content. Duration is 2 ms per
                // dp of target height: 144 px at density 3.0 is 48 dp, so 96 ms.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 2ms per dp
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);

        // Remember State for fresh enter
        mShowing = true;

        // mShowing is already true here, so a show() during the animation won't expand again.
        v.startAnimation(a);
    }

    /**
     * Static: it uses only the passed view and the static showing flag. Shrinks linearly from the
     * current measured height and sets GONE on the last frame instead of height 0, with the same 2
     * ms per dp duration.
     */
    public static void animateCollapse(View v) {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
        if (v == null) return;

        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 2ms per dp
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);

        // Remember State for fresh enter
        mShowing = false;

        // mShowing is already false, so further hide() calls during the collapse skip animating.
        v.startAnimation(a);
    }

    /* Listeners */
    private final View.OnClickListener mPauseListener = new View.OnClickListener() {
        // Toggles playback, then restarts the 5 s auto-hide.
        public void onClick(View v) {
            if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
            doPauseResume();
            show(DEFAULT_TIMEOUT);
        }
    };

    /**
     * Serves real thumb drags and also the synthetic calls from gestures and skips, which pass
     * fromuser true.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
            // A one-hour timeout (3,600,000 ms) keeps the bar up during the drag. The progress
            // tick show() queues is removed right after mDragging is set, so the loop doesn't move
            // the thumb under the finger.
            show(3600000);

            mDragging = true;

            if (mHandler != null) {
                mHandler.removeMessages(SHOW_PROGRESS);
            }
        }

        // Progress is converted with long math: progress 250 of a 120,000 ms clip seeks to 30,000
        // ms, and the label shows "01:30" remaining. Changes from setProgress arrive with fromuser
        // false and, unless mManualDragging is set, cause no seek, so refreshing the thumb doesn't
        // seek.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser || mManualDragging) {
                if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

                long duration = mMediaPlayerInterface.getDuration();
                long newposition = (progress * duration) / MAX_VIDEO_PROGRESS;
                mMediaPlayerInterface.seekTo((int) newposition);

                if (mTvTimeCode != null) {
                    mTvTimeCode.setText(stringForTime((int) duration - (int) newposition));
                }
            }
        }

        // mDragging is cleared first because setProgress and the loop skip work while it is set.
        // Then the thumb, icon and 5 s timeout are resynced and the loop restarted.
        public void onStopTrackingTouch(SeekBar bar) {
            if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

            mDragging = false;
            setProgress();
            updatePausePlay();
            show(DEFAULT_TIMEOUT);

            if (mHandler != null) {
                mHandler.sendEmptyMessage(SHOW_PROGRESS);
            }
        }
    };

    /**
     * Toggles mute, then restarts the 5 s auto-hide.
     */
    private View.OnClickListener mMuteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
            doMuteUnmute();
            show(DEFAULT_TIMEOUT);
        }
    };

    /* Static Handler */
    public static class ProgressHandler extends Handler {

        /**
         * Static, so every new ProgressHandler overwrites it, and a FADE_OUT from any handler
         * hides the most recently constructed controller. Only a weak reference is held, so queued
         * messages don't keep a controller alive.
         */
        public static WeakReference<AllMediaMediaController> mWeakContext;

        /**
         * Built with the default Handler constructor when the controller is created, so it binds
         * to that thread's looper. Controllers must therefore be created on a looper thread such
         * as the UI thread.
         */
        public ProgressHandler(AllMediaMediaController context) {
            if (DEBUG_CLASS) Dlog.i(CLASS_NAME);
            mWeakContext = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

            int pos;

            switch (msg.what) {

                // Hides only while playing; when paused the fade-out is reposted every 5 s, so a
                // paused video keeps its controls.
                case FADE_OUT: {
                    if (mMediaPlayerInterface.isPlaying()) {
                        if (mWeakContext.get() != null) {
                                mWeakContext.get().hide();
                        }
                    } else {
                        Message fadeMessage = obtainMessage(FADE_OUT);
                        removeMessages(FADE_OUT);
                        sendMessageDelayed(fadeMessage, DEFAULT_TIMEOUT);
                    }
                    break;
                }

                // The thumb moves only while playing, and ticking continues only while the bar is
                // shown and not dragged. pos here is 0–1000 progress, so the delay is 1000 minus
                // it: progress 250 waits 750 ms, and progress 0 or 1000 waits 1000 ms.
                case SHOW_PROGRESS: {
                    pos = getProgress();
                    if (mMediaPlayerInterface.isPlaying()) {
                        setProgress();
                    }
                    if (!mDragging && isShowing()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, MAX_VIDEO_PROGRESS - (pos % MAX_VIDEO_PROGRESS));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Clears every queued tick and fade-out and drops the handler. Afterwards show and
     * hide(boolean) skip scheduling, while hide() still collapses the bar.
     */
    public void destroy() {
        if (DEBUG_CLASS) Dlog.i(CLASS_NAME);

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null; // Will be GC'd later
        }
    }

}
