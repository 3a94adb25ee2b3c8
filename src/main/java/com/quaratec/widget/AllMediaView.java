/*
 * Shows one piece of media at a time: an image loaded through Glide, or a video played in a video
 * view that is rebuilt each time the type is set to video, with the other container hidden. The
 * video setters store their source, call setType (which builds the video view) and only then open
 * the source; when the player is prepared, the view attaches a new media controller, takes over
 * the MediaPlayer, mutes it, starts it if autoplay is set and sizes the video to the measured
 * width. onMeasure derives the view's height from its measured width by the chosen aspect ratio,
 * and pushes that size to the video container once after each aspect change. Flags for cropping,
 * looping, autoplay and previews are read when media is loaded or prepared, so they must be set
 * before the matching setter call. The playback methods do nothing unless the type is video and a
 * video view exists.
 */
package com.quaratec.widget;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;

import java.io.File;

/**
 * This component supports both video and image content, and will display the
 * respective view while hiding the other.
 */
public class AllMediaView extends FrameLayout implements VideoStateListener {
    /**
     * Prefix of the log tag used in the video error listener.
     */
    public static final String CLASS_NAME = AllMediaView.class.getSimpleName();
    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    // All media view data
    private int                   mWidth              = 0;
    private int                   mHeight             = 0;
    /**
     * -1 means the duration is not known yet; onPrepared fills it and onError resets it, and
     * getDuration then falls back to asking the video view.
     */
    private int                   mDuration           = -1;
    /**
     * Read by setType: when true, the image container stays visible alongside the video, so it
     * must be set before setType runs.
     */
    private boolean               mVideoWithPreview   = false;
    /**
     * When positive, resize hands it to the image view's three-argument resize instead of the
     * two-argument one.
     */
    private int                   mMaxWidth           = 0;
    /**
     * Only ever set to true, by shouldAutoPlay; read in initMediaPlayer after each prepare.
     */
    private boolean               mAutoPlay           = false;
    private Context               mContext            = null;
    private BitmapDrawable        mImageDrawable      = null;
    private String                mImagePath          = null;
    private Uri                   mImageUri           = null;
    private String                mVideoPath          = null;
    private File                  mVideoFile          = null;
    private Uri                   mVideoUri           = null;
    /**
     * The player handed in by the last onPrepared; it is released when a later prepare replaces it
     * or when an error occurs.
     */
    private MediaPlayer           mMediaPlayer        = null;
    private GestureDetector       mGestureDetector    = null;
    /**
     * Video size in pixels from the player; while either side is zero, resizeVideoIfNeeded leaves
     * the video view alone.
     */
    private int                   mVideoHeight        = 0;
    private int                   mVideoWidth         = 0;
    private boolean               mShouldAutoResize   = true;
    private boolean               mShouldMaintainVideoAspect = true;
    /**
     * Applied to the player only in initMediaPlayer, so changing it after a video is prepared
     * takes effect at the next prepare.
     */
    private boolean               mLoopVideo          = true;
    /**
     * Defaults to 0, which is AllMediaViewType.PHOTO.
     */
    private int                   mMediaType          = 0;
    private RelativeLayout        mRlImageContainer               = null;
    private AllMediaImageView     mAllMediaImageView             = null;
    private RelativeLayout        mAllMediaVideoContainer         = null;
    private ProgressBar           mAllMediaVideoLoadingProgress = null;
    private LinearLayout          mLlControlsContainer          = null;
    /**
     * Null until the first setType(VIDEO), replaced on each later one and set to null by
     * resetViews.
     */
    private AllMediaVideoView     mAllMediaVideoView             = null;
    /**
     * A new controller is built on every prepare; until the first prepare it is null.
     */
    private AllMediaMediaController mAllMediaMediaController             = null;
    /**
     * Set when a prepared video is taller than it is wide.
     */
    private boolean               mPortraitVideo      = false;
    private boolean               mShouldCropImagesToFit = false;
    private MediaPlayer.OnCompletionListener  mCompletionListener     = null;
    private MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = null;

    /**
     * These values select a branch of the switch in onMeasure.
     */
    private static final int ASPECT_ONE_ONE = 0;
    private static final int ASPECT_TWO_ONE = 1;
    private static final int ASPECT_FOUR_THREE = 2;
    private static final int ASPECT_SIXTEEN_NINE = 3;

    /**
     * Starts as ASPECT_ONE_ONE, so the view is measured square until setAspectRatio picks another
     * ratio.
     */
    private int mAspectRatio = 0;

    /**
     * Starts true, so the first measure pass already copies the computed size onto the video
     * container.
     */
    private boolean mAspectChanged = true;

    private FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(-1, -1);

    /**
     * Built while mWidth and mHeight are still 0; onMeasure overwrites width and height before
     * these params are applied.
     */
    private FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(mWidth, mHeight);

    /**
     * Type codes accepted by setType and stored in mMediaType.
     */
    public class AllMediaViewType{
        public static final int PHOTO = 0;
        public static final int VIDEO = 1;
    }

    /**
     * Base constructors for inflating views declared in XML.  The final initLayoutViews call sets
     * our content view declared on XML.
     *
     * @param context
     */
    public AllMediaView(Context context) {
        // Every constructor ends by inflating the layout, so the containers, image view and
        // progress bar can be used right after construction; the video view is only created later,
        // by setType(VIDEO).
        super(context);
        initLayoutViews(context);
    }

    public AllMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayoutViews(context);
    }

    public AllMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayoutViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AllMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayoutViews(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width from the parent's measure is kept; the height is derived from it. With a
        // measured width of 1920: 1:1 gives 1920, 2:1 gives 960, 4:3 gives 1440 and 16:9 gives
        // 1080.
        switch (mAspectRatio) {
            case ASPECT_ONE_ONE:
                // One to One
                mWidth  = getMeasuredWidth();
                mHeight = getMeasuredWidth();
                setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
                break;
            case ASPECT_TWO_ONE:
                // Two to One
                mWidth  = getMeasuredWidth();
                // The division is on integers before Math.round, so an odd width rounds down: 1081
                // gives 540.
                mHeight = Math.round(getMeasuredWidth() / 2);
                setMeasuredDimension(mWidth, mHeight);
                break;
            case ASPECT_FOUR_THREE:
                // Four to Three
                mWidth  = getMeasuredWidth();
                mHeight = Math.round(getMeasuredWidth() * 1.0f / 1.3333334f);
                setMeasuredDimension(mWidth, mHeight);
                break;
            case ASPECT_SIXTEEN_NINE:
                // 16:9
                mWidth  = getMeasuredWidth();
                mHeight = Math.round(getMeasuredWidth() * 1.0f / 1.7777778f);
                setMeasuredDimension(mWidth, mHeight);
                break;
            default:
                break;
        }
        // The container is sized only on the first measure after an aspect change; later measures
        // with a different width leave it as it was until setAspectRatio is called again.
        if (mAspectChanged) {
            mAspectChanged = false;
            if (mAllMediaVideoContainer != null) {
                mLayoutParams.width = mWidth;
                mLayoutParams.height = mHeight;
                mAllMediaVideoContainer.setLayoutParams(mLayoutParams);
            }
        }

    }

    /**
     * This function initializes our View class, inflating the view from XML.
     *
     * @param context
     */
    public void initLayoutViews(Context context) {
        // Passing this as the root attaches the layout's children directly to this FrameLayout, so
        // the id lookups below search them.
        View view = inflate(context, R.layout.view_all_media, this);
        mContext = context;
        mLlControlsContainer = (LinearLayout) view.findViewById(R.id.all_media_view_cmc_controls_container);

        mRlImageContainer                   = (RelativeLayout) view.findViewById(R.id.all_media_view_iv_container);
        mAllMediaImageView                   = (AllMediaImageView) view.findViewById(R.id.all_media_view_iv_photo);
        mAllMediaVideoContainer              = (RelativeLayout) view.findViewById(R.id.all_media_view_rl_video_container);
        mAllMediaVideoLoadingProgress        = (ProgressBar) view.findViewById(R.id.all_media_view_video_loading_progress);
    }

    private void initVideoView() {
        // Video views of earlier calls are removed, also those that resetViews let go of.
        for (int i = mAllMediaVideoContainer.getChildCount() - 1; i >= 0; i--) {
            // The loop runs from the last child down, so removing one does not shift the indexes
            // still to be visited.
            if (mAllMediaVideoContainer.getChildAt(i) instanceof AllMediaVideoView) {
                mAllMediaVideoContainer.removeViewAt(i);
            }
        }
        mAllMediaVideoView = new AllMediaVideoView(mContext);
        mAllMediaVideoContainer.setMinimumHeight(Utils.dpToPx(200));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // -1 is RelativeLayout.TRUE, which turns the centering rule on.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        mAllMediaVideoView.setLayoutParams(lp);
        mAllMediaVideoView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.black));
        // Adding and removing children is animated, except the change animation that runs on the
        // siblings when a child disappears.
        LayoutTransition lt = new LayoutTransition();
        lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        mAllMediaVideoContainer.setLayoutTransition(lt);
        // Index 0 puts the video view first in drawing order, behind the progress bar and any
        // other children of the container.
        mAllMediaVideoContainer.addView(mAllMediaVideoView, 0);
        // It stays disabled until onPrepared enables it together with its controller.
        mAllMediaVideoView.setEnabled(false);

        mAllMediaVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Each prepare builds a fresh controller and replaces whatever was in the controls
                // container.
                mAllMediaMediaController = new AllMediaMediaController(mContext);
                mAllMediaVideoContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.form_header_background));
                mLlControlsContainer.removeAllViews();
                mLlControlsContainer.addView(mAllMediaMediaController);
                mAllMediaVideoView.setVisibility(View.VISIBLE);
                mAllMediaVideoView.setMediaController(mAllMediaMediaController);
                mAllMediaVideoView.setEnabled(true);
                // initMediaPlayer runs before the duration is read, and it hides the loading
                // progress and applies looping, muting and autoplay.
                initMediaPlayer(mp);
                mDuration = mp.getDuration();
            }
        });
        mAllMediaVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Both the held player and the failing one are released, and mDuration goes back
                // to -1 so getDuration falls back to the video view.
                Dlog.d(CLASS_NAME + ".mAllMediaVideoView.onError()", "ERROR: " + what, AllMediaView.DEBUG_CLASS);
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                mp.release();
                mDuration = -1;
                return false;
            }
        });
    }

    private void initMediaPlayer(MediaPlayer mp) {
        // An earlier player is released first, so after this block mMediaPlayer is null and the
        // next branch always adopts mp.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mAllMediaVideoLoadingProgress.setVisibility(View.GONE);
        if (mMediaPlayer == null) {
            mMediaPlayer = mp;
            mVideoWidth  = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            resizeVideoIfNeeded();
        }
        mMediaPlayer.setLooping(mLoopVideo);
        // Every prepared video starts muted; unmute has to be called after preparation to hear it.
        if (!mAllMediaVideoView.isMuted()) {
            mAllMediaVideoView.mute();
        }
        if (mAutoPlay && mAllMediaVideoView != null) {
            mAllMediaVideoView.start();
        }

        // Later size reports from the player resize the video view again, using the same rules as
        // on prepare.
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();
                resizeVideoIfNeeded();
            }
        });

    }

    /**
     * For a 1920x1080 video and a measured width of 1080, the height is round(0.5625 * 1080) =
     * 608. For a 1080x1920 video, the height is 1080 and the width is 608, so a portrait video
     * fits a square whose side is the measured width. Before the first measure, getMeasuredWidth
     * is 0 and both sides come out 0.
     */
    private void resizeVideoIfNeeded() {
        // If we know the dimensions of the video media, resize the video view containing
        // the media file in order to keep the aspect of the video correct.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (mAllMediaVideoView != null) {
                // A square video takes this branch, and its height equals the measured width.
                if (mVideoWidth >= mVideoHeight) {
                    int height;
                    int width = getMeasuredWidth();
                    height = Math.round(((mVideoHeight * 1.0f) / (mVideoWidth)) * (getMeasuredWidth()));
                    mAllMediaVideoView.resize(width, height);
                } else {
                    mPortraitVideo = true;
                    int height;
                    int width = getMeasuredWidth();
                    height = getMeasuredWidth();
                    width = Math.round(((mVideoWidth * 1.0f) / (mVideoHeight)) * (getMeasuredWidth()));
                    mAllMediaVideoView.resize(width, height);
                }
            }
        }
    }

    /**
     * Requires layout params to be set, as they are once the view is added to a parent;
     * getLayoutParams returns null otherwise.
     */
    public void resize(int width, int height) {
        mWidth = width;
        mHeight = height;
        getLayoutParams().width = mWidth;
        getLayoutParams().height = mHeight;
        setLayoutParams(getLayoutParams());
        // isInLayout exists from API 18; asking for a layout while a layout pass is running is
        // skipped there.
        if (Build.VERSION.SDK_INT >= 18) {
            if (!this.isInLayout()) {
                requestLayout();
            }
        } else {
            requestLayout();
        }
        // The image view is resized only for photos and only when both sides are positive.
        if (getType() == AllMediaViewType.PHOTO && mAllMediaImageView != null) {
            if (mWidth > 0 && mHeight > 0) {
                if (mMaxWidth > 0) {
                    mAllMediaImageView.resize(mMaxWidth, mWidth, mHeight);
                } else {
                    mAllMediaImageView.resize(mWidth, mHeight);
                }
            }
        }
    }

    private void initVideoDimensions() throws java.io.IOException {
        try {
            // Works only for videos whose size is still unknown, and prefers mVideoPath over
            // mVideoFile. A missing metadata value makes Integer.parseInt throw, and the exception
            // is rethrown to the caller.
            if (mMediaType == AllMediaViewType.VIDEO && (mVideoWidth == 0 || mVideoHeight == 0)) {
                if (mVideoPath != null) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(mVideoPath);
                    mVideoWidth  = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    mVideoHeight = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    mmr.release();
                } else if (mVideoFile != null) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(mVideoFile.getAbsolutePath());
                    mVideoWidth  = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    mVideoHeight = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    mmr.release();
                }
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Read when an image is loaded, so set it before calling setImageUri, setImagePath or
     * setImageDrawable.
     */
    public void shouldCropImagesToFit(boolean should) {
        mShouldCropImagesToFit = should;
    }

    public void setShouldMaintainVideoAspect(boolean should) {
        mShouldMaintainVideoAspect = should;
    }

    public void shouldAutoResize(boolean should) {
        mShouldAutoResize = should;
    }

    public void setImageUri(Uri imageUri) {
        mImageUri = imageUri;
        // setType(PHOTO) shows the image container and hides the video one before Glide starts
        // loading.
        setType(AllMediaViewType.PHOTO);
        loadImage(imageUri);
    }

    private void loadImage(Uri imageUri) {
        // The loadImage overloads differ only in the model type. Each one skips Glide's memory
        // cache exactly when CoPhotoApplication.PRE_ART_RUNTIME is true, and either center-crops
        // or fits the image inside the view, depending on mShouldCropImagesToFit.
        if (mShouldCropImagesToFit) {
            Glide.with(mContext)
                    .load(imageUri)
                    .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                    .centerCrop()
                    .into(mAllMediaImageView);
        } else {
            Glide.with(mContext)
                    .load(imageUri)
                    .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                    .fitCenter()
                    .into(mAllMediaImageView);
        }
    }

    private void loadImage(String imagePath) {
        if (mShouldCropImagesToFit) {
            Glide.with(mContext)
                    .load(imagePath)
                    .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                    .centerCrop()
                    .into(mAllMediaImageView);
        } else {
            Glide.with(mContext)
                    .load(imagePath)
                    .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                    .fitCenter()
                    .into(mAllMediaImageView);
        }
    }

    private void loadImage(Drawable imageDrawable) {
        if (mShouldCropImagesToFit) {
            Glide.with(mContext)
                    .load(imageDrawable)
                    .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                    .centerCrop()
                    .into(mAllMediaImageView);
        } else {
            Glide.with(mContext)
                    .load(imageDrawable)
                    .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                    .fitCenter()
                    .into(mAllMediaImageView);
        }
    }

    private void loadImage(BitmapDrawable imageDrawable) {
        if (mShouldCropImagesToFit) {
            Glide.with(mContext)
                    .load(imageDrawable)
                    .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                    .centerCrop()
                    .into(mAllMediaImageView);
        } else {
            Glide.with(mContext)
                    .load(imageDrawable)
                    .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                    .fitCenter()
                    .into(mAllMediaImageView);
        }
    }


    /**
     * override makes Glide decode to the given target size instead of the size of the image view.
     */
    public void setImageUri(Uri imageUri, int targetWidth, int targetHeight) {
        mImageUri = imageUri;
        setType(AllMediaViewType.PHOTO);
        if (mShouldCropImagesToFit) {
            Glide.with(mContext)
                    .load(imageUri)
                    .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                    .override(targetWidth, targetHeight)
                    .centerCrop()
                    .into(mAllMediaImageView);
        } else {
            Glide.with(mContext)
                    .load(imageUri)
                    .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                    .override(targetWidth, targetHeight)
                    .fitCenter()
                    .into(mAllMediaImageView);
        }
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
        setType(AllMediaViewType.PHOTO);
        loadImage(imagePath);
    }

    public void setImagePath(String path, int targetWidth, int targetHeight) {
        // Goes through Uri.parse and the Uri overload, so it updates mImageUri and leaves
        // mImagePath, and therefore getImagePath, unchanged.
        setImageUri(Uri.parse(path), targetWidth, targetHeight);
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setVideoUri(Uri videoUri) {
        // setType runs before openVideoUri because it creates the video view that the call uses.
        // The progress bar stays visible until initMediaPlayer hides it.
        mVideoUri = videoUri;
        setType(AllMediaViewType.VIDEO);
        mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        mAllMediaVideoView.openVideoUri(videoUri);
    }

    public void setVideoUri(Uri videoUri, Drawable previewDrawable) {
        mVideoUri = videoUri;
        // The preview variants set mVideoWithPreview before setType, so the image container stays
        // visible and the preview is loaded into it after the video is opened.
        mVideoWithPreview = true;
        setType(AllMediaViewType.VIDEO);
        mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        mAllMediaVideoView.openVideoUri(videoUri);
        loadVideoPreviewImage(previewDrawable);
    }

    private void loadVideoPreviewImage(Drawable previewDrawable) {
        // The drawable is passed as Glide's placeholder rather than as the model, and is
        // center-cropped into the image view.
        Glide.with(mContext)
                .load("")
                .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                .placeholder(previewDrawable)
                .centerCrop()
                .into(mAllMediaImageView);
    }

    private void loadVideoPreviewImage(String imagePath) {
        Glide.with(mContext)
                .load(imagePath)
                .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                .centerCrop()
                .into(mAllMediaImageView);
    }

    private void loadVideoPreviewImage(Uri imageUri) {
        Glide.with(mContext)
                .load(imageUri)
                .skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
                .centerCrop()
                .into(mAllMediaImageView);
    }

    public void setVideoUri(Uri videoUri, Uri previewUri) {
        mVideoUri = videoUri;
        mVideoWithPreview = true;
        setType(AllMediaViewType.VIDEO);
        mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        mAllMediaVideoView.openVideoUri(videoUri);
        loadVideoPreviewImage(previewUri);
    }

    public void setVideoUri(Uri videoUri, String previewPath) {
        mVideoUri = videoUri;
        mVideoWithPreview = true;
        setType(AllMediaViewType.VIDEO);
        mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        mAllMediaVideoView.openVideoUri(videoUri);
        loadVideoPreviewImage(previewPath);
    }

    private Uri getVideoUri() {
        return mVideoUri;
    }

    public void setVideoFile(File videoFile) {
        // Both the absolute path and the File are stored, and the video view is opened by path.
        mVideoPath = videoFile.getAbsolutePath();
        mVideoFile = videoFile;
        setType(AllMediaViewType.VIDEO);
        mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        mAllMediaVideoView.openVideoPath(videoFile.getAbsolutePath());
    }

    public void setVideoFile(File videoFile, Drawable preview) {
        mVideoPath = videoFile.getAbsolutePath();
        mVideoFile = videoFile;
        mVideoWithPreview = true;
        setType(AllMediaViewType.VIDEO);
        mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        mAllMediaVideoView.openVideoPath(videoFile.getAbsolutePath());
        loadVideoPreviewImage(preview);
    }

    public void setVideoFile(File videoFile, Uri previewUri) {
        mVideoPath = videoFile.getAbsolutePath();
        mVideoFile = videoFile;
        mVideoWithPreview = true;
        setType(AllMediaViewType.VIDEO);
        mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        mAllMediaVideoView.openVideoPath(videoFile.getAbsolutePath());
        loadVideoPreviewImage(previewUri);
    }

    public void setVideoFile(File videoFile, String previewPath) {
        mVideoPath = videoFile.getAbsolutePath();
        mVideoFile = videoFile;
        mVideoWithPreview = true;
        setType(AllMediaViewType.VIDEO);
        mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        mAllMediaVideoView.openVideoPath(videoFile.getAbsolutePath());
        loadVideoPreviewImage(previewPath);
    }

    public void setVideoPath(String videoPath) {
        mVideoPath = videoPath;
        // This overload clears the preview flag before setType, so the image container is hidden.
        mVideoWithPreview = false;
        setType(AllMediaViewType.VIDEO);
        mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        mAllMediaVideoView.openVideoPath(videoPath);
    }

    public void setVideoPath(String videoPath, Drawable preview) {
        mVideoPath = videoPath;
        mVideoWithPreview = true;
        setType(AllMediaViewType.VIDEO);
        mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        mAllMediaVideoView.openVideoPath(videoPath);
        loadVideoPreviewImage(preview);
    }

    public void setVideoPath(String videoPath, Uri previewUri) {
        mVideoPath = videoPath;
        mVideoWithPreview = true;
        setType(AllMediaViewType.VIDEO);
        mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        mAllMediaVideoView.openVideoPath(videoPath);
        loadVideoPreviewImage(previewUri);
    }

    public void setVideoPath(String videoPath, String previewPath) {
        mVideoPath = videoPath;
        mVideoWithPreview = true;
        setType(AllMediaViewType.VIDEO);
        mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        mAllMediaVideoView.openVideoPath(videoPath);
        loadVideoPreviewImage(previewPath);
    }

    private String getVideoPath() {
        return mVideoPath;
    }

    public void setImageDrawable(BitmapDrawable imageDrawable) {
        // The PHOTO branch of setType does not read mVideoWithPreview, so clearing the flag after
        // it changes nothing here. The drawable itself is not stored.
        setType(AllMediaViewType.PHOTO);
        mVideoWithPreview = false;
        loadImage(imageDrawable);
    }

    public void setType(int type) {
        mMediaType = type;
        // A value that is neither PHOTO nor VIDEO is stored, but no visibility changes.
        if (mMediaType == AllMediaViewType.PHOTO) {
            mRlImageContainer.setVisibility(View.VISIBLE);
            mAllMediaVideoContainer.setVisibility(View.GONE);
        } else if (mMediaType == AllMediaViewType.VIDEO) {
            // Each VIDEO call builds a new video view and drops the earlier one from the
            // container, so references from getVideoView taken earlier no longer point at the
            // displayed view.
            initVideoView();
            mAllMediaVideoContainer.setVisibility(View.VISIBLE);
            if (mVideoWithPreview) {
                mRlImageContainer.setVisibility(View.VISIBLE);
            } else {
                mRlImageContainer.setVisibility(View.GONE);
            }
        }
    }

    public RelativeLayout getVideoContainer() {
        return mAllMediaVideoContainer;
    }


    private int getType() {
        return mMediaType;
    }

    private boolean isPhoto() {
        return mMediaType == AllMediaViewType.PHOTO;
    }

    public boolean isVideo() {
        return mMediaType == AllMediaViewType.VIDEO;
    }

    public AllMediaImageView getImageView() {
        return mAllMediaImageView;
    }

    public AllMediaVideoView getVideoView() {
        return mAllMediaVideoView;
    }

    public AllMediaMediaController getVideoControls() {
        return mAllMediaMediaController;
    }

    public RelativeLayout getImageContainer() {
        return mRlImageContainer;
    }

    public ProgressBar getVideoLoadingProgressBar() {
        return mAllMediaVideoLoadingProgress;
    }

    /**
     * Matches by cross-multiplying, so (16, 9) and (1920, 1080) both select 16:9: 1920 * 9 == 1080
     * * 16. A pair that matches none, such as (3, 2), keeps the previous ratio, but still marks
     * the aspect as changed and asks for a layout.
     */
    public void setAspectRatio(int widthAspect, int heightAspect) {
        mAspectChanged = true;
        if (widthAspect == heightAspect) {
            // one to one
            mAspectRatio = ASPECT_ONE_ONE;
        } else if (widthAspect == heightAspect * 2) {
            // two to one
            mAspectRatio = ASPECT_TWO_ONE;
        } else if (widthAspect * 3 == heightAspect * 4) {
            // four to three
            mAspectRatio = ASPECT_FOUR_THREE;
        } else if (widthAspect * 9 == heightAspect * 16) {
            // 16 to 9
            mAspectRatio = ASPECT_SIXTEEN_NINE;
        }
        // The layout request is skipped while a layout pass is in progress, as in resize.
        if (Build.VERSION.SDK_INT >= 18) {
            if (!this.isInLayout()) {
                requestLayout();
                invalidate();
            }
        } else {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Uses the size from the last measure or resize. With mWidth 1080, (4, 3) resizes the image
     * view to 1080x810. With mHeight 1080, (3, 4) resizes it to 810x1080. Equal sides give a
     * square of mWidth; before the first measure, every result is 0.
     */
    public void setPhotoAspectRatio(int widthAspect, int heightAspect) {
        if (widthAspect > heightAspect) {
            double aspect = (heightAspect * 1.0f) / (widthAspect * 1.0f);
            int newHeight = (int) Math.round(mWidth * aspect);
            mAllMediaImageView.resize(mWidth, newHeight);
        } else if (widthAspect < heightAspect) {
            double aspect = (widthAspect * 1.0f) / (heightAspect * 1.0f);
            int newWidth = (int) Math.round(mHeight * aspect);
            mAllMediaImageView.resize(newWidth, mHeight);
        } else {
            mAllMediaImageView.resize(mWidth, mWidth);
        }
    }

    public void play() {
        if (isVideo() && mAllMediaVideoView != null) {
            mAllMediaVideoView.start();
            // After starting, the video view's player control interface, if it has one, is told to
            // refresh its play state.
            if (getVideoView() != null && getVideoView().getPlayerControlInterface() != null) {
                getVideoView().getPlayerControlInterface().updatePlayStatus();
            }
        }
    }

    public void pause() {
        if (isVideo() && mAllMediaVideoView != null) {
            // Pause, stop and seekTo go to the MediaPlayer returned by the video view, not to
            // mMediaPlayer.
            mAllMediaVideoView.getMediaPlayer().pause();
            if (getVideoView() != null && getVideoView().getPlayerControlInterface() != null) {
                getVideoView().getPlayerControlInterface().updatePlayStatus();
            }
        }
    }

    public void stop() {
        if (isVideo() && mAllMediaVideoView != null) {
            mAllMediaVideoView.getMediaPlayer().stop();
        }
    }

    public void seekTo(int seekTime) {
        if (isVideo() && mAllMediaVideoView != null) {
            mAllMediaVideoView.getMediaPlayer().seekTo(seekTime);
        }
    }

    public void mute() {
        if (isVideo() && mAllMediaVideoView != null) {
            // mute and unmute differ only in the flag they pass to the video view's setVolume.
            mAllMediaVideoView.setVolume(true);
        }
    }

    public void unmute() {
        if (isVideo() && mAllMediaVideoView != null) {
            mAllMediaVideoView.setVolume(false);
        }
    }

    public boolean areMediaControlsShowing() {
        // False for photos and before the first prepare, when no controller exists yet.
        if (isVideo() && mAllMediaMediaController != null) {
            return mAllMediaMediaController.isShowing();
        } else {
            return false;
        }
    }

    public boolean isVideoPlaying() {
        return isVideo() && mAllMediaVideoView != null && mAllMediaVideoView.isPlaying();
    }

    public int getDuration() {
        // For a prepared video, returns the duration stored in onPrepared. After an error or
        // before preparation, it asks the video view. For photos, and when there is no video view,
        // it returns -1.
        if (isVideo()) {
            if (mDuration > -1) {
                return mDuration;
            } else if (mAllMediaVideoView != null) {
                return mAllMediaVideoView.getDuration();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    private String getAspectRatio() {
        // Criteria - divide the resolution by the GCD, you will be left with the aspect ratio
        int gcdOfResolution = GCD((mWidth), (mHeight));
        String finalRatio   = String.valueOf((mWidth) / gcdOfResolution) + ":" + String.valueOf((mHeight) / gcdOfResolution);
        return finalRatio;
    }

    //Method to calculate the GCD
    protected int GCD(int a, int b) {
        // Euclid's algorithm: GCD(1920, 1080) steps through (1080, 840), (840, 240), (240, 120)
        // and (120, 0), then returns 120.
        if (b == 0) {
            return a;
        } else {
            return GCD(b, a % b);
        }
    }

    public void setMaxWidth(int maxWidth) {
        // Read only in resize, and only when the type is PHOTO.
        mMaxWidth = maxWidth;
    }

    public void shouldAutoPlay() {
        // There is no way to switch autoplay off again; it applies to each video prepared
        // afterwards.
        mAutoPlay = true;
    }

    public void shouldLoop(boolean shouldLoop) {
        // Applied at the next prepare, so set it before the video setter.
        mLoopVideo = shouldLoop;
    }
    
    public File getVideoFile() {
        return mVideoFile;
    }

    @Override
    public void onFirstVideoFrameRendered() {
        // The controller is shown once the first frame is rendered; before the first prepare there
        // is none, and nothing happens.
        if (mAllMediaMediaController != null) {
            mAllMediaMediaController.show();
        }
    }

    @Override
    public void onPlay() {
        // showMediaController hides the loading progress and also hides the controller.
        showMediaController();
    }

    @Override
    public void onBuffer() {
        showLoadingView();
    }

    @Override
    public boolean onStopWithExternalError(int position) {
        // Always returns false, whatever the position.
        return false;
    }

    public void showMediaController() {
        if (mAllMediaVideoLoadingProgress != null) {
            mAllMediaVideoLoadingProgress.setVisibility(View.GONE);
        }
        if (mAllMediaMediaController != null) {
            mAllMediaMediaController.hide();
        }
    }

    /**
     * Shows the spinner and hides the controller while the video buffers.
     */
    private void showLoadingView() {
        if (mAllMediaVideoLoadingProgress != null) {
            mAllMediaVideoLoadingProgress.setVisibility(View.VISIBLE);
        }
        if (mAllMediaMediaController != null) {
            mAllMediaMediaController.hide();
        }
    }

    public void resetViews() {
        // The views are only hidden and dereferenced, not removed: the next initVideoView removes
        // the old video view, and the next prepare replaces the old controller. Until
        // setType(VIDEO) runs again, the playback methods do nothing.
        if (mAllMediaMediaController != null) {
            mAllMediaMediaController.setVisibility(View.GONE);
        }
        if (mAllMediaVideoView != null) {
            mAllMediaVideoView.setVisibility(View.GONE);
        }
        mAllMediaVideoView = null;
        mAllMediaMediaController = null;
    }
}
