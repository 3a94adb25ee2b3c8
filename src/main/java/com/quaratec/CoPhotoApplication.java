package com.quaratec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.quaratec.activities.CommentActivity;
import com.quaratec.activities.EditPostTextActivity;
import com.quaratec.activities.EmailSignUpActivity;
import com.quaratec.activities.ForgotCredentialsActivity;
import com.quaratec.activities.ForumThreadActivity;
import com.quaratec.activities.LandingActivity;
import com.quaratec.activities.SignInActivity;
import com.quaratec.activities.TagPeopleActivity;
import com.quaratec.activities.ViewHashTagActivity;
import com.quaratec.activities.ViewProfileActivity;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.navigation.Navigator;
import com.quaratec.utility.Configuration;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.SharedState;
import com.squareup.otto.Bus;

/**
 * Starts the cloud, social and analytics services, holds the app-wide event buses and the
 * navigation between screens. The ParseSwitches config is fetched by SplashActivity.
 */
public class CoPhotoApplication extends Application {

	public static final boolean DEBUG_CLASS = false;
	public static final String CLASS_NAME = CoPhotoApplication.class.getSimpleName();

	/**
	 * Set by CloudManager.initialize below API 21; Glide loaders then skip the memory cache.
	 */
	public static boolean PRE_ART_RUNTIME;

	/**
	 * Whether the tutorial was shown during this run of the app.
	 */
	public static boolean mShownTutorialThisVisit;

	private static final Bus sSocialMediaBus = new Bus();

	/**
	 * VideoCompressionUtils posts on the main thread, which otto's default bus requires.
	 */
	private static final Bus sVideoCompressionBus = new Bus();

	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		Dlog.d(CLASS_NAME + ".onCreate()", "onCreate", DEBUG_CLASS);

		CloudManager.initialize(this, Configuration.getParseApplicationID(), Configuration.getParseClientKey(), Configuration.isDebug());
		// The Facebook app id comes from Configuration like the other keys; the SDK keeps an id set
		// before sdkInitialize.
		FacebookSdk.setApplicationId(Configuration.getFacebookApplicationID());
		CloudManager.initializeSocial(this, Configuration.getTwitterKey(), Configuration.getTwitterSecret());
		GoogleAnalyticsUtils.setContext(this);
	}

	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.core_ga_tracking_id));
		}
		return mTracker;
	}

	public static Bus getSocialMediaBus() {
		return sSocialMediaBus;
	}

	public static Bus getVideoCompressionBus() {
		return sVideoCompressionBus;
	}

	/**
	 * Context callers may be a receiver or the application, which need a new task.
	 */
	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * The result goes to the fragment when one is given, otherwise to the activity.
	 */
	private static void startForResult(Activity activity, Fragment fragment, Intent intent, int requestCode) {
		if (fragment != null) {
			fragment.startActivityForResult(intent, requestCode);
		} else {
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Landing becomes the only screen of a new task.
	 */
	public static void goToLanding(Activity activity) {
		Intent intent = new Intent(activity, LandingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * With clearStack Home becomes the only screen of a new task and the caller finishes.
	 */
	public static void gotoHome(Activity activity, boolean clearStack) {
		new Navigator().navigateToHome(activity, clearStack);
	}

	public static void startSignInActivity(Activity activity) {
		activity.startActivity(new Intent(activity, SignInActivity.class));
	}

	public static void startEmailSignUpActivity(Activity activity) {
		activity.startActivity(new Intent(activity, EmailSignUpActivity.class));
	}

	public static void goToPasswordReset(Activity activity, String username) {
		activity.startActivity(ForgotCredentialsActivity.getCallingIntent(activity)
				.putExtra(ForgotCredentialsActivity.EXTRA_USERNAME, username));
	}

	/**
	 * Unlinks this device from the user and logs out; Landing opens once the logout is done, so
	 * it no longer sees the old user.
	 */
	public static void logout(final Activity activity) {
		User currentUser = (User) User.getCurrentUser();
		if (currentUser != null) {
			currentUser.unregisterInstall();
		}
		User.logOutInBackground(new LogOutCallback() {
			@Override
			public void done(ParseException e) {
				goToLanding(activity);
			}
		});
	}

	public static void startViewProfileActivity(Context context, ParseUser user, boolean topLevel) {
		startViewProfileActivity(context, user.getObjectId(), topLevel);
	}

	public static void startViewProfileActivity(Context context, String userId) {
		startViewProfileActivity(context, userId, false);
	}

	/**
	 * topLevel is true where the profile is a destination of its own (the drawer, a push) rather
	 * than a detail opened from content.
	 */
	public static void startViewProfileActivity(Context context, String userId, boolean topLevel) {
		Intent intent = new Intent(context, ViewProfileActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("topLevel", topLevel);
		start(context, intent);
	}

	public static void startViewHashtagActivity(Context context, String hashtag) {
		start(context, new Intent(context, ViewHashTagActivity.class).putExtra("hashtag", hashtag));
	}

	public static void gotoMediaComments(Activity activity, Media media, String commentId, int positionInList) {
		Intent intent = new Intent(activity, CommentActivity.class);
		intent.putExtra(SharedState.PARAM_SHARED_STATE_KEY, SharedState.put(media));
		intent.putExtra(CommentActivity.SHOW_COMMENT_ID, commentId);
		intent.putExtra(CommentActivity.EXTRA_POSITION_IN_LIST, positionInList);
		activity.startActivity(intent);
	}

	public static void gotoTagPeople(Activity activity, Media media) {
		activity.startActivity(new Intent(activity, TagPeopleActivity.class)
				.putExtra(SharedState.PARAM_SHARED_STATE_KEY, SharedState.put(media)));
	}

	public static void goToForumThread(Activity activity, Fragment fragment, ForumThread thread, int requestCode) {
		goToForumThread(activity, fragment, thread, requestCode, null);
	}

	public static void goToForumThread(Activity activity, Fragment fragment, ForumThread thread, int requestCode, String responseId) {
		Intent intent = new Intent(activity, ForumThreadActivity.class);
		intent.putExtra(SharedState.PARAM_SHARED_STATE_KEY, SharedState.put(thread));
		if (responseId != null) {
			intent.putExtra(ForumThreadActivity.SHOW_RESPONSE_ID, responseId);
		}
		startForResult(activity, fragment, intent, requestCode);
	}

	/**
	 * The edit screen takes a Media (caption) or a ForumThread (title and post).
	 */
	public static void goToEditPostTextActivity(Activity activity, Fragment fragment, ParseObject object, int requestCode) {
		Intent intent = new Intent(activity, EditPostTextActivity.class);
		intent.putExtra(SharedState.PARAM_SHARED_STATE_KEY, SharedState.put(object));
		startForResult(activity, fragment, intent, requestCode);
	}

	/**
	 * Custom tabs are not available, so the page opens in the browser.
	 */
	public static void startChromeCustomTabView(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void startViewTermsOfService(Activity activity) {
		startChromeCustomTabView(activity, ParseSwitches.getTermsOfService(activity));
	}

	public static void startViewPrivacyPolicy(Activity activity) {
		startChromeCustomTabView(activity, ParseSwitches.getPrivacyPolicy(activity));
	}
}
