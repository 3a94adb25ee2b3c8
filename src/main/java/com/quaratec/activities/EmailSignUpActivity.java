/*
 * Runs the email sign-up screen: the user types a username, email and password, and a tap on the
 * sign-up button or the keyboard's Done key starts a chain of checks that ends with a new account
 * and a move to the home screen. The chain runs a local policy check, then a remote username
 * check, a remote email check, the account sign-up, an installation save and a followers setup,
 * each step starting the next from its success callback. The mValidating flag and the dimming
 * overlay are shared across that chain. Both are set at the start; every failure branch clears the
 * flag and fades the overlay out, and the remote failures also show a dialog and report the
 * cancellation. Separately, a keyboard-visibility listener slides the logo's margins and hides or
 * shows the privacy text so the form fits while typing.
 */
package com.quaratec.activities;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.User;
import com.quaratec.utility.AccountPolicy;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.quaratec.views.RelativeKeyboardListenerLayout;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the click listener for the three tappable views and as the keyboard listener of its root
 * layout, and both roles are wired up in onCreate.
 */
public class EmailSignUpActivity extends AppCompatActivity implements
        View.OnClickListener,
        RelativeKeyboardListenerLayout.SoftKeyboardVisibilityChangeListener
{
    public static final boolean DEBUG_CLASS = true;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = EmailSignUpActivity.class.getSimpleName();

    private RelativeKeyboardListenerLayout mRlParentLayout;
    private ImageView mIvLogo, mIvPasswordVisibility;
    private EditText mEtUsername, mEtEmail, mEtPassword;
    private TextWatcher mUsernameTextChangeListener;
    private Button mBtnSignUp, mBtnSignIn;
    private TextView mTvPrivacyTerms;
    private RelativeLayout mRlProgressOverlay;
    private AlphaAnimation mProgressOverlayFadeIn, mProgressOverlayFadeOut;

    /**
     * Built only once both remote availability checks pass; registerInstallThenLogin reads it
     * after the sign-up callback reports success.
     */
    private User mNewUser;
    /**
     * Guard against overlapping submissions; validateAndSignUp sets it and the failure branches of
     * each later step clear it.
     */
    private boolean mValidating = false;
    /**
     * Flipped by togglePasswordVisibility, which picks the next input type and icon from its
     * current value.
     */
    private boolean mPasswordVisible = false;
    /**
     * Normalized copies of the form captured by passesLocalValidation; the remote checks and the
     * sign-up read these rather than the fields, so edits made while a request is running do not
     * change it.
     */
    private String mUsername, mEmail, mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_email_sign_up);
        // Registers this activity with Utils before any sign-up path can run; the remote failure
        // branches later report cancellation through Utils.getUserCreationManager().
        Utils.setUserCreationManager(this);

        ImageView ivBackground = (ImageView)findViewById(R.id.email_sign_up_iv_background);
        Glide.with(this).load(R.drawable.background).into(ivBackground);

        mIvLogo = (ImageView) findViewById(R.id.email_sign_up_iv_app_title_logo);
        Drawable primaryLogo = ContextCompat.getDrawable(this, R.drawable.logo);
        Glide.with(this).load("").placeholder(primaryLogo).into(mIvLogo);
        primaryLogo.setCallback(null);

        mRlParentLayout = (RelativeKeyboardListenerLayout)findViewById(R.id.email_sign_up_rl_parent_layout);
        mRlParentLayout.setOnSoftKeyboardVisibilityChangeListener(this);

        mEtUsername = (EditText)findViewById(R.id.email_sign_up_et_username);
        mEtEmail = (EditText)findViewById(R.id.email_sign_up_et_email);
        mEtPassword = (EditText)findViewById(R.id.email_sign_up_et_password);
        mIvPasswordVisibility = (ImageView)findViewById(R.id.email_sign_up_iv_password_visibility);
        mBtnSignUp = (Button)findViewById(R.id.email_sign_up_btn_sign_up);
        mBtnSignIn = (Button)findViewById(R.id.email_sign_up_btn_sign_in);
        // Clearing the transformation method keeps a caps transformation off the button, so the
        // styled text built by boldyGoWhereNoSignInTextHasGoneBefore is shown as built.
        mBtnSignIn.setTransformationMethod(null);

        mRlProgressOverlay = (RelativeLayout)findViewById(R.id.email_sign_up_rl_dimming_loading_overlay);
        // Both fades act on the same overlay and last 300 ms; they are built once here and
        // restarted by showDimmingOverlay and hideDimmingOverlay.
        mProgressOverlayFadeIn = Utils.setupFadeAnimation(300, 0, 1, mRlProgressOverlay);
        mProgressOverlayFadeOut = Utils.setupFadeAnimation(300, 1, 0, mRlProgressOverlay);
        // Plays the fade-out at launch, the same call every failure path uses to clear the
        // overlay.
        hideDimmingOverlay();

        boldyGoWhereNoSignInTextHasGoneBefore();

        mTvPrivacyTerms = (TextView)findViewById(R.id.email_sign_up_tv_privacy_terms);
        Utils.linkPrivacyPolicyAndTermsOfService(this, mTvPrivacyTerms);

        setupTextChangeListeners();
        mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mBtnSignUp.performClick();
                    handled = true;
                }

                return handled;
            }
        });

        // Click Listeners
        mIvPasswordVisibility.setOnClickListener(this);
        mBtnSignUp.setOnClickListener(this);
        mBtnSignIn.setOnClickListener(this);
    }

    private void boldyGoWhereNoSignInTextHasGoneBefore() {
        SpannableStringBuilder signInText = new SpannableStringBuilder(getString(R.string.landing_btn_sign_in_already_member));
        signInText.append("   ");
        // Bold starts after the three spaces; for example, a 20-character prefix plus three spaces
        // puts the span from 23 up to 23 plus the sign-in label's length.
        int startBoldPosition = signInText.length();
        signInText.append(getString(R.string.landing_btn_sign_in_sign_in));
        int endBoldPosition = signInText.length();
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the label from picking up the
        // bold style.
        signInText.setSpan(new StyleSpan(Typeface.BOLD), startBoldPosition, endBoldPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBtnSignIn.setText(signInText);
    }

    private void setupTextChangeListeners() {
        mUsernameTextChangeListener = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error look that drawableToError may have put on the field's
                // left-hand icon after a failed remote check.
                Drawable drawableFromTextView = mEtUsername.getCompoundDrawables()[0];
                Utils.drawableToNormal(drawableFromTextView);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // take the username field and if the text has any uppercase characters, then convert it to lowercase
                mEtUsername.removeTextChangedListener(mUsernameTextChangeListener); // avoid re-triggering this watcher while changing the text

                // Lowercasing with Locale.ROOT gives the same result whatever the device locale;
                // for example, typing 'Bob' leaves 'bob' in the field.
                mEtUsername.setText(s.toString().toLowerCase(Locale.ROOT));
                // setText replaces the whole content, so the cursor is moved back to the end; an
                // edit made mid-word therefore leaves the cursor at the end of the name.
                mEtUsername.setSelection(mEtUsername.getText().length());

                mEtUsername.addTextChangedListener(mUsernameTextChangeListener);    // re-attach once text alterations are through
            }
        };

        mEtUsername.addTextChangedListener(mUsernameTextChangeListener);

        mEtEmail.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Drawable drawableFromTextView = mEtEmail.getCompoundDrawables()[0];
                Utils.drawableToNormal(drawableFromTextView);
            }

            @Override public void afterTextChanged(Editable s) { }
        });

        mEtPassword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Drawable drawableFromTextView = mEtPassword.getCompoundDrawables()[0];
                Utils.drawableToNormal(drawableFromTextView);
            }

            @Override public void afterTextChanged(Editable s) { }
        });

        // On the keyboard's Done action this runs the same sequence as the sign-up button (close
        // keyboard, validate, record the event) but tracks it under its own label.
        mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    closeKeyboard();    // validateAndSignUp has dim overlay show so close keyboard first
                    validateAndSignUp();
                    Utils.trackThisEventWithGA(
                            EmailSignUpActivity.this,
                            getString(R.string.ga_category_email_sign_up_activity),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_keyboard_done_sign_up)
                    );
                    handled = true;
                }


                return handled;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; only the three views registered in onCreate send clicks here, and
        // any other id falls through with no effect.
        switch (v.getId()) {
            case R.id.email_sign_up_iv_password_visibility:
                togglePasswordVisibility();
                break;
            case R.id.email_sign_up_btn_sign_up:
                closeKeyboard();    // validateAndSignUp has dim overlay shown, so close keyboard first
                validateAndSignUp();
                Utils.trackThisEventWithGA(
                        EmailSignUpActivity.this,
                        getString(R.string.ga_category_email_sign_up_activity),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_sign_up)
                );
                break;
            case R.id.email_sign_up_btn_sign_in:
                Utils.trackThisEventWithGA(
                        EmailSignUpActivity.this,
                        getString(R.string.ga_category_landing_activity),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_sign_in)
                );
                // finish drops this screen after opening sign-in, so going back from sign-in does
                // not return here.
                CoPhotoApplication.startSignInActivity(this);
                finish();
                break;
        }
    }

    private void closeKeyboard() {
        // Delegates to the keyboard-aware root layout, and does nothing if that layout has not
        // been looked up.
        if (mRlParentLayout != null) {
            mRlParentLayout.setKeyboardClosed(this);
        }
    }

    private void togglePasswordVisibility() {
        if (mPasswordVisible) { // hide password
            Utils.trackThisEventWithGA(
                    EmailSignUpActivity.this,
                    getString(R.string.ga_category_email_sign_up_activity),
                    getString(R.string.ga_action_click),
                    getString(R.string.ga_label_hide_password)
            );
            mPasswordVisible = false;
            // The password variation masks the characters; no-suggestions keeps the keyboard from
            // offering word suggestions for the typed text.
            mEtPassword.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
                    | EditorInfo.TYPE_CLASS_TEXT);
            mIvPasswordVisibility.setImageResource(R.drawable.ic_vector_visibility_off);
        } else { // show password
            Utils.trackThisEventWithGA(
                    EmailSignUpActivity.this,
                    getString(R.string.ga_category_email_sign_up_activity),
                    getString(R.string.ga_action_click),
                    getString(R.string.ga_label_show_password)
            );
            mPasswordVisible = true;
            // Dropping the password variation leaves a plain text field, so the typed characters
            // become readable.
            mEtPassword.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | EditorInfo.TYPE_CLASS_TEXT);
            mIvPasswordVisibility.setImageResource(R.drawable.ic_vector_visibility_on);
        }
        // Changing the input type can move the cursor, so when the field has focus it is put back
        // at the end of the password.
        if (mEtPassword.hasFocus()) {
            mEtPassword.setSelection(mEtPassword.getText().length());
        }
    }

    private void validateAndSignUp() {
        // mValidating is true from the first tap until the local check or any later step fails,
        // and each of those paths clears it.
        if (!mValidating) { // prevent multiple clicks from firing this off more than once
            // Set before the overlay and any asynchronous call, so a second tap while the checks
            // run is ignored.
            mValidating = true;

            showDimmingOverlay();   // dim the background for manual login

            // Only a passing local check starts the remote chain; on failure passesLocalValidation
            // has already handled the overlay, field marks and message itself.
            if (passesLocalValidation()) {
                checkUsernameAndEmailThenSignUp();
            } else {
                mValidating = false;
            }
        }
    }

    private boolean passesLocalValidation() {
        mUsername = mEtUsername.getText().toString().trim().toLowerCase(Locale.ROOT);
        mEmail = mEtEmail.getText().toString().trim().toLowerCase(Locale.ROOT);
        mPassword = mEtPassword.getText().toString();

        // The policy judges all three values together and keeps the list of invalid fields and the
        // message that the failure branch below reads.
        AccountPolicy policy = new AccountPolicy(this, mUsername, mEmail, mPassword);

        if (policy.isValid(this, true)) {
            Utils.trackThisEventWithGA(EmailSignUpActivity.this,
                    getString(R.string.ga_category_email_sign_up_activity),
                    getString(R.string.ga_action_on_submit),
                    getString(R.string.ga_label_valid_credentials)
            );
            return true;
        } else {
            Utils.trackThisEventWithGA(EmailSignUpActivity.this,
                    getString(R.string.ga_category_email_sign_up_activity),
                    getString(R.string.ga_action_on_submit),
                    getString(R.string.ga_label_invalid_credentials)
            );

            // Field error marks go on before the overlay fades out and the dialog appears.
            showInvalidFields(policy);
            hideDimmingOverlay();

            // A dialog appears only when the policy supplied a non-empty message; otherwise the
            // field marks are the only sign of the failure.
            if (!policy.getErrorMessage().equals("")) {
                Utils.showErrorMsgDialog(this, policy.getErrorMessage());
            }
        }

        // Reached only after a failed policy check, since the valid branch has already returned.
        return false;
    }

    private void showInvalidFields(AccountPolicy policy) {
        ArrayList<EditText> fields = new ArrayList<>();
        // Each code the policy returns adds its field and records a tracking event; codes other
        // than 0, 1 and 2 are skipped without effect.
        for (int field : policy.getInvalidFields()) {
            switch (field) {
                case 0: // username
                    Utils.trackThisEventWithGA(EmailSignUpActivity.this,
                            getString(R.string.ga_category_email_sign_up_activity),
                            getString(R.string.ga_action_on_submit),
                            getString(R.string.ga_label_invalid_username)
                    );
                    fields.add(mEtUsername);
                    break;
                case 1: // email
                    Utils.trackThisEventWithGA(EmailSignUpActivity.this,
                            getString(R.string.ga_category_email_sign_up_activity),
                            getString(R.string.ga_action_on_submit),
                            getString(R.string.ga_label_invalid_email)
                    );
                    fields.add(mEtEmail);
                    break;
                case 2: // password
                    Utils.trackThisEventWithGA(EmailSignUpActivity.this,
                            getString(R.string.ga_category_email_sign_up_activity),
                            getString(R.string.ga_action_on_submit),
                            getString(R.string.ga_label_invalid_password)
                    );
                    fields.add(mEtPassword);
                    break;
            }
        }
        // The collected fields, which may be an empty list, are handed back to the same policy to
        // draw their error state.
        policy.showErrorStateOnInvalidFields(fields);
    }

    private void checkUsernameAndEmailThenSignUp() {
        // Asynchronous; the request uses the normalized mUsername captured by
        // passesLocalValidation, not the current text of the field.
        Utils.checkUsernameAvailability(mUsername,
                new Runnable() { // username is available, go on to check the email
                    @Override
                    public void run() {
                        checkEmailThenSignUp();
                    }
                },
                new Runnable() { // this is the error method, will run when username is taken
                    @Override
                    public void run() {
                        // Clearing the guard and hiding the overlay reopen the form for another
                        // attempt; the error mark set on the username icon below stays until the
                        // user edits that field.
                        mValidating = false;
                        hideDimmingOverlay();
                        Utils.showErrorMsgDialog(EmailSignUpActivity.this,
                                getString(R.string.policy_message_username_already_taken));

                        // set the drawable on the username edittext to its error state to notify the user that the username is taken
                        Utils.drawableToError(
                                EmailSignUpActivity.this,
                                mEtUsername.getCompoundDrawables()[0]
                        );

                        // Reports the abandoned creation through the manager Utils holds, the same
                        // call every remote failure branch makes.
                        Utils.getUserCreationManager().userCreationCancled();
                    }
                }
        );
    }

    private void checkEmailThenSignUp() {
        // Reached only after the username check passed; it checks the normalized mEmail in the
        // same two-callback way.
        Utils.checkEmailAvailability(mEmail,
                new Runnable() { // email is available, go on to sign up
                    @Override
                    public void run() {
                        // The guard stays set while the sign-up request below runs.
                        finishSavingUserInformationThenSignUp();
                    }
                },
                new Runnable() { // if error method
                    @Override
                    public void run() {
                        // Same recovery as a taken username, but the error mark goes on the email
                        // field's icon.
                        mValidating = false;
                        hideDimmingOverlay();
                        Utils.showErrorMsgDialog(EmailSignUpActivity.this,
                                getString(R.string.policy_message_email_already_taken));
                        Utils.drawableToError(
                                EmailSignUpActivity.this,
                                mEtEmail.getCompoundDrawables()[0]
                        );
                        Utils.getUserCreationManager().userCreationCancled();
                    }
                }
        );
    }

    private void finishSavingUserInformationThenSignUp() {
        // A fresh User is built on each attempt that gets this far, so a retry after a failure
        // never reuses the earlier object.
        mNewUser = new User();
        mNewUser.setUsername(mUsername);
        mNewUser.setPassword(mPassword);
        mNewUser.setEmail(mEmail);
        // The new account starts with zero followers and the 'registered' flag set to true before
        // it is sent.
        mNewUser.setTotalFollowers(0);
        mNewUser.put("registered", true);
        mNewUser.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                // Success moves on to saving the installation; mValidating stays set because the
                // user is still waiting on the chain.
                if (e == null) {
                    registerInstallThenLogin();
                } else {
                    mValidating = false;
                    hideDimmingOverlay();
                    if (BuildConfig.DEBUG_MODE) {
                        e.printStackTrace();
                    }
                    Utils.trackThisEventWithGA(EmailSignUpActivity.this,
                            getString(R.string.ga_category_email_sign_up_activity),
                            getString(R.string.ga_action_on_submit),
                            getString(R.string.ga_label_sign_up_error)
                    );
                    // A connection failure gets a fixed retry message, an invalid address shows
                    // the server's own message, and any other code falls back to a generic one.
                    switch (e.getCode()) {
                        case ParseException.CONNECTION_FAILED:
                            Utils.showErrorMsgDialog(EmailSignUpActivity.this, "Check your connection and try again.");
                            break;
                        case ParseException.INVALID_EMAIL_ADDRESS:
                            Utils.showErrorMsgDialog(EmailSignUpActivity.this, e.getMessage());
                            break;
                        default:
                            Utils.showErrorMsgDialog(EmailSignUpActivity.this, "There was a problem signing up. Please try again later.");
                            break;
                    }

                    Utils.getUserCreationManager().userCreationCancled();
                }
            }
        });
    }

    // register the installation for the new user, save it, then go to the home screen
    private void registerInstallThenLogin() {
        // The usual path arrives here right after mNewUser was signed up; the null branch below
        // recovers in the same way as the other remote failures.
        if (mNewUser != null) {
            mNewUser.registerInstall();
            mNewUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // Runs only after the save succeeds; whatever this setup returns, the flow
                        // goes on to the home screen.
                        CloudManager.setupFollowersAndFollowing(new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                // A setup error is logged under CLASS_NAME and tracked, but it
                                // does not stop the flow, so the signed-up account is kept and the
                                // user still goes home.
                                if (e != null) {
                                    if (BuildConfig.DEBUG_MODE) {
                                        e.printStackTrace();
                                    }
                                    Dlog.d(CLASS_NAME, "SETUP_FOLLOWERS_AND_FOLLOWING_ERROR: " + e.getLocalizedMessage(), true);
                                    Utils.trackThisEventWithGA(EmailSignUpActivity.this,
                                            getString(R.string.ga_category_email_sign_up_activity),
                                            getString(R.string.ga_action_on_submit),
                                            getString(R.string.ga_label_sign_up_error)
                                    );
                                }
                                // The session is recorded before going home; mValidating is left
                                // set on this path, so further taps on this screen stay ignored.
                                User.recordNewSession();
                                CoPhotoApplication.gotoHome(EmailSignUpActivity.this, true);
                                Utils.trackThisEventWithGA(
                                        EmailSignUpActivity.this,
                                        getString(R.string.ga_category_email_sign_up_activity),
                                        getString(R.string.ga_action_on_submit),
                                        getString(R.string.ga_label_sign_up)
                                );
                            }
                        });
                    } else {
                        // A failed save after a successful sign-up is handled like a sign-up
                        // failure: guard cleared, overlay hidden, generic message and cancellation
                        // reported.
                        mValidating = false;
                        hideDimmingOverlay();
                        if (BuildConfig.DEBUG_MODE) {
                            e.printStackTrace();
                        }
                        Utils.trackThisEventWithGA(EmailSignUpActivity.this,
                                getString(R.string.ga_category_email_sign_up_activity),
                                getString(R.string.ga_action_on_submit),
                                getString(R.string.ga_label_sign_up_error)
                        );
                        Utils.showErrorMsgDialog(EmailSignUpActivity.this, "There was a problem signing up. Please try again later.");
                        Utils.getUserCreationManager().userCreationCancled();
                    }
                }
            });
        } else {
            mValidating = false;
            hideDimmingOverlay();
            Utils.trackThisEventWithGA(EmailSignUpActivity.this,
                    getString(R.string.ga_category_email_sign_up_activity),
                    getString(R.string.ga_action_on_submit),
                    getString(R.string.ga_label_sign_up_error)
            );
            Utils.showErrorMsgDialog(EmailSignUpActivity.this, "There was a problem signing up. Please try again later.");
            Utils.getUserCreationManager().userCreationCancled();
        }
    }

    private void showDimmingOverlay() {
        // Both checks skip the call before onCreate has built the overlay and its animations;
        // starting an animation replaces any fade still running on the overlay.
        if (mRlProgressOverlay != null && mProgressOverlayFadeIn != null) {
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeIn);
        }
    }

    private void hideDimmingOverlay() {
        if (mRlProgressOverlay != null && mProgressOverlayFadeOut != null) {
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeOut);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the soft keyboard whenever the screen leaves the foreground.
        closeKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // set the field drawables back to normal
        Utils.drawableToNormal(mEtUsername.getCompoundDrawables()[0]);
        Utils.drawableToNormal(mEtEmail.getCompoundDrawables()[0]);
        Utils.drawableToNormal(mEtPassword.getCompoundDrawables()[0]);
    }

    @Override
    public void onSoftKeyboardShow() {
        handleKeyboardShown();
    }

    @Override
    public void onSoftKeyboardHide() {
        handleKeyboardHidden();
    }

    private void handleKeyboardShown() {
        // Both animations start from the logo's current margins, so the top margin slides from
        // wherever it stands, for example from the 100 dp used while hidden, down to 20 dp over
        // 300 ms.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mIvLogo.getLayoutParams();

        // TOP MARGIN
        int targetTopMargin = Utils.dpToPx(20);
        final ValueAnimator marginTopValueAnimator = ValueAnimator.ofInt(layoutParams.topMargin, targetTopMargin);
        marginTopValueAnimator.setDuration(300);
        marginTopValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                // Each frame reads the layout params again and sets them back, since assigning
                // them is what makes the view lay out again with the new margin.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mIvLogo.getLayoutParams();
                layoutParams.topMargin = val;
                mIvLogo.setLayoutParams(layoutParams);
            }
        });

        // BOTTOM MARGIN
        int targetBottomMargin = Utils.dpToPx(10);
        final ValueAnimator marginBottomValueAnimator = ValueAnimator.ofInt(layoutParams.bottomMargin, targetBottomMargin);
        marginBottomValueAnimator.setDuration(300);

        marginBottomValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mIvLogo.getLayoutParams();
                layoutParams.bottomMargin = val;
                mIvLogo.setLayoutParams(layoutParams);
            }
        });

        // The animators start from a posted runnable, which runs after the current message, while
        // the privacy text above is hidden at once so its space is freed at once.
        final Handler animationHandler = new Handler();
        final Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                marginTopValueAnimator.start();
                marginBottomValueAnimator.start();
            }
        };
        mTvPrivacyTerms.setVisibility(TextView.INVISIBLE);
        animationHandler.post(animationRunnable);
    }

    private void handleKeyboardHidden() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mIvLogo.getLayoutParams();

        // TOP MARGIN
        int targetMargin = Utils.dpToPx(100);
        // Hidden-keyboard values restore the larger spacing, 100 dp on top and 40 dp below,
        // against 20 and 10 while the keyboard is shown.
        final ValueAnimator marginTopValueAnimator = ValueAnimator.ofInt(layoutParams.topMargin, targetMargin);
        marginTopValueAnimator.setDuration(300);
        marginTopValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mIvLogo.getLayoutParams();
                layoutParams.topMargin = val;
                mIvLogo.setLayoutParams(layoutParams);
            }
        });

        // BOTTOM MARGIN
        int targetBottomMargin = Utils.dpToPx(40);
        final ValueAnimator marginBottomValueAnimator = ValueAnimator.ofInt(layoutParams.bottomMargin, targetBottomMargin);
        marginBottomValueAnimator.setDuration(300);

        marginBottomValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mIvLogo.getLayoutParams();
                layoutParams.bottomMargin = val;
                mIvLogo.setLayoutParams(layoutParams);
            }
        });

        // Here the margins start growing at once, and it is the privacy text that waits for a
        // posted runnable before it shows again.
        marginTopValueAnimator.start();
        marginBottomValueAnimator.start();

        final Handler privacyHandler = new Handler();
        final Runnable privacyRunnable = new Runnable() {
            @Override
            public void run() {
                mTvPrivacyTerms.setVisibility(TextView.VISIBLE);
            }
        };
        privacyHandler.post(privacyRunnable);
    }
}
