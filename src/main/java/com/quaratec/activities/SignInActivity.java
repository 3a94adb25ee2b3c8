/*
 * Sign-in screen that logs a user in with a username and password through Parse, or starts a
 * Facebook or Twitter login through SocialMediaUtils. Button clicks and the keyboard Done action
 * lead to validateCredentialsThenSignIn or to the social sign-up methods. The social sign-up
 * methods dim the screen and disable the controls before handing off. Social results come back
 * later as Otto events on the application's social media bus, so the activity must be registered
 * on that bus (done in onResume) for onFacebookLogin and Login to run. Each failure path removes
 * the dimming and re-enables the controls, and a keyboard visibility listener animates the logo's
 * margins to make room for the form.
 */
package com.quaratec.activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.User;
import com.quaratec.events.ParseFacebookLoginEvent;
import com.quaratec.events.ParseTwitterLoginEvent;
import com.quaratec.utility.AccountPolicy;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SocialMediaUtils;
import com.quaratec.utility.Utils;
import com.quaratec.views.RelativeKeyboardListenerLayout;
import com.quaratec.widget.ErrorMessageBuilder;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * Allows sign in via Facebook, Twitter or Parse
 */
public class SignInActivity extends AppCompatActivity
                         implements View.OnClickListener,
                                    RelativeKeyboardListenerLayout.SoftKeyboardVisibilityChangeListener {
    // Constants
    public static final String CLASS_NAME = SignInActivity.class.getSimpleName();
    // Constants :: Switches
    public static final boolean DEBUG_CLASS = false;
    /**
     * Debug switches kept with the class name for logging.
     */
    public static final boolean DEBUG_METHOD_CALLS = false;

    // Member Vars :: UI
    private RelativeKeyboardListenerLayout mRlParentLayout;
    /**
     * Logo whose top and bottom margins are animated when the soft keyboard opens or closes.
     */
    private ImageView mIvLogo;
    /**
     * Dimming and loading overlay, shown while a social login is in progress and faded out on
     * failure or on resume.
     */
    private RelativeLayout mRlProgressOverlay;
    private AlphaAnimation mProgressOverlayFadeIn;
    private AlphaAnimation mProgressOverlayFadeOut;
    // Member Vars :: UI :: Links, Icons, Buttons
    private ImageButton mBtnFacebook, mBtnTwitter;
    /**
     * Username and password inputs, read again on every sign-in attempt and never cached between
     * attempts.
     */
    private EditText mEtUsername, mEtPassword;
    /**
     * These four controls are the only ones toggleButtonsEnabled switches, so the text fields stay
     * editable while a login is pending.
     */
    private Button mBtnSignIn;
    private TextView mTvForgotUsernamePassword;

    /**
     * Last values read from the form: set by validateCredentialsThenSignIn and, for the username,
     * by the forgot-password click; signInWithCredentials sends these fields rather than rereading
     * the form.
     */
    private String mUsername;
    private String mPassword;
    // Member Vars :: Utils
    private SocialMediaUtils mSocialMediaUtils;
    /**
     * Guards against registering on the social bus twice, because onResume runs every time the
     * activity returns to the foreground; it is cleared again in onDestroy.
     */
    private boolean mSocialBusRegistered = false;


    // Lifecycle
    // Lifecycle :: Create
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Framework call
        super.onCreate(savedInstanceState);
        // Inflate the layout first, because every findViewById below depends on it.
        setContentView(R.layout.activity_sign_in);

        ImageView ivBackground = (ImageView) findViewById(R.id.sign_in_iv_background);
        // The background is loaded through Glide from a drawable resource rather than set directly
        // in the layout.
        Glide.with(this).load(R.drawable.background).into(ivBackground);

        // Set member vars
        mIvLogo = (ImageView) findViewById(R.id.sign_in_iv_app_title_logo);
        // The logo drawable is fetched once so it can be used as the Glide placeholder and then
        // detached from its callback.
        final Drawable primaryLogo = ContextCompat.getDrawable(this, R.drawable.logo);
        Glide.with(this).load("").placeholder(primaryLogo).into(mIvLogo);
        // clear callback to avoid leaking
        primaryLogo.setCallback(null);

        mRlParentLayout = (RelativeKeyboardListenerLayout) findViewById(R.id.sign_in_rl_parent_layout);
        // This activity receives keyboard show and hide callbacks and turns them into the logo
        // margin animations.
        mRlParentLayout.setOnSoftKeyboardVisibilityChangeListener(this);
        mBtnFacebook = (ImageButton) findViewById(R.id.sign_in_btn_facebook);
        mBtnTwitter = (ImageButton) findViewById(R.id.sign_in_btn_twitter);
        mEtUsername = (EditText) findViewById(R.id.sign_in_et_username);
        mEtPassword = (EditText) findViewById(R.id.sign_in_et_password);
        mBtnSignIn = (Button) findViewById(R.id.sign_in_btn_sign_in);
        mTvForgotUsernamePassword = (TextView) findViewById(R.id.sign_in_tv_forgot_username_password);
        mRlProgressOverlay = (RelativeLayout) findViewById(R.id.sign_in_rl_dimming_loading_overlay);
        // Both fades run for 300 ms over the overlay, one from alpha 0 to 1 and one from 1 to 0.
        mProgressOverlayFadeIn = Utils.setupFadeAnimation(300, 0.0f, 1.0f, mRlProgressOverlay);
        mProgressOverlayFadeOut = Utils.setupFadeAnimation(300, 1.0f, 0.0f, mRlProgressOverlay);
        // The overlay starts faded out, so the form is usable as soon as the screen appears.
        hideDimmingOverlay();

        // Add listeners
        mBtnFacebook.setOnClickListener(this);
        mBtnTwitter.setOnClickListener(this);
        mBtnSignIn.setOnClickListener(this);
        mTvForgotUsernamePassword.setOnClickListener(this);

        // Done action listener
        mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Lets the keyboard's Done key on the password field submit the form the same way the
            // Sign In button does.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only IME_ACTION_DONE is handled; any other action returns false so the editor
                // keeps its default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard is closed before validation so any error dialog is not covered
                    // by it.
                    closeKeyboard();
                    validateCredentialsThenSignIn();
                    handled = true;
                    // Analytic Event
                    Utils.trackThisEventWithGA(SignInActivity.this
                            , getString(R.string.ga_category_sign_in_activity)
                            , getString(R.string.ga_action_click)
                            , getString(R.string.ga_label_keyboard_done_sign_in));
                }
                // Returning true consumes the Done action so the framework does not also act on
                // it.
                return handled;
            }
        });

        // Initialize social media utils for twitter and facebook login
        mSocialMediaUtils = SocialMediaUtils.getInstance(this, null);
    }
    // Lifecycle :: end Creation

    private void showDimmingOverlay(){
        // Both null checks let this run safely even if called before onCreate has bound the
        // overlay and its animations.
        if (mRlProgressOverlay != null && mProgressOverlayFadeIn != null){
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeIn);
        }
    }

    private void hideDimmingOverlay(){
        if (mRlProgressOverlay != null && mProgressOverlayFadeOut != null){
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeOut);
        }
    }

    /**
     * Delegates to the parent layout, which also tracks keyboard state; the call is skipped if the
     * layout has not been bound.
     */
    private void closeKeyboard() {
        if (mRlParentLayout != null) {
            mRlParentLayout.setKeyboardClosed(SignInActivity.this);
        }
    }

    // Listener Implementations
    // Listener Implementations :: View.OnClickListener
    @Override
    public void onClick(View v) {
        // Each branch logs a click event to analytics and closes the keyboard before acting, so
        // dialogs and other screens open with the keyboard already down.
        switch (v.getId()) {
            // Social login
            case R.id.sign_in_btn_facebook:
                Utils.trackThisEventWithGA(this
                        , getString(R.string.ga_category_sign_in_activity)
                        , getString(R.string.ga_action_click)
                        , getString(R.string.ga_label_facebook_login));

                closeKeyboard();
                // Facebook and Twitter logins finish asynchronously; their outcome arrives through
                // the bus events handled in onFacebookLogin and Login.
                facebookSignUp();

                break;
            case R.id.sign_in_btn_twitter:
                Utils.trackThisEventWithGA(this
                        , getString(R.string.ga_category_sign_in_activity)
                        , getString(R.string.ga_action_click)
                        , getString(R.string.ga_label_twitter_login));

                closeKeyboard();
                twitterSignUp();

                break;

            // Sign in or Err dialog
            case R.id.sign_in_btn_sign_in:
                Utils.trackThisEventWithGA(this
                        , getString(R.string.ga_category_sign_in_activity)
                        , getString(R.string.ga_action_click)
                        , getString(R.string.ga_label_sign_in_click));

                closeKeyboard();
                // Same path as the keyboard Done action on the password field.
                validateCredentialsThenSignIn();

                break;

            case R.id.sign_in_tv_forgot_username_password:
                Utils.trackThisEventWithGA(this
                        , getString(R.string.ga_category_sign_in_activity)
                        , getString(R.string.ga_action_click)
                        , getString(R.string.ga_label_sign_in_forgot_password));

                closeKeyboard();
                // The trimmed username is passed on so the reset screen can start with it filled
                // in; it may be empty if the field is blank.
                mUsername = mEtUsername.getText().toString().trim();
                CoPhotoApplication.goToPasswordReset(this, mUsername);
                break;
        }
    }
    // Listener Implementations :: end View.OnClickListener


    private void facebookSignUp() {
        // Dims the screen and, a few lines below, disables the controls so no second login can
        // start while this one runs.
        showDimmingOverlay();
        // Analytic Event
        Utils.trackThisEventWithGA(this
                , getString(R.string.ga_category_sign_in_activity)
                , getString(R.string.ga_action_click)
                , getString(R.string.ga_label_facebook_sign_up));

        // Toggle Buttons
        Dlog.d(CLASS_NAME + ".facebookSignIn()", "CALLED. Disabling buttons.", false);
        // The controls stay disabled until a Facebook login event or the next onResume re-enables
        // them.
        toggleButtonsEnabled(false);

        // Get the current user if it exists
        final User user = (User) User.getCurrentUser();

        // if a user object is available, log it out first
        if (user != null){
            // A stored user is logged out first, so the Facebook login starts with no current
            // session.
            Dlog.w(CLASS_NAME, "User object available remove local object", false);
            User.logOut();
            // When a user was present, the Facebook login is started only if SocialMediaUtils
            // reports that Facebook is not linked with Parse; otherwise this method just logs the
            // user out.
            if (!SocialMediaUtils.isFacebookLinkedWithParse() && mSocialMediaUtils!= null){
                mSocialMediaUtils.loginToParseWithFacebook(false);
            }
        }else{
            if (mSocialMediaUtils!= null){
                // Authenticates with the Facebook Android SDK then logs into Parse
                mSocialMediaUtils.loginToParseWithFacebook(false);
            }
        }
    }

    /**
     * Twitter counterpart of facebookSignUp: dims the screen and disables the controls, then
     * starts the Twitter login and waits for its event.
     */
    private void twitterSignUp(){
        showDimmingOverlay();
        // Analytic Event
        Utils.trackThisEventWithGA(this
                , getString(R.string.ga_category_sign_in_activity)
                , getString(R.string.ga_action_click)
                , getString(R.string.ga_label_twitter_sign_up));

        // Toggle Buttons
        toggleButtonsEnabled(false);

        // Call login method
        try {
            if (mSocialMediaUtils == null) {
                // A missing SocialMediaUtils is turned into an exception so it takes the same
                // recovery path as a failing login call.
                throw new Exception("Social Media Utils is null");
            } else {
                mSocialMediaUtils.loginToParseWithTwitter();
            }

        } catch (Exception e) {
            // DEBUG only
            if (BuildConfig.DEBUG_MODE) e.printStackTrace();

            // Dismiss progress overlay
            hideDimmingOverlay();

            // The recovery path undoes the dimming and disabling done at the start of the method
            // before the error dialog is shown.
            toggleButtonsEnabled(true);

            Utils.showErrorMsgDialog(SignInActivity.this, "Sorry, we can't sign up with Twitter right now. " +
                    "Please press the email button to sign up with email.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed to the Twitter handler, to ParseFacebookUtils and to the
        // Facebook callback manager, with no check of the request code here.
        super.onActivityResult(requestCode, resultCode, data);

        // Handle Twitter responses
        if (mSocialMediaUtils != null) {
            mSocialMediaUtils.setTwitterLoginButtonResult(requestCode, resultCode, data);
        }

        // ParseFacebookUtils receives the result whether or not mSocialMediaUtils exists.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        // Handle Facebook responses
        if (mSocialMediaUtils != null && mSocialMediaUtils.getFacebookCallbackManager() != null) {
            mSocialMediaUtils.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }


    /**  EVENTS **/
    @Subscribe
    public void onFacebookLogin(ParseFacebookLoginEvent event){
        // A login counts as failed if there is an exception or if no user came back; both cases
        // restore the overlay and the controls before an error is shown.
        if (event.getException() != null || event.getParseUser() == null){

            // Dismiss progress overlay
            hideDimmingOverlay();

            //Toggle Buttons
            toggleButtonsEnabled(true);

            // An exception is shown through ErrorMessageBuilder; a null user with no exception
            // gets a fixed generic message instead.
            if (event.getException() != null){
                ErrorMessageBuilder errorBuilder = new ErrorMessageBuilder(SignInActivity.this, event.getException());
                errorBuilder.startErrorDialog();
            }else{
                Utils.showErrorMsgDialog(SignInActivity.this, "Sorry, there was a problem creating an account for you.\n\n" +
                        "Please try again later.");
            }

        }else{
            // Start an intent for when the user is logged in
            final Intent intent = new Intent(SignInActivity.this, UsernameSignUpActivity.class);
            // The flag tells UsernameSignUpActivity that the account came from Facebook.
            intent.putExtra(UsernameSignUpActivity.EXTRA_FACEBOOK, true);

            // Record session
            User.recordNewSession();

            // Registration complete, update installation
            User user = (User) event.getParseUser();
            // The session is recorded and the installation registered before the next screen
            // starts; this activity is not finished and stays on the back stack.
            user.registerInstall();

            startActivity(intent);
        }
    }

    /**
     * Subscriber for Twitter login events; it mirrors onFacebookLogin, differing only in the event
     * type and the EXTRA_TWITTER flag.
     */
    @Subscribe
    public void Login(ParseTwitterLoginEvent event){
        if (event.getException() != null || event.getParseUser() == null){
            // Dismiss progress overlay
            hideDimmingOverlay();
            //Toggle Buttons
            toggleButtonsEnabled(true);
            if (event.getException() != null){
                ErrorMessageBuilder errorBuilder = new ErrorMessageBuilder(SignInActivity.this, event.getException());
                errorBuilder.startErrorDialog();
            }else{
                Utils.showErrorMsgDialog(SignInActivity.this, "Sorry, there was a problem creating an account for you.\n\n" +
                        "Please try again later.");
            }

        }else{
            // Start an intent for when the user is logged in
            final Intent intent = new Intent(SignInActivity.this, UsernameSignUpActivity.class);
            // The flag tells UsernameSignUpActivity that the account came from Twitter.
            intent.putExtra(UsernameSignUpActivity.EXTRA_TWITTER, true);

            // Record session
            User.recordNewSession();

            // Registration complete, update installation
            User user = (User) event.getParseUser();
            user.registerInstall();

            startActivity(intent);
        }
    }

    // Utility
    private void toggleButtonsEnabled(boolean enabled){
        // Each control is null-checked, so this is safe to call from onResume or from callbacks at
        // any point in the lifecycle.
        if (mBtnFacebook != null) mBtnFacebook.setEnabled(enabled);
        if (mBtnTwitter != null) mBtnTwitter.setEnabled(enabled);
        if (mTvForgotUsernamePassword != null) mTvForgotUsernamePassword.setEnabled(enabled);
        if (mBtnSignIn!= null) mBtnSignIn.setEnabled(enabled);
    }

    @Override
    protected void onResume() {
        // Each return to the foreground fades out any visible overlay and re-enables the controls,
        // clearing state left by an unfinished social login.
        super.onResume();

        // Register activity to bus
        if (!mSocialBusRegistered){
            mSocialBusRegistered = true;
            // Registration is what lets the @Subscribe methods receive login events.
            CoPhotoApplication.getSocialMediaBus().register(this);
        }
        // The fade-out runs only if the overlay is visible, so an already hidden overlay is not
        // animated again.
        if (isOverlayShowing())hideDimmingOverlay();
        toggleButtonsEnabled(true);
    }

    private boolean isOverlayShowing(){
        // Returns false when the overlay has not been bound yet.
        return mRlProgressOverlay != null && mRlProgressOverlay.getVisibility() == View.VISIBLE;
    }

    /***
     * Performs several field validations
     */
    private void validateCredentialsThenSignIn(){
        // The username is trimmed but the password is not, so surrounding spaces in a password
        // count: "  bob " becomes "bob", while " pw " is sent as " pw ".
        mUsername = mEtUsername.getText().toString().trim();
        mPassword = mEtPassword.getText().toString();

        // setSignIn(true) puts the policy in sign-in mode before isValid runs.
        AccountPolicy accountPolicy = new AccountPolicy(this, mUsername, mPassword);
        accountPolicy.setSignIn(true);

        // Validate credentials
        if (accountPolicy.isValid(this)){
            Utils.trackThisEventWithGA(this
                    , getString(R.string.ga_category_sign_in_activity)
                    , getString(R.string.ga_action_on_submit)
                    , getString(R.string.ga_label_valid_credentials));
            // Only input that passes the policy reaches the Parse network call.
            signInWithCredentials();
        }else{
            Utils.trackThisEventWithGA(this
                    , getString(R.string.ga_category_sign_in_activity)
                    , getString(R.string.ga_action_on_submit)
                    , getString(R.string.ga_label_invalid_credentials));
            // Show error dialog
            Utils.showErrorMsgDialog(this, accountPolicy.getErrorMessage());

            // Highlight invalid field
            showInvalidFields(accountPolicy);
        }
    }

    /***
     * Shows the error state on the fields the policy reports as invalid
     */
    private void showInvalidFields(AccountPolicy accountPolicy){
        // The invalid fields are collected first so the policy can mark all of them in a single
        // call.
        ArrayList<EditText> invalidFields = new ArrayList<>();

        // Field codes come from the policy: 0 maps to the username field and 2 to the password
        // field; any other code is skipped and adds nothing to the list.
        for(int field : accountPolicy.getInvalidFields()){
            switch (field) {
                case 0: // username
                    Utils.trackThisEventWithGA(this
                            , getString(R.string.ga_category_sign_in_activity)
                            , getString(R.string.ga_action_on_submit)
                            , getString(R.string.ga_label_invalid_username));
                    invalidFields.add(mEtUsername);
                    break;
                case 2: // password
                    Utils.trackThisEventWithGA(this
                            , getString(R.string.ga_category_sign_in_activity)
                            , getString(R.string.ga_action_on_submit)
                            , getString(R.string.ga_label_invalid_password));
                    invalidFields.add(mEtPassword);
                    break;
            }
        }
        // display error on edit text
        accountPolicy.showErrorStateOnInvalidFields(invalidFields);
    }

    /**
     * Logs in asynchronously with the stored mUsername and mPassword and handles the result in the
     * callback.
     */
    private void signInWithCredentials(){
        ParseUser.logInInBackground(mUsername, mPassword, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                // Success needs both no exception and a non-null user; it records the session,
                // registers the installation and goes to the home screen.
                if (e == null && parseUser != null){
                    Utils.trackThisEventWithGA(SignInActivity.this
                            , getString(R.string.ga_category_sign_in_activity)
                            , getString(R.string.ga_action_on_submit)
                            , getString(R.string.ga_label_login));

                    User.recordNewSession();

                    // Registration complete, update installation
                    User user = (User) parseUser;
                    user.registerInstall();

                    CoPhotoApplication.gotoHome(SignInActivity.this, true);
                }else if(e == null || e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    Utils.trackThisEventWithGA(SignInActivity.this
                            , getString(R.string.ga_category_sign_in_activity)
                            , getString(R.string.ga_action_on_submit)
                            , getString(R.string.ga_label_login_error));
                    Utils.showErrorMsgDialog(SignInActivity.this, getString(R.string.policy_message_login_credentials_invalid));
                }else{
                    // Here e is always non-null, because every case with a null e was handled by
                    // an earlier branch, so the ErrorMessageBuilder below always gets a real
                    // exception.
                    Utils.trackThisEventWithGA(SignInActivity.this
                            , getString(R.string.ga_category_sign_in_activity)
                            , getString(R.string.ga_action_on_submit)
                            , getString(R.string.ga_label_login_error));

                    // DEBUG only
                    if (BuildConfig.DEBUG_MODE) e.printStackTrace(); // DO NOT ALLOW DEPLOYMENT WITH STACK TRACE VISIBLE

                    ErrorMessageBuilder errorBuilder = new ErrorMessageBuilder(SignInActivity.this, e);
                    errorBuilder.startErrorDialog();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is closed whenever the activity leaves the foreground.
        closeKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Index 0 of getCompoundDrawables is the left drawable of each field, which is reset
        // before the activity goes away.
        Utils.drawableToNormal(mEtUsername.getCompoundDrawables()[0]);
        Utils.drawableToNormal(mEtPassword.getCompoundDrawables()[0]);
        // unload social bus
        if (mSocialBusRegistered) {
            // The flag is cleared before unregistering, so a failed unregister does not lead to
            // another attempt.
            mSocialBusRegistered = false;

            try {
                // An IllegalArgumentException from unregister is caught and only printed in debug
                // builds, so destruction always completes.
                CoPhotoApplication.getSocialMediaBus().unregister(this);
            } catch (IllegalArgumentException e) {
                // DEBUG only
                if (BuildConfig.DEBUG_MODE) e.printStackTrace();
            }
        }

    }

    // LISTENER :: SoftKeyboardVisibilityChangeListener
    @Override
    public void onSoftKeyboardShow() {
        // Keyboard shown: the logo margins shrink to leave room for the form.
        handleKeyboardShown();
    }

    @Override
    public void onSoftKeyboardHide() {
        // Keyboard hidden: the logo margins return to their wider values.
        handleKeyboardHidden();
    }

    private void handleKeyboardShown(){
        // The animations start from the logo's current margins, so a change halfway through an
        // animation continues from where the logo is.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
        final int targetTopMargin = Utils.dpToPx(10);

        // Interpolates the top margin in pixels from its current value down to 10 dp over 300 ms.
        final ValueAnimator marginTopValueAnimator = ValueAnimator.ofInt(layoutParams.topMargin, targetTopMargin);
        marginTopValueAnimator.setDuration(300);
        marginTopValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
                // Each frame writes the value into fresh layout params and sets them again, which
                // makes the logo lay out with the new margin.
                lp.topMargin = (Integer) animation.getAnimatedValue();
                mIvLogo.setLayoutParams(lp);
            }
        });

        final int targetBottomMargin = Utils.dpToPx(10);

        // The bottom margin animates to the same 10 dp target, in parallel with the top margin.
        final ValueAnimator marginBottomValueAnimator = ValueAnimator.ofInt(layoutParams.bottomMargin, targetBottomMargin);
        marginBottomValueAnimator.setDuration(300);
        marginBottomValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
                lp.bottomMargin = (Integer) animation.getAnimatedValue();
                mIvLogo.setLayoutParams(lp);
            }
        });

        // Run animations
        final Handler animationHandler = new Handler();
        final Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                marginTopValueAnimator.start();
                marginBottomValueAnimator.start();
            }
        };
        // Starting is posted to the main thread's queue, so both animators begin on a later pass
        // of the message loop rather than inside the keyboard callback.
        animationHandler.post(animationRunnable);
    }

    private void handleKeyboardHidden(){
        // Reverse of handleKeyboardShown, with larger targets: 100 dp above the logo and 40 dp
        // below it.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();

        final int targetMargin = Utils.dpToPx(100);

        // For example, after the keyboard has shrunk the top margin to 10 dp, this animates it
        // from 10 dp back up to 100 dp over 300 ms.
        final ValueAnimator marginTopValueAnimator = ValueAnimator.ofInt(layoutParams.topMargin, targetMargin);
        marginTopValueAnimator.setDuration(300);
        marginTopValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
                lp.topMargin = (Integer) animation.getAnimatedValue();
                mIvLogo.setLayoutParams(lp);
            }
        });

        final int targetBottomMargin = Utils.dpToPx(40);

        // The bottom margin goes from its current value to 40 dp, while the top margin goes to 100
        // dp.
        final ValueAnimator marginBottomValueAnimator = ValueAnimator.ofInt(layoutParams.bottomMargin, targetBottomMargin);
        marginBottomValueAnimator.setDuration(300);
        marginBottomValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
                lp.bottomMargin = (Integer) animation.getAnimatedValue();
                mIvLogo.setLayoutParams(lp);
            }
        });

        // Run animations
        marginTopValueAnimator.start();
        // Unlike handleKeyboardShown, these two animators start at once instead of through a
        // posted Runnable.
        marginBottomValueAnimator.start();

        final Handler privacyHandler = new Handler();
        final Runnable privacyRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        privacyHandler.post(privacyRunnable);
    }
}
