/*
 * Wraps Facebook, Twitter and Parse login, account linking, profile lookup and sharing for one
 * Activity and an optional Fragment. Most outcomes arrive later and are posted as events on the
 * application's Otto bus rather than returned to the caller. getInstance reuses the last instance
 * while the same Activity is passed, and that Activity is kept in a static field that the static
 * preference helpers also read. Facebook results reach their callbacks only if the host passes
 * onActivityResult to the manager from getFacebookCallbackManager, and Twitter login results only
 * if it calls setTwitterLoginButtonResult. The share entry points chain: they log in or link first
 * when needed, then open the share dialog or tweet composer, and destroy clears the static
 * references.
 */
package com.quaratec.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.User;
import com.quaratec.events.FacebookPublishActionsEvent;
import com.quaratec.events.FacebookShareEvent;
import com.quaratec.events.FacebookUserInfoEvent;
import com.quaratec.events.ParseFacebookLinkEvent;
import com.quaratec.events.ParseFacebookLoginEvent;
import com.quaratec.events.ParseFacebookUnlinkEvent;
import com.quaratec.events.ParseTwitterLinkEvent;
import com.quaratec.events.ParseTwitterLoginEvent;
import com.quaratec.events.ParseTwitterUnlinkEvent;
import com.quaratec.events.TwitterEmailRequestEvent;
import com.quaratec.events.TwitterLoginEvent;
import com.quaratec.events.TwitterPostCompleteEvent;
import com.quaratec.events.TwitterUserInfoEvent;
import com.quaratec.objects.SocialUserInfo;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.otto.Bus;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SocialMediaUtils {
    /**
     * Gates the extra Dlog calls around each step; some Dlog calls below run whatever its value
     * is.
     */
    public static final boolean DEBUG_METHOD_CALLS = true;
    /**
     * Passed as the last argument of every Dlog call in this class.
     */
    public static final boolean DEBUG_CLASS = true;
    public static final String CLASS_NAME = SocialMediaUtils.class.getSimpleName();
    /**
     * Key in the default SharedPreferences that records whether the app has been shared on
     * Facebook; it is written by setSharedAppOnFacebook and read by hasSharedAppOnFacebook.
     */
    public static final String KEY_FACEBOOK_POSTED = "facebook_posted";
    /**
     * Key in the default SharedPreferences for the Twitter share flag, written by putTwitterPosted
     * and read by hasSharedAppOnTwitter.
     */
    public static final String KEY_TWITTER_POSTED = "twitter_posted";
    /**
     * Request code used when the tweet composer is started from postAppOnTwitter(); the host's
     * onActivityResult must match it to recognise the composer's result.
     */
    public static final int REQUEST_TWEET = 140;

    /**
     * Static, so a single instance is cached at a time; each constructor call replaces it and
     * destroy clears it.
     */
    private static SocialMediaUtils mInstance;
    /**
     * Static and shared by every instance and by the static helpers hasSharedAppOnFacebook and
     * hasSharedAppOnTwitter, so building an instance for another Activity changes the context
     * those helpers use.
     */
    private static Activity mActivity;
    private Fragment mFragment;
    /**
     * Created once per instance; the publish-permission login and both share dialogs register
     * their callbacks on it, so the host must forward activity results to this same object.
     */
    private CallbackManager mFacebookCallbackManager;
    private Bus mSocialMediaBus;
    private TwitterLoginButton mTwitterLoginButton;
    /**
     * Set by a successful twitterLogin or by verifyTwitterToPost; while it is null,
     * postAppOnTwitter() posts a failure event and getTwitterUserInfo does nothing.
     */
    private TwitterSession mTwitterSession = null;
    private TwitterAuthToken mTwitterAuthToken = null;
    private boolean mIsAfterLogin;
    /**
     * Replaced with a new object at the start of each user-info request, filled in by the
     * asynchronous callback and posted with the resulting event; the Facebook error path sets it
     * to null.
     */
    private SocialUserInfo mSocialUserInfo;
    /**
     * Lets postAppOnTwitter(int) start a Twitter login at most once per instance; nothing resets
     * it, so later calls without a session post a failure event instead.
     */
    private boolean alreadyRequestedTwitterLogin = false;
    
    // STATUS OF FACEBOOK
    public enum FacebookStatus {
        /**
         * Outcome of the publish-permission request carried by FacebookPublishActionsEvent;
         * NO_CALL_MADE means the request never started because no Activity or callback manager was
         * available.
         */
        ERROR(0), SUCCESS(1), CANCEL(2), NO_CALL_MADE(3);
        private final int status;

        FacebookStatus(int status) {
            this.status = status;
        }

        /**
         * Returns the number given to the constant, for example 2 for CANCEL.
         */
        public int getValue() {
            return status;
        }
    };

    /**
     * Reuse needs the very same Activity object (compared with ==) and an instance that destroy
     * has not cleared. On reuse the fragment argument is ignored and the cached instance keeps the
     * fragment it was built with. Any other Activity gets a new instance, which the constructor
     * then caches.
     */
    public static SocialMediaUtils getInstance(Activity activity, Fragment fragment) {
        if (mActivity == activity && mInstance != null)
            return mInstance;
        else
            return new SocialMediaUtils(activity, fragment);
    }

    /**
     * Setting the static fields here makes this the instance that getInstance returns next; the
     * bus is fetched from the application once, and each use below checks it for null.
     */
    private SocialMediaUtils(Activity compCompatActivity, Fragment fragment) {
        mActivity = compCompatActivity;
        mFragment = fragment;
        mInstance = this;
        mSocialMediaBus = CoPhotoApplication.getSocialMediaBus();
        mFacebookCallbackManager = CallbackManager.Factory.create();
    }

    public CallbackManager getFacebookCallbackManager() {
        return mFacebookCallbackManager;
    }

    /**
     * Returns false when no Parse user is logged in, without calling ParseFacebookUtils.
     */
    public static boolean isFacebookLinkedWithParse() {
        boolean linked = false;
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null)
            linked = ParseFacebookUtils.isLinked(user);
        return linked;
    }

    /**
     * Looks only at the current Facebook access token; with no token, or a token without
     * "publish_actions" among its granted permissions, the answer is false.
     */
    public static boolean hasFacebookPublishActions() {
        boolean has_permission = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null)
            has_permission = accessToken.getPermissions().contains("publish_actions");
        return has_permission;
    }

    /**
     * Reads through the static mActivity, so an instance must have been built and not destroyed
     * before this is called.
     */
    public static boolean hasSharedAppOnFacebook() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        return prefs.getBoolean(KEY_FACEBOOK_POSTED, false);
    }

    /**
     * Uses apply, so the write is saved in the background and the call returns at once.
     */
    public static void setSharedAppOnFacebook(Context context, boolean hasPosted) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(KEY_FACEBOOK_POSTED, hasPosted).apply();
    }

    /**
     * When not linked, links the current Parse user through a Facebook login asking for
     * "public_profile" and "email". When already linked, unlinks it instead. Either way the result
     * is posted as a link or unlink event carrying the ParseException from the save callback.
     */
    public void toggleFacebookLinkToParse() {
        if (!isFacebookLinkedWithParse()) {
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add("public_profile");
            permissions.add("email");
            ParseFacebookUtils.linkWithReadPermissionsInBackground(ParseUser.getCurrentUser(),
                    mActivity, permissions, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (mSocialMediaBus != null)
                                mSocialMediaBus.post(new ParseFacebookLinkEvent(e));
                        }
                    });
        } else {
            ParseFacebookUtils.unlinkInBackground(ParseUser.getCurrentUser(), new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (mSocialMediaBus != null)
                        mSocialMediaBus.post(new ParseFacebookUnlinkEvent(e));
                }
            });
        }
    }

    /**
     * When the Parse user is already linked, the share dialog opens at once. Otherwise a Parse
     * Facebook login starts, and its outcome arrives only as a ParseFacebookLoginEvent, so posting
     * after login is left to whoever handles that event.
     */
    public void shareAppOnFacebook() {
        if (isFacebookLinkedWithParse()) {
            postAppOnFacebook();
        } else
            loginToParseWithFacebook(true);
    }

    /**
     * Asks Facebook for the "publish_actions" permission. The callback is registered on the shared
     * callback manager before the login starts, so the forwarded activity result finds it; each
     * call registers it again. SUCCESS carries the LoginResult, ERROR carries the
     * FacebookException and CANCEL carries neither.
     */
    public void getFacebookPublishActions(final boolean doNextAfterSuccess) {
        if (DEBUG_METHOD_CALLS)
            Dlog.d(CLASS_NAME + " .getFacebookPublishActions()", "CALLED", DEBUG_CLASS);
        if (mActivity != null && mFacebookCallbackManager != null) {
            List<String> permissions = new ArrayList<>();
            permissions.add("publish_actions");
            LoginManager manager = LoginManager.getInstance();
            if (manager != null) {
                manager.registerCallback(mFacebookCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            if (DEBUG_METHOD_CALLS) {
                                Dlog.d(CLASS_NAME + ".getFacebookPublishActions()", "SUCCESS",
                                        DEBUG_CLASS);
                            }
                            if (mSocialMediaBus != null)
                                mSocialMediaBus.post(new FacebookPublishActionsEvent(
                                        FacebookStatus.SUCCESS, loginResult, null));
                        }

                        @Override
                        public void onCancel() {
                            if (DEBUG_METHOD_CALLS) {
                                Dlog.d(CLASS_NAME + ".getFacebookPublishActions()",
                                        "CANCELED", DEBUG_CLASS);
                            }
                            if (mSocialMediaBus != null)
                                mSocialMediaBus.post(new FacebookPublishActionsEvent(
                                        FacebookStatus.CANCEL, null, null));
                        }

                        @Override
                        public void onError(FacebookException error) {
                            if (DEBUG_METHOD_CALLS)
                                Dlog.d(CLASS_NAME + ".getFacebookPublishActions()", "ERROR",
                                        DEBUG_CLASS);
                            if (mSocialMediaBus != null)
                                mSocialMediaBus.post(new FacebookPublishActionsEvent(
                                        FacebookStatus.ERROR, null, error));
                        }
                    });

                // Starting from the fragment sends the login result to the fragment's
                // onActivityResult rather than the Activity's, so the host that forwards results
                // to the callback manager has to be the matching one.
                if (mFragment == null)
                    manager.logInWithPublishPermissions(mActivity, permissions);
                else
                    manager.logInWithPublishPermissions(mFragment, permissions);
                Dlog.d(CLASS_NAME + ".getFacebookPublishActions()",
                        "LOGIN WITH PUBLISH PERMISSIONS CALLED", DEBUG_CLASS);
            } else
                Dlog.d(CLASS_NAME + ".getFacebookPublishActions()", "LOGIN MANAGER NULL",
                        DEBUG_CLASS);
        } else {
            // Without an Activity or callback manager nothing is started, and subscribers are told
            // at once with NO_CALL_MADE.
            Dlog.d(CLASS_NAME + ".getFacebookPublishActions()", "NO CALL MADE", DEBUG_CLASS);
            if (mSocialMediaBus != null)
                mSocialMediaBus.post(new FacebookPublishActionsEvent(FacebookStatus.NO_CALL_MADE,
                        null, null));
        }
    }

    /**
     * Fills a SocialUserInfo from the Facebook Graph "me" request. The request runs only when the
     * Parse user is linked with Facebook and a current access token exists. The callback posts a
     * FacebookUserInfoEvent with the info, the raw JSON and the GraphResponse; on a Graph error
     * the info is null and an error dialog is shown.
     */
    public void getFacebookUserInfo() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        mSocialUserInfo = new SocialUserInfo();

        if (isFacebookLinkedWithParse() && accessToken != null) {
            GraphRequest request = GraphRequest.newMeRequest(accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse graphResponse) {
                            String email, first_name, last_name;
                            if (DEBUG_METHOD_CALLS) {
                                Dlog.d(CLASS_NAME + ".getUserFacebookInfo()", "REQUEST COMPLETED",
                                        DEBUG_CLASS);
                            }
                            // Only non-empty values are copied, because optString returns an empty
                            // string for a missing key. A profile without an email, for example,
                            // leaves the email unset in SocialUserInfo.
                            if (graphResponse.getError() == null) {
                                if (DEBUG_METHOD_CALLS) {
                                    Dlog.d(CLASS_NAME + ".getUserFacebookInfo()", "NO ERRORS",
                                            DEBUG_CLASS);
                                }
                                email = object.optString("email");
                                first_name = object.optString("first_name");
                                last_name = object.optString("last_name");

                                if (!TextUtils.isEmpty(first_name))
                                    mSocialUserInfo.setFirstName(first_name);
                                if (!TextUtils.isEmpty(last_name))
                                    mSocialUserInfo.setLastName(last_name);
                                if (!TextUtils.isEmpty(email))
                                    mSocialUserInfo.setEmail(email);

                                // The profile picture URL sits two levels down, under
                                // picture.data.url; a missing level at any point just leaves the
                                // photo URL unset.
                                JSONObject pictureData = object.optJSONObject("picture");
                                if (pictureData != null) {
                                    JSONObject data = pictureData.optJSONObject("data");
                                    if (data != null) {
                                        String pictureUrl = data.optString("url");
                                        if (!TextUtils.isEmpty(pictureUrl))
                                            mSocialUserInfo.setPhotoUrl(Uri.parse(pictureUrl));
                                    }
                                }

                                // The cover photo URL is read from cover.source and is skipped
                                // when the cover or its source is absent.
                                JSONObject cover = object.optJSONObject("cover");
                                if (cover != null) {
                                    String coverUrl = cover.optString("source");
                                    if (!TextUtils.isEmpty(coverUrl))
                                        mSocialUserInfo.setCoverPhotoUrl(Uri.parse(coverUrl));
                                }

                                Dlog.d(CLASS_NAME + ".getFacebookUserInfo()",
                                        "\n\nEMAIL: " + email + "\nFIRST_NAME: " + first_name +
                                                "\nLAST_NAME: " + last_name, DEBUG_CLASS);
                            } else {
                                // A null info object is how subscribers to FacebookUserInfoEvent
                                // tell a failed lookup from a successful one.
                                mSocialUserInfo = null;
                                if (DEBUG_METHOD_CALLS) {
                                    Dlog.d(CLASS_NAME + ".getUserFacebookInfo()", "ERROR",
                                            DEBUG_CLASS);
                                    Dlog.d(CLASS_NAME + ".getUserFacebookInfo()",
                                            "ERROR MESSAGE: " +
                                                    graphResponse.getError().getErrorMessage(),
                                            DEBUG_CLASS);
                                }
                                Utils.showErrorMsgDialog(mActivity,
                                        "Oops! Something went wrong getting your profile " +
                                                "information from Facebook. Please fill out " +
                                                "the entire form below since we couldn't fill " +
                                                "out some of it for you.");
                            }
                            // Posted on both paths, after the success fields are filled or after
                            // the error dialog is shown.
                            if (mSocialMediaBus != null) {
                                mSocialMediaBus.post(new FacebookUserInfoEvent(mSocialUserInfo,
                                        object, graphResponse));
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Asks only for these fields, with the picture at width 1080; any field the user has
            // not shared simply comes back missing and is skipped above.
            parameters.putString("fields", "first_name, last_name, email, cover, picture" +
                    ".width(1080)");
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            // On this path only a dialog is shown and no FacebookUserInfoEvent is posted, so
            // subscribers waiting for one hear nothing.
            if (accessToken == null) {
                if (DEBUG_METHOD_CALLS) {
                    Dlog.d(CLASS_NAME + ".getUserFacebookInfo()", "NO ACCESS TOKEN",
                            DEBUG_CLASS);
                }
            } else {
                if (DEBUG_METHOD_CALLS) {
                    Dlog.d(CLASS_NAME + ".getUserFacebookInfo()", "mSocialMediaUtils NULL",
                            DEBUG_CLASS);
                }
            }
            Utils.showErrorMsgDialog(mActivity, "We're sorry, but we couldn't reach Facebook. " +
                    "Please try again later.");
        }
    }

    /**
     * Logs into Parse through Facebook with the "public_profile" and "email" read permissions.
     * Both branches post a ParseFacebookLoginEvent with the ParseUser and the ParseException from
     * the callback.
     */
    public void loginToParseWithFacebook(final boolean postAppAfter) {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("email");
        if (DEBUG_METHOD_CALLS)
            Dlog.d(CLASS_NAME + ".loginToParseWithFacebook()", "PERMISSIONS: " +
                    permissions.toString(), DEBUG_CLASS);

        // The Activity or Fragment variant decides whose onActivityResult receives the Facebook
        // login result.
        if (mFragment == null) {
            if (DEBUG_METHOD_CALLS)
                Dlog.d(CLASS_NAME + ".loginToParseWithFacebook()", "CALLED FROM ACTIVITY",
                        DEBUG_CLASS);
            ParseFacebookUtils.logInWithReadPermissionsInBackground(mActivity, permissions,
                    new LogInCallback() {
                        @Override
                        public void done(ParseUser parseUser, ParseException e) {
                            if (DEBUG_METHOD_CALLS)
                                Dlog.d(CLASS_NAME + ".loginToParseWithFacebook()", "DONE",
                                        DEBUG_CLASS);
                            if (mSocialMediaBus != null)
                                mSocialMediaBus.post(new ParseFacebookLoginEvent(parseUser, e));
                        }
                    });
        } else {
            if (DEBUG_METHOD_CALLS)
                Dlog.d(CLASS_NAME + ".loginToParseWithFacebook()", "CALLED FROM FRAGMENT",
                        DEBUG_CLASS);
            ParseFacebookUtils.logInWithReadPermissionsInBackground(mFragment, permissions,
                    new LogInCallback() {
                        @Override
                        public void done(ParseUser parseUser, ParseException e) {
                            if (DEBUG_METHOD_CALLS)
                                Dlog.d(CLASS_NAME + ".loginToParseWithFacebook()", "DONE",
                                        DEBUG_CLASS);
                            if (mSocialMediaBus != null)
                                mSocialMediaBus.post(new ParseFacebookLoginEvent(parseUser, e));
                        }
                    });
        }
    }

    /**
     * Posts a ParseFacebookUnlinkEvent carrying the ParseException from the save callback.
     */
    public void unlinkParseWithFacebook() {
        ParseFacebookUtils.unlinkInBackground(ParseUser.getCurrentUser(), new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (mSocialMediaBus != null)
                    mSocialMediaBus.post(new ParseFacebookUnlinkEvent(e));
            }
        });
    }

    /**
     * Links the current Parse user to Facebook while a loading dialog is shown; both callbacks
     * dismiss the dialog before posting a ParseFacebookLinkEvent.
     */
    public void linkParseWithFacebook(final boolean postAppAfter) {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("email");

        // Casting the current user to User requires the current Parse user to be that subclass;
        // sync runs before the dialog appears and before the link starts.
        ParseUser currentUser = ParseUser.getCurrentUser();
        ((User) currentUser).sync();
        final MaterialDialog loadingDialog = Utils.showLoadingDialog(mActivity,
                "Linking Facebook ..."               );
        // An existing access token is linked directly without showing a Facebook login; without
        // one, a read-permission login opens from the Activity.
        if (AccessToken.getCurrentAccessToken() != null) {
            ParseFacebookUtils.linkInBackground(ParseUser.getCurrentUser(),
                    AccessToken.getCurrentAccessToken(),
                    new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            loadingDialog.dismiss();
                            if (mSocialMediaBus != null)
                                mSocialMediaBus.post(new ParseFacebookLinkEvent(e));
                        }
                    });
        } else {
            ParseFacebookUtils.linkWithReadPermissionsInBackground(ParseUser.getCurrentUser(),
                    mActivity, permissions, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            loadingDialog.dismiss();
                            if (mSocialMediaBus != null)
                                mSocialMediaBus.post(new ParseFacebookLinkEvent(e));
                        }
                    });
        }
    }

    /**
     * Builds a link post whose title is the facebook_share_app_title format filled with the app
     * name and the current Parse username, so a logged-in Parse user is required. The link and
     * image URLs come from ParseSwitches.
     */
    private void postAppOnFacebook() {
        if (DEBUG_METHOD_CALLS)
            Dlog.d(CLASS_NAME + ".postAppOnFacebook()", "CALLED", DEBUG_CLASS);
        String facebookPostTitle = String.format(mActivity.getResources().getString(
                        R.string.facebook_share_app_title),
                        mActivity.getResources().getString(R.string.app_name),
                        ParseUser.getCurrentUser().getUsername());
        String facebookPostDescription = mActivity.getResources().getString(
                R.string.facebook_share_app_description);
        String facebookPostLink = ParseSwitches.getWebAppLink(mActivity);
        String facebookPostImage = ParseSwitches.getFacebookShareImage(mActivity);

        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle(facebookPostTitle)
                .setContentDescription(facebookPostDescription)
                .setContentUrl(Uri.parse(facebookPostLink))
                .setImageUrl(Uri.parse(facebookPostImage))
                .build();
        // Shown from the fragment when there is one: the result reaches its onActivityResult,
        // which hands it to the callback manager below.
        ShareDialog shareDialog = mFragment == null ? new ShareDialog(mActivity) : new ShareDialog(mFragment);
        // Results go to the bus when one exists; only without a bus does the user see a dialog for
        // success, cancel or error.
        shareDialog.registerCallback(mFacebookCallbackManager,
            new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (mSocialMediaBus != null)
                    mSocialMediaBus.post(new FacebookShareEvent(result));
                else
                    Utils.showMsgDialog(mActivity, "Thanks!", "Your post has been shared on Facebook!");
            }

            @Override
            public void onCancel() {
                if (mSocialMediaBus != null)
                    mSocialMediaBus.post(new FacebookShareEvent(true));
                else
                    Utils.showMsgDialog(mActivity, "Oops!", "Changed your mind? That's ok.");
            }

            @Override
            public void onError(FacebookException error) {
                if (mSocialMediaBus != null)
                    mSocialMediaBus.post(new FacebookShareEvent(error));
                else
                    Utils.showMsgDialog(mActivity, "Oops!", "Something went wrong. Please try" +
                            " again later.");
            }
        });

        // When the Facebook app or web dialog cannot show link content, a message is shown and no
        // event is posted.
        if (ShareDialog.canShow(ShareLinkContent.class))
            shareDialog.show(linkContent);
        else
            Utils.showMsgDialog(mActivity, "Oops!", "Sorry, we can't open Facebook sharing" +
                    " right now. Please try again later.");
    }


    /**
     * Opens the Facebook app-invite dialog with the web app link and share image. When the dialog
     * cannot be shown nothing happens, and no callback is registered, so no event reports the
     * result.
     */
    public void sendAppInvitesThroughFacebook() {
        if (AppInviteDialog.canShow()) {
            String facebookPostLink = ParseSwitches.getWebAppLink(mActivity);
            String facebookPostImage = ParseSwitches.getFacebookShareImage(mActivity);

            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(facebookPostLink)
                    .setPreviewImageUrl(facebookPostImage)
                    .build();

            // The Fragment variant sends the dialog's result to the fragment's onActivityResult.
            if (mFragment == null)
                AppInviteDialog.show(mActivity, content);
            else
                AppInviteDialog.show(mFragment, content);
        }
    }

    /**
     * Shares a picked image or video through Facebook's share dialog and reports the result as a
     * FacebookShareEvent. The dialog is always hosted by the Activity, even when a fragment is
     * set, so the Activity must forward its results to the callback manager. Nothing happens when
     * the callback manager is null.
     */
    public void sharePostOnFacebook(MediaItem mediaToUpload,
                                              Bitmap cattoImageForFacebook,
                                              String facebookPostMessage) {
        if (mFacebookCallbackManager != null) {
            if (DEBUG_METHOD_CALLS)
                Dlog.d(CLASS_NAME + ".shareNewPostOnFacebook()", "SHARING", DEBUG_CLASS);
            ShareDialog shareDialog = new ShareDialog(mActivity);
            shareDialog.registerCallback(mFacebookCallbackManager,
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            if (mSocialMediaBus != null)
                                mSocialMediaBus.post(new FacebookShareEvent(result));
                            if (DEBUG_METHOD_CALLS)
                                Dlog.d(CLASS_NAME + ".shareNewPostOnFacebook()", "SUCCESS",
                                        DEBUG_CLASS);
                        }

                        @Override
                        public void onCancel() {
                            if (mSocialMediaBus != null)
                                mSocialMediaBus.post(new FacebookShareEvent(true));
                            if (DEBUG_METHOD_CALLS)
                                Dlog.d(CLASS_NAME + ".shareNewPostOnFacebook()", "CANCELED",
                                        DEBUG_CLASS);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            if (mSocialMediaBus != null)
                                mSocialMediaBus.post(new FacebookShareEvent(error));
                            if (DEBUG_METHOD_CALLS)
                                Dlog.d(CLASS_NAME + ".shareNewPostOnFacebook()",
                                        "ERROR: " + error.getMessage(), DEBUG_CLASS);
                        }
                    }
            );

            ParseSwitches.getWebAppLink(mActivity);
            // type 1 is an image; anything else is shared as a video
            if (mediaToUpload.getType() == 1) {
                // A null bitmap opens no dialog and posts no event, so the caller must have
                // rendered the image before calling.
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    if (cattoImageForFacebook != null) {
                        SharePhoto photoShare = new SharePhoto.Builder()
                                .setBitmap(cattoImageForFacebook)
                                .build();
                        SharePhotoContent content = new SharePhotoContent.Builder()
                                .addPhoto(photoShare)
                                .build();
                        shareDialog.show(content);
                    }
                } else
                    Utils.showMsgDialog(mActivity, "Oops!", "Sorry, we can't open Facebook " +
                            "sharing right now. Please try again later.");
            } else {
                // A video needs a local origin URI; without one nothing is shown and no event is
                // posted.
                if (ShareDialog.canShow(ShareVideoContent.class)) {
                    if (mediaToUpload.getUriOrigin() != null) {
                        // The title fills the facebook_share_post_title format with "video" and
                        // the app name, and the caller's message becomes the description.
                        String facebookPostTitle = String.format(
                                mActivity.getString(R.string.facebook_share_post_title),
                                "video", mActivity.getString(R.string.app_name)
                        );
                        ShareVideo videoToShare = new ShareVideo.Builder()
                                .setLocalUrl(mediaToUpload.getUriOrigin())
                                .build();
                        ShareVideoContent content = new ShareVideoContent.Builder()
                                .setVideo(videoToShare)
                                .setContentTitle(facebookPostTitle)
                                .setContentDescription(facebookPostMessage)
                                .build();
                        shareDialog.show(content);

                    }
                } else
                    Utils.showMsgDialog(mActivity, "Oops!", "Sorry, we can't open Facebook " +
                            "sharing right now. Please try again later.");
            }
        }
    }

    /**
     * Three paths lead to the tweet composer: not linked starts a Parse Twitter login, linked with
     * a stored session opens the composer directly, and linked without one goes through
     * verifyTwitterToPost. After the Parse login, the follow-up is left to whoever handles
     * ParseTwitterLoginEvent.
     */
    public void shareAppOnTwitter() {
        if (isTwitterLinkedWithParse()) {
            if (mTwitterSession != null)
                postAppOnTwitter();
            else
                verifyTwitterToPost();
        } else
            loginToParseWithTwitter();
    }

    public static boolean isTwitterLinkedWithParse() {
        // Passes the current Parse user straight to ParseTwitterUtils without a null check, unlike
        // isFacebookLinkedWithParse.
        return ParseTwitterUtils.isLinked(ParseUser.getCurrentUser());
    }

    /**
     * Checks the Twitter SDK's active session, which can differ from the session stored in
     * mTwitterSession.
     */
    public static boolean isTwitterSessionActive() {
        boolean authorized = false;
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session != null)
            authorized = true;
        return authorized;
    }

    /**
     * Adopts the SDK's active session into mTwitterSession before posting, so postAppOnTwitter
     * finds a session; without one, a login with doTweetApp set opens the composer after it
     * succeeds.
     */
    private void verifyTwitterToPost() {
        if (isTwitterSessionActive()) {
            mTwitterSession = Twitter.getSessionManager().getActiveSession();
            postAppOnTwitter();
        } else
            twitterLogin(true, false);
    }

    /**
     * Builds a TwitterLoginButton in code and clicks it to start authorisation, keeping the button
     * so setTwitterLoginButtonResult can pass the result back to it. On success the session is
     * stored first, then the composer and the email request are started as asked, and only then is
     * TwitterLoginEvent(true) posted.
     */
    public void twitterLogin(final boolean doTweetApp, final boolean doRequestEmail) {
        mTwitterLoginButton = new TwitterLoginButton(mActivity);
        mTwitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                Dlog.d(CLASS_NAME + " .twitterLogin()", "result", DEBUG_CLASS);
                mTwitterSession = twitterSessionResult.data;
                if (doTweetApp)
                    postAppOnTwitter();
                if (doRequestEmail)
                    getTwitterEmailAddress();
                if (mSocialMediaBus != null)
                    mSocialMediaBus.post(new TwitterLoginEvent(true, null));
            }

            @Override
            public void failure(TwitterException e) {
                Dlog.d(CLASS_NAME + " .twitterLogin()", "result", DEBUG_CLASS);
                if (mSocialMediaBus != null)
                    mSocialMediaBus.post(new TwitterLoginEvent(false, e));
            }
        });
        mTwitterLoginButton.performClick();
    }

    /**
     * Logs into Parse with Twitter from the Activity and posts a ParseTwitterLoginEvent with the
     * user and the exception.
     */
    public void loginToParseWithTwitter() {
        if (DEBUG_METHOD_CALLS)
            Dlog.d(CLASS_NAME + ".loginToParseWithTwitter()", "CALLED", DEBUG_CLASS);
        ParseTwitterUtils.logIn(mActivity, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (DEBUG_METHOD_CALLS)
                    Dlog.d(CLASS_NAME + ".loginToParseWithTwitter()", "DONE", DEBUG_CLASS);
                if ( mSocialMediaBus != null)
                    mSocialMediaBus.post(new ParseTwitterLoginEvent(parseUser, e));
            }
        });
    }

    /**
     * Needs both a Parse Twitter link and a stored session. When linked but mTwitterSession is
     * null, no request is made and no event is posted. When not linked, a failure event and an
     * error dialog follow.
     */
    public void getTwitterUserInfo() {
        mSocialUserInfo = new SocialUserInfo();
        if (isTwitterLinkedWithParse()) {
            if (mTwitterSession != null) {
                if (DEBUG_METHOD_CALLS)
                    Dlog.d(CLASS_NAME + ".getTwitterUserInfo()", "CALLED", DEBUG_CLASS);
                Twitter.getApiClient(mTwitterSession).getAccountService()
                        .verifyCredentials(true, false,
                        new Callback<com.twitter.sdk.android.core.models.User>() {
                    @Override
                    public void success(Result<com.twitter.sdk.android.core.models.User> result) {
                        if (DEBUG_METHOD_CALLS)
                            Dlog.d(CLASS_NAME + ".getTwitterUserInfo()", "REQUEST SUCCESS", DEBUG_CLASS);
                        com.twitter.sdk.android.core.models.User currentUser = result.data;
                        String name = currentUser.name;
                        String photoUrl = currentUser.profileImageUrl;
                        if (photoUrl != null) {
                            // drop the "_normal" size suffix to get the full-size picture
                            String[] photo_url = photoUrl.split("_normal");
                            photoUrl = photo_url[0] + photo_url[1];
                            mSocialUserInfo.setPhotoUrl(Uri.parse(photoUrl));
                        }
                        if (!TextUtils.isEmpty(name)) {
                            // The first and last words of the display name become the first and
                            // last names, so "Ada King Lovelace" gives "Ada" and "Lovelace", and a
                            // one-word name fills both with the same word.
                            String[] split_names = name.split(" ");
                            mSocialUserInfo.setFirstName(split_names[0]);
                            mSocialUserInfo.setLastName(split_names[split_names.length - 1]);
                        }
                        // Copied unchecked, so the email may be null when Twitter returns none.
                        mSocialUserInfo.setEmail(currentUser.email);
                        if (mSocialMediaBus != null)
                            mSocialMediaBus.post(new TwitterUserInfoEvent(mSocialUserInfo, result,
                                    null));
                    }

                    @Override
                    public void failure(TwitterException e) {
                        if (DEBUG_METHOD_CALLS)
                            Dlog.d(CLASS_NAME + ".getTwitterUserInfo()", "REQUEST FAILURE", DEBUG_CLASS);
                        Utils.showErrorMsgDialog(mActivity, "Oops! Something went wrong getting" +
                                " your profile information from Twitter. Please fill out the" +
                                " entire form below since we couldn't fill out some of it for" +
                                " you.");
                        // The failure event carries only the TwitterException, and it follows the
                        // error dialog.
                        if (mSocialMediaBus != null)
                            mSocialMediaBus.post(new TwitterUserInfoEvent(null, null, e));

                    }
                });
            }
        } else {
            // The TwitterException message names the app using the app_name string resource.
            if (mSocialMediaBus != null)
                mSocialMediaBus.post(new TwitterUserInfoEvent(null, null,
                        new TwitterException("Your Twitter account has not been linked with " +
                                mActivity.getString(R.string.app_name))));
            Utils.showErrorMsgDialog(mActivity, "We're sorry, but we couldn't reach Twitter. " +
                    "Please try again later.");
        }
    }

    /**
     * Posts a ParseTwitterUnlinkEvent carrying the ParseException from the callback.
     */
    public void unlinkParseWithTwitter() {
        if (DEBUG_METHOD_CALLS)
            Dlog.d(CLASS_NAME + ".unlinkParseWithTwitter()", "CALLED", DEBUG_CLASS);
        ParseTwitterUtils.unlinkInBackground(ParseUser.getCurrentUser(), new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (DEBUG_METHOD_CALLS)
                    Dlog.d(CLASS_NAME + ".unlinkParseWithTwitter()", "DONE", DEBUG_CLASS);
                if (mSocialMediaBus != null)
                    mSocialMediaBus.post(new ParseTwitterUnlinkEvent(e));
            }
        });
    }

    /**
     * Links the current Parse user to Twitter from the Activity behind a loading dialog, which is
     * dismissed before the ParseTwitterLinkEvent is posted.
     */
    public void linkParseWithTwitter(boolean doTweetApp) {
        final MaterialDialog loadingDialog = Utils.showLoadingDialog(mActivity,
                "Linking Twitter ..."               );
        ParseTwitterUtils.link(ParseUser.getCurrentUser(), mActivity, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                loadingDialog.dismiss();
                if (mSocialMediaBus != null)
                    mSocialMediaBus.post(new ParseTwitterLinkEvent(e));
            }
        });
    }

    /**
     * Like hasSharedAppOnFacebook, this reads through the static mActivity and needs a live
     * instance.
     */
    public static boolean hasSharedAppOnTwitter() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        return prefs.getBoolean(KEY_TWITTER_POSTED, false);
    }

    /**
     * Stores the Twitter share flag with apply, in the same preferences read by
     * hasSharedAppOnTwitter.
     */
    public static void putTwitterPosted(Context context, boolean postedCatto) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(KEY_TWITTER_POSTED, postedCatto).apply();
    }

    /**
     * Opens the tweet composer prefilled with the facebook_share_app_title text, filled with the
     * app name and username, and the app icon as image. Called from twitterLogin's success and the
     * share paths, it needs mTwitterSession set; otherwise it posts a failed
     * TwitterPostCompleteEvent when a bus exists.
     */
    private void postAppOnTwitter () {
        if (mTwitterSession != null) {
            String defaultTwitterPost = String.format(mActivity.getResources().getString(
                            R.string.facebook_share_app_title),
                    mActivity.getResources().getString(R.string.app_name),
                    ParseUser.getCurrentUser().getUsername());
            TweetComposer.Builder builder = new TweetComposer.Builder(mActivity);
            builder.text(defaultTwitterPost);
            builder.image(Utils.getAppIconUri(mActivity));
            // Started for a result from the fragment when there is one, which
            // SocialShareFragment.onActivityResult hands on as a TwitterPostCompleteEvent.
            // Without a fragment, the result goes to the Activity's onActivityResult.
            if (mFragment == null)
                mActivity.startActivityForResult(builder.createIntent(), REQUEST_TWEET);
            else
                mFragment.startActivityForResult(builder.createIntent(), REQUEST_TWEET);
        } else if (mSocialMediaBus != null) {
            mSocialMediaBus.post(new TwitterPostCompleteEvent(false, new TwitterException(
                    "You are not connected to Twitter. Please link your account with Twitter and" +
                            " try again." )));
        }
    }

    /**
     * Takes the request code from the caller and always starts the composer from the Activity. It
     * checks the SDK's active session rather than mTwitterSession. Without a session, the first
     * call starts a login whose success opens the composer through postAppOnTwitter(), and later
     * calls post a failure event.
     */
    private void postAppOnTwitter(int resultCode) {
        if (isTwitterSessionActive()) {
            String defaultTwitterPost = String.format(mActivity.getResources().getString(
                            R.string.facebook_share_app_title),
                    mActivity.getResources().getString(R.string.app_name),
                    ParseUser.getCurrentUser().getUsername());
            TweetComposer.Builder builder = new TweetComposer.Builder(mActivity);
            builder.text(defaultTwitterPost);
            builder.image(Utils.getAppIconUri(mActivity));
            final Intent intent = builder.createIntent();
            mActivity.startActivityForResult(intent, resultCode);
        } else if (!alreadyRequestedTwitterLogin) {
            alreadyRequestedTwitterLogin = true;
            twitterLogin(true, false);
        } else if (mSocialMediaBus != null) {
            mSocialMediaBus.post(new TwitterPostCompleteEvent(false, new TwitterException(
                    "You are not connected to Twitter. Please link your account with Twitter and" +
                            " try again." )));
        }
    }

    /**
     * Asks Twitter for the user's email only when both the SDK session and mTwitterSession exist;
     * the outcome arrives as a TwitterEmailRequestEvent holding either the result or the
     * exception.
     */
    public void getTwitterEmailAddress() {
        if (isTwitterSessionActive() && mTwitterSession != null) {
            TwitterAuthClient authClient = new TwitterAuthClient();
            authClient.requestEmail(mTwitterSession, new Callback<String>() {
                @Override
                public void success(Result<String> result) {
                    if (mSocialMediaBus != null)
                        mSocialMediaBus.post(new TwitterEmailRequestEvent(true, result, null));
                }

                @Override
                public void failure(TwitterException exception) {
                    if (mSocialMediaBus != null) {
                        mSocialMediaBus.post(new TwitterEmailRequestEvent(false, null,
                                exception));
                    }
                }
            });
        } else if (mSocialMediaBus != null) {
            mSocialMediaBus.post(new TwitterEmailRequestEvent(false, null, new TwitterException(
                    "You are not connected to Twitter. Please link your account with Twitter and" +
                            " try again." )));
        }
    }

    /**
     * Must be called from the host's onActivityResult after twitterLogin; without it the login
     * callback never fires. Before any Twitter login it does nothing.
     */
    public void setTwitterLoginButtonResult(int requestCode, int resultCode, Intent data) {
        if (mTwitterLoginButton != null)
            mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the static Activity and instance, so the next getInstance builds a new instance, and
     * the static preference helpers have no context until one exists.
     */
    public void destroy() {
        mActivity = null;
        mFragment = null;
        mInstance = null;
    }



}
