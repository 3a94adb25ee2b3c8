/*
 * Shows one Media item, a video or an image, in the inherited video and image containers, and
 * overlays person tags as child views of the image container. setMedia picks which rendition URL
 * to load. setTagEditing then decides who handles the image view's touches: in editing mode this
 * view's onTouch hit-tests, drags the selected tag or reports a tap spot to the TaggingListener;
 * otherwise taps go through default wrappers to the listeners set on this view. Each Tag keeps a
 * pixel Point that getTagLayoutParams turns into margins, and getTags reads the tags back from the
 * container's children, so the container is the only record of which tags are shown. Tag data is
 * read and written through asynchronous Media.getTags callbacks in showTags, sync and untag.
 */
package com.quaratec.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.Media.MediaTags;
import com.quaratec.cloud.User;
import com.quaratec.utility.Configuration;
import com.quaratec.utility.Dlog;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Displays an image or video.
 */
public class SocialMediaView extends AllMediaView implements View.OnTouchListener {

    public static final String CLASS_NAME = SocialMediaView.class.getSimpleName();
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_CLASS = false;
    /**
     * The platform double-tap timeout widened by 100 milliseconds.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;

    private TaggingListener mTaggingListener;
    private OnDoubleTapListener mOnDoubleTapListener;
    private OnSingleTapListener mOnSingleTapListener;
    private TwoFingerTripleTapListener mOnTwoFingerTripleTapListener;
    /**
     * Holds the listener passed to the overridden setOnClickListener; it is called from onTouch on
     * ACTION_UP and from the default image click wrapper.
     */
    private OnClickListener mOnClickListener;

    /**
     * True from an editing-mode ACTION_DOWN until the next ACTION_UP; drag moves are applied only
     * while it is set.
     */
    private boolean mIsTouchDown;
    /**
     * Starts true, and Tag views read it when they are built, so tags created before
     * setTagEditing(false) show their delete button.
     */
    private boolean mTagEditingEnabled = true;

    /**
     * The tag hit by the last editing-mode ACTION_DOWN, or null; ACTION_MOVE drags this tag.
     */
    private Tag mSelectedTag;
    /**
     * True only when the last hit test replaced a selected tag with no selection, so the following
     * ACTION_UP deselects without reporting a new spot.
     */
    private boolean mSelectionCleared;

    // Event fields
    private long mFirstDownTime = 0;
    private boolean mSeparateTouches = false;
    private boolean mFirstTouch = true;
    private byte mTwoFingerTapCount = 0;

    /**
     * While true, the first tap on a muted video unmutes it instead of toggling playback; reset()
     * sets it back to true.
     */
    public boolean mFirstTap = true;

    /**
     * Null until setMedia; untag and showTags check for null, but sync dereferences it, so
     * setMedia must be called before sync.
     */
    private Media mMedia;
    private ForumThread mForumThread;

    private List<HashMap<String, String>> mSaveList;
    private List<HashMap<String, String>> mDeleteList;

    /**
     * Set only by tapToControlVideo; it lets the default single-tap listener unmute, play and
     * pause the video.
     */
    private boolean mTapToControlVideo;
    /**
     * Records whether tags were last requested shown; setTagsVisible acts only when the requested
     * state differs from it.
     */
    private boolean mTagsVisibile = false;

    /**
     * Editing-mode callbacks: onSpot gets a clamped local point where the user tapped outside any
     * tag, and onUntag follows a tag removed through its delete button.
     */
    public interface TaggingListener {
        void onSpot(Point point);

        void onUntag(Tag tag);
    }

    public interface OnDoubleTapListener {
        boolean onDoubleTap(MotionEvent e);
    }

    public interface TwoFingerTripleTapListener {
        boolean onTwoFingerTripleTap(MotionEvent e);
    }

    /**
     * The wrapper reads mOnDoubleTapListener at tap time, so a listener set later with
     * setOnDoubleTapListener takes effect without reinstalling; with none set it returns false.
     */
    private OnDoubleTapListener getDefaultDoubleClickListener() {
        return new OnDoubleTapListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return mOnDoubleTapListener != null && mOnDoubleTapListener.onDoubleTap(e);
            }

        };
    }

    public interface OnSingleTapListener {
        boolean onSingleTap(MotionEvent e);
    }

    /**
     * Like the double-tap wrapper, this reads the stored listener on each gesture and returns
     * false when none is set.
     */
    private TwoFingerTripleTapListener getDefaultTwoFingerTripleTapListener() {
        return new TwoFingerTripleTapListener() {

            @Override
            public boolean onTwoFingerTripleTap(MotionEvent e) {
                return mOnTwoFingerTripleTapListener != null && mOnTwoFingerTripleTapListener.onTwoFingerTripleTap(e);
            }
        };
    }

    /**
     * With tap control on and a video shown, the first tap on a muted video only unmutes it and
     * clears mFirstTap; later taps pause a playing video or play a stopped one.
     */
    private OnSingleTapListener getDefaultSingleTapListener() {
        return new OnSingleTapListener() {

            @Override
            public boolean onSingleTap(MotionEvent e) {
                boolean result = false;

                if (mTapToControlVideo && isVideo()) {
                    if (mFirstTap && getVideoView().isMuted()) {
                        mFirstTap = false;
                        getVideoView().unmute();
                    } else if (isVideoPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                }

                // Playback is handled first, then the tap is forwarded; the result is the caller's
                // listener result, or false when none is set.
                result = mOnSingleTapListener != null && mOnSingleTapListener.onSingleTap(e);

                return result;
            }
        };
    }

    /**
     * Forwards image clicks to whatever click listener is stored at the time of the click.
     */
    private OnClickListener getDefaultClickListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            }
        };
    }

    /**
     * Each constructor defers to AllMediaView, which supplies the image, video and container views
     * used here.
     */
    public SocialMediaView(Context context) {
        super(context);
    }

    public SocialMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SocialMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needs a non-null media. A video loads only when its file exists: the file URL is passed with
     * one other rendition, tried hiRes, medium, thumbnail when isHires is set and medium, hiRes,
     * thumbnail otherwise. An image tries hiRes, file, medium, thumbnail for hi-res and file first
     * otherwise; with no rendition at all nothing is loaded.
     */
    public void setMedia(Media media, boolean isHires) {
        // If tags were shown, this removes their views and clears the flag, so a later
        // setTagsVisible(true) fetches the tags of the new media.
        setTagsVisible(false);

        mMedia = media;
        // A null type, or any type other than "video", takes the image branch.
        if (mMedia.getType() != null && mMedia.getType().equals("video")) {
            if (mMedia.getFile() != null) {
                if (isHires) {
                    if (mMedia.getHiRes() != null) {
                        setVideoUri(Uri.parse(mMedia.getFile().getUrl()), mMedia.getHiRes().getUrl());
                    } else if (mMedia.getMedium() != null) {
                        setVideoUri(Uri.parse(mMedia.getFile().getUrl()), mMedia.getMedium().getUrl());
                    } else if (mMedia.getThumbnail() != null) {
                        setVideoUri(Uri.parse(mMedia.getFile().getUrl()), mMedia.getThumbnail().getUrl());
                    } else {
                        setVideoUri(Uri.parse(mMedia.getFile().getUrl()));
                    }
                } else {
                    if (mMedia.getMedium() != null) {
                        setVideoUri(Uri.parse(mMedia.getFile().getUrl()), mMedia.getMedium().getUrl());
                    } else if (mMedia.getHiRes() != null) {
                        setVideoUri(Uri.parse(mMedia.getFile().getUrl()), mMedia.getHiRes().getUrl());
                    } else if (mMedia.getThumbnail() != null) {
                        setVideoUri(Uri.parse(mMedia.getFile().getUrl()), mMedia.getThumbnail().getUrl());
                    } else {
                        setVideoUri(Uri.parse(mMedia.getFile().getUrl()));
                    }
                }
            }
        } else {
            if (isHires) {
                if (mMedia.getHiRes() != null) {
                    setImagePath(mMedia.getHiRes().getUrl());
                } else if (mMedia.getFile() != null) {
                    setImagePath(mMedia.getFile().getUrl());
                } else if (mMedia.getMedium() != null) {
                    setImagePath(mMedia.getMedium().getUrl());
                } else if (mMedia.getThumbnail() != null) {
                    setImagePath(mMedia.getThumbnail().getUrl());
                }
            } else {
                if (mMedia.getFile() != null) {
                    setImagePath(mMedia.getFile().getUrl());
                } else if (mMedia.getHiRes() != null) {
                    setImagePath(mMedia.getHiRes().getUrl());
                } else if (mMedia.getMedium() != null) {
                    setImagePath(mMedia.getMedium().getUrl());
                } else if (mMedia.getThumbnail() != null) {
                    setImagePath(mMedia.getThumbnail().getUrl());
                }
            }
        }
    }

    /**
     * Recomputes the tag positions when the view size changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Dlog.v(CLASS_NAME + ".onSizeChanged()", "onSizeChanged: new = " + w + "x" + h + ", old = " + oldw + "x" + oldh, DEBUG_CLASS);
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs only on a real size change once an image drawable exists; tags are placed again
        // from their stored pixel positions, which are not rescaled.
        if ((w != oldw || h != oldh) && getImageView() != null && getImageView().getDrawable() != null) {
            updateTagPositions();

            // Handler() binds to the calling thread's looper, the UI thread here, so the
            // container's layout request runs after the current layout pass instead of during it.
            Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (getImageContainer() != null) {
                        getImageContainer().requestLayout();
                    }
                }
            });
        }
    }

    /**
     * Shows a local bitmap without any Media, after clearing previous content, and then turns tag
     * editing off.
     */
    public void setImageForPreview(Bitmap bitmap) {
        reset();
        getImageContainer().setVisibility(VISIBLE);
        getImageView().setImageDrawableScaleXY(new BitmapDrawable(getContext().getResources(), bitmap), true);
        setTagEditing(false);
    }

    /**
     * Clears tags, background, padding and playback and hides the image container and progress
     * bar. mMedia and the tag-visibility flag are left unchanged, so setTagsVisible(true) after
     * reset does nothing unless false was set first.
     */
    public void reset() {
        Dlog.v(CLASS_NAME + ".reset()", "reset", DEBUG_CLASS);
        untagAll();
        setBackgroundResource(0);
        setPadding(0, 0, 0, 0);
        getImageContainer().setVisibility(GONE);
        getVideoLoadingProgressBar().setVisibility(GONE);

        if (getVideoView() != null) {
            getVideoView().stopPlayback();
        }

        if (getVideoContainer() != null) {
            getVideoContainer().setBackgroundResource(0);
        }
        // Restored so the next muted video's first tap unmutes it again.
        mFirstTap = true;
        resetViews();
    }

    /**
     * Rebuilds every tag's margins from its stored position, so a layout change moves each tag
     * view to where its Point says.
     */
    private void updateTagPositions() {
        Dlog.v(CLASS_NAME + ".updateTagPositions()", "updateTagPositions", DEBUG_CLASS);
        List<Tag> tags = getTags();

        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);

            tag.setLayoutParams(getTagLayoutParams(tag));
        }
    }

    public void enableDragging(boolean enable) {
        getImageView().setDragEnabled(enable);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        getImageView().setScaleType(scaleType);
    }

    public Media getMedia() {
        return mMedia;
    }

    /**
     * The flag changes immediately, while tags shown by true only arrive when the asynchronous
     * fetch in showTags returns.
     */
    public void setTagsVisible(boolean visible) {
        Dlog.v(CLASS_NAME + ".setTagsVisible()", "setTagsVisible: current = " + mTagsVisibile + ", set = " + visible, DEBUG_CLASS);
        if (mTagsVisibile != visible) {


            if (visible) {
                showTags();
                mTagsVisibile = true;
            } else {
                untagAll();
                mTagsVisibile = false;
            }
        }
    }

    public boolean getTagsVisible() {
        return mTagsVisibile;
    }

    /**
     * Fetches the media's tags asynchronously; the ParseException argument is not read.
     */
    private void showTags() {
        if (mMedia != null) {
            mMedia.getTags(new FunctionCallback<MediaTags>() {

                @Override
                public void done(MediaTags object, ParseException e) {
                    // Existing tag views are cleared first, so the fetched tags replace the current
                    // set instead of being added to it, each time the tags come back.
                    untagAll();
                    // newTag returns null when the view has no width yet or the entry has no rect
                    // or user, and tag() skips null; a JSON error on one entry is logged and the
                    // loop goes on with the rest.
                    for (int i = 0; i < object.size(); i++) {
                        try {
                            tag(newTag(object, i));
                        } catch (JSONException ex) {
                            Dlog.e(CLASS_NAME + ".showTags()", "Exception: " + ex.getMessage(), DEBUG_CLASS);
                        }
                    }
                }
            });
        }
    }

    /**
     * Writes tag views that are not yet stored. For example, with views for users A and B and
     * stored tags for A only, only B is created. Views whose tag object is not a ParseUser are
     * skipped.
     */
    public void sync() throws JSONException {
        Dlog.v(CLASS_NAME + ".sync()", "sync", DEBUG_CLASS);
        // Taken before the asynchronous call, so views added or removed while the fetch runs do
        // not affect this sync.
        final List<Tag> SMVTags = getTags();
        mMedia.getTags(new FunctionCallback<MediaTags>() {

            @Override
            public void done(MediaTags object, ParseException e) {
                for (int i = 0; i < SMVTags.size(); i++) {
                    boolean newTag = true;
                    Tag tag = SMVTags.get(i);

                    for (int j = 0; j < object.size(); j++) {
                        // Matches by object id; views built from MediaTags carry a User, which is
                        // passed where a ParseUser is expected, so such views match their own
                        // stored entry and are not created again.
                        if(object.getUser(j) != null && tag.getTag() instanceof ParseUser && ((ParseUser) tag.getTag()).getObjectId().equals(object.getUser(j).getObjectId())) {
                            newTag = false;
                        }
                    }

                    if (newTag) {
                        if (tag.getTag() instanceof ParseUser) {


                            ParseUser user = (ParseUser) tag.getTag();

                            // Passes the tag's stored pixel position together with the current
                            // view width.
                            object.createNewTag(user.getObjectId(), tag.getPosition(), getWidth());
                        }
                    }
                }
                // Called once after the loop, even when no tag was created.
                object.saveDeleteTags();
            }
        });
    }

    /**
     * fetchIfNeeded is Parse's synchronous fetch, so this can block the calling thread; if it
     * fails, the photo stays null and the default profile picture is used. The image size is the
     * fixed Media.PHOTO_SIZE_FILE.
     */
    public Tag newTag(ParseUser user, Point position) throws JSONException {
        ParseFile photo = null;
        try {
            photo = user.fetchIfNeeded().getParseFile("picture");
        } catch (ParseException e) {
            if (BuildConfig.DEBUG_MODE) {
                Dlog.e(CLASS_NAME + ".newTag()", "Exception: " + e.getMessage(), DEBUG_CLASS);
            }
        }

        Tag result = newTag(user.getUsername(), photo == null ? null : photo.getUrl(), position, Media.PHOTO_SIZE_FILE);
        // The user stored as the view's tag object is how sync and untag find which user a Tag
        // stands for.
        result.setTag(user);
        setupTagToProfileClickListener(result, user);

        return result;
    }

    /**
     * Returns null when the view is not laid out yet (width 0), when the entry has no rect for the
     * current size, or when it has no user. The rect's top-left becomes the position and its
     * bottom-right corner goes in the imageSize argument.
     */
    public Tag newTag(MediaTags tags, int position) throws JSONException {
        Tag tag = null;

        if (getWidth() != 0) {
            Rect rect = tags.getTagRect(position, getWidth(), getHeight());
            if (rect != null) {
                User user = tags.getUser(position);
                if (user != null) {
                    tag = newTag(user.getUsername(), user.getPicture() == null ? null : user.getPicture().getUrl(), new Point(rect.left, rect.top), new Point(rect.right, rect.bottom));
                    tag.setTag(user);
                    setupTagToProfileClickListener(tag, user);
                }
            }
        }

        return tag;
    }

    /**
     * Tapping the tag body opens the tagged user's profile from the tapped view's context.
     */
    private void setupTagToProfileClickListener(Tag tag, final ParseUser person) {
        tag.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                CoPhotoApplication.startViewProfileActivity(context, person, false);
            }
        });
    }

    /**
     * Editing on: the image view stops dragging and its touches come to onTouch with click and
     * double-tap cleared. Editing off with a video view: only video gesture listeners are
     * installed and the image view is left as it was. Otherwise the image view regains dragging
     * and the default wrappers. Existing tags keep their delete button either way; enableDelete
     * changes it.
     */
    public void setTagEditing(boolean enabled) {
        mTagEditingEnabled = enabled;

        if (mTagEditingEnabled) {
            getImageView().setDragEnabled(false);
            getImageView().setOnTouchListener(this);
            getImageView().setOnClickListener(null);
            getImageView().setDoubleTapListener(null);
        } else if (getVideoView() != null) {
            getVideoView().setDoubleTapListener(getDefaultDoubleClickListener());
            getVideoView().setSingleTapListener(getDefaultSingleTapListener());
            getVideoView().setOnTwoFingerTripleTapListener(getDefaultTwoFingerTripleTapListener());
        } else {
            getImageView().setDragEnabled(true);
            getImageView().setOnTouchListener(null);
            getImageView().setOnClickListener(getDefaultClickListener());
            getImageView().setDoubleTapListener(getDefaultDoubleClickListener());
            getImageView().setOnTwoFingerTripleTapListener(getDefaultTwoFingerTripleTapListener());
        }
    }

    /**
     * Restarts two-finger tap tracking from the given time, clearing the separate-touch flag and
     * the tap count.
     */
    private void reset(long time) {
        mFirstDownTime = time;
        mSeparateTouches = false;
        mTwoFingerTapCount = 0;
    }

    /**
     * Always returns true, so while it is the image view's touch listener the image view's own
     * touch handling never runs; secondary-pointer down and up events match no branch and are
     * consumed without effect.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mTagEditingEnabled && view == getImageView() && motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            if (mIsTouchDown && mSelectedTag != null) {
                // Move the tag
                positionTag(mSelectedTag, motionEvent);
            }
        } else if (mTagEditingEnabled && view == getImageView() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            mIsTouchDown = true;
            hitTest(motionEvent);
        } else if (view == getImageView() && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Cleared on every ACTION_UP, even outside editing mode, so a drag can't carry over to
            // the next gesture.
            mIsTouchDown = false;
            if (getImageView() != null && getImageView().getDrawable() != null && mTagEditingEnabled && mTaggingListener != null) {
                // Tapping a tag selects it and reports nothing. A tap on empty space while a tag
                // is selected only deselects, because mSelectionCleared is then true. The next
                // empty tap reports a spot.
                if (mSelectedTag == null && !mSelectionCleared) {
                    // Only spot if we didn't just unselect a tag
                    Point position = normalize(rawToLocal(motionEvent));
                    mTaggingListener.onSpot(position);
                }
            } else if (mOnClickListener != null) {
                mOnClickListener.onClick(this);
            }
        }
        return true;
    }

    /**
     * Position the tag tracking the user's finger on the image
     */
    private void positionTag(Tag tag, MotionEvent motionEvent) {
        // Drag tag with touch
        Point drawableSize = new Point(getWidth(), getHeight());
        // Tag size is read from its current layout, so a tag must be measured before it can be
        // dragged.
        Point tagSize = new Point(tag.getWidth(), tag.getHeight());

        // Determine and set new tag position
        Point position = rawToLocal(motionEvent);
        // Integer halves center the tag on the finger, rounding toward zero for odd sizes.
        position.x -= tagSize.x / 2; // Center on finger X
        position.y -= tagSize.y / 2; // Center on finger Y

        // Only if we're moving on the image will we set the position
        if (position.x >= 0 && position.x <= drawableSize.x - tagSize.x && position.y >= 0 && position.y < drawableSize.y - tagSize.y) {
            // The new position is stored first because getTagLayoutParams builds the margins from
            // it. For example, in a 1080 by 1080 view a 200 by 60 tag under a finger at (50, 500)
            // gives x = -50, so the tag stays where it was.
            tag.setPosition(position);
            tag.setLayoutParams(getTagLayoutParams(tag));
            tag.requestLayout();
        }
    }

    /**
     * Selects the Tag that the motion event hits, or clears the selection if no tag was hit
     *
     * @param motionEvent
     */
    private void hitTest(MotionEvent motionEvent) {
        // Tags are checked in container child order and the first whose hit rect contains the
        // point is selected; if none does, null is passed and the selection is cleared.
        Tag selectedTag = null;
        List<Tag> tags = getTags();
        Rect hitRect = new Rect();
        Point position;

        position = rawToLocal(motionEvent);

        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            tag.getHitRect(hitRect);

            if ((position.x >= hitRect.left && position.x <= hitRect.right) && (position.y >= hitRect.top && position.y <= hitRect.bottom)) {
                selectedTag = tag;
                break;
            }
        }

        select(selectedTag);
    }

    /**
     * Selects or unselects the given tag. The previous tag will be unselected if it exists
     *
     * @param tag Tag to select or null to unselect a tag
     */
    private void select(Tag tag) {
        // Every tag is recolored and invalidated, so at most one tag shows the selected color
        // afterwards.
        List<Tag> tags = getTags();
        for (int i = 0; i < tags.size(); i++) {
            Tag t = tags.get(i);
            if (tag != null && tag == t) {
                t.setTagSelected(true);
            } else {
                t.setTagSelected(false);
            }
            t.invalidate();
        }

        // Computed before mSelectedTag is replaced. Example: A selected, then select(null) gives
        // true; nothing selected, then select(null) gives false.
        mSelectionCleared = mSelectedTag != null && tag == null;
        mSelectedTag = tag;
    }

    /**
     * Converts screen coordinates to the image view's local pixels by subtracting its screen
     * location, truncating toward zero; returns null when there is no image view.
     */
    Point rawToLocal(MotionEvent motionEvent) {
        Point result = null;
        int[] childLocation = new int[2];
        if (getImageView() != null) {

            getImageView().getLocationOnScreen(childLocation);

            float x = motionEvent.getRawX() - childLocation[0];
            float y = motionEvent.getRawY() - childLocation[1];

            result = new Point((int) x, (int) y);
        }

        return result;
    }

    public void setListener(TaggingListener listener) {
        mTaggingListener = listener;
    }

    public Bitmap getCroppedBitmap() {
        return getImageView() != null
                ? getImageView().getCroppedBitmap()
                : null;
    }

    /**
     * The default tap wrappers read these stored listeners at gesture time, so they can be changed
     * at any point.
     */
    public void setOnSingleTapListener(OnSingleTapListener listener) {
        mOnSingleTapListener = listener;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        mOnDoubleTapListener = listener;
    }

    public void setOnTwoFingerTripleTapListener(TwoFingerTripleTapListener listener) {
        mOnTwoFingerTripleTapListener = listener;
    }

    /**
     * super is not called, so the framework never holds this listener and does not mark the view
     * clickable; clicks reach it only through onTouch and the default image click wrapper.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * The flag stays set for the life of the view; the single-tap listener is installed now if a
     * video view exists and again by setTagEditing(false).
     */
    public void tapToControlVideo() {
        mTapToControlVideo = true;

        if (getVideoView() != null) {
            getVideoView().setSingleTapListener(getDefaultSingleTapListener());
        }
    }

    public void setupGestures(Context context) {
        if (getImageView() != null) {
            getImageView().setupGestures(context);
        }
    }

    public ForumThread getForumThread() {
        return mForumThread;
    }

    public void setForumThread(ForumThread forumThread) {
        mForumThread = forumThread;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * With clearListeners set, the tagging, double-tap, triple-tap and click listeners are
     * dropped, but the single-tap listener is kept.
     */
    public void destroy(boolean clearListeners) {
        if (clearListeners) {
            mTaggingListener = null;
            mOnDoubleTapListener = null;
            mOnTwoFingerTripleTapListener = null;
            mOnClickListener = null;
        }

        if (mSelectedTag != null) {
            mSelectedTag.clearTag();
            mSelectedTag = null;
        }

        if (getImageView() != null) {
            if (getImageView().getDrawable() != null) {
                // Detaches the drawable's callback, so the drawable no longer holds a reference to
                // the image view.
                getImageView().getDrawable().setCallback(null);
            }
            getImageView().destroy(clearListeners);
        }

        if (getVideoView() != null) {
            getVideoView().destroy();
        }

        if (getVideoControls() != null) {
            getVideoControls().destroy();
        }
    }

    /**
     * An inner class, so each tag reads the outer mTagEditingEnabled and reports deletion through
     * onDeleteClicked. mPosition is the tag's top-left in pixels, applied as container margins.
     */
    public class Tag extends LinearLayout {
        private Point mPosition;
        private Point mImageSize;

        private TextView mLabelTextView;
        private ImageView mDeleteImageView;
        private ImageView mUserPhoto;

        /**
         * Created through the outer newTag methods; the tag is not shown until passed to tag().
         */
        Tag(Context context, String label, String profileImageUrl, Point position, Point imageSize) {
            super(context);

            mPosition = position;
            mImageSize = imageSize;
            initialize(context, label, profileImageUrl);
        }

        private void initialize(Context context, String label, String profileImageUrl) {
            LayoutInflater layoutInflater;
            View view;

            layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates with attachToRoot true, so the returned view is this Tag and the child
            // views are looked up inside it.
            view = layoutInflater.inflate(R.layout.view_social_image_tag, this, true);

            this.setOrientation(LinearLayout.VERTICAL);

            mDeleteImageView = (ImageView) view.findViewById(R.id.delete_tag);
            mUserPhoto = (ImageView) view.findViewById(R.id.view_tag_profile_image);
            mLabelTextView = (TextView) view.findViewById(R.id.text_tag);
            mLabelTextView.setText(label);

            // Checked only at construction; enableDelete changes the button afterwards.
            if (!mTagEditingEnabled) {
                mDeleteImageView.setVisibility(View.GONE);
            }

            // Without a URL the default picture is loaded directly; with one, it is the
            // placeholder until the remote image arrives.
            if (profileImageUrl != null) {
                CloudManager.getImageLoader()
                        .load(profileImageUrl)
                        .placeholder(R.drawable.default_profile_pic_small)
                        .into(mUserPhoto);
            } else {
                CloudManager.getImageLoader()
                        .load(R.drawable.default_profile_pic_small)
                        .into(mUserPhoto);
            }
            mUserPhoto.setVisibility(VISIBLE);

            // Register click listener
            mDeleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The editing flag is checked again at click time, so a visible delete button
                    // does nothing once editing is off.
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

        public void enableDelete(boolean enable) {
            mDeleteImageView.setVisibility(enable ? VISIBLE : GONE);
        }

        /**
         * A selected tag's label uses the app's primary color; an unselected one is white.
         */
        void setTagSelected(boolean selected) {
            if (selected) {
                mLabelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
            } else {
                mLabelTextView.setTextColor(Color.WHITE);
            }
        }

        void setPosition(Point position) {
            mPosition = position;
        }

        @Override
        public String toString() {
            String result = null;

            result = this.getLabel() + " (" + mPosition.x + ", " + mPosition.y + ")";

            return result;
        }

        /**
         * Drops the child views, position and size; afterwards the Tag must not be laid out or
         * printed, since getTagLayoutParams and toString read mPosition.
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

    /**
     * The listener is called straight away, while with a Media present the actual removal finishes
     * later in untag's callback.
     */
    public void onDeleteClicked(Tag tag) {
        untag(tag);
        if (mTaggingListener != null) {
            mTaggingListener.onUntag(tag);
        }
    }

    /**
     * Instantiates new tag but does not place it in the image.
     *
     * @param label           The name of the tagged person
     * @param profileImageUrl URL of the tagged person's profile picture, or null for the default picture
     * @param position        tag position for display
     * @param imageSize       size of the image the tag is attached to
     * @return A newly created Tag
     */
    public Tag newTag(String label, String profileImageUrl, Point position, Point imageSize) {
        return new Tag(getContext(), label, profileImageUrl, position, imageSize);
    }

    /**
     * Adds the tag to the image container.
     */
    public void tag(Tag tag) {
        // Null is skipped, so newTag(MediaTags, int) results can be passed in directly.
        if (tag != null) {
            getImageContainer().addView(tag, getTagLayoutParams(tag));
        }
    }

    /**
     * With a Media, removal happens only once the tags are fetched, and only for views whose tag
     * object is a ParseUser; the Tag's stored entry is deleted by user.
     */
    public void untag(final Tag tag) {
        // A post being created has no Media yet: its tags are only these views.
        if (mMedia == null) {
            getImageContainer().removeView(tag);
            return;
        }
        mMedia.getTags(new FunctionCallback<MediaTags>() {

            @Override
            public void done(MediaTags object, ParseException e) {
                if (tag.getTag() instanceof ParseUser) {
                    ParseUser user = (ParseUser) tag.getTag();
                    object.deleteTagByUser(user);

                    getImageContainer().removeView(tag);
                    // All tag views are then dropped and showTags fetches the tags again,
                    // rebuilding the views from what it returns.
                    untagAll();
                    showTags();
                }
            }
        });
    }

    /**
     * Removes all tags from the image container.
     */
    public void untagAll() {
        // getTags returns a new list, so removing children while looping over it does not shift
        // the indices being read.
        List<Tag> tags = getTags();

        for (int i = 0; i < tags.size(); i++) {
            getImageContainer().removeView(tags.get(i));
        }
    }

    /**
     * Returns the tags from the image container.
     */
    public List<Tag> getTags() {
        List<Tag> tags = new ArrayList<Tag>();

        // Only Tag children are collected; any other children of the container are left out.
        for (int i = 0; i < getImageContainer().getChildCount(); i++) {
            if (getImageContainer().getChildAt(i) instanceof Tag) {
                tags.add((Tag) getImageContainer().getChildAt(i));
            }
        }

        return tags;
    }

    /**
     * Wrap-content RelativeLayout params whose left and top margins place the tag at its stored
     * pixel position.
     */
    RelativeLayout.LayoutParams getTagLayoutParams(Tag tag) {
        RelativeLayout.LayoutParams result = null;

        result = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        result.leftMargin = tag.getPosition().x;
        result.topMargin = tag.getPosition().y;

        return result;
    }

    /**
     * Scales a point by display size over image size on each axis; for example a 2000 by 1000
     * image in a 1000 by 500 view maps (400, 200) to (200, 100).
     */
    private Point imageToDisplay(Point imagePosition, Point imageSize) {
        float ratioX;
        float ratioY;
        float displayX;
        float displayY;

        Point displaySize = new Point(getWidth(), getHeight());

        ratioX = (float) displaySize.x / (float) imageSize.x;

        ratioY = (float) displaySize.y / (float) imageSize.y;

        displayX = imagePosition.x * ratioX;
        displayY = imagePosition.y * ratioY;

        return new Point((int) displayX, (int) displayY);
    }

    /**
     * The image size is Media.PHOTO_SIZE_FILE when low-res images are configured, otherwise the
     * drawable's intrinsic size, which needs a drawable to be set. Example: a 2160-wide drawable
     * in a 1080-wide view maps x = 100 to 200.
     */
    private Point displayToImage(Point displayPosition) {
        float ratioX;
        float ratioY;
        float imageX;
        float imageY;

        Point displaySize = new Point(getWidth(), getHeight());
        Point imageSize;
        Drawable drawable = getImageView().getDrawable();

        if (Configuration.showLowResImages()) {
            imageSize = Media.PHOTO_SIZE_FILE;
        } else {
            imageSize = new Point(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        ratioX = (float) imageSize.x / (float) displaySize.x;
        ratioY = (float) imageSize.y / (float) displaySize.y;

        imageX = displayPosition.x * ratioX;
        imageY = displayPosition.y * ratioY;

        return new Point((int) imageX, (int) imageY);
    }

    /**
     * Keeps a 100 by 32 dp box at the point inside the view. At density 3 this is 300 by 96 px, so
     * in a 1080 by 1080 view a tap at (900, 50) becomes (780, 50).
     */
    private Point normalize(Point point) {
        float x = point.x;
        float y = point.y;
        float width;
        float height;
        Resources resources = getResources();

        // applyDimension converts the dp sizes to pixels using the display density.
        width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                100,
                resources.getDisplayMetrics());

        height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                32,
                resources.getDisplayMetrics());

        // Adjust for width
        if (x + width > getWidth()) {
            x = getWidth() - width;
        } else if (x < 0) {
            x = 0;
        }

        // Adjust for height
        if (y + height > getHeight()) {
            y = getHeight() - height;
        } else if (y < 0) {
            y = 0;
        }

        return new Point((int) x, (int) y);
    }

}
