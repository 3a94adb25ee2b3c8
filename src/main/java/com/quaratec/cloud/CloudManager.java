/*
 * Wraps the app's cloud backend for UI and logic code. initialize registers the Parse subclasses,
 * starts Parse and builds a shared Picasso loader, and initializeSocial sets up Facebook, Twitter
 * and Fabric. Uploads run on a new thread that saves each media file synchronously while a
 * progress notification advances, then report through a SaveCallback. uploadPost chains that
 * upload with saving the Media record and a local broadcast. Most other methods build a parameter
 * map and call a named Parse cloud function in the background, forwarding the result to an
 * optional callback. The Date-based home feed path also copies each media's like status from
 * returned metadata onto the Media objects.
 */
package com.quaratec.cloud;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.VersionUtils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.facebook.FacebookSdk;
import com.parse.FunctionCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * API to be used by UI/Logic with the cloud services (DAL) of the app
 * 
 */
public class CloudManager
{
	/**
	 * Tag prefix for every Dlog call in this class, combined with the calling method's name.
	 */
	public static final String CLASS_NAME = CloudManager.class.getSimpleName();
	
	public static final boolean DEBUG_METHOD_CALLS = true;
	
	/**
	 * Delay in milliseconds before a finished or failed upload notification is cancelled: 5000 ms,
	 * five seconds.
	 */
	private static final long NOTIFICATION_AUTO_CANCEL_TIME = 5000;

    /**
     * Memory cache size for the shared Picasso loader: 1024 * 1024 * 10 = 10,485,760, i.e. 10 MB.
     */
    private static final int MAX_CACHE_SIZE = 1024 * 1024 * 10;
	
	/**
	 * Report reasons meant for the reportType argument of invokeReport, which sends the number
	 * unchanged to the report cloud function.
	 */
	public static final int REPORT_TYPE_NOT_INTERESTED = 0;
	public static final int REPORT_TYPE_SPAM = 1;
	public static final int REPORT_TYPE_VULGAR_INAPPROPRIATE = 2;
    /**
     * Upper bound of the notification progress bar, so progress is shown as a percentage.
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * Names of server cloud functions, used as the first argument of callFunctionOnServer.
     */
    public static final String KEY_CLOUD_FUNCTION_EXPLORE_USERS = "exploreUsers";
	public static final String KEY_CLOUD_FUNCTION_EXPLORE_HASHTAGS = "exploreHashtags";
	public static final String KEY_CLOUD_FUNCTION_EXPLORE_FORUMS = "exploreForum";

    public static final String KEY_CLOUD_FUNCTION_LATEST = "latest";
    public static final String KEY_CLOUD_FUNCTION_TRENDING = "trending";
	public static final String KEY_CLOUD_FUNCTION_FAVORITE_THREAD = "favoriteThread";
	public static final String KEY_CLOUD_FUNCTION_NOTIFICATIONS_FORUM = "getForumNotifications";
	public static final String KEY_CLOUD_FUNCTION_RATE = "rate";

    /**
     * Parameter keys for paging; invokeLatest puts both and invokeHashtags puts the limit.
     */
    public static final String KEY_CLOUD_PARAMETER_SKIP = "skip";
    public static final String KEY_CLOUD_PARAMETER_LIMIT = "limit";

    public static final String KEY_CLOUD_PARAMETER_THREAD_LIMIT = "threadLimit";
    public static final String KEY_CLOUD_PARAMETER_POST_LIMIT = "postLimit";

    /**
     * Type values sent under KEY_CLOUD_CODE_TYPE when reporting a ForumThread or a ForumResponse.
     */
    public static final String KEY_CLOUD_CODE_TYPE_THREAD = "Thread";
	public static final String KEY_CLOUD_CODE_TYPE_RESPONSE = "Response";

    public static final String KEY_CLOUD_FUNCTION_DELETE = "delete";
    public static final String KEY_CLOUD_FUNCTION_HOME_FEED_INJECTIONS = "homeFeedInjections";

    public static final String KEY_CLOUD_PARAMETER_EXCLUDE = "exclude";
	public static final String KEY_CLOUD_CODE_TYPE = "type";
	public static final String KEY_CLOUD_CODE_ID = "id";
	public static final String KEY_CLOUD_CODE_RATING = "rating";

    public static final String KEY_CLOUD_CODE_THREAD_OBJECT_ID = "thread";
	public static final String KEY_CLOUD_CODE_THREAD_CREATOR_OBJECT_ID= "threadCreator";

    public static final String KEY_CLOUD_CODE_CREATE = "create";
    public static final String KEY_CLOUD_CODE_DELETE= "delete";

    /**
     * Source of notification IDs; getAndIncrement gives each upload in this process its own ID (0,
     * 1, 2, ...), so uploads running in parallel show separate notifications instead of
     * overwriting one.
     */
    private static final AtomicInteger ATOMIC_ID = new AtomicInteger(0);
	/**
	 * Local broadcast action sent by uploadPost once both the files and the Media record are
	 * saved.
	 */
	public static final String ACTION_UPLOAD_DONE = "ACTION_UPLOAD_DONE";
	/**
	 * Shared image loader built in initialize; it stays null until then, and getImageLoader
	 * returns it as is.
	 */
	private static Picasso mPicasso;
	/**
	 * Memory cache backing mPicasso, sized by MAX_CACHE_SIZE.
	 */
	private static LruCache mLruCache;
	public static final boolean DEBUG_CLASS = true;

	/**
	 * Registers the ParseObject subclasses, then starts Parse against the server URL from
	 * resources, builds the Picasso loader and flags devices older than API 21. Subclasses are
	 * registered before Parse.initialize, as the Parse SDK expects.
	 */
	public static void initialize(Context context, String appID, String clientKey, boolean isDebugMode)
	{
		Dlog.v(CLASS_NAME + ".initialize()", "initialize: debug = " + isDebugMode, DEBUG_CLASS);
		
		ParseObject.registerSubclass(User.class);
		ParseObject.registerSubclass(Media.class);
		ParseObject.registerSubclass(Forum.class);

		ParseObject.registerSubclass(ForumThread.class);
		ParseObject.registerSubclass(ForumResponse.class);
		ParseObject.registerSubclass(MediaComments.class);

		ParseObject.registerSubclass(Notifications.class);
		// Verbose SDK logging only in debug mode; otherwise Parse logging is switched off.
		Parse.setLogLevel(isDebugMode ? Parse.LOG_LEVEL_VERBOSE : Parse.LOG_LEVEL_NONE);
		Parse.initialize(new Parse.Configuration.Builder(context).applicationId(appID).clientKey(clientKey).server(context.getString(R.string.parse_server_url)).build());

		mLruCache = new LruCache(MAX_CACHE_SIZE);
		mPicasso = new Picasso.Builder(context).loggingEnabled(false).downloader(new OkHttpDownloader(context)).memoryCache(mLruCache).build();

		// Pre-API-21 devices make setCircularImageWithGlide skip Glide's memory cache; the flag is
		// only ever set to true here.
		if(VersionUtils.lessThanApi21()) {
			CoPhotoApplication.PRE_ART_RUNTIME = true;
		}
	}

	/**
	 * Initializes the Facebook SDK before ParseFacebookUtils, then Parse's Twitter login and
	 * Fabric, both with the same Twitter key and secret.
	 */
	public static void initializeSocial(Context context, String twitterKey, String twitterSecret)
	{
		Dlog.d(CLASS_NAME + ".initializeSocial()", "CALLED", CloudManager.DEBUG_CLASS);
		
		FacebookSdk.sdkInitialize(context);
		ParseFacebookUtils.initialize(context);
		ParseTwitterUtils.initialize(twitterKey, twitterSecret);
		
		TwitterAuthConfig authConfig =  new TwitterAuthConfig(twitterKey,twitterSecret);

		// Debug builds start Fabric with Twitter only, without Crashlytics, unless
		// FORCE_CRASHLYTICS_IN_DEBUG_MODE is set; other builds always add Crashlytics.
		if(BuildConfig.DEBUG_MODE && ! BuildConfig.FORCE_CRASHLYTICS_IN_DEBUG_MODE) {
			Fabric.with(context, new Twitter(authConfig));
		} else {
			Fabric.with(context, new Twitter(authConfig), new Crashlytics());
		}
	}

	/**
	 * Publishes a post in two steps: upload saves the media files on a worker thread, and only if
	 * that succeeds is the Media record saved. ACTION_UPLOAD_DONE is broadcast only when both
	 * succeed; a failure at either step is only logged.
	 */
	public static void uploadPost(final Context context, final Media media)
	{
		upload(context, media, new SaveCallback() {

			@Override
			public void done(ParseException exception) {
				Dlog.v(CLASS_NAME + ".uploadPost()", "uploadPost::SaveCallback.done(files): exception = " + (exception != null ? exception.getMessage():"null"), DEBUG_CLASS);

				if(exception == null) {
					// Runs on the upload worker thread, since upload calls its SaveCallback there;
					// the record is saved only after all its files were saved.
					media.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException exception) {
							Dlog.v(CLASS_NAME + ".uploadPost()", "uploadPost::SaveCallback.done(media): exception = " + (exception != null ? exception.getMessage():"null"), DEBUG_CLASS);
							if(exception == null) {
								broadcast(context, new Intent(ACTION_UPLOAD_DONE));
							}
						}
					});
				}
			}
		});
	}


	/**
	 * Uploads the files of a media post to the cloud
	 */
	public static void upload(final Context context, final Media media, final SaveCallback callback)
	{
		Dlog.v(CLASS_NAME + ".upload()", "upload", DEBUG_CLASS);
		// A fresh ID lets this upload's notification be updated in place from Compressing to
		// Uploading to a final state, then cancelled by the same ID.
		final int notificationID = ATOMIC_ID.getAndIncrement();

		NotificationManager notifyManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// Created on the calling thread and bound to its Looper, so upload must be called from a
		// thread that has one, such as the main thread; the delayed cancels run there, not on the
		// worker.
		final Handler notificationCanceller = new Handler();

		// The Runnable copies its collaborators into fields through set, which returns this so it
		// can be built and configured in one expression.
		Runnable runnable = new Runnable() {
			private int mID;
			private NotificationCompat.Builder mBuilder;
			private android.app.NotificationManager mNotifyManager;
			private Media mMedia;
			private File mCacheDirectory;
			SaveCallback mSaveCallback;

			public Runnable set(Media media, int id, File cacheDirectory, NotificationCompat.Builder builder,
								NotificationManager notifyManager, SaveCallback callback)
			{
				this.mID = id;
				this.mBuilder = builder;
				this.mNotifyManager = notifyManager;
				this.mSaveCallback = callback;
				this.mMedia = media;
				this.mCacheDirectory = cacheDirectory;

				return this;
			}

			@Override
			public void run() {
				Dlog.v(CLASS_NAME + ".upload()", "uploadFiles::Runnable.run: notificationID = " + mID, DEBUG_CLASS);
				
				try {
					// Reassigns the same media already stored by set.
					mMedia = media;

					String title = context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.notification_post_label);

					mBuilder.setContentTitle(title).setContentText("Compressing")
							.setSmallIcon(R.drawable.ic_notification);

					// Indeterminate bar while the file list is gathered.
					mBuilder.setProgress(0, 0, true);
					mBuilder.setColor(context.getResources().getColor(R.color.primary));

					mNotifyManager.notify(mID, mBuilder.build());

					List<ParseFile> files = new ArrayList<>();

					// Videos contribute three files; any other type is handled as a photo and adds
					// the hi-res file first, giving four. A null type throws NullPointerException,
					// which reaches the generic Exception handler below and reports failure.
					if(mMedia.getType().equals("video")) {
						Dlog.d(CLASS_NAME + " .upload()", "upload Media type video", DEBUG_CLASS);
						files.add(mMedia.getFile());
						files.add(mMedia.getMedium());
						files.add(mMedia.getThumbnail());
					} else {
						Dlog.d(CLASS_NAME + " .upload()", "upload Media type photo", DEBUG_CLASS);
						files.add(mMedia.getHiRes());
						files.add(mMedia.getFile());
						files.add(mMedia.getMedium());
						files.add(mMedia.getThumbnail());
					}

					mBuilder.setContentTitle(title).setContentText("Uploading")
							.setSmallIcon(R.drawable.ic_notification);

					// Switches to a determinate bar at 0 of 100 before the first file is saved.
					mBuilder.setProgress(MAX_PROGRESS, 0, false);
					mBuilder.setColor(ContextCompat.getColor(context, R.color.primary));
					mNotifyManager.notify(mID, mBuilder.build());

					// Save each file, updating the progress notification
					for(int i=0; i<files.size(); i++)
					{
						// Null entries are skipped with no progress update but still count in
						// files.size(); a photo whose thumbnail is null stops at 25, 50, 75 before
						// showing Upload complete.
						if(files.get(i) != null)
						{
							// The size is logged only when the file's bytes are already held in
							// memory.
							if (files.get(i).isDataAvailable()) {
								Dlog.v(CLASS_NAME + ".upload()", "uploadFiles::Runnable.run: file = " + i + ", size = " + files.get(i).getData().length, DEBUG_CLASS);
							}

							// Blocking save, which is why the whole upload runs on its own thread;
							// a ParseException here ends the loop and files saved earlier stay
							// saved.
							files.get(i).save();
							// Update percent progress
							mBuilder.setProgress(MAX_PROGRESS, (i+1) * MAX_PROGRESS / files.size(), false);
							mNotifyManager.notify(mID, mBuilder.build());
						}
					}

					mBuilder.setContentText("Upload complete");
					mNotifyManager.notify(mID, mBuilder.build());

					// Removes the completed notification after NOTIFICATION_AUTO_CANCEL_TIME,
					// posted through the Handler of the calling thread.
					final Runnable autoCancel = new Runnable() {
						public void run() {
							mNotifyManager.cancel(mID);
						}
					};

					notificationCanceller.postDelayed(autoCancel, NOTIFICATION_AUTO_CANCEL_TIME);

					// Success is reported on the worker thread, so callbacks that touch views must
					// move to the main thread themselves.
					if(mSaveCallback != null) {
						mSaveCallback.done(null);
					}
				} catch(ParseException exception) {
					// A Parse failure passes the original exception on; the notification shows
					// failure with an empty bar and is cancelled after the same delay.
					Dlog.e(CLASS_NAME + ".upload()", "uploadFiles::Runnable.run: " + exception.getMessage(), DEBUG_CLASS);

					if(BuildConfig.DEBUG_MODE) {
						exception.printStackTrace();
					}

					mBuilder.setContentText("Upload failed");
					mBuilder.setProgress(MAX_PROGRESS, 0, false);
					mNotifyManager.notify(mID, mBuilder.build());

					final Runnable autoCancel = new Runnable() {
						public void run() {
							mNotifyManager.cancel(mID);
						}
					};

					notificationCanceller.postDelayed(autoCancel, NOTIFICATION_AUTO_CANCEL_TIME);

					if(mSaveCallback != null) {
						mSaveCallback.done(exception);
					}
				} catch(OutOfMemoryError e) {
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
					// it is turned into a ParseException with OTHER_CAUSE so callers receive a
					// single error type.
					Dlog.e(CLASS_NAME + ".upload()", "Exception: " + e.getMessage(), DEBUG_CLASS);

					if(BuildConfig.DEBUG_MODE) {
						e.printStackTrace();
					}

					mBuilder.setContentText("Upload failed");
					mBuilder.setProgress(MAX_PROGRESS, 0, false);
					mNotifyManager.notify(mID, mBuilder.build());

					notificationCanceller.postDelayed(new Runnable() {
						public void run() {
							mNotifyManager.cancel(mID);
						}
					}, NOTIFICATION_AUTO_CANCEL_TIME);

					if(mSaveCallback != null) {
						mSaveCallback.done(new ParseException(ParseException.OTHER_CAUSE, "Out of memory"));
					}
				} catch(Exception exception) {
					// Any other exception is wrapped in a ParseException with OTHER_CAUSE and the
					// original message.
					Dlog.e(CLASS_NAME + ".upload()", "uploadFiles::Runnable.run: " + exception.getMessage(), DEBUG_CLASS);

					if(BuildConfig.DEBUG_MODE) {
						exception.printStackTrace();
					}

					mBuilder.setContentText("Upload failed");
					mBuilder.setProgress(MAX_PROGRESS, 0, false);
					mNotifyManager.notify(mID, mBuilder.build());

					final Runnable autoCancel = new Runnable() {
						public void run() {
							mNotifyManager.cancel(mID);
						}
					};

					notificationCanceller.postDelayed(autoCancel, NOTIFICATION_AUTO_CANCEL_TIME);

					if(mSaveCallback != null) {
						mSaveCallback.done(new ParseException(ParseException.OTHER_CAUSE, exception.getMessage()));
					}
				}
			}
		}.set(media, notificationID, context.getCacheDir(), builder, notifyManager, callback);

		// A plain thread per upload; nothing here limits how many run at once.
		Thread t = new Thread(runnable);
		t.start();
	}
	
	/**
	 * Builds a file name from the current user's username, using "unknown" when nobody is logged
	 * in or the name is empty, e.g. "photo-android-unknown.jpg".
	 */
	private static String getImageMediaName() {

		ParseUser user = ParseUser.getCurrentUser();
		String username = "unknown";
		if(user != null && ! TextUtils.isEmpty(user.getUsername())) {
			username = user.getUsername();
		}
		
		return "photo-android-" + username + ".jpg";
	}
	
	/**
	 * Same naming rule as getImageMediaName with a video prefix and ".mp4", e.g.
	 * "video-android-unknown.mp4".
	 */
	private static String getVideoMediaName() {
		
		ParseUser user = ParseUser.getCurrentUser();
		String username = "unknown";
		if(user != null && ! TextUtils.isEmpty(user.getUsername())) {
			username = user.getUsername();
		}
		
		return "video-android-" + username + ".mp4";
	}

	/**
	 * Reads the whole file into memory in 1 KB chunks; it returns null if opening or reading
	 * throws, so callers must check the result for null.
	 */
	private static byte[] getBytesFromVideoFile(File file)
	{
		 ByteArrayOutputStream bos = new ByteArrayOutputStream();
		 byte[] bytes = null;
		 try {

			 FileInputStream inputStream = new FileInputStream(file);
			 byte[] buffer = new byte[1024];
			 int bytesRead = 0;
			 while ((bytesRead = inputStream.read(buffer)) != -1) {
			     bos.write(buffer, 0, bytesRead);
			 }
			 bytes = bos.toByteArray();

			} catch (Exception e) {
				Dlog.e(CLASS_NAME + ".getBytesFromVideoFile()", "Exception: " + e.getMessage(), DEBUG_CLASS);
			}
		return bytes;
	}

	//
	// Utilities
	//
	public static Picasso getImageLoader()
	{		
		// Null until initialize has run.
		return mPicasso;
	}

	/**
	 * Sets Circular Image With Glide
	 * @param context Context of Activity requesting Glide to load an image
	 * @param imagePath Image to load
	 * @param placeHolder Place holder image Resource ID
	 * @param imageView The target/view to load the image into
	 */
	public static void setCircularImageWithGlide(Context context, String imagePath, int placeHolder, ImageView imageView)
	{
		// A null context loads nothing at all.
		if((context != null)) {
			// With no path only the placeholder resource is loaded, without the circular
			// transform.
			if(imagePath == null) {

				// Setting Place holder image only
				Glide.with(context)
						.load(placeHolder)
						.skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
						.into(imageView);
			} else {

				// A placeHolder of 0 means none: the path is loaded and cropped to a circle.
				if(placeHolder == 0) {

					// No place holder set
					Glide.with(context).load(imagePath)
							.skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
							.transform(new GlideCircleTransform(context))
							.into(imageView);
				} else {

					// With a placeholder the image is decoded as a bitmap, shown circular, and its
					// original source is kept in Glide's disk cache.
					Glide.with(context).load(imagePath)
							.asBitmap()
							.skipMemoryCache(CoPhotoApplication.PRE_ART_RUNTIME)
							.placeholder(placeHolder)
							.transform(new GlideCircleTransform(context))
							.diskCacheStrategy(DiskCacheStrategy.SOURCE)
							.into(imageView);
				}
			}
		}
	}

	/**
	 * Saves the Media in the background and hands the media itself to callback as the result, not
	 * a server response. A null media does nothing and the callback is never called.
	 */
	public static void uploadNewMediaCaption(final Media media, final FunctionCallback<Object> callback)
	{
		if(media != null) {
			media.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					Dlog.v(CLASS_NAME + ".uploadNewMediaCaption()", "uploadNewMediaCaption::SaveCallback.done(media): exception = " + (e != null ? e.getMessage() : "null"), DEBUG_CLASS);

					if (e == null) {
						if (callback != null) {
							callback.done(media, null);
						}
					} else {
						if (BuildConfig.DEBUG_MODE) {
							e.printStackTrace();
						}

						if (callback != null) {

							callback.done(media, e);
						}
					}
				}
			});
		}
	}

	/**
	 * Same pattern as uploadNewMediaCaption for a ForumThread, including its log tag; a null
	 * thread never calls back.
	 */
	public static void updateForumThread(final ForumThread forumThread, final FunctionCallback<Object> callback)
	{
		if(forumThread != null) {
			forumThread.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					Dlog.v(CLASS_NAME + ".uploadNewMediaCaption()", "uploadNewMediaCaption::SaveCallback.done(forumThread): exception = " + (e != null ? e.getMessage() : "null"), DEBUG_CLASS);

					if (e == null) {
						if (callback != null) {
							callback.done(forumThread, null);
						}
					} else {
						if (BuildConfig.DEBUG_MODE) {
							e.printStackTrace();
						}

						if (callback != null) {

							callback.done(forumThread, e);
						}
					}
				}
			});
		}
	}

	/**
	 * Calls the hashtags cloud function with the tag, a result limit and match set to "first".
	 */
	public static void invokeHashtags(String hashTag, int limitResults, FunctionCallback<Object> callback)
	{
		HashMap<String, Object> parameters = new HashMap<>();
		parameters.put("hashtag", hashTag);
		parameters.put(KEY_CLOUD_PARAMETER_LIMIT, limitResults);
		parameters.put("match", "first");
		callFunctionOnServer("hashtags", parameters, callback);
	}

	/**
	 * Unpaged form that sends an empty parameter map to latest.
	 */
	public static void invokeLatest(FunctionCallback<Object> callback)
	{
		HashMap<String, Object> parameters = new HashMap<>();
		callFunctionOnServer(KEY_CLOUD_FUNCTION_LATEST, parameters, callback);
	}

	/**
	 * Paged form of latest, sending skip and limit.
	 */
	public static void invokeLatest(int skip, int limitResults, FunctionCallback<Object> callback)
	{
		HashMap<String, Object> parameters = new HashMap<>();
		parameters.put(KEY_CLOUD_PARAMETER_SKIP, skip);
		parameters.put(KEY_CLOUD_PARAMETER_LIMIT, limitResults);
		callFunctionOnServer(KEY_CLOUD_FUNCTION_LATEST, parameters, callback);
	}

	/**
	 * Calls the scout function with no parameters.
	 */
	public static void invokeScout(FunctionCallback<Object> callback)
	{
		HashMap<String, Object> parameters = new HashMap<>();
		callFunctionOnServer("scout", parameters, callback);
	}

	/**
	 * Reports a Media without a reportType; media must be non-null because its object ID is read
	 * directly.
	 */
	static void invokeReport(Media media, FunctionCallback<Object> callback)
	{
		HashMap<String, Object> parameters = new HashMap<>();
		parameters.put("type", Media.CLASS_NAME);
		parameters.put("id", media.getObjectId());
		callFunctionOnServer("report", parameters, callback);
	}

	/**
	 * Maps the object's class to the type value the report function receives; an object of any
	 * other class is sent with only id and reportType. For example, REPORT_TYPE_SPAM on a
	 * ForumThread sends type "Thread", its object ID and reportType 1.
	 */
	public static void invokeReport(ParseObject parseObject, int reportType, FunctionCallback<Object> callback)
	{
		HashMap<String, Object> parameters = new HashMap<>();

		if(parseObject instanceof Media) {
			parameters.put(KEY_CLOUD_CODE_TYPE, Media.CLASS_NAME);
		} else if(parseObject instanceof ForumThread) {
			parameters.put(KEY_CLOUD_CODE_TYPE, KEY_CLOUD_CODE_TYPE_THREAD);
		} else if(parseObject instanceof ForumResponse) {
			parameters.put(KEY_CLOUD_CODE_TYPE, KEY_CLOUD_CODE_TYPE_RESPONSE);
		} else if(parseObject instanceof User) {
			parameters.put(KEY_CLOUD_CODE_TYPE, User.CLASS_NAME);
		}

		parameters.put(KEY_CLOUD_CODE_ID, parseObject.getObjectId());
		parameters.put("reportType", reportType);

		callFunctionOnServer("report", parameters, callback);
	}

	/**
	 * Turns the block call's outcome into true with no error, or false with the exception;
	 * callback is called without a null check, and user must be non-null.
	 */
	public static void invokeBlockUser(User user, final FunctionCallback<Boolean> callback)
	{
		HashMap<String, Object> parameters = new HashMap<>();
		parameters.put(KEY_CLOUD_CODE_ID, user.getObjectId());

		callFunctionOnServer("block", parameters, new FunctionCallback<Object>() {
			@Override
			public void done(Object o, ParseException e) {
				if(e == null) {
					callback.done(true, null);
				} else {
					callback.done(false, e);
				}
			}
		});
	}

	/**
	 * Same mapping as invokeBlockUser for the unblock function.
	 */
	public static void invokeUnblockUser(User user, final FunctionCallback<Boolean> callback)
	{
		HashMap<String, Object> parameters = new HashMap<>();
		parameters.put(KEY_CLOUD_CODE_ID, user.getObjectId());

		callFunctionOnServer("unblock", parameters, new FunctionCallback<Object>() {
			@Override
			public void done(Object o, ParseException e) {
				if(e == null) {
					callback.done(true, null);
				} else {
					callback.done(false, e);
				}
			}
		});
	}

	/**
	 * Common path for cloud calls: logs the function name and parameter count, runs the function
	 * in the background and forwards the raw result and exception to callback when one is given.
	 * parameters must be non-null because its size is logged.
	 */
	public static void callFunctionOnServer(String cloudFunction, HashMap<String, Object> parameters, final FunctionCallback<Object> callback)
	{
		Dlog.d(CLASS_NAME + " .invoke()", "invoke: " + cloudFunction + ", parameters = " + parameters.size(), DEBUG_CLASS);

		ParseCloud.callFunctionInBackground(cloudFunction, parameters, new FunctionCallback<Object>() {

			@Override
			public void done(Object object, ParseException exception) {
				if(exception == null) {
					Dlog.v(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: return = " + object, DEBUG_CLASS);
				} else {
					Dlog.e(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: " + exception.getMessage(), DEBUG_CLASS);
				}

				if(callback != null) {
					callback.done(object, exception);
				}
			}
		});
	}

	/**
	 * Sends through LocalBroadcastManager, so only receivers registered in this app process get
	 * the intent.
	 */
	private static void broadcast(Context context, Intent broadcast)
	{
		Dlog.v(CLASS_NAME + ".broadcast()", "broadcast: " + broadcast.getAction(), DEBUG_CLASS);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Calls setupInitialFollowAndFollowing with no parameters and forwards the outcome without
	 * logging.
	 */
	public static void setupFollowersAndFollowing(final FunctionCallback<Object> callback)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		ParseCloud.callFunctionInBackground("setupInitialFollowAndFollowing", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object object, ParseException e) {
				if(callback != null) {
					callback.done(object, e);
				}
			}
		});
	}

	/**
	 * Shorthand for the Date-based getHomeFeed with onlySuggestedUsers set to false.
	 */
	public static void getHomeFeed(Date before, Date after, int limit, final FunctionCallback<Object> callback)
	{
		getHomeFeed(before, after, false, limit, callback);
	}

	/**
	 * Calls home with includeThreads taken from includeForums; the result is logged and forwarded
	 * as received, without the like-status pass of the Date-based form.
	 */
	public static void getHomeFeed(boolean includeForums, final boolean includeAds, final FunctionCallback<Object> callback)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("includeThreads", includeForums);
		ParseCloud.callFunctionInBackground("home", params, new FunctionCallback<Object>() {
			@Override
			public void done(Object object, ParseException exception) {
				if(exception == null) {
					Dlog.v(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: return = " + object, DEBUG_CLASS);
				} else {
					Dlog.e(CLASS_NAME + ".invoke()", "invoke::FunctionCallback.done: " + exception.getMessage(), DEBUG_CLASS);
				}

				if(callback != null) {
					callback.done(object, exception);
				}
			}
		});
	}

	/**
	 * Fetches homeFeed and expects a map holding an objects list and a metadata map keyed by Media
	 * object ID, each entry carrying likedByCurrentUser. That flag is copied onto each Media, and
	 * only the list goes to callback.
	 */
	public static void getHomeFeed(Date before, Date after, boolean onlySuggestedUsers, int limit, final FunctionCallback<Object> callback)
	{
		homeFeedStuff(before, after, onlySuggestedUsers, limit, new FunctionCallback<Object>() {
			@Override
			public void done(Object object, ParseException e) {
				if(e == null && object != null) {

					// Raw casts assume the response shape described above.
					List<Object> homeFeedObjects = (ArrayList) ((HashMap)object).get("objects");

					HashMap<String, Object> metaData = (HashMap) ((HashMap)object).get("metadata");

					for (int index = 0; index < homeFeedObjects.size(); index++) {

						try {
							Object mediaObject = homeFeedObjects.get(index);

							if(mediaObject instanceof Media) {

								// If the metadata map or this media's entry is missing, the
								// chained call throws NullPointerException, caught below, so that
								// item keeps its existing like status.
								Boolean hasLiked = (Boolean) ((HashMap) metaData.get(((Media) mediaObject).getObjectId())).get("likedByCurrentUser");

								((Media) mediaObject).setLikeStatus(hasLiked);
							}

						} catch (NullPointerException ex) {
							// Entries without metadata are skipped
						}

					}

					if (callback != null) {
						callback.done(homeFeedObjects, null);
					}
				} else {
					// Reached on an error or a null result; a null result without an error gives
					// the callback (null, null).
					if(callback != null) {
						callback.done(null, e);
					}
				}
			}
		});
	}

    /**
     * Sends limit, onlySuggestedUsers and the before/after dates to homeFeed and passes callback
     * straight to Parse, so the result arrives unprocessed and unlogged.
     */
    public static void homeFeedStuff(Date before, Date after, boolean onlySuggestedUsers, int limit, FunctionCallback<Object> callback)
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("limit", limit);
        params.put("onlySuggestedUsers", onlySuggestedUsers);
        params.put("after", after);
        params.put("before", before);

        ParseCloud.callFunctionInBackground("homeFeed", params, callback);
    }
}
