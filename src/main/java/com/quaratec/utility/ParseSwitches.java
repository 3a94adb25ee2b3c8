/*
 * Fetches the remote Parse config in the background and copies each key into a field of one lazily
 * created instance, so the rest of the app reads feature switches, messages, links and ad settings
 * from memory. Most features have a platform key and an Android key. The combined getters join
 * each pair: both must allow an "enabled" switch, either one triggers force log-out or
 * forum-in-feed, and the platform text is preferred for messages. Until the first fetch finishes,
 * every field keeps its declared default, and one optional listener is told when each fetch
 * callback ends, whether it succeeded or not. Static helpers fall back to string resources when a
 * config value is empty.
 */
package com.quaratec.utility;

import android.content.Context;
import android.text.TextUtils;

import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.User;
import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud switches from the Parse config, kept in memory here.
 */
public class ParseSwitches {

    public static final String CLASS_NAME = ParseSwitches.class.getSimpleName();
    /**
     * The trailing & false keeps this flag false whatever the build's debug setting is; the flag
     * below is built the same way.
     */
    public static final boolean DEBUG_CLASS = BuildConfig.DEBUG_MODE & false;
    public static final boolean DEBUG_METHOD_CALLS = BuildConfig.SHOW_VERBOSE_METHOD_CALLS & false;

    /**
     * Created by the first getInstance call and then kept for the life of the process; creating it
     * starts the config fetch.
     */
    private static ParseSwitches sInstance = null;

    // Parse Keys
    public class ConfigKeys {
        /**
         * Each string must match a Parse config parameter name exactly. A misspelt key raises no
         * error: the read simply returns the default passed to getBoolean or getInt, or null from
         * getString.
         */
        public static final String ANDROID_VERSION_CODE = "androidVersionCode";
        public static final String ANDROID_SUPPORT_EMAIL = "androidSupportEmail";
        public static final String ANDROID_PRIVACY_POLICY = "androidPrivacyPolicy";
        public static final String ANDROID_TERMS_OF_SERVICE = "androidTermsOfService";
        public static final String ANDROID_FACEBOOK_SHARE_IMAGE = "androidFacebookShareImage";
        public static final String WEB_APP_URL = "webAppUrl";
        public static final String ANDROID_TUTORIAL_VIEW_ENABLED = "androidTutorialViewEnabled";
        public static final String ANDROID_SHOW_ASSIMILATION_VIEW_THESE_VISITS = "androidShowAssimilationViewOnVisits";

        /**
         * Platform keys pair with the Android keys further down; a combined getter merges each
         * pair, so changing one side alone may not change the combined result.
         */
        public static final String PLATFORM_SIGN_IN_ENABLED = "platformSignInEnabled";
        public static final String PLATFORM_SIGN_IN_DISABLED_MESSAGE = "platformSignInDisabledMessage";
        public static final String PLATFORM_SIGN_UP_ENABLED = "platformSignUpEnabled";
        public static final String PLATFORM_SIGN_UP_DISABLED_MESSAGE = "platformSignUpDisabledMessage";
        public static final String PLATFORM_FORCE_LOG_OUT = "platformForceLogOut";
        public static final String PLATFORM_FORCE_LOG_OUT_MESSAGE = "platformForceLogOutMessage";
        public static final String PLATFORM_WELCOME_MESSAGE = "platformWelcomeMessage";
        public static final String PLATFORM_LAUNCH_MESSAGE = "platformLaunchMessage";
        public static final String PLATFORM_EXPLORE_ENABLED = "platformExploreEnabled";
        public static final String PLATFORM_EXPLORE_DISABLED_MESSAGE = "platformExploreDisabledMessage";
        public static final String PLATFORM_FORUM_DISABLED_MESSAGE = "platformForumDisabledMessage";
        public static final String PLATFORM_DIRECT_MESSAGING_ENABLED = "platformDirectMessagingEnabled";
        public static final String PLATFORM_DIRECT_MESSAGING_DISABLED_MESSAGE = "platformDirectMessagingDisabledMessage";
        public static final String PLATFORM_POSTING_ENABLED = "platformPostingEnabled";
        public static final String PLATFORM_POSTING_DISABLED_MESSAGE = "platformPostingDisabledMessage";
        public static final String PLATFORM_POSTING_PHOTOS_ENABLED = "platformPostingPhotosEnabled";
        public static final String PLATFORM_POSTING_PHOTOS_DISABLED_MESSAGE = "platformPostingPhotosDisabledMessage";
        public static final String PLATFORM_POSTING_VIDEOS_ENABLED = "platformPostingVideosEnabled";
        public static final String PLATFORM_POSTING_VIDEOS_DISABLED_MESSAGE = "platformPostingVideosDisabledMessage";
        public static final String PLATFORM_POSTING_GIFS_ENABLED = "platformPostingGifsEnabled";
        public static final String PLATFORM_POSTING_GIFS_DISABLED_MESSAGE = "platformPostingGifsDisabledMessage";
        public static final String PLATFORM_POSTING_ARTICLES_ENABLED = "platformPostingArticlesEnabled";
        public static final String PLATFORM_POSTING_ARTICLES_DISABLED_MESSAGE = "platformPostingArticlesDisabledMessage";
        public static final String PLATFORM_POSTING_POLLS_ENABLED = "platformPostingPollsEnabled";
        public static final String PLATFORM_POSTING_POLLS_DISABLED_MESSAGE = "platformPostingPollsDisabledMessage";
        public static final String PLATFORM_INCLUDE_FORUM_IN_HOME_FEED = "platformIncludeForumInHomeFeed";
        public static final String PLATFORM_SHOW_SUGGESTED_USERS_ON_SIGN_UP = "platformShowSuggestedUsersOnSignUp";

        public static final String PLATFORM_STORE_ENABLED = "platformStoreEnabled";

        public static final String PLATFORM_ADS_ENABLED = "platformAdsEnabled";
        public static final String PLATFORM_AD_KEYWORDS = "platformAdKeywords";

        /**
         * Android counterparts of the platform keys above. Each feature is on only when both of
         * its keys allow it, except log-out and forum-in-feed, which use OR.
         */
        public static final String ANDROID_SIGN_IN_ENABLED = "androidSignInEnabled";
        public static final String ANDROID_SIGN_IN_DISABLED_MESSAGE = "androidSignInDisabledMessage";
        public static final String ANDROID_SIGN_UP_ENABLED = "androidSignUpEnabled";
        public static final String ANDROID_SIGN_UP_DISABLED_MESSAGE = "androidSignUpDisabledMessage";
        public static final String ANDROID_FORCE_LOG_OUT = "androidForceLogOut";
        public static final String ANDROID_FORCE_LOG_OUT_MESSAGE = "androidForceLogOutMessage";
        public static final String ANDROID_WELCOME_MESSAGE = "androidWelcomeMessage";
        public static final String ANDROID_LAUNCH_MESSAGE = "androidLaunchMessage";
        public static final String ANDROID_EXPLORE_ENABLED = "androidExploreEnabled";
        public static final String ANDROID_EXPLORE_DISABLED_MESSAGE = "androidExploreDisabledMessage";
        public static final String ANDROID_FORUM_DISABLED_MESSAGE = "androidForumDisabledMessage";
        public static final String ANDROID_DIRECT_MESSAGING_ENABLED = "androidDirectMessagingEnabled";
        public static final String ANDROID_DIRECT_MESSAGING_DISABLED_MESSAGE = "androidDirectMessagingDisabledMessage";
        public static final String ANDROID_POSTING_ENABLED = "androidPostingEnabled";
        public static final String ANDROID_POSTING_DISABLED_MESSAGE = "androidPostingDisabledMessage";
        public static final String ANDROID_POSTING_PHOTOS_ENABLED = "androidPostingPhotosEnabled";
        public static final String ANDROID_POSTING_PHOTOS_DISABLED_MESSAGE = "androidPostingPhotosDisabledMessage";
        public static final String ANDROID_POSTING_VIDEOS_ENABLED = "androidPostingVideosEnabled";
        public static final String ANDROID_POSTING_VIDEOS_DISABLED_MESSAGE = "androidPostingVideosDisabledMessage";
        public static final String ANDROID_POSTING_GIFS_ENABLED = "androidPostingGifsEnabled";
        public static final String ANDROID_POSTING_GIFS_DISABLED_MESSAGE = "androidPostingGifsDisabledMessage";
        public static final String ANDROID_POSTING_ARTICLES_ENABLED = "androidPostingArticlesEnabled";
        public static final String ANDROID_POSTING_ARTICLES_DISABLED_MESSAGE = "androidPostingArticlesDisabledMessage";
        public static final String ANDROID_POSTING_POLLS_ENABLED = "androidPostingPollsEnabled";
        public static final String ANDROID_POSTING_POLLS_DISABLED_MESSAGE = "androidPostingPollsDisabledMessage";
        public static final String ANDROID_INCLUDE_FORUM_IN_HOME_FEED = "androidIncludeForumInHomeFeed";
        public static final String ANDROID_SHOW_SUGGESTED_USERS_ON_SIGN_UP = "androidShowSuggestedUsersOnSignUp";

        public static final String ANDROID_STORE_ENABLED = "androidStoreEnabled";

        public static final String ANDROID_ADS_ENABLED = "androidAdsEnabled";
        public static final String ANDROID_AD_KEYWORDS = "androidAdKeywords";
        /**
         * Only an Android key exists for the ad unit id; there is no platform counterpart to
         * merge.
         */
        public static final String ANDROID_ADS_UNIT_ID = "androidAdsUnitId";

        public static final String USE_CUSTOM_CHROME_TABS_FOR_STORES = "androidUseCustomChromeTabsForStores";
        /**
         * The config value is a list of user object ids that getSuggestedUsers resolves one by
         * one.
         */
        public static final String SUGGESTED_USERS = "suggestedUserIds";

        public static final String IDEALFIT_STORE_URL = "idealFitStoreUrl";
        public static final String IDEALFIT_CHALLENGES_URL = "idealFitChallengesUrl";
        public static final String IDEALFIT_ENABLE_CHALLENGES_NAVIGATION = "idealFitEnableChallengesNavigation";
    }

    /**
     * Last config copied in by a successful fetch; it stays null until then and getParseConfig
     * returns it as is.
     */
    private ParseConfig sParseConfig = null;

    /**
     * Starts at 1, but a successful fetch without the key sets it to 0, because that read passes 0
     * as its default; isAppUpToDate treats either value as up to date.
     */
    private int mAndroidVersionCode = 1;
    private String mAndroidSupportEmail;
    private String mAndroidPrivacyPolicy;
    private String mAndroidTermsOfService;
    private String mAndroidFacebookShareImage;
    private String mWebAppUrl;

    private boolean mTutorialViewEnabled = true;
    /**
     * Raw list from the config, expected to hold Integer visit numbers; null before a fetch or
     * when the key is missing.
     */
    private List<Object> mShowAssimilationViewTheseVisits;
    /**
     * Rebuilt from the raw list by getVisitsToShowAssimilationViewArray each time
     * shouldShowTutorialViewThisVisit runs; stays null if the list never had entries.
     */
    private int[] mShowAssimilationViewOnVisitsArray;

    /**
     * Feature switches start enabled so features work before the fetch finishes, while the force
     * log-out flags start false so nobody is logged out before the server says so.
     */
    private boolean mPlatformSignInEnabled = true;
    private String mPlatformSignInDisabledMessage;
    private boolean mPlatformSignUpEnabled = true;
    private String mPlatformSignUpDisabledMessage;
    private boolean mPlatformForceLogOut = false;
    private String mPlatformForceLogOutMessage;
    private String mPlatformWelcomeMessage;
    private String mPlatformLaunchMessage;
    private boolean mPlatformExploreEnabled = true;
    private String mPlatformExploreDisabledMessage;
    private String mPlatformForumDisabledMessage;
    private boolean mPlatformDirectMessagingEnabled = true;
    private String mPlatformDirectMessagingDisabledMessage;
    private boolean mPlatformPostingEnabled = true;
    private String mPlatformPostingDisabledMessage;
    private boolean mPlatformPostingPhotosEnabled = true;
    private String mPlatformPostingPhotosDisabledMessage;
    private boolean mPlatformPostingVideosEnabled = true;
    private String mPlatformPostingVideosDisabledMessage;
    private boolean mPlatformPostingGifsEnabled = true;
    private String mPlatformPostingGifsDisabledMessage;
    private boolean mPlatformPostingArticlesEnabled = true;
    private String mPlatformPostingArticlesDisabledMessage;
    private boolean mPlatformPostingPollsEnabled = true;
    private String mPlatformPostingPollsDisabledMessage;
    private boolean mPlatformIncludeForumInHomeFeed = true;

    private boolean mAndroidSignInEnabled = true;
    private String mAndroidSignInDisabledMessage;
    private boolean mAndroidSignUpEnabled = true;
    private String mAndroidSignUpDisabledMessage;
    private boolean mAndroidForceLogOut = false;
    private String mAndroidForceLogOutMessage;
    private String mAndroidWelcomeMessage;
    private String mAndroidLaunchMessage;
    private boolean mAndroidExploreEnabled = true;
    private String mAndroidExploreDisabledMessage;
    private String mAndroidForumDisabledMessage;
    private boolean mAndroidDirectMessagingEnabled = true;
    private String mAndroidDirectMessagingDisabledMessage;
    private boolean mAndroidPostingEnabled = true;
    private String mAndroidPostingDisabledMessage;
    private boolean mAndroidPostingPhotosEnabled = true;
    private String mAndroidPostingPhotosDisabledMessage;
    private boolean mAndroidPostingVideosEnabled = true;
    private String mAndroidPostingVideosDisabledMessage;
    private boolean mAndroidPostingGifsEnabled = true;
    private String mAndroidPostingGifsDisabledMessage;
    private boolean mAndroidPostingArticlesEnabled = true;
    private String mAndroidPostingArticlesDisabledMessage;
    private boolean mAndroidPostingPollsEnabled = true;
    private String mAndroidPostingPollsDisabledMessage;
    private boolean mAndroidIncludeForumInHomeFeed = true;

    /**
     * Both halves start true; shouldShowSuggestedUsers needs both to stay true.
     */
    private boolean mPlatformShowSuggestedUsersOnSignUp = true;
    private boolean mAndroidShowSuggestedUsersOnSignUp = true;

    /**
     * Unlike most switches, the two store flags and the custom-tabs flag start false, so the store
     * is off until a fetch arrives; after that, a missing key turns them true.
     */
    private boolean mAndroidStoreEnabled;
    private String mIdealFitStoreUrl;
    private String mIdealFitChallengesUrl;
    private boolean mIdealFitEnableChallengesNavigation = true;
    private boolean mPlatformStoreEnabled;
    private boolean mUseCustomChromeTabsForStores;

    private boolean mPlatformAdsEnabled = true;
    private boolean mAndroidAdsEnabled = true;
    private String mPlatformAdKeywords;
    private String mAndroidAdKeywords;
    /**
     * Null until a fetch; getAdUnitId also maps an empty value to null.
     */
    private String mAdUnitId = null;

    /**
     * Holds raw ids as read from the config, not user objects.
     */
    private List<Object> mSuggestedUsers;

    /**
     * A single slot; setConfigListener replaces any earlier listener, and only the current one is
     * called.
     */
    private ConfigListener mConfigListener;

    /**
     * Lazy creation with a plain null check. The first call anywhere triggers the background fetch
     * through the constructor, so values read right after it are still the defaults.
     */
    public static ParseSwitches getInstance() {
        if (sInstance == null) {
            sInstance = new ParseSwitches();
        }
        return sInstance;
    }

    /**
     * Private so getInstance is the only way to obtain the object; it starts the first fetch
     * straight away.
     */
    private ParseSwitches() {
        setupAllSwitches();
    }

    /**
     * Public so callers can refresh. Each call starts a new background fetch whose callback
     * overwrites the fields and notifies the listener again.
     */
    public void setupAllSwitches() {
        // getInBackground returns at once and the callback runs later, so every field write below
        // happens after this method has returned.
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig parseConfig, ParseException configException) {
                // On success the fields are refreshed. On failure every field keeps what it held
                // before: defaults, or values from an earlier fetch.
                if (configException == null) {
                    // Reads the SDK's current config rather than the callback's parseConfig
                    // argument. If it is null, the fields stay untouched but the listener below is
                    // still called.
                    ParseConfig currentConfig = ParseConfig.getCurrentConfig();
                    if (currentConfig != null) {
                        // Kept so getParseConfig can hand out keys this class does not copy into
                        // fields.
                        sParseConfig = currentConfig;

                        // Each read passes the default the feature should take when the key is
                        // missing. These defaults can differ from the field initialisers, as here,
                        // where 0 replaces the starting 1.
                        mAndroidVersionCode = currentConfig.getInt(ConfigKeys.ANDROID_VERSION_CODE, 0);
                        // getString gives null for a missing key, so the string getters and static
                        // helpers below have to handle null.
                        mAndroidSupportEmail = currentConfig.getString(ConfigKeys.ANDROID_SUPPORT_EMAIL);
                        mAndroidPrivacyPolicy = currentConfig.getString(ConfigKeys.ANDROID_PRIVACY_POLICY);
                        mAndroidTermsOfService = currentConfig.getString(ConfigKeys.ANDROID_TERMS_OF_SERVICE);
                        mAndroidFacebookShareImage = currentConfig.getString(ConfigKeys.ANDROID_FACEBOOK_SHARE_IMAGE);
                        mWebAppUrl = currentConfig.getString(ConfigKeys.WEB_APP_URL);

                        // A missing key keeps the tutorial on.
                        mTutorialViewEnabled
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_TUTORIAL_VIEW_ENABLED, true);

                        // Get the list of numbers from Parse
                        mShowAssimilationViewTheseVisits
                                = currentConfig.getList(ConfigKeys.ANDROID_SHOW_ASSIMILATION_VIEW_THESE_VISITS);

                        // The reads are independent assignments from the same config snapshot, so
                        // their order does not matter.
                        mPlatformSignInEnabled
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_SIGN_IN_ENABLED, true);
                        // Disabled messages are stored raw; the getters below do the newline
                        // unescaping on every read.
                        mPlatformSignInDisabledMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_SIGN_IN_DISABLED_MESSAGE);
                        mPlatformSignUpEnabled
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_SIGN_UP_ENABLED, true);
                        mPlatformSignUpDisabledMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_SIGN_UP_DISABLED_MESSAGE);
                        // A missing key means no forced log-out, matching the field's starting
                        // value.
                        mPlatformForceLogOut
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_FORCE_LOG_OUT, false);
                        mPlatformForceLogOutMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_FORCE_LOG_OUT_MESSAGE);
                        mAndroidSignInEnabled
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_SIGN_IN_ENABLED, true);
                        mAndroidSignInDisabledMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_SIGN_IN_DISABLED_MESSAGE);
                        mAndroidSignUpEnabled
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_SIGN_UP_ENABLED, true);
                        mAndroidSignUpDisabledMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_SIGN_UP_DISABLED_MESSAGE);
                        mAndroidForceLogOut
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_FORCE_LOG_OUT, false);
                        mAndroidForceLogOutMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_FORCE_LOG_OUT_MESSAGE);
                        mPlatformWelcomeMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_WELCOME_MESSAGE);
                        mAndroidWelcomeMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_WELCOME_MESSAGE);
                        mPlatformLaunchMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_LAUNCH_MESSAGE);
                        mAndroidLaunchMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_LAUNCH_MESSAGE);
                        mPlatformExploreEnabled
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_EXPLORE_ENABLED, true);
                        mPlatformExploreDisabledMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_EXPLORE_DISABLED_MESSAGE);
                        mPlatformForumDisabledMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_FORUM_DISABLED_MESSAGE);
                        mPlatformDirectMessagingEnabled
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_DIRECT_MESSAGING_ENABLED, true);
                        mPlatformDirectMessagingDisabledMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_DIRECT_MESSAGING_DISABLED_MESSAGE);
                        mPlatformPostingEnabled
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_POSTING_ENABLED, true);
                        mPlatformPostingDisabledMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_POSTING_DISABLED_MESSAGE);
                        mPlatformPostingPhotosEnabled
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_POSTING_PHOTOS_ENABLED, true);
                        mPlatformPostingPhotosDisabledMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_POSTING_PHOTOS_DISABLED_MESSAGE);
                        mPlatformPostingVideosEnabled
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_POSTING_VIDEOS_ENABLED, true);
                        mPlatformPostingVideosDisabledMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_POSTING_VIDEOS_DISABLED_MESSAGE);
                        mPlatformPostingGifsEnabled
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_POSTING_GIFS_ENABLED, true);
                        mPlatformPostingGifsDisabledMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_POSTING_GIFS_DISABLED_MESSAGE);
                        mPlatformPostingArticlesEnabled
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_POSTING_ARTICLES_ENABLED, true);
                        mPlatformPostingArticlesDisabledMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_POSTING_ARTICLES_DISABLED_MESSAGE);
                        mPlatformPostingPollsEnabled
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_POSTING_POLLS_ENABLED, true);
                        mPlatformPostingPollsDisabledMessage
                                = currentConfig.getString(ConfigKeys.PLATFORM_POSTING_POLLS_DISABLED_MESSAGE);
                        mPlatformIncludeForumInHomeFeed
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_INCLUDE_FORUM_IN_HOME_FEED, true);
                        mAndroidExploreEnabled
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_EXPLORE_ENABLED, true);
                        mAndroidExploreDisabledMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_EXPLORE_DISABLED_MESSAGE);
                        mAndroidForumDisabledMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_FORUM_DISABLED_MESSAGE);
                        mAndroidDirectMessagingEnabled
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_DIRECT_MESSAGING_ENABLED, true);
                        mAndroidDirectMessagingDisabledMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_DIRECT_MESSAGING_DISABLED_MESSAGE);
                        mAndroidPostingEnabled
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_POSTING_ENABLED, true);
                        mAndroidPostingDisabledMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_POSTING_DISABLED_MESSAGE);
                        mAndroidPostingPhotosEnabled
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_POSTING_PHOTOS_ENABLED, true);
                        mAndroidPostingPhotosDisabledMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_POSTING_PHOTOS_DISABLED_MESSAGE);
                        mAndroidPostingVideosEnabled
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_POSTING_VIDEOS_ENABLED, true);
                        mAndroidPostingVideosDisabledMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_POSTING_VIDEOS_DISABLED_MESSAGE);
                        mAndroidPostingGifsEnabled
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_POSTING_GIFS_ENABLED, true);
                        mAndroidPostingGifsDisabledMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_POSTING_GIFS_DISABLED_MESSAGE);
                        mAndroidPostingArticlesEnabled
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_POSTING_ARTICLES_ENABLED, true);
                        mAndroidPostingArticlesDisabledMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_POSTING_ARTICLES_DISABLED_MESSAGE);
                        mAndroidPostingPollsEnabled
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_POSTING_POLLS_ENABLED, true);
                        mAndroidPostingPollsDisabledMessage
                                = currentConfig.getString(ConfigKeys.ANDROID_POSTING_POLLS_DISABLED_MESSAGE);
                        mAndroidIncludeForumInHomeFeed
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_INCLUDE_FORUM_IN_HOME_FEED, true);
                        // A missing key turns custom tabs on, although the field starts false
                        // before any fetch.
                        mUseCustomChromeTabsForStores
                                = currentConfig.getBoolean(ConfigKeys.USE_CUSTOM_CHROME_TABS_FOR_STORES, true);

                        // Both store switches default to true here, so a fetched config without
                        // them enables a store that was off before the fetch.
                        mPlatformStoreEnabled
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_STORE_ENABLED, true);
                        mAndroidStoreEnabled
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_STORE_ENABLED, true);
                        // Replaced wholesale on each successful fetch; a missing key sets it back
                        // to null, and getSuggestedUsers then returns an empty list.
                        mSuggestedUsers
                                = currentConfig.getList(ConfigKeys.SUGGESTED_USERS);

                        mPlatformShowSuggestedUsersOnSignUp
                                = currentConfig.getBoolean(ConfigKeys.PLATFORM_SHOW_SUGGESTED_USERS_ON_SIGN_UP, true);
                        mAndroidShowSuggestedUsersOnSignUp
                                = currentConfig.getBoolean(ConfigKeys.ANDROID_SHOW_SUGGESTED_USERS_ON_SIGN_UP, true);

                        mIdealFitStoreUrl = currentConfig.getString(ConfigKeys.IDEALFIT_STORE_URL);
                        mIdealFitChallengesUrl = currentConfig.getString(ConfigKeys.IDEALFIT_CHALLENGES_URL);
                        mIdealFitEnableChallengesNavigation
                                = currentConfig.getBoolean(ConfigKeys.IDEALFIT_ENABLE_CHALLENGES_NAVIGATION, true);

                        mPlatformAdsEnabled = currentConfig.getBoolean(ConfigKeys.PLATFORM_ADS_ENABLED, true);
                        mAndroidAdsEnabled = currentConfig.getBoolean(ConfigKeys.ANDROID_ADS_ENABLED, true);
                        // Stored raw; getAdUnitId turns an empty value into null.
                        mAdUnitId = currentConfig.getString(ConfigKeys.ANDROID_ADS_UNIT_ID);
                        // Either keyword string may be null; getAdKeywords joins whichever ones
                        // are present.
                        mPlatformAdKeywords = currentConfig.getString(ConfigKeys.PLATFORM_AD_KEYWORDS);
                        mAndroidAdKeywords = currentConfig.getString(ConfigKeys.ANDROID_AD_KEYWORDS);

                    }
                } else {
                    // A failure is only printed, and only in debug builds. Nothing retries, so
                    // another setupAllSwitches call is needed for a refresh.
                    if (BuildConfig.DEBUG_MODE) {
                        configException.printStackTrace();
                    }
                }
                // Runs on success and failure alike, so the callback means the fetch ended, not
                // that new values arrived. A listener set after this point misses this fetch.
                if (mConfigListener != null) {
                    mConfigListener.onConfigReceived();
                }
            }
        });
    }

    /**
     * Null until a fetch succeeds with a non-null current config.
     */
    public ParseConfig getParseConfig() {
        return sParseConfig;
    }

    /**
     * Returns the raw id list held by this object: null before a fetch or when the key is missing.
     */
    public List<Object> getSuggestedUsersList() {
        return mSuggestedUsers;
    }

    /**
     * 1 before any fetch, 0 after a fetch without the key, otherwise the server's value.
     */
    public int getAndroidVersionCode() {
        return mAndroidVersionCode;
    }

    /**
     * Tries the config value, then the string resource, then an empty string when context is null.
     * Before the fetch ends the field is null, so the resource is used. Example: config value ""
     * with a context gives the resource string; with a null context it gives "".
     */
    public static String getFacebookShareImage(Context context) {
        ParseSwitches switches = getInstance();
        return !TextUtils.isEmpty(switches.getAndroidFacebookShareImage()) ?
                switches.getAndroidFacebookShareImage() : context != null ?
                context.getResources().getString(R.string.facebook_share_app_image) : "";
    }

    /**
     * Same fallback chain as getFacebookShareImage, applied to the web app link. An empty
     * webAppUrl counts as absent, just like a missing one.
     */
    public static String getWebAppLink(Context context) {
        ParseSwitches switches = getInstance();
        return (switches != null && !TextUtils.isEmpty(switches.getWebAppUrl())) ?
                switches.getWebAppUrl() : context != null ?
                context.getResources().getString(R.string.facebook_share_app_link) : "";
    }

    /**
     * Raw value; null before a fetch or when the key is missing.
     */
    public String getWebAppUrl() {
        return mWebAppUrl;
    }

    public String getAndroidSupportEmail() {
        return mAndroidSupportEmail;
    }

    /**
     * Same three-step fallback, applied to the support address, with the support_email resource as
     * the second choice.
     */
    public static String getSupportEmail(Context context) {
        ParseSwitches switches = getInstance();
        return (switches != null && !TextUtils.isEmpty(switches.getAndroidSupportEmail())) ?
                switches.getAndroidSupportEmail() : context != null ?
                context.getResources().getString(R.string.support_email) : "";
    }

    public String getAndroidPrivacyPolicy() {
        return mAndroidPrivacyPolicy;
    }

    /**
     * Config privacy link first, then the privacy_url resource, then "" without a context.
     */
    public static String getPrivacyPolicy(Context context) {
        ParseSwitches switches = getInstance();
        return !TextUtils.isEmpty(switches.getAndroidPrivacyPolicy()) ?
                switches.getAndroidPrivacyPolicy() : context != null ?
                context.getResources().getString(R.string.privacy_url) : "";
    }

    public String getAndroidTermsOfService() {
        return mAndroidTermsOfService;
    }

    /**
     * Config terms link first, then the eula_url resource, then "" without a context.
     */
    public static String getTermsOfService(Context context) {
        ParseSwitches switches = getInstance();
        return !TextUtils.isEmpty(switches.getAndroidTermsOfService()) ?
                switches.getAndroidTermsOfService() : context != null ?
                context.getResources().getString(R.string.eula_url) : "";
    }

    public String getAndroidFacebookShareImage() {
        return mAndroidFacebookShareImage;
    }

    /**
     * Plain switch only; shouldShowTutorialViewThisVisit adds the visit-number test on top of it.
     */
    public boolean isTutorialViewEnabled() {
        return mTutorialViewEnabled;
    }

    /**
     * Returns nothing; it fills mShowAssimilationViewOnVisitsArray from the raw list. Each element
     * must be an Integer: another number type throws ClassCastException, and a null element throws
     * NullPointerException on unboxing. A null or empty list leaves the array from an earlier call
     * in place.
     */
    public void getVisitsToShowAssimilationViewArray() {
        if (mShowAssimilationViewTheseVisits != null && mShowAssimilationViewTheseVisits.size() > 0) {
            mShowAssimilationViewOnVisitsArray = new int[mShowAssimilationViewTheseVisits.size()];
            for (int i = 0; i < mShowAssimilationViewTheseVisits.size(); i++) {
                // Copies in list order. Example: a config list [1, 3, 10] gives the array {1, 3,
                // 10}.
                mShowAssimilationViewOnVisitsArray[i] = (Integer) mShowAssimilationViewTheseVisits.get(i);
            }
        }
    }

    /**
     * Returns true only when CoPhotoApplication.mShownTutorialThisVisit is false, the tutorial
     * switch is on, a user is signed in and that user's totalVisits equals one of the configured
     * numbers. Example: with list [1, 3, 10], totalVisits 3 gives true and 4 gives false. The
     * method itself does not set mShownTutorialThisVisit.
     */
    public boolean shouldShowTutorialViewThisVisit() {
        boolean shouldShowTutorialView = false;
        if (!CoPhotoApplication.mShownTutorialThisVisit && isTutorialViewEnabled()) {
            // The current user must be a User instance or this cast throws. Null means nobody is
            // signed in, and the answer stays false.
            User currentUser = (User) ParseUser.getCurrentUser();
            if (currentUser != null) {
                // Parse's getInt gives 0 for a missing field, which matches only if the configured
                // list contains 0.
                int visit = currentUser.getInt("totalVisits");
                // Rebuilt on every call so that values from a newer fetch are used.
                getVisitsToShowAssimilationViewArray();
                if (mShowAssimilationViewOnVisitsArray != null && mShowAssimilationViewOnVisitsArray.length > 0) {
                    // Linear scan that stops at the first match; duplicate numbers in the list
                    // change nothing.
                    for (int showVisitNumber : mShowAssimilationViewOnVisitsArray) {
                        if (showVisitNumber == visit) {
                            shouldShowTutorialView = true;
                            break;
                        }
                    }
                }
            }
        }
        return shouldShowTutorialView;
    }

    public boolean isPlatformSignInEnabled() {
        return mPlatformSignInEnabled;
    }

    /**
     * Config text holds a line break as the two characters backslash and n; replace turns each
     * such pair into a real newline. Example: "Closed\nBack soon", typed with a literal
     * backslash-n, becomes two lines. Null stays null so callers can test for a missing message.
     */
    public String getPlatformSignInDisabledMessage() {
        return mPlatformSignInDisabledMessage != null ?
                mPlatformSignInDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isPlatformSignUpEnabled() {
        return mPlatformSignUpEnabled;
    }

    public String getPlatformSignUpDisabledMessage() {
        return mPlatformSignUpDisabledMessage != null ?
                mPlatformSignUpDisabledMessage.replace("\\n", "\n") : null;
    }

    /**
     * Platform half of the forced log-out; shouldLogout ORs it with the Android half.
     */
    public boolean shouldPlatformLogOut() {
        return mPlatformForceLogOut;
    }

    public String getPlatformForceLogOutMessage() {
        return mPlatformForceLogOutMessage != null ?
                mPlatformForceLogOutMessage.replace("\\n", "\n") : null;
    }

    public boolean isAndroidSignInEnabled() {
        return mAndroidSignInEnabled;
    }

    /**
     * Same backslash-n unescaping as the platform message. getSignInDisabledMessage uses this text
     * only when the platform text is empty.
     */
    public String getAndroidSignInDisabledMessage() {
        return mAndroidSignInDisabledMessage != null ?
                mAndroidSignInDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isAndroidSignUpEnabled() {
        return mAndroidSignUpEnabled;
    }

    public String getAndroidSignUpDisabledMessage() {
        return mAndroidSignUpDisabledMessage != null ?
                mAndroidSignUpDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean shouldAndroidLogOut() {
        return mAndroidForceLogOut;
    }

    public String getAndroidForceLogOutMessage() {
        return mAndroidForceLogOutMessage != null ?
                mAndroidForceLogOutMessage.replace("\\n", "\n") : null;
    }

    /**
     * Unescaped like the other messages; getWelcomeMessage prefers this over the Android text.
     */
    public String getPlatformWelcomeMessage() {
        return mPlatformWelcomeMessage != null ?
                mPlatformWelcomeMessage.replace("\\n", "\n") : null;
    }

    public String getAndroidWelcomeMessage() {
        return mAndroidWelcomeMessage != null ?
                mAndroidWelcomeMessage.replace("\\n", "\n") : null;
    }

    /**
     * Platform half of the posting gate; isPostingEnabled ANDs it with the Android half.
     */
    public boolean isPlatformPostingEnabled() {
        return mPlatformPostingEnabled;
    }

    public String getPlatformDirectMessagingDisabledMessage() {
        return mPlatformDirectMessagingDisabledMessage != null ?
                mPlatformDirectMessagingDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isPlatformDirectMessagingEnabled() {
        return mPlatformDirectMessagingEnabled;
    }

    public String getPlatformForumDisabledMessage() {
        return mPlatformForumDisabledMessage != null ?
                mPlatformForumDisabledMessage.replace("\\n", "\n"): null;
    }

    public String getPlatformExploreDisabledMessage() {
        return mPlatformExploreDisabledMessage != null ?
                mPlatformExploreDisabledMessage.replace("\\n", "\n"): null;
    }

    public boolean isPlatformExploreEnabled() {
        return mPlatformExploreEnabled;
    }

    public String getPlatformPostingDisabledMessage() {
        return mPlatformPostingDisabledMessage != null ?
                mPlatformPostingDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isPlatformPostingPhotosEnabled() {
        return mPlatformPostingPhotosEnabled;
    }

    public String getPlatformPostingPhotosDisabledMessage() {
        return mPlatformPostingPhotosDisabledMessage != null ?
                mPlatformPostingPhotosDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isPlatformPostingVideosEnabled() {
        return mPlatformPostingVideosEnabled;
    }

    public String getPlatformPostingVideosDisabledMessage() {
        return mPlatformPostingVideosDisabledMessage != null ?
                mPlatformPostingVideosDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isPlatformPostingGifsEnabled() {
        return mPlatformPostingGifsEnabled;
    }

    public String getPlatformPostingGifsDisabledMessage() {
        return mPlatformPostingGifsDisabledMessage != null ?
                mPlatformPostingGifsDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isPlatformPostingArticlesEnabled() {
        return mPlatformPostingArticlesEnabled;
    }

    public String getPlatformPostingArticlesDisabledMessage() {
        return mPlatformPostingArticlesDisabledMessage != null ?
                mPlatformPostingArticlesDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isPlatformPostingPollsEnabled() {
        return mPlatformPostingPollsEnabled;
    }

    public String getPlatformPostingPollsDisabledMessage() {
        return mPlatformPostingPollsDisabledMessage != null ?
                mPlatformPostingPollsDisabledMessage.replace("\\n", "\n") : null;
    }

    /**
     * Platform half of an OR rule: a true here puts the forum in the feed even if the Android key
     * is false.
     */
    public boolean shouldPlatformIncludeForumInHomeFeed() {
        return mPlatformIncludeForumInHomeFeed;
    }

    public boolean isAndroidExploreEnabled() {
        return mAndroidExploreEnabled;
    }

    public String getAndroidExploreDisabledMessage() {
        return mAndroidExploreDisabledMessage != null ?
                mAndroidExploreDisabledMessage.replace("\\n", "\n") : null;
    }

    public String getAndroidForumDisabledMessage() {
        return mAndroidForumDisabledMessage != null ?
                mAndroidForumDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isAndroidDirectMessagingEnabled() {
        return mAndroidDirectMessagingEnabled;
    }

    public String getAndroidDirectMessagingDisabledMessage() {
        return mAndroidDirectMessagingDisabledMessage != null ?
                mAndroidDirectMessagingDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isAndroidPostingEnabled() {
        return mAndroidPostingEnabled;
    }

    public String getAndroidPostingDisabledMessage() {
        return mAndroidPostingDisabledMessage != null ?
                mAndroidPostingDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isAndroidPostingPhotosEnabled() {
        return mAndroidPostingPhotosEnabled;
    }

    public String getAndroidPostingPhotosDisabledMessage() {
        return mAndroidPostingPhotosDisabledMessage != null ?
                mAndroidPostingPhotosDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isAndroidPostingVideosEnabled() {
        return mAndroidPostingVideosEnabled;
    }

    public String getAndroidPostingVideosDisabledMessage() {
        return mAndroidPostingVideosDisabledMessage != null ?
                mAndroidPostingVideosDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isAndroidPostingGifsEnabled() {
        return mAndroidPostingGifsEnabled;
    }

    public String getAndroidPostingGifsDisabledMessage() {
        return mAndroidPostingGifsDisabledMessage != null ?
                mAndroidPostingGifsDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isAndroidPostingArticlesEnabled() {
        return mAndroidPostingArticlesEnabled;
    }

    public String getAndroidPostingArticlesDisabledMessage() {
        return mAndroidPostingArticlesDisabledMessage != null ?
                mAndroidPostingArticlesDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean isAndroidPostingPollsEnabled() {
        return mAndroidPostingPollsEnabled;
    }

    public String getAndroidPostingPollsDisabledMessage() {
        return mAndroidPostingPollsDisabledMessage != null ?
                mAndroidPostingPollsDisabledMessage.replace("\\n", "\n") : null;
    }

    public boolean shouldAndroidIncludeForumInHomeFeed() {
        return mAndroidIncludeForumInHomeFeed;
    }

    /**
     * OR of two keys that both default to true, so the forum leaves the home feed only when both
     * are false. Example: platform false and Android true still gives true.
     */
    public boolean shouldIncludeForumInHomeFeed() {
        return shouldPlatformIncludeForumInHomeFeed() || shouldAndroidIncludeForumInHomeFeed();
    }

    /**
     * Compares the server's code against the fixed value 31: 31 or lower counts as up to date, 32
     * or higher as outdated. Before a fetch the value is 1, and a missing key gives 0, so both
     * read as up to date.
     */
    public boolean isAppUpToDate() {
        // Hardcoded app version code
        return getAndroidVersionCode() <= 31;
    }

    /**
     * AND: sign-in works only when neither key disables it. Example: platform true and Android
     * false gives false.
     */
    public boolean isSignInEnabled() {
        return isPlatformSignInEnabled() && isAndroidSignInEnabled();
    }

    /**
     * Same AND rule as sign-in, applied to the sign-up pair.
     */
    public boolean isSignUpEnabled() {
        return isPlatformSignUpEnabled() && isAndroidSignUpEnabled();
    }

    /**
     * OR, unlike the enable switches: either key alone forces a log-out.
     */
    public boolean shouldLogout() {
        return shouldPlatformLogOut() || shouldAndroidLogOut();
    }

    /**
     * Both explore keys must be true; if either is false, explore is off.
     */
    public boolean isExploreEnabled() {
        return isAndroidExploreEnabled() && isPlatformExploreEnabled();
    }

    public boolean isDirectMessagingEnabled() {
        return isAndroidDirectMessagingEnabled() && isPlatformDirectMessagingEnabled();
    }

    /**
     * Top-level posting gate. isPostingPhotosEnabled and the other per-type switches below do not
     * consult it.
     */
    public boolean isPostingEnabled() {
        return isAndroidPostingEnabled() && isPlatformPostingEnabled();
    }

    /**
     * Combines only the two photo keys; the general posting gate is separate.
     */
    public boolean isPostingPhotosEnabled() {
        return isAndroidPostingPhotosEnabled() && isPlatformPostingPhotosEnabled();
    }

    public boolean isPostingVideosEnabled() {
        return isAndroidPostingVideosEnabled() && isPlatformPostingVideosEnabled();
    }

    public boolean isPostingGifsEnabled() {
        return isAndroidPostingGifsEnabled() && isPlatformPostingGifsEnabled();
    }

    public boolean isPostingArticlesEnabled() {
        return isAndroidPostingArticlesEnabled() && isPlatformPostingArticlesEnabled();
    }

    public boolean isPostingPollsEnabled() {
        return isAndroidPostingPollsEnabled() && isPlatformPostingPollsEnabled();
    }

    /**
     * The platform text wins when it is non-empty after unescaping, then the Android text,
     * otherwise null; an empty string counts as absent. Example: platform "" and Android "Try
     * later" gives "Try later".
     */
    public String getSignInDisabledMessage() {
        return !TextUtils.isEmpty(getPlatformSignInDisabledMessage()) ?
                getPlatformSignInDisabledMessage() : !TextUtils.isEmpty(getAndroidSignInDisabledMessage()) ?
                getAndroidSignInDisabledMessage() : null;
    }

    public String getSignUpDisabledMessage() {
        return !TextUtils.isEmpty(getPlatformSignUpDisabledMessage()) ?
                getPlatformSignUpDisabledMessage() : !TextUtils.isEmpty(getAndroidSignUpDisabledMessage()) ?
                getAndroidSignUpDisabledMessage() : null;
    }

    /**
     * The text is chosen independently of which key forced the log-out, so a platform message is
     * shown even when only the Android flag is on.
     */
    public String getLogOutMessage() {
        return !TextUtils.isEmpty(getPlatformForceLogOutMessage()) ?
                getPlatformForceLogOutMessage() : !TextUtils.isEmpty(getAndroidForceLogOutMessage()) ?
                getAndroidForceLogOutMessage() : null;
    }

    /**
     * Same platform-first order as the other messages; returns null when neither welcome text is
     * set, so callers can skip the welcome.
     */
    public String getWelcomeMessage() {
        return !TextUtils.isEmpty(getPlatformWelcomeMessage()) ?
                getPlatformWelcomeMessage() : !TextUtils.isEmpty(getAndroidWelcomeMessage()) ?
                getAndroidWelcomeMessage() : null;
    }

    public String getExploreDisabledMessage() {
        return !TextUtils.isEmpty(getPlatformExploreDisabledMessage()) ?
                getPlatformExploreDisabledMessage() : !TextUtils.isEmpty(getAndroidExploreDisabledMessage()) ?
                 getAndroidExploreDisabledMessage() : null;
    }

    /**
     * No forum switch exists in this class; only the forum message pair is merged here.
     */
    public String getForumDisabledMessage() {
        return !TextUtils.isEmpty(getPlatformForumDisabledMessage()) ?
                getPlatformForumDisabledMessage() : !TextUtils.isEmpty(getAndroidForumDisabledMessage()) ?
                getAndroidForumDisabledMessage() : null;
    }

    public String getDirectMessagingDisabledMessage() {
        return !TextUtils.isEmpty(getPlatformDirectMessagingDisabledMessage()) ?
                getPlatformDirectMessagingDisabledMessage() : !TextUtils.isEmpty(getAndroidDirectMessagingDisabledMessage()) ?
                getAndroidDirectMessagingDisabledMessage() : null;
    }

    /**
     * Message for the general posting gate; each per-type gate below has its own message pair.
     */
    public String getPostingDisabledMessage() {
        return !TextUtils.isEmpty(getPlatformPostingDisabledMessage()) ?
                getPlatformPostingDisabledMessage() : !TextUtils.isEmpty(getAndroidPostingDisabledMessage()) ?
                getAndroidPostingDisabledMessage() : null;
    }

    public String getPostingPhotosDisabledMessage() {
        return !TextUtils.isEmpty(getPlatformPostingPhotosDisabledMessage()) ?
                getPlatformPostingPhotosDisabledMessage() : !TextUtils.isEmpty(getAndroidPostingPhotosDisabledMessage()) ?
                getAndroidPostingPhotosDisabledMessage() : null;
    }

    public String getPostingVideosDisabledMessage() {
        return !TextUtils.isEmpty(getPlatformPostingVideosDisabledMessage()) ?
                getPlatformPostingVideosDisabledMessage() : !TextUtils.isEmpty(getAndroidPostingVideosDisabledMessage()) ?
                getAndroidPostingVideosDisabledMessage() : null;
    }
    
    public String getPostingGifsDisabledMessage() {
        return !TextUtils.isEmpty(getPlatformPostingGifsDisabledMessage()) ?
                getPlatformPostingGifsDisabledMessage() : !TextUtils.isEmpty(getAndroidPostingGifsDisabledMessage()) ?
                getAndroidPostingGifsDisabledMessage() : null;
    }

    public String getPostingArticlesDisabledMessage() {
        return !TextUtils.isEmpty(getPlatformPostingArticlesDisabledMessage()) ?
                getPlatformPostingArticlesDisabledMessage() : !TextUtils.isEmpty(getAndroidPostingArticlesDisabledMessage()) ?
                getAndroidPostingArticlesDisabledMessage() : null;
    }

    public String getPostingPollsDisabledMessage() {
        return !TextUtils.isEmpty(getPlatformPostingPollsDisabledMessage()) ?
                getPlatformPostingPollsDisabledMessage() : !TextUtils.isEmpty(getAndroidPostingPollsDisabledMessage()) ?
                getAndroidPostingPollsDisabledMessage() : null;
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications, because the fetch
     * callback checks for null.
     */
    public void setConfigListener (ConfigListener listener) {
        mConfigListener = listener;
    }

    /**
     * False before the first fetch, true after a fetch without the key.
     */
    public boolean useCustomChromeTabsForStores() {
        return mUseCustomChromeTabsForStores;
    }

    /**
     * AND of two switches that are both false before the first fetch, so the store reads as
     * disabled until the config arrives.
     */
    public boolean isStoreEnabled() {
        return isAndroidStoreEnabled() && isPlatformStoreEnabled();
    }

    public boolean isAndroidStoreEnabled() {
        return mAndroidStoreEnabled;
    }

    public boolean isPlatformStoreEnabled() {
        return mPlatformStoreEnabled;
    }

    /**
     * Looks up each configured id with its own synchronous ParseQuery.get, so it blocks for one
     * network round trip per id and belongs off the main thread. Ids that fail are skipped,
     * results keep config order and a repeated id appears twice. Never returns null; the list is
     * empty when no ids are configured.
     */
    public ArrayList<ParseUser> getSuggestedUsers () {
        ArrayList<ParseUser> suggestedUsers = new ArrayList<>();

        if (mSuggestedUsers != null && mSuggestedUsers.size() > 0) {
            for (int i = 0; i < mSuggestedUsers.size(); i++) {
                // A fresh query for each id, so no query state carries over between lookups.
                ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                try {
                    // toString turns each stored id, whatever type the config held, into the
                    // object id string that get expects.
                    suggestedUsers.add(userQuery.get(mSuggestedUsers.get(i).toString()));
                } catch (ParseException e) {
                    // One failed lookup only drops that id, with a trace in debug builds; the loop
                    // goes on with the next id.
                    if (BuildConfig.DEBUG_MODE) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return suggestedUsers;
    }

    public boolean isPlatformShowSuggestedUsersOnSignUp() {
        return mPlatformShowSuggestedUsersOnSignUp;
    }

    public boolean isAndroidShowSuggestedUsersOnSignUp() {
        return mAndroidShowSuggestedUsersOnSignUp;
    }

    /**
     * AND, so either key set to false hides the suggested users.
     */
    public boolean shouldShowSuggestedUsers() {
        return isAndroidShowSuggestedUsersOnSignUp() && isPlatformShowSuggestedUsersOnSignUp();
    }

    /**
     * Raw value; null before a fetch or when the key is missing.
     */
    public String getIdealFitStoreUrl() {
        return mIdealFitStoreUrl;
    }

    public String getIdealFitChallengesUrl() {
        return mIdealFitChallengesUrl;
    }

    /**
     * True before a fetch and when the key is missing.
     */
    public boolean isIdealFitChallengesNavigationEnabled() {
        return mIdealFitEnableChallengesNavigation;
    }

    public boolean arePlatformAdsEnabled() {
        return mPlatformAdsEnabled;
    }

    public boolean areAndroidAdsEnabled() { return mAndroidAdsEnabled; }

    /**
     * Ads show only when neither the platform key nor the Android key turns them off.
     */
    public boolean areAdsEnabled() {
        return arePlatformAdsEnabled() && areAndroidAdsEnabled();
    }

    /**
     * Null and empty both become null, so callers have one case to test.
     */
    public String getAdUnitId() {
        return TextUtils.isEmpty(mAdUnitId) ? null : mAdUnitId;
    }

    /**
     * Joins the two keyword strings with ", " when both are set, returns the one that is set
     * otherwise, and returns "" when both are null. Example: "sports" and "fitness" give "sports,
     * fitness". Only null counts as absent here.
     */
    public String getAdKeywords() {
        return getPlatformAdKeywords() != null ? getAndroidAdKeywords() != null ?
                getPlatformAdKeywords() + ", "
                + getAndroidAdKeywords() : getPlatformAdKeywords() : getAndroidAdKeywords() != null ?
                getAndroidAdKeywords() : "";
    }

    public String getPlatformAdKeywords() {
        return mPlatformAdKeywords;
    }

    public String getAndroidAdKeywords() {
        return mAndroidAdKeywords;
    }

    /**
     * Called once for each fetch started by setupAllSwitches, when its callback ends, whether or
     * not new values arrived.
     */
    public interface ConfigListener {
        void onConfigReceived();
    }

}
