/*
 * Models one shared photo or video post stored as a Parse object, with typed accessors over its
 * columns, upload builders and a nested tag list. newPhotoMedia and newVideoMedia turn a local
 * file into JPEG renditions and ParseFiles on a new unsaved Media; saving it is left to the
 * caller. Like, unlike and sync update local counters at once, call cloud functions, and report
 * back through a listener held by weak reference, so setListener must run before any of them. Tags
 * are read from the tags column into a MediaTags, whose users are fetched by id in one cloud call
 * and cached on the Media.
 */
package com.quaratec.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.optics.FileUtils;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.widget.HomeFeedViewHolder;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//parse classes
@ParseClassName("Media")
public class Media extends ParseObject {

    /**
     * Default JPEG quality for video thumbnails. The photo writers use the same number.
     */
    private static final int COMPRESSION_QUALITY = 60;
    /**
     * Pixel sizes of the four photo renditions built by newPhotoMedia; the highres and thumbnail
     * sizes also bound the sampled decode of the source file.
     */
    public static final Point PHOTO_SIZE_HIGHRES = new Point(1080, 1080);
    public static final Point PHOTO_SIZE_FILE = new Point(640, 640);
    public static final Point PHOTO_SIZE_MEDIUM = new Point(320, 320);
    public static final Point PHOTO_SIZE_THUMBNAIL = new Point(150, 150);
    // field names
    public static final String KEY_HIGHRES = "highres";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_FILE = "file";
    public static final String KEY_MEDIUM = "medium";
    /**
     * Values stored in the type column; like() compares against TYPE_VIDEO to choose the analytics
     * label.
     */
    public static final String TYPE_PHOTO = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String KEY_CREATED_AT = "createdAt";
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_TYPE = "type";
    public static final String KEY_FROM_USER = "fromUser";
    public static final String KEY_TO_USER = "toUser";
    public static final String KEY_TOTAL_COMMENTS = "totalComments";
    public static final String KEY_TOTAL_LIKES = "totalLikes";
    public static final String KEY_TAGGED_USERS = "taggedUsers";
    public static final String KEY_HASHTAGS = "hashtags";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_LOCALITY = "locality";
    public static final String KEY_TRACKS = "tracks";
    public static final String KEY_TAGS = "tags";
    public static final String CLASS_NAME = Media.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    /**
     * Ids passed as the id argument of Listener.onActionCompleted; in this class only sync, like
     * and unlike send one.
     */
    public static final int ACTION_SYNC = 1;
    public static final int ACTION_LIKE = 2;
    public static final int ACTION_UNLIKE = 3;
    public static final int ACTION_COMMENT = 4;
    public static final int ACTION_UNCOMMENT = 5;
    public static final int LIKE_STATUS_NO = 0;
    public static final int LIKE_STATUS_YES = 1;
    static final String TAG = "Media";
    //shared cache that keeps local comment count increments per media
    private static final MediaCache mCache = new MediaCache(100);
    /**
     * Local flag only, never read from the server here; like() and unlike() set it before their
     * cloud call returns.
     */
    public boolean mCurrentUserLikeMedia = false;
    private Source source;
    /**
     * Weak so a Media never keeps its listener alive; once the listener is collected, completions
     * are dropped.
     */
    private WeakReference<Listener> mListener;
    private boolean mIsBusy = false;
    private boolean mInEditingMode = false;
    /**
     * Plain Java field, not put into the Parse object, so it is not saved and exists only on this
     * instance.
     */
    private Source mSource = null;
    /**
     * Cached tag list, filled by getTags or the first createNewTags call; later tag reads answer
     * from it without any server call.
     */
    private MediaTags mMediaTags;

    /**
     * -1 means the count has not yet been read from the totalLikes column; getTotalLikes fills it
     * on first use.
     */
    private int mLikeCount = -1;

    public Media() {
        super();
    }

    public Media(String type) {
        super();
        setType(type);
    }

    /**
     * Whether the media object is in editing mode
     */
    public boolean isInEditingMode() {
        return mInEditingMode;
    }

    public void setInEditingMode(boolean inEditingMode) {
        mInEditingMode = inEditingMode;
    }

    /**
     * Drops what the shared static cache holds for this media, which feeds the comment increment
     * added in getTotalComments.
     */
    public void invalidateCache() {
        Dlog.v(CLASS_NAME + ".invalidateCache()", "invalidateCache", DEBUG_METHOD_CALLS);
        mCache.clear(this);
    }

    public boolean getLikeStatus() {
        return mCurrentUserLikeMedia;
    }
    public void setLikeStatus(boolean like) {
        mCurrentUserLikeMedia = like;
    }

    /**
     * Reads totalLikes once and then serves the local count, so optimistic changes from like() and
     * unlike() show without reloading.
     */
    public int getTotalLikes() {
        if (mLikeCount == -1) {
            mLikeCount = getInt(KEY_TOTAL_LIKES);
        }
        return mLikeCount;
    }

    /**
     * Answers the tag count from the cache when tags are loaded; otherwise loads them through
     * getTags and reports -1 with the error on failure. A media with no tags fails here on first
     * call, since getUsers reports an error for an empty list.
     */
    public void getTagCount(@NonNull final FunctionCallback<Integer> callback) {
        if (mMediaTags != null) {
            callback.done(mMediaTags.size(), null);
        }
        else {
            getTags(new FunctionCallback<MediaTags>() {
                @Override
                public void done(MediaTags object, ParseException e) {
                    if (e == null) {
                        callback.done(object.size(), null);
                    }
                    else {
                        callback.done(-1, e);
                    }
                }
            });
        }
    }

    /**
     * Builds a MediaTags from the raw tags column, or an empty one when the column is missing,
     * then fetches the tagged users before calling back.
     */
    public void getTags(@NonNull final FunctionCallback<MediaTags> callback) {
        if (mMediaTags != null) {
            callback.done(mMediaTags, null);
            return;
        }
        Object tags = get(KEY_TAGS);
        final MediaTags loadedTags;
        if (tags != null) {
            loadedTags = new MediaTags((List<HashMap<String, Object>>) tags);
        }
        else {
            loadedTags = new MediaTags(null);
        }
        // The tag list is cached whatever the outcome, so after a failed user fetch the next call
        // returns the cached tags with no error.
        loadedTags.getUsers(new FunctionCallback<HashMap<String, User>>() {
            public void done(HashMap<String, User> object, ParseException e) {
                mMediaTags = loadedTags;
                callback.done(loadedTags, e);
            }
        });
    }

    /**
     * Adds or replaces the tag for this user id at coords, normalised by width, and writes both
     * the tags and taggedUsers columns without saving.
     */
    public void createNewTags(String userId, Point coords, int width) {
       if (mMediaTags == null) {
           mMediaTags = new MediaTags(null);
       }
       mMediaTags.createNewTag(userId, coords, width);
       put(KEY_TAGS, mMediaTags.mTagData);
       mMediaTags.saveTagUsers();
    }

    /**
     * Same as the id overload, but also appends the User to the tag user list so getUser can
     * resolve it without a fetch.
     */
    public void createNewTags(User user, Point coords, int width) {
        if (mMediaTags == null) {
            mMediaTags = new MediaTags(null);
        }
        mMediaTags.createNewTag(user, coords, width);
        put(KEY_TAGS, mMediaTags.mTagData);
        mMediaTags.saveTagUsers();
    }

    public List<String> getHashtags() {
        return getList(KEY_HASHTAGS);
    }

    /**
     * Optimistic like: the flag and count change before the cloud call, and only the count is
     * rolled back if the call fails.
     */
    public void like() {
        if ((getType()).equals(TYPE_VIDEO)) {
            GoogleAnalyticsUtils.trackThisEvent(TAG, "Like", "Video");
        } else {
            GoogleAnalyticsUtils.trackThisEvent(TAG, "Like", "Photo");
        }
        mCurrentUserLikeMedia = true;
        mLikeCount++;

        // Listener is notified in both outcomes; the exception is null on success.
        setLikeStatus(true, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e != null) {
                    //revert
                    mLikeCount--;
                    e.printStackTrace();
                }
                notifyActionCompleted(Media.ACTION_LIKE, e);
            }
        });
    }

    /**
     * Optimistic unlike, mirroring like(): decrement now, add back one if the cloud call fails.
     */
    public void unlike() {
        mCurrentUserLikeMedia = false;
        mLikeCount--;

        setLikeStatus(false, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e != null) {
                    //revert
                    mLikeCount++;
                    e.printStackTrace();
                }
                notifyActionCompleted(Media.ACTION_UNLIKE, e);
            }
        });
    }

    /**
     * Sends one likeMedia request; the unlike parameter carries the inverse of like, so one cloud
     * function serves both directions.
     */
    private void setLikeStatus(boolean like, final FunctionCallback<Object> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("mediaId", getObjectId());
        params.put("unlike", !like);
        if (like) {
            // The owner id is sent only when liking, which needs fromUser to be present on the
            // object.
            params.put("mediaOwnerId", getFromUser().getObjectId());
        }

        ParseCloud.callFunctionInBackground("likeMedia", params, callback);
    }

    /**
     * Pure local notification with a null exception; nothing is fetched or saved.
     */
    public void sync() {
        notifyActionCompleted(ACTION_SYNC);
    }

    /**
     * Passes the raw result of getLikersOfMedia straight through; a null callback is allowed and
     * the result is then dropped.
     */
    public void getMediaLikes(final FunctionCallback<Object> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("mediaId", getObjectId());

        ParseCloud.callFunctionInBackground("getLikersOfMedia", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (callback != null) {
                    callback.done(object, e);
                }
            }
        });
    }

    /**
     * Both overloads read the listener through the weak reference from setListener and skip the
     * call if it has been collected.
     */
    private void notifyActionCompleted(int action) {
        if (mListener.get() != null) {
            mListener.get().onActionCompleted(this, action, null);
        }
    }

    private void notifyActionCompleted(int action, Exception exception) {
        if (mListener.get() != null) {
            mListener.get().onActionCompleted(this, action, exception);
        }
    }

    public void setType(String type) {
        put(KEY_TYPE, type);
    }
    public String getType() {
        return getString(KEY_TYPE);
    }

    public void setCaption(String caption) {
        put(KEY_CAPTION, caption);
    }
    public String getCaption() {
        return getString(KEY_CAPTION);
    }

    public void setFromUser(ParseUser fromUser) {
        put(KEY_FROM_USER, fromUser);
    }
    public ParseUser getFromUser() {
        return getParseUser(KEY_FROM_USER);
    }

    public void setHiRes(ParseFile hiresFile) {
        put(KEY_HIGHRES, hiresFile);
    }
    public ParseFile getHiRes() {
        return getParseFile(KEY_HIGHRES);
    }

    public void setFile(ParseFile file) {
        put(KEY_FILE, file);
    }

    public ParseFile getFile() {
        return getParseFile(KEY_FILE);
    }


    public void setMedium(ParseFile file) {
        put(KEY_MEDIUM, file);
    }

    public ParseFile getMedium() {
        return getParseFile(KEY_MEDIUM);
    }


    public void setThumbnail(ParseFile file) {
        put(KEY_THUMBNAIL, file);
    }
    public ParseFile getThumbnail() {
        return getParseFile(KEY_THUMBNAIL);
    }

    /**
     * Server count from the totalComments column plus the local increment kept in the shared
     * static cache for this media.
     */
    public int getTotalComments() {
        return getInt(KEY_TOTAL_COMMENTS) + mCache.getCommentIncrement(this);
    }

    /**
     * Stores only latitude and longitude as a geo point; altitude, accuracy and time are dropped.
     */
    public void setLocation(Location location) {
        put(KEY_LOCATION, new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
    }

    public void setLocality(String locality) {
        put(KEY_LOCALITY, locality);
    }

    public String getLocality() {
        return getString(KEY_LOCALITY);
    }

    /**
     * Compares object ids, so it needs a signed-in user and a loaded fromUser pointer.
     */
    public boolean currentUserIsCreator() {
        return (ParseUser.getCurrentUser().getObjectId().equals(getFromUser().getObjectId()));
    }

    /**
     * Delegates to CloudManager and forwards only the error; a null callback is allowed.
     */
    public void report(final ReportCallback callback) {
        CloudManager.invokeReport(this, new FunctionCallback<Object>() {
            public void done(Object object, ParseException exception) {
                if (callback != null) {
                    callback.done(exception);
                }
            }
        });
    }

    /**
     * Fetches one Media by object id in the background; the callback gets the result and the
     * error, and may be null.
     */
    public static void getById(String mediaId, final GetCallback<Media> getCallback) {
        Dlog.v(CLASS_NAME + ".getById()", "getById: " + mediaId, DEBUG_METHOD_CALLS);
        ParseQuery<Media> query = ParseQuery.getQuery(Media.class);
        // Including fromUser fetches the creator with the media, so getFromUser can be read
        // without a second query.
        query.include(KEY_FROM_USER);
        query.getInBackground(mediaId, new GetCallback<Media>() {

            @Override
            public void done(Media object, ParseException e) {
                if (e == null) {
                    Dlog.v(CLASS_NAME + ".getById()", "getById::GetCallback.done: OK", DEBUG_METHOD_CALLS);
                }
                else {
                    Dlog.e(CLASS_NAME + ".getById()", "getById::GetCallback.done: " + e.getMessage(), DEBUG_METHOD_CALLS);
                }
                if (getCallback != null) {
                    getCallback.done(object, e);
                }
            }
        });
    }

    /**
     * Must be called before like, unlike or sync, because notification reads mListener directly.
     */
    public void setListener(Listener listener) {
        mListener = new WeakReference<Listener>(listener);
    }

    @Override
    public String toString() {
        return "Media(" + getObjectId() + ")";
    }

    /**
     * Writes four JPEG renditions of the photo at path into the app's external files folder and
     * attaches them as ParseFiles to a new unsaved photo Media. File names hold only the user id
     * and a size letter, so each call overwrites that user's previous renditions.
     */
    public static Media newPhotoMedia(Context context,
                                      String caption,
                                      String path,
                                      Location location,
                                      String locality) throws IOException
    {
        Dlog.v(CLASS_NAME + ".newPhotoMedia()", "newPhotoMedia: " + path, DEBUG_METHOD_CALLS);

        ParseFile highresFile;
        ParseFile file;
        ParseFile medium;
        ParseFile thumbnail;

        ParseUser currentUser = ParseUser.getCurrentUser();
        // Object id, not username, goes into the file names; with no signed-in user the name uses
        // "unknown" and fromUser is set to null.
        String username = "unknown";
        if(currentUser!=null)
        {
            username = currentUser.getObjectId();
        }

        Media media = new Media(Media.TYPE_PHOTO);

        // One sampled decode bounded by 1080x1080 feeds the highres, file and medium renditions;
        // the highres file is written at the decoded size.
        Bitmap bitmap = FileUtils.decodeSampledBitmapFromFile(path, PHOTO_SIZE_HIGHRES.x, PHOTO_SIZE_HIGHRES.y);

        File highresPhotoFile = createResizedPhotoFile(context, bitmap, "photo-android-xl-" + username + ".jpg", PHOTO_SIZE_HIGHRES.x, PHOTO_SIZE_HIGHRES.y);
        highresFile = new ParseFile(highresPhotoFile);

        // createScaledBitmap stretches to exactly 640x640 and 320x320, so a non-square photo loses
        // its aspect ratio in these two renditions.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, PHOTO_SIZE_FILE.x, PHOTO_SIZE_FILE.y , false);
        File photoFile = createResizedPhotoFile(context, scaledBitmap, "photo-android-l-" + username + ".jpg", PHOTO_SIZE_FILE.x, PHOTO_SIZE_FILE.y);
        file = new ParseFile(photoFile);

        scaledBitmap = Bitmap.createScaledBitmap(bitmap, PHOTO_SIZE_MEDIUM.x, PHOTO_SIZE_MEDIUM.y, false);
        // Medium is written at quality 100 and the thumbnail at 70, against 60 for the larger two.
        File photoMedium = createResizedPhotoFile(context, scaledBitmap, "photo-android-m-" + username + ".jpg", PHOTO_SIZE_MEDIUM.x, PHOTO_SIZE_MEDIUM.y, 100);
        medium = new ParseFile(photoMedium);

        File photoThumbnail;
        // The thumbnail is decoded again from the file, bounded by 150x150, and written at that
        // decoded size without exact scaling.
        bitmap = FileUtils.decodeSampledBitmapFromFile(path, PHOTO_SIZE_THUMBNAIL.x, PHOTO_SIZE_THUMBNAIL.y);
        photoThumbnail = createResizedPhotoFile(context, bitmap, "photo-android-t-" + username + ".jpg", PHOTO_SIZE_THUMBNAIL.x, PHOTO_SIZE_THUMBNAIL.y, 70);
        thumbnail = new ParseFile(photoThumbnail);

        media.setFromUser(currentUser);
        media.setHiRes(highresFile);
        media.setFile(file);
        media.setMedium(medium);
        media.setThumbnail(thumbnail);
        if (caption != null) {
            media.setCaption(caption);
        }
        if (location != null) {
            media.setLocation(location);
        }
        if (locality != null) {
            media.setLocality(locality);
        }

        return media;
    }

    /**
     * Builds an unsaved video Media, or returns null when no user is signed in. Thumbnails come
     * from the cropped file when one exists, while the uploaded video file always comes from the
     * original path.
     */
    public static Media newVideoMedia(Context context,
                                      String caption,
                                      MediaItem mediaItem,
                                      Location location,
                                      String locality) throws IOException
    {
        Media media = new Media(TYPE_VIDEO);
        ParseFile file;
        ParseFile medium;
        ParseFile thumbnail;

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            media.setFromUser(currentUser);

            // The chosen path is also kept as an in-memory Source with no rotation and selfie
            // false.
            String path = (mediaItem.getPathCropped(context) != null) ? mediaItem.getPathCropped(context) : mediaItem.getPathOrigin(context);
            media.setSource(new Source(path));
            Dlog.v(CLASS_NAME + ".newVideoMedia()", "newVideoMedia: " + path, DEBUG_METHOD_CALLS);

            // Full-screen frame becomes the medium image and mini frame the thumbnail; each is
            // left unset when no frame can be extracted.
            File videoMedium = getVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

            if(videoMedium != null){
                medium = new ParseFile(videoMedium);
                media.setMedium(medium);
            }

            File videoThumbnail = getVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);

            if (videoThumbnail != null) {
                thumbnail = new ParseFile(videoThumbnail);
                media.setThumbnail(thumbnail);
            }

            Dlog.v(CLASS_NAME + ".newVideoMedia()", "newVideoMedia File path: " + mediaItem.getPathOrigin(context), DEBUG_METHOD_CALLS);
            file = new ParseFile(new File(mediaItem.getPathOrigin(context)));
            media.setFile(file);

            if (caption != null) {
                media.setCaption(caption);
            }
            if (location != null) {
                media.setLocation(location);
            }
            if (locality != null) {
                media.setLocality(locality);
            }
        }
        else {
            media = null;
        }

        return media;
    }

    /**
     * Builds a video file name from the username, falling back to "unknown" when there is no user
     * or the username is empty.
     */
    private static String getVideoMediaName() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        String username = "unknown";
        if (currentUser != null && !TextUtils.isEmpty(currentUser.getUsername())) {
            username = currentUser.getUsername();
        }
        return "video-android-" + username + ".mp4";
    }

    /**
     * Extracts a frame of the given kind and writes it as a JPEG at quality 60 beside the video.
     * Returns null and creates no file when no frame can be extracted.
     */
    @Nullable
    private static File getVideoThumbnail(String videoPath, int mediaStoreVideoThumbnailKind) throws IOException {
        Bitmap bitmapThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, mediaStoreVideoThumbnailKind);
        // The JPEG is compressed into memory first and then written to the file in one write.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        File videoThumb = new File(videoPath);
        // The jpg is written beside the video under the same name with ".mp4" dropped and the
        // thumbnail kind and ".jpg" appended, so each kind gets its own file in the same folder.
        File videoThumbnail = new File(videoThumb.getParent(), videoThumb.getName().replace(".mp4", "") + "-" + mediaStoreVideoThumbnailKind + ".jpg");
        if (bitmapThumbnail != null) {
            FileOutputStream fout = new FileOutputStream(videoThumbnail);
            bitmapThumbnail.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, byteStream);
            fout.write(byteStream.toByteArray());
            fout.flush();
            fout.close();
            bitmapThumbnail.recycle();
        }
        else {
            videoThumbnail = null;
        }

        return videoThumbnail;
    }

    /**
     * Decodes the file with sampling bounded by width and height, then writes the result at
     * quality 60 at its decoded size. Throws IOException when the file cannot be decoded, and
     * recycles the bitmap, so only the File is returned.
     */
    public static File createResizedPhotoFile(Context context, String path, String photoName, int width, int height) throws IOException {
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: path = " + path + ", size = " + width + "x" + height, DEBUG_METHOD_CALLS);
        Bitmap bitmap = FileUtils.decodeSampledBitmapFromFile(path, width, height);
        if (bitmap == null) throw new IOException("Cannot decode " + path);
        // Folder is the app's external files subfolder named after the app name with spaces
        // replaced by underscores; an existing file of the same name is overwritten.
        File photoFile = new File(context.getExternalFilesDir(context.getString(R.string.app_name).replace(" ", "_")), photoName);
        FileOutputStream fout = new FileOutputStream(photoFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, fout);
        fout.flush();
        fout.close();
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: Bitmap dimensions = " + bitmap.getWidth() + "x" + bitmap.getHeight(), DEBUG_METHOD_CALLS);
        bitmap.recycle();

        return photoFile;
    }

    /**
     * Writes the given bitmap as it is at quality 60; width and height are only logged, and the
     * bitmap is not recycled, so the caller still owns it.
     */
    public static File createResizedPhotoFile(Context context, Bitmap bitmap, String photoName, int width, int height) throws IOException {
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: bitmap source, size = " + width + "x" + height, DEBUG_METHOD_CALLS);

        File photoFile = new File(context.getExternalFilesDir(context.getString(R.string.app_name).replace(" ", "_")), photoName);
        FileOutputStream fout = new FileOutputStream(photoFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, fout);
        fout.flush();
        fout.close();
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: Bitmap dimensions = " + bitmap.getWidth() + "x" + bitmap.getHeight(), DEBUG_METHOD_CALLS);

        return photoFile;
    }

    /**
     * Same as the previous overload with a caller-chosen JPEG quality, which bitmap.compress takes
     * in the 0 to 100 range.
     */
    public static File createResizedPhotoFile(Context context, Bitmap bitmap, String photoName, int width, int height, int compressionQuality) throws IOException {
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: bitmap source, size = " + width + "x" + height, DEBUG_METHOD_CALLS);

        File photoFile = new File(context.getExternalFilesDir(context.getString(R.string.app_name).replace(" ", "_")), photoName);
        FileOutputStream fout = new FileOutputStream(photoFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, fout);
        fout.flush();
        fout.close();
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: Bitmap dimensions = " + bitmap.getWidth() + "x" + bitmap.getHeight(), DEBUG_METHOD_CALLS);

        return photoFile;
    }

    /**
     * Overwrites the file at path in place with a copy scaled to exactly width by height, at
     * quality 60.
     */
    public static File resizePhotoFile(String path, int width, int height) throws IOException {
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: path = " + path + ", size = " + width + "x" + height, DEBUG_METHOD_CALLS);
        Bitmap bitmap = FileUtils.decodeSampledBitmapFromFile(path, width, height);
        // Exact scaling after the sampled decode, so the aspect ratio follows the requested size,
        // not the source.
        bitmap=Bitmap.createScaledBitmap(bitmap, width, height, false);
        File photoFile = new File(path);
        FileOutputStream fout = new FileOutputStream(photoFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, fout);
        fout.flush();
        fout.close();
        Dlog.v(CLASS_NAME + ".createResizedPhotoFile()", "createResizedPhotoFile: Bitmap dimensions = " + bitmap.getWidth() + "x" + bitmap.getHeight(), DEBUG_METHOD_CALLS);

        return photoFile;
    }

    public void setSource(Source source) {
        mSource = source;
    }

    public Source getSource() {
        return mSource;
    }

    /**
     * Inner class, so put and saveInBackground act on the enclosing Media. Each tag is a map of a
     * user id and a coords map holding x and y as fractions of the image width.
     */
    public class MediaTags {

        /**
         * Live tag maps and the fetched User objects; the user list is null until getUsers
         * succeeds or a User tag is added.
         */
        private List<HashMap<String, Object>> mTagData;
        private List<User> mUserList;
        /**
         * Shallow snapshots of the last loaded or saved state, restored by saveDeleteTags when a
         * save fails.
         */
        private List<HashMap<String, Object>> mOldTagData;
        private List<User> mOldUserList;

       final String TAG_USER_ID = "userId";
       final String TAG_COORDINATES = "coords"; // coordinates of a tag
       final String TAG_COORDINATES_LEFT_POINT = "x"; // x position relative to the image width
       final String TAG_COORDINATES_TOP_POINT = "y"; // y position relative to the image width

        /**
         * Keeps the given list as the live list and a shallow copy as the rollback snapshot; null
         * starts both empty.
         */
        public MediaTags(List<HashMap<String, Object>> tags) {
            if (tags != null) {
                mTagData = tags;
                mOldTagData = new ArrayList<>(tags);
            } else {
                mTagData = new ArrayList<HashMap<String, Object>>();
                mOldTagData = new ArrayList<HashMap<String, Object>>();
            }
        }

        //Delete tags from the user
        public void deleteTagByUser(ParseUser parseUser){
            // Removes only the first tag and the first user matching the user's object id; a null
            // user is ignored. Changes stay local until saveDeleteTags runs.
            if (parseUser != null)
            {
                String userId = parseUser.getObjectId();
                int i;
                for (i =0 ; i < mTagData.size(); i++) {
                    String userTagId = (String) mTagData.get(i).get(TAG_USER_ID);
                    if (userId.equals(userTagId)) {
                        mTagData.remove(i);
                        break;
                    }
                }
                if (mUserList != null) {
                    for (i = 0; i < mUserList.size(); i++) {
                        if (userId.equals(mUserList.get(i).getObjectId())) {
                            mUserList.remove(i);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Reads the stored x and y fractions of one tag and scales them into a Rect for display.
         */
        private Rect getRectFromTagCoords(int position, int tagSize, int imageWidth) {
            HashMap<String, Object> coordinates = (HashMap<String, Object>) mTagData.get(position).get(TAG_COORDINATES);
            double x = convertValueToDouble(coordinates.get(TAG_COORDINATES_LEFT_POINT));
            double y = convertValueToDouble(coordinates.get(TAG_COORDINATES_TOP_POINT));

            return new Rect((int) (tagSize * x), (int) (imageWidth * y) , tagSize, imageWidth);
        }

        /**
         * Accepts a Double, Integer or Float; anything else goes through its string form, which
         * covers the string fractions written by createNewTag, such as "0.25" giving 0.25.
         */
        private double convertValueToDouble(Object number) {
            double x;
            if (number instanceof Double) {
                x = ((Double) number).doubleValue();
            }
            else if (number instanceof Integer) {
                int y = ((Integer) number).intValue();
                x =  y;
            }
            else if (number instanceof Float) {
                float y = ((Float) number).floatValue();
                x = y;
            }
            else {
                x = Double.valueOf(number.toString());
            }

            return x;
        }

        /**
         * Matches the tag's user id against the fetched users; returns null when users are not
         * loaded, the position is past the end or no user matches.
         */
        public User getUser(int position) {
            if (mUserList != null && position < mTagData.size()) {
                String userId = (String) mTagData.get(position).get(TAG_USER_ID);
                for (int i = 0; i < mUserList.size(); i++) {
                    if (mUserList.get(i) != null)
                    {
                        if (userId.equals(mUserList.get(i).getObjectId())) {
                            return mUserList.get(i);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Returns null for a position past the last tag instead of reading it.
         */
        public Rect getTagRect(int position, int tagSize, int imageWidth) {
            if (position < mTagData.size()) {
                return getRectFromTagCoords(position, tagSize, imageWidth);
            }
            return null;
        }

        public int size() {
            return mTagData.size();
        }

        /**
         * Sends every tagged user id to the getUsersByIds cloud function in one call and keeps the
         * users list from the response.
         */
        private void getUsers(@NonNull final FunctionCallback<HashMap<String, User>> callback) {

            // An empty tag list is reported as an error with code -1 at once, with no server call.
            if (mTagData.size() == 0)
            {
                ParseException exception = new ParseException(-1, "Media has no tags");
                callback.done(null, exception);
            }
            else {
                HashMap<String, Object> params = new HashMap<String, Object>();

                List<String> userIds = new ArrayList<>();
                for (int i = 0; i < mTagData.size(); i++) {
                    userIds.add((String) mTagData.get(i).get(TAG_USER_ID));
                }
                params.put("userIds", userIds);

                ParseCloud.callFunctionInBackground("getUsersByIds", params, new FunctionCallback<HashMap<String, User>>() {
                    @Override
                    public void done(HashMap<String, User> object, ParseException e) {
                        if (e == null) {
                            if (object != null) {
                                // A response without a users entry leaves the user list null.
                                mUserList = (List) object.get("users");
                            }
                            else {
                                mUserList = new ArrayList<>();
                            }
                            // The snapshot is taken after each successful fetch so a later failed
                            // save restores these users.
                            mOldUserList = mUserList != null ? new ArrayList<User>(mUserList) : null;
                            callback.done(object, null);
                        }
                        else {
                            e.printStackTrace();
                            callback.done(null, e);
                        }
                    }
                });
            }
        }

        /**
         * Stores the tap point as fractions of the image width for both axes, replacing any tag
         * already held by the same user, so each user id has at most one tag here.
         */
        public void createNewTag(String userId, Point coords, int imageWidth) {
            int existingTagIndex = -1;
            for (int i = 0; i < mTagData.size(); i++) {
                if (mTagData.get(i).get(TAG_USER_ID).equals(userId)) {
                    existingTagIndex = i;
                    break;
                }
            }
            HashMap<String, Object> newTag = new HashMap<>();
            HashMap<String, String> newNorm = new HashMap<>();

            // Example: coords (270, 540) on a 1080-wide image give x = 0.25 and y = 0.5, stored as
            // the strings "0.25" and "0.5".
            double x = (double) coords.x / imageWidth;
            double y = (double) coords.y / imageWidth;
            newNorm.put(TAG_COORDINATES_LEFT_POINT, String.valueOf(x));
            newNorm.put(TAG_COORDINATES_TOP_POINT, String.valueOf(y));
            newTag.put(TAG_USER_ID, userId);
            newTag.put(TAG_COORDINATES, newNorm);

            if (existingTagIndex == -1) {
                mTagData.add(newTag);
            }
            else {
                mTagData.set(existingTagIndex, newTag);
            }
        }

        /**
         * Same tag rule as the id overload, keyed by the user's object id.
         */
        public void createNewTag(User user, Point coords, int imageWidth) {
            int existingTagIndex = -1;
            for (int i = 0; i < mTagData.size(); i++) {
                if (mTagData.get(i).get(TAG_USER_ID).equals(user.getObjectId())) {
                    existingTagIndex = i;
                    break;
                }
            }
            HashMap<String, Object> newTag = new HashMap<>();
            HashMap<String, String> newNorm = new HashMap<>();

            double x = (double) coords.x / imageWidth;
            double y = (double) coords.y / imageWidth;
            newNorm.put(TAG_COORDINATES_LEFT_POINT, String.valueOf(x));
            newNorm.put(TAG_COORDINATES_TOP_POINT, String.valueOf(y));
            newTag.put(TAG_USER_ID, user.getObjectId());
            newTag.put(TAG_COORDINATES, newNorm);

            if (existingTagIndex == -1) {
                mTagData.add(newTag);
            }
            else {
                mTagData.set(existingTagIndex, newTag);
            }

            // The User is appended whether or not its tag was new, so a re-placed tag leaves a
            // second copy in the user list.
            if (mUserList == null) {
                mUserList = new ArrayList<>();
            }
            mUserList.add(user);
        }

        /**
         * Writes tags and the derived taggedUsers id list, then saves the whole Media in the
         * background. On failure the local lists go back to the snapshots; on success the
         * snapshots move forward to the saved state.
         */
        public void saveDeleteTags() {
            put(KEY_TAGS, mTagData);

            if (mTagData != null) {
                List<String> taggedUsers = new ArrayList<>();
                for (int i = 0; i < mTagData.size(); i++) {
                    taggedUsers.add((String) mTagData.get(i).get(TAG_USER_ID));
                }
                put(KEY_TAGGED_USERS, taggedUsers);
            }

            // Save runs in the background, so the rollback or snapshot update happens after this
            // method returns.
            saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        mTagData = new ArrayList<>(mOldTagData);
                        mUserList = mOldUserList != null ? new ArrayList<User>(mOldUserList) : null;
                    } else {
                        mOldTagData = new ArrayList<>(mTagData);
                        mOldUserList = mUserList != null ? new ArrayList<User>(mUserList) : null;
                    }
                }
            });
        }

        /**
         * Writes tags and the derived taggedUsers id list onto the Media without saving; the
         * caller's later save persists them.
         */
        public void saveTagUsers() {
            put(KEY_TAGS, mTagData);
            if (mTagData != null) {
                List<String> taggedUsers = new ArrayList<>();
                for (int i = 0; i < mTagData.size(); i++) {
                    taggedUsers.add((String) mTagData.get(i).get(TAG_USER_ID));
                }
                put(KEY_TAGGED_USERS, taggedUsers);
            }
        }
    }

    /**
     * Local origin of a media item: the file path, a rotation and a selfie flag, held in memory
     * only.
     */
    public static class Source {
        public final String path;
        public final int rotation;
        public final boolean selfie;

        /**
         * Path-only form used by newVideoMedia; rotation defaults to 0 and selfie to false.
         */
        public Source(String path) {
            this.path = path;
            rotation = 0;
            selfie = false;
        }

        public Source(String path, int rotation, boolean selfie) {
            this.path = path;
            this.rotation = rotation;
            this.selfie = selfie;
        }

        public String getPath() {
            return path;
        }

        public int getRotation() {
            return rotation;
        }

        public boolean isSelfie() {
            return selfie;
        }
    }

    /**
     * Receives completions of sync, like and unlike with the action id and the failure, or null on
     * success.
     */
    public interface Listener {
        void onActionCompleted(Media media, int id, Exception exception);
    }

    /**
     * Gets the report outcome: null on success, otherwise the error from the cloud call.
     */
    public interface ReportCallback {
        void done(Exception exception);
    }

    /**
     * Variant of Listener that also carries the feed view holder showing the media.
     */
    public interface ViewHolderListener {
        void onActionCompleted(HomeFeedViewHolder holder, Media media, int id, Exception exception);
    }
}
