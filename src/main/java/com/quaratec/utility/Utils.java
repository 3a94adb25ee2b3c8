package com.quaratec.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.LandingActivity;
import com.quaratec.utility.optics.mediapicker.activities.MediaPickerActivity;
import com.quaratec.widget.UserCreationManager;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App-wide static helpers: analytics, dialogs, keyboard, animations, preference flags and the
 * sign-up availability checks.
 */
public class Utils {

	public static final boolean DEBUG_CLASS = false;
	public static final String CLASS_NAME = Utils.class.getSimpleName();

	private static final long EXPAND_COLLAPSE_DURATION = 200;

	private static final String PREF_FIRST_TIME_OPENED = "first_time_opened";
	private static final String PREF_SUGGESTED_USERS_SHOWN = "suggested_users_dialog_shown";
	private static final String PREF_PINCH_ZOOM_SHOWN = "home_screen_pinch_zoom_shown";

	/**
	 * #hashtags and @mentions; a mention may hold periods but does not end with one.
	 */
	private static final Pattern TAG_PATTERN = Pattern.compile("#\\w+|@[\\w.]*\\w");

	private static UserCreationManager sUserCreationManager;

	public static void trackThisActivityWithGA(Activity activity) {
		GoogleAnalyticsUtils.trackThisScreen(activity.getClass().getSimpleName());
	}

	public static void trackThisFragmentWithGA(Activity activity, Fragment fragment) {
		GoogleAnalyticsUtils.trackThisScreen(fragment.getClass().getSimpleName());
	}

	public static void trackThisEventWithGA(Activity activity, String category, String action, String label) {
		GoogleAnalyticsUtils.trackThisEvent(category, action, label);
	}

	public static void showErrorMsgDialog(Activity activity, String message) {
		new MaterialDialog.Builder(activity)
				.content(message)
				.positiveText(R.string.ok)
				.show();
	}

	public static void showMsgDialog(Activity activity, String title, String message) {
		new MaterialDialog.Builder(activity)
				.title(title)
				.content(message)
				.positiveText(R.string.ok)
				.show();
	}

	/**
	 * Returns the shown dialog so the caller can act when it is dismissed.
	 */
	public static MaterialDialog showMsgConfirmationDialog(Activity activity, String title, String message, String positiveText) {
		return new MaterialDialog.Builder(activity)
				.title(title)
				.content(message)
				.positiveText(positiveText)
				.show();
	}

	public static void showNoInternetDialog(Activity activity) {
		showErrorMsgDialog(activity, activity.getString(R.string.error_message_internet));
	}

	public static MaterialDialog showLoadingDialog(Activity activity) {
		return showLoadingDialog(activity, activity.getString(R.string.waiting));
	}

	/**
	 * An indeterminate progress dialog; the caller dismisses it.
	 */
	public static MaterialDialog showLoadingDialog(Activity activity, String message) {
		return new MaterialDialog.Builder(activity)
				.content(message)
				.progress(true, 0)
				.show();
	}

	/**
	 * Guests may only look around. The source names the control for analytics; "Sign up" opens
	 * the landing screen with every way to create an account.
	 */
	public static void promptGuestForSignUp(final Activity activity, String source) {
		trackThisEventWithGA(activity, activity.getClass().getSimpleName(), activity.getString(R.string.ga_action_view), source);
		new MaterialDialog.Builder(activity)
				.title(R.string.core_guest_sign_up_title)
				.content(R.string.core_guest_sign_up_message)
				.positiveText(R.string.core_guest_sign_up_positive)
				.negativeText(R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						activity.startActivity(new Intent(activity, LandingActivity.class));
					}
				})
				.show();
	}

	public static void showFeedPostPhotoOrVideoDialog(Activity activity) {
		showMediaPickerDialog(activity, R.string.core_media_picker_feed_title);
	}

	public static void showForumPostDialog(Activity activity) {
		showMediaPickerDialog(activity, R.string.core_media_picker_forum_title);
	}

	/**
	 * The picked item's request code is also the picker's mode, so the result comes back to the
	 * activity's onActivityResult under 999..996, in the order of R.array.core_media_picker_items:
	 * take photo, choose photo, take video, choose video.
	 */
	private static void showMediaPickerDialog(final Activity activity, int titleRes) {
		new MaterialDialog.Builder(activity)
				.title(titleRes)
				.items(R.array.core_media_picker_items)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
						int requestCode = Numbers.REQUEST_CODE_TAKE_PHOTO - position;
						Intent intent = new Intent(activity, MediaPickerActivity.class);
						intent.putExtra(MediaPickerActivity.EXTRA_REQUEST_CODE, requestCode);
						activity.startActivityForResult(intent, requestCode);
					}
				})
				.show();
	}

	/**
	 * Compares ParseSwitches' version code with this build. Quiet checks (on resume) only speak
	 * up when an update exists; an explicit check also says when the app is up to date.
	 */
	public static void checkForAppUpdates(final Activity activity, boolean quiet) {
		if (!ParseSwitches.getInstance().isAppUpToDate()) {
			new MaterialDialog.Builder(activity)
					.title(R.string.core_update_title)
					.content(activity.getString(R.string.core_update_message, activity.getString(R.string.app_name)))
					.positiveText(R.string.core_update_positive)
					.negativeText(R.string.cancel)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + activity.getPackageName())));
						}
					})
					.show();
		} else if (!quiet) {
			showMsgDialog(activity, activity.getString(R.string.app_name), activity.getString(R.string.core_up_to_date));
		}
	}

	public static Intent getContactSupportIntent(Context context) {
		return getContactSupportIntent(context, context.getString(R.string.core_support_subject, context.getString(R.string.app_name)), null);
	}

	public static Intent getContactSupportIntent(Context context, String subject, String message) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ParseSwitches.getSupportEmail(context)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		return intent;
	}

	/**
	 * Fills the text view with the sign-up agreement, whose two document names open the terms of
	 * service and the privacy policy.
	 */
	public static void linkPrivacyPolicyAndTermsOfService(final Activity activity, TextView textView) {
		String terms = activity.getString(R.string.core_terms_of_service);
		String privacy = activity.getString(R.string.core_privacy_policy);
		String text = activity.getString(R.string.core_sign_up_agreement, terms, privacy);
		SpannableString spannable = new SpannableString(text);
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				CoPhotoApplication.startViewTermsOfService(activity);
			}
		}, text.indexOf(terms), text.indexOf(terms) + terms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				CoPhotoApplication.startViewPrivacyPolicy(activity);
			}
		}, text.indexOf(privacy), text.indexOf(privacy) + privacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spannable);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Runs available when no _User has this username, otherwise (or when the query fails)
	 * unavailable. Both run on the main thread.
	 */
	public static void checkUsernameAvailability(String username, Runnable available, Runnable unavailable) {
		checkUserFieldAvailability("username", username, available, unavailable);
	}

	public static void checkEmailAvailability(String email, Runnable available, Runnable unavailable) {
		checkUserFieldAvailability("email", email, available, unavailable);
	}

	private static void checkUserFieldAvailability(String key, String value, final Runnable available, final Runnable unavailable) {
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.whereEqualTo(key, value);
		query.countInBackground(new CountCallback() {
			@Override
			public void done(int count, ParseException e) {
				Dlog.d(CLASS_NAME + ".checkUserFieldAvailability()", "count = " + count + ", e = " + e, DEBUG_CLASS);
				if (e == null && count == 0) {
					available.run();
				} else {
					unavailable.run();
				}
			}
		});
	}

	/**
	 * Saving the email again makes the server send a new verification mail.
	 */
	public static void sendNewVerificationEmail(ParseUser user, String email) {
		user.setEmail(email);
		user.saveInBackground();
	}

	public static void setUserCreationManager(Activity activity) {
		sUserCreationManager = new UserCreationManager(activity);
	}

	public static UserCreationManager getUserCreationManager() {
		return sUserCreationManager;
	}

	public static boolean isEmailAddress(String text) {
		return AccountPolicy.isValidEmail(text);
	}

	public static boolean isUsername(String text) {
		return AccountPolicy.isValidUsername(text);
	}

	/**
	 * True when any of the strings is null or empty.
	 */
	public static boolean isNullOrEmpty(String... strings) {
		for (String string : strings) {
			if (TextUtils.isEmpty(string)) return true;
		}
		return false;
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * True only on the first call after install; that call records the first opening.
	 */
	public static boolean isAppsFirstTimeOpened(Context context) {
		boolean firstTime = getPreferences(context).getBoolean(PREF_FIRST_TIME_OPENED, true);
		if (firstTime) {
			getPreferences(context).edit().putBoolean(PREF_FIRST_TIME_OPENED, false).apply();
		}
		return firstTime;
	}

	/**
	 * Reads the flag setSuggestedUsersDialogShown writes.
	 */
	public static boolean hasSelectedSuggestedUsers(Context context) {
		return getPreferences(context).getBoolean(PREF_SUGGESTED_USERS_SHOWN, false);
	}

	public static void setSuggestedUsersDialogShown(Context context, boolean shown) {
		getPreferences(context).edit().putBoolean(PREF_SUGGESTED_USERS_SHOWN, shown).apply();
	}

	public static boolean hasShownHomeScreenPinchZoom(Context context) {
		return getPreferences(context).getBoolean(PREF_PINCH_ZOOM_SHOWN, false);
	}

	public static void setHomeScreenPinchZoomShown(Context context, boolean shown) {
		getPreferences(context).edit().putBoolean(PREF_PINCH_ZOOM_SHOWN, shown).apply();
	}

	/**
	 * The action bar must already be set (setSupportActionBar).
	 */
	public static void initActionBar(AppCompatActivity activity, boolean showHomeAsUp, String title, boolean showLogo) {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
			actionBar.setDisplayShowHomeEnabled(showLogo);
			actionBar.setTitle(title);
		}
	}

	public static void closeCurrentKeyboard(Activity activity) {
		View focused = activity.getCurrentFocus();
		if (focused != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	public static void hideKeyboard(Activity activity) {
		closeCurrentKeyboard(activity);
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Tints field icons red; null entries (sides without an icon) are skipped.
	 */
	public static void drawableToError(Context context, Drawable... drawables) {
		int errorColor = ContextCompat.getColor(context, R.color.error_red);
		for (Drawable drawable : drawables) {
			if (drawable != null) {
				drawable.mutate().setColorFilter(errorColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	public static void drawableToNormal(Drawable drawable) {
		if (drawable != null) {
			drawable.mutate().clearColorFilter();
		}
	}

	/**
	 * The view is made visible when the fade starts, and gone when a fade to 0 ends, so a hidden
	 * overlay no longer covers the screen.
	 */
	public static AlphaAnimation setupFadeAnimation(int durationMs, float fromAlpha, final float toAlpha, final View view) {
		AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(durationMs);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (toAlpha == 0f) {
					view.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		return animation;
	}

	public static void animateExpand(View view) {
		view.setVisibility(View.VISIBLE);
		ScaleAnimation animation = new ScaleAnimation(1f, 1f, 0f, 1f);
		animation.setDuration(EXPAND_COLLAPSE_DURATION);
		view.startAnimation(animation);
	}

	public static void animateCollapse(final View view) {
		ScaleAnimation animation = new ScaleAnimation(1f, 1f, 1f, 0f);
		animation.setDuration(EXPAND_COLLAPSE_DURATION);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Colours #hashtags and @mentions. A tap on a hashtag opens its feed; a tap on a mention
	 * looks the username up and opens that profile. The text view needs LinkMovementMethod.
	 */
	public static SpannableString highlightTags(String text, final Activity activity) {
		SpannableString spannable = new SpannableString(text);
		final int color = ContextCompat.getColor(activity, R.color.primary);
		Matcher matcher = TAG_PATTERN.matcher(text);
		while (matcher.find()) {
			final String tag = matcher.group();
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (tag.charAt(0) == '#') {
						CoPhotoApplication.startViewHashtagActivity(activity, tag);
					} else {
						ParseUser.getQuery().whereEqualTo("username", tag.substring(1)).getFirstInBackground(new GetCallback<ParseUser>() {
							@Override
							public void done(ParseUser user, ParseException e) {
								if (e == null) {
									CoPhotoApplication.startViewProfileActivity(activity, user.getObjectId());
								}
							}
						});
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(color);
				}
			}, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * The time since the date in its largest whole unit, e.g. "5m", "3h", "2d", "4w" (some callers append " ago").
	 * An object not yet saved (a comment being posted) has no date: it is dated now.
	 */
	public static String formatDate(Date date) {
		long minutes = Math.max(1, (System.currentTimeMillis() - (date != null ? date.getTime() : System.currentTimeMillis())) / DateUtils.MINUTE_IN_MILLIS);
		if (minutes < 60)
			return minutes + "m";
		if (minutes < 60 * 24)
			return minutes / 60 + "h";
		if (minutes < 60 * 24 * 7)
			return minutes / (60 * 24) + "d";
		return minutes / (60 * 24 * 7) + "w";
	}

	/**
	 * The launcher icon as an android.resource Uri.
	 */
	public static Uri getAppIconUri(Activity activity) {
		return Uri.parse("android.resource://" + activity.getPackageName() + "/" + activity.getApplicationInfo().icon);
	}

	public static byte[] getBytes(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}
}
