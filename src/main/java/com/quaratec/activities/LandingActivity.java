package com.quaratec.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.User;
import com.quaratec.events.ParseFacebookLoginEvent;
import com.quaratec.events.ParseTwitterLoginEvent;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SocialMediaUtils;
import com.quaratec.utility.Utils;
import com.quaratec.widget.ErrorMessageBuilder;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

/**
 * Entry screen offering Facebook, Twitter, email, guest and sign-in paths. A stored user who is
 * not new and has the "registered" flag skips straight to Home.
 */
public class LandingActivity extends AppCompatActivity implements View.OnClickListener {

    // DEBUG VARIABLES
    public static final String CLASS_NAME = LandingActivity.class.getSimpleName();

    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    /**
     * Class data
     **/

    // Views
    private AlphaAnimation mProgressOverlayFadeIn, mProgressOverlayFadeOut;
    private ImageButton mIbFacebook, mIbTwitter, mIbEmail;
    private Button mBtnGuest, mBtnSignIn;
    private RelativeLayout mRlProgressOverlay;            // Dimming overlay over entire layout.

    // Social Media
    private SocialMediaUtils mSocialMediaUtils;

    private boolean mSocialBusRegistered = false;



    /*****************************************************************************************
     * Class Methods
     *****************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize Google Analytics tracker, if not already done.
        Utils.trackThisActivityWithGA(this);

        // Set the layout.
        setContentView(R.layout.activity_landing);

        // If user already in the cloud and has completed their registration, skip to Home activity.
        User currentUser = (User) ParseUser.getCurrentUser();
        if (currentUser != null) {
            // Guests and users who have not finished choosing a username lack this flag, so they
            // stay on this screen.
            boolean registered = currentUser.getBoolean("registered");
            // If the user is a guest and or not registered, let them continue.
            if (!currentUser.isNew() && registered) {
                // The session and install are recorded before leaving, while the current user is
                // still known to be valid.
                User.recordNewSession();
                currentUser.registerInstall();
                CoPhotoApplication.gotoHome(this, true);
            }
        }

        // Initialize social media manager
        mSocialMediaUtils = SocialMediaUtils.getInstance(this, null);

        // Load background image.
        ImageView ivBackground = (ImageView) findViewById(R.id.landing_iv_background);
        Glide.with(this).load(R.drawable.background).into(ivBackground);

        // Load app title image.
        ImageView ivLogo = (ImageView) findViewById(R.id.landing_iv_app_title_logo);

        // Create a placeholder drawable from your resources.
        Drawable placeholder = ContextCompat.getDrawable(this, R.drawable.logo);

        // Load an empty model so only the placeholder logo is shown.
        Glide.with(this).load("").placeholder(placeholder).into(ivLogo);
        placeholder.setCallback(null);

        // Find dimming overlay
        mRlProgressOverlay = (RelativeLayout) findViewById(R.id.landing_rl_dimming_loading_overlay);
        // Fade in and fade out mirror each other: the same 300 with the alpha bounds swapped, both
        // on the overlay.
        mProgressOverlayFadeIn = Utils.setupFadeAnimation(300, 0, 1, mRlProgressOverlay);
        mProgressOverlayFadeOut = Utils.setupFadeAnimation(300, 1, 0, mRlProgressOverlay);

        // Always hide dimming overlay on start up, just in case.
        hideDimmingOverlay();

        // Initialize views
        mIbFacebook = (ImageButton) findViewById(R.id.landing_btn_facebook);
        mIbTwitter = (ImageButton) findViewById(R.id.landing_btn_twitter);
        mIbEmail = (ImageButton) findViewById(R.id.landing_btn_email);
        mBtnGuest = (Button) findViewById(R.id.landing_btn_guest);

        // Clears the all-caps transformation buttons get by default, so the text shows as written
        // and the bold span below is kept.
        mBtnGuest.setTransformationMethod(null);
        mBtnSignIn = (Button) findViewById(R.id.landing_btn_sign_in);
        mBtnSignIn.setTransformationMethod(null);

        // Bolded sign in text
        SpannableStringBuilder signInText = new SpannableStringBuilder(getString(R.string.landing_btn_sign_in_already_member));
        // The three spaces sit outside the span, so the gap is never bolded.
        signInText.append("   "); /* buffer so sign in isn't directly next to "already a member" */
        // The bold range covers only the appended sign-in string. For example, a 16-character
        // prefix gives start 19 and end 19 plus that string's length. With
        // SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge is not bolded.
        int startBoldPosition = signInText.length();
        signInText.append(getString(R.string.landing_btn_sign_in_sign_in));
        int endBoldPosition = signInText.length();
        signInText.setSpan(
                new StyleSpan(Typeface.BOLD),
                startBoldPosition, endBoldPosition,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBtnSignIn.setText(signInText);

        // Set listeners
        mIbFacebook.setOnClickListener(this);
        mIbTwitter.setOnClickListener(this);
        mIbEmail.setOnClickListener(this);
        mBtnGuest.setOnClickListener(this);
        mBtnSignIn.setOnClickListener(this);
    }

    /** Handle clicks over the views in the layout and show a dimming layout while moving between
     * activities.
     **/
    @Override
    public void onClick(View v) {
        // Every button needs a connection, even those that only open another screen. Offline, a
        // dialog is shown and nothing else happens.
        if (ConnectionUtils.isConnectedToInternet(this)) {
            switch (v.getId()) {
                case R.id.landing_btn_facebook: // Facebook Sign Up
                    facebookSignUp();
                    break;
                case R.id.landing_btn_twitter: // Twitter Sign Up
                    twitterSignUp();
                    break;
                case R.id.landing_btn_email: // Email Sign Up
                    Utils.trackThisEventWithGA(this,
                                               getString(R.string.ga_category_landing_activity),
                                               getString(R.string.ga_action_click),
                                               getString(R.string.ga_label_email_sign_up));
                    // Email sign-up dims the screen but leaves the buttons enabled. onResume
                    // clears the overlay when the user comes back.
                    showDimmingOverlay();
                    CoPhotoApplication.startEmailSignUpActivity(this);
                    break;
                case R.id.landing_btn_guest: // Guest Sign In
                    Utils.trackThisEventWithGA(this,
                                               getString(R.string.ga_category_landing_activity),
                                               getString(R.string.ga_action_click),
                                               getString(R.string.ga_label_guest_sign_in));
                    // Buttons are disabled before the anonymous login starts, so repeated taps
                    // cannot start a second login. onResume enables them again.
                    toggleButtonsEnabled(false);
                    showDimmingOverlay();
                    ParseAnonymousUtils.logIn(new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            if (e == null && user != null) {
                                //Go to HomeActivity
                                CoPhotoApplication.gotoHome(LandingActivity.this, false);
                            } else {
                                if (e != null && BuildConfig.DEBUG_MODE) e.printStackTrace();
                                hideDimmingOverlay();
                                toggleButtonsEnabled(true);
                                Utils.showErrorMsgDialog(LandingActivity.this,
                                                         "Sorry, we can't sign you in as a guest right now. Please try again.");
                            }
                        }
                    });
                    break;
                case R.id.landing_btn_sign_in: // Sign In
                    Utils.trackThisEventWithGA(this,
                                               getString(R.string.ga_category_landing_activity),
                                               getString(R.string.ga_action_click),
                                               getString(R.string.ga_label_sign_in));
                    // Sign in neither dims the screen nor disables the buttons.
                    CoPhotoApplication.startSignInActivity(LandingActivity.this);
                    break;
                default:
                    break;
            }
        }
        else Utils.showNoInternetDialog(this);
    }

    /**
     * Null checks let this run safely before onCreate has assigned the overlay and animations.
     */
    private void showDimmingOverlay() {
        if (mRlProgressOverlay != null && mProgressOverlayFadeIn != null) {
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeIn);
        }
    }

    private void hideDimmingOverlay() {
        if (mRlProgressOverlay != null && mProgressOverlayFadeOut != null) {
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeOut);
        }
    }

    /**
     * Toggle the enabled status of the sign up buttons. Allows buttons to be disabled while a
     * separate sign in or sign up activity is pending, and reenabled on return.
     *
     * @param enabled true, if the buttons should be enabled
     */
    private void toggleButtonsEnabled(boolean enabled) {
        // All five entry buttons are switched together, so no second sign-in path can start while
        // one is pending.
        if (mIbFacebook != null) mIbFacebook.setEnabled(enabled);
        if (mIbTwitter != null) mIbTwitter.setEnabled(enabled);
        if (mIbEmail != null) mIbEmail.setEnabled(enabled);
        if (mBtnGuest != null) mBtnGuest.setEnabled(enabled);
        if (mBtnSignIn != null) mBtnSignIn.setEnabled(enabled);
    }

    /**
     * Facebook sign in button was tapped
     */
    private void facebookSignUp() {
        // Any existing user, including an anonymous guest, is logged out before the Facebook
        // login. The overlay and disabled buttons stay until a login event or onResume resets
        // them.
        showDimmingOverlay();

        Utils.trackThisEventWithGA(this,
                                   getString(R.string.ga_category_landing_activity),
                                   getString(R.string.ga_action_click),
                                   getString(R.string.ga_label_facebook_sign_up));

        Dlog.d(CLASS_NAME + ".facebookSignIn()", "CALLED. Disabling buttons.", DEBUG_CLASS);
        toggleButtonsEnabled(false);

        // If there is already a user, log out first.
        User user = (User) User.getCurrentUser();
        if (user != null) {
            Dlog.w(CLASS_NAME, "User object available remove local object", DEBUG_CLASS);
            ((User) User.getCurrentUser()).unregisterInstall();
            User.logOut();

            // Only log in with Facebook if it isn't already linked with Parse.
            if (!SocialMediaUtils.isFacebookLinkedWithParse() && mSocialMediaUtils != null) {
                mSocialMediaUtils.loginToParseWithFacebook(false);
            }
        } else {
            if (mSocialMediaUtils != null)
                mSocialMediaUtils.loginToParseWithFacebook(false);
        }
    }

    /**
     * Twitter sign in button was tapped
     */
    private void twitterSignUp() {
        showDimmingOverlay();

        Utils.trackThisEventWithGA(this,
                                   getString(R.string.ga_category_landing_activity),
                                   getString(R.string.ga_action_click),
                                   getString(R.string.ga_label_twitter_sign_up));

        // Ignore taps while signing in.
        toggleButtonsEnabled(false);

        try {
            // A missing utils object is turned into an exception, so there is one recovery path:
            // show the dialog, clear the overlay and enable the buttons again.
            if (mSocialMediaUtils == null) throw new Exception("Social Media Utils is null");
            else mSocialMediaUtils.loginToParseWithTwitter();
        } catch (Exception e) {
            // Stack traces are printed only in debug builds. The user always sees the dialog.
            if (BuildConfig.DEBUG_MODE) e.printStackTrace();
            Utils.showErrorMsgDialog(this,
                                     "Sorry, we can't sign up with Twitter right now. Please press the " +
                                             "email button to sign up with email.");
            hideDimmingOverlay();
            toggleButtonsEnabled(true);
        }
    }

    /**
     * Result returning from Facebook / Twitter Sign In
     *
     * @param requestCode request code
     * @param resultCode result code
     * @param data intent with data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to the Twitter handler and both Facebook handlers. No requestCode
        // check is done here.
        super.onActivityResult(requestCode, resultCode, data);

        // If Twitter Sign In...
        if (mSocialMediaUtils != null) mSocialMediaUtils.setTwitterLoginButtonResult(requestCode,
                                                                                     resultCode,
                                                                                     data);

        // If Facebook Sign In...
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        // The callback manager can be null, so it is checked separately from the utils object.
        if (mSocialMediaUtils != null && mSocialMediaUtils.getFacebookCallbackManager() != null) {
            mSocialMediaUtils.getFacebookCallbackManager().onActivityResult(
                    requestCode, resultCode, data);
        }
    }

    /** Respond to a facebook login event, and move forward with sign up.
     *
     * @param facebookLogin the login event, which should have a Parse user instance.
     **/
    @Subscribe
    public void onFacebookLogin(ParseFacebookLoginEvent facebookLogin) {
        // If there is an exception, it will be displayed within an alert dialog.
        if (facebookLogin.getException() == null && facebookLogin.getParseUser() != null) {
            // Move to next screen to complete registration with a unique username.
            Intent intent = new Intent(this, UsernameSignUpActivity.class);
            // Tells UsernameSignUpActivity that the account came from Facebook. On success, the
            // overlay and disabled buttons stay until this screen resumes.
            intent.putExtra(UsernameSignUpActivity.EXTRA_FACEBOOK, true);

            // Mark this as a new session.
            User.recordNewSession();

            // Register this install.
            ((User) facebookLogin.getParseUser()).registerInstall();

            // Start activity
            startActivity(intent);
        } else {
            // Only the Facebook failure path resets the user creation manager. The Twitter handler
            // does not.
            Utils.setUserCreationManager(this);
            hideDimmingOverlay();
            toggleButtonsEnabled(true);
            // A failed event with no exception only resets the screen and shows no dialog.
            if (facebookLogin.getException() != null) {
                if (BuildConfig.DEBUG_MODE) {
                    facebookLogin.getException().printStackTrace();
                }

                // Show error dialog
                new ErrorMessageBuilder(this, facebookLogin.getException()).startErrorDialog();
            }
        }
    }

    /**
     * Respond to a twitter login event, and move forward with sign up.
     *
     * @param twitterLogin the login event, which should have a Parse user instance.
     */
    @Subscribe
    public void Login(ParseTwitterLoginEvent twitterLogin) {
        // If there is an exception, it will be displayed within an alert dialog.
        if (twitterLogin.getException() == null && twitterLogin.getParseUser() != null) {
            // Move to next screen to complete registration with a unique username.
            Intent intent = new Intent(this, UsernameSignUpActivity.class);
            // Otto picks subscribers by the @Subscribe annotation and the parameter type, so the
            // name Login does not affect delivery. This marks the account as coming from Twitter.
            intent.putExtra(UsernameSignUpActivity.EXTRA_TWITTER, true);

            // Mark this as a new session.
            User.recordNewSession();

            // Register this install.
            ((User) twitterLogin.getParseUser()).registerInstall();

            // Start activity.
            startActivity(intent);
        } else {
            hideDimmingOverlay();
            toggleButtonsEnabled(true);
            // Unlike the Facebook path, the stack trace is never printed here.
            if (twitterLogin.getException() != null) {
                // Show error dialog
                new ErrorMessageBuilder(this, twitterLogin.getException()).startErrorDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register for events on the social media bus.
        if (!mSocialBusRegistered) {
            // Registration happens in onResume and removal in onStop. The flag keeps the two
            // paired when onResume runs again without an onStop in between.
            CoPhotoApplication.getSocialMediaBus().register(this);
            mSocialBusRegistered = true;
        }

        // Buttons are always enabled again here, because every sign-in path leaves them disabled
        // while another screen or a login is in progress.
        if (isOverlayShowing()) hideDimmingOverlay();
        toggleButtonsEnabled(true);

        // The social media utils may need to be reinitialized.
        mSocialMediaUtils = SocialMediaUtils.getInstance(this, null);
    }

    private boolean isOverlayShowing() {
        return (mRlProgressOverlay != null && mRlProgressOverlay.getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mSocialBusRegistered) {
            try {
                CoPhotoApplication.getSocialMediaBus().unregister(this);
            } catch (IllegalArgumentException e) {
                // Otto throws IllegalArgumentException when unregistering a subscriber it does not
                // hold. The flag is cleared either way.
                if (BuildConfig.DEBUG_MODE) e.printStackTrace();
            }
            mSocialBusRegistered = false;
        }
    }

}
