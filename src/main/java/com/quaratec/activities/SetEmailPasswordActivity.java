/*
 * Lets the already signed-in Parse user choose an email and password. onCreate casts the current
 * user into mUser, prefills the email field and wires the listeners. A submit runs a fixed chain:
 * validateAndSignUp guards against re-entry with mValidating and shows the dimming overlay,
 * passesLocalValidation checks the input with AccountPolicy, checkEmailThenSignUp asks whether the
 * email is free, and finishSavingUserInformationThenSignUp saves the user and finishes the
 * activity. Each failure step clears mValidating, hides the overlay and shows a dialog.
 * Separately, keyboard show and hide callbacks animate the logo's margins to make room for the
 * form.
 */
package com.quaratec.activities;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import com.quaratec.R;
import com.quaratec.cloud.User;
import com.quaratec.utility.AccountPolicy;
import com.quaratec.utility.Utils;
import com.quaratec.views.RelativeKeyboardListenerLayout;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

/**
 * The Activity responsible for setting the current user's email and password.
 */
public class SetEmailPasswordActivity extends AppCompatActivity
        implements View.OnClickListener,
        RelativeKeyboardListenerLayout.SoftKeyboardVisibilityChangeListener {
    public static final String CLASS_NAME = SetEmailPasswordActivity.class.getSimpleName();
    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    private RelativeKeyboardListenerLayout mRlParentLayout;
    private EditText mEtEmail, mEtPassword;
    private ImageView mIvLogo, mIvPasswordVisibility;
    private Button mBtnSubmitEmailAndPassword;

    /**
     * mValidating is set when a submit starts and is cleared only by the failure paths, so after a
     * successful save it stays true while the activity finishes. mPasswordVisible records which
     * branch togglePasswordVisibility takes next.
     */
    private boolean mValidating = false, mPasswordVisible = false;
    private RelativeLayout mRlProgressOverlay;
    private AlphaAnimation mProgressOverlayFadeIn, mProgressOverlayFadeOut;
    /**
     * Filled from ParseUser.getCurrentUser() in onCreate and dereferenced at once with no null
     * check, so a current user must exist before this activity starts.
     */
    private User mUser;
    /**
     * mEmail first holds the stored email used for prefill, then passesLocalValidation overwrites
     * it with the trimmed input. mPassword is only ever the raw field text.
     */
    private String mEmail, mPassword;


    /*****************************
     *  Lifecycle Methods
     *****************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_email_password);

        // Load background image
        ImageView ivBackground = (ImageView) findViewById(R.id.set_email_password_iv_background);
        Glide.with(this).load(R.drawable.background).into(ivBackground);

        // Load logo
        mIvLogo = (ImageView) findViewById(R.id.set_email_password_iv_app_title_logo);
        Drawable primaryLogo = ContextCompat.getDrawable(this, R.drawable.logo);

        Glide.with(this)
                .load("")
                .placeholder(primaryLogo)
                .into(mIvLogo);

        primaryLogo.setCallback(null);

        // Setup UI
        mRlParentLayout = (RelativeKeyboardListenerLayout) findViewById(R.id.set_email_password_rl_parent_layout);
        // Keyboard show and hide events from this layout reach onSoftKeyboardShow and
        // onSoftKeyboardHide, which run the logo margin animations.
        mRlParentLayout.setOnSoftKeyboardVisibilityChangeListener(this);

        mEtEmail = (EditText) findViewById(R.id.set_email_password_et_email);
        mEtPassword = (EditText) findViewById(R.id.set_email_password_et_password);
        mIvPasswordVisibility = (ImageView) findViewById(R.id.set_email_password_iv_password_visibility);
        mBtnSubmitEmailAndPassword = (Button) findViewById(R.id.set_email_password_btn_submit_email_and_password);

        mRlProgressOverlay = (RelativeLayout) findViewById(R.id.set_email_password_rl_dimming_loading_overlay);
        // Both fades last 300 ms: the overlay is faded in on submit and faded out on every failure
        // path. The call just below plays the fade-out once during setup.
        mProgressOverlayFadeIn = Utils.setupFadeAnimation(300, 0f, 1f, mRlProgressOverlay);
        mProgressOverlayFadeOut = Utils.setupFadeAnimation(300, 1f, 0f, mRlProgressOverlay);
        hideDimmingOverlay();

        setupTextChangeListeners();

        mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Done on the password keyboard is routed through the button's performClick, so it
                // takes the same onClick path as a tap: close the keyboard, validate, then track
                // the event.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mBtnSubmitEmailAndPassword.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // Setup email and password for the user
        mUser = (User) ParseUser.getCurrentUser();

        mEmail = mUser.getEmail();
        // A user with no stored email leaves the field empty.
        if (mEmail != null) {
            // Prefill the email field with the user's existing email
            mEtEmail.setText(mEmail);
        }

        // Setup listeners
        mIvPasswordVisibility.setOnClickListener(this);
        mBtnSubmitEmailAndPassword.setOnClickListener(this);
    }


    /**************************************
     *  Setup and Initialization Methods
     **************************************/

    /**
     * Setup all of our text change listeners.
     */
    private void setupTextChangeListeners() {
        mEtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit resets the field's left compound drawable (index 0 of left, top, right,
                // bottom) to its normal look, which clears the error tint set on a failed submit.
                Utils.drawableToNormal(mEtEmail.getCompoundDrawables()[0]);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Utils.drawableToNormal(mEtPassword.getCompoundDrawables()[0]);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    closeKeyboard();
                    validateAndSignUp();
                    Utils.trackThisEventWithGA(SetEmailPasswordActivity.this,
                            getString(R.string.ga_category_set_email_password_activity),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_keyboard_done_sign_up));
                    handled = true;
                }
                return handled;
            }
        });
    }


    /*******************************
     *  View.OnClickListener Methods
     *******************************/

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Only the visibility icon and the submit button register this
        // listener, in onCreate.
        switch (v.getId()) {
            case R.id.set_email_password_iv_password_visibility:
                togglePasswordVisibility();
                break;
            case R.id.set_email_password_btn_submit_email_and_password:
                closeKeyboard();
                validateAndSignUp();
                Utils.trackThisEventWithGA(this,
                        getString(R.string.ga_category_email_sign_up_activity),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_sign_up));
                break;
        }
    }


    /*******************************
     *  General Helper Methods
     *******************************/

    /**
     * Collapse the keyboard (if open).
     */
    private void closeKeyboard() {
        // Delegates to the custom layout. The null check makes the call harmless if the layout was
        // never found.
        if (mRlParentLayout != null) {
            mRlParentLayout.setKeyboardClosed(this);
        }
    }

    /**
     * Switches the password field between masked and plain text. The masked type adds
     * TYPE_TEXT_VARIATION_PASSWORD, and both states keep TYPE_TEXT_FLAG_NO_SUGGESTIONS, so
     * suggestions stay off either way.
     */
    private void togglePasswordVisibility() {
        // Toggle password visibility
        if (mPasswordVisible) {
            Utils.trackThisEventWithGA(this, getString(R.string.ga_category_email_sign_up_activity),
                    getString(R.string.ga_action_click),
                    getString(R.string.ga_label_hide_password));

            mPasswordVisible = false;
            mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mIvPasswordVisibility.setImageResource(R.drawable.ic_vector_visibility_off);
        } else {
            Utils.trackThisEventWithGA(this, getString(R.string.ga_category_email_sign_up_activity),
                    getString(R.string.ga_action_click),
                    getString(R.string.ga_label_show_password));

            mPasswordVisible = true;
            mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mIvPasswordVisibility.setImageResource(R.drawable.ic_vector_visibility_on);
        }

        // Resetting the input type can move the cursor, so while the field has focus the cursor is
        // put back after the last character.
        if (mEtPassword.hasFocus()) {
            mEtPassword.setSelection(mEtPassword.getText().length());
        }
    }

    /**
     * Entry point for every submit. With mValidating set, a second tap or Done press during a
     * pending check returns without doing anything. The overlay is shown before validation starts.
     * If local validation fails, passesLocalValidation has already hidden the overlay, and only
     * the flag is cleared here.
     */
    private void validateAndSignUp() {
        if (!mValidating) {
            mValidating = true;

            // Show loading overlay UI
            showDimmingOverlay();

            if (passesLocalValidation()) {
                checkEmailThenSignUp();
            } else {
                mValidating = false;
            }
        }
    }

    private boolean passesLocalValidation() {
        boolean isValid;

        mEmail = mEtEmail.getText().toString().trim();
        mPassword = mEtPassword.getText().toString();

        // Check username, email, and password validity
        AccountPolicy accountPolicy = new AccountPolicy(SetEmailPasswordActivity.this,
                mUser.getUsername(), mEmail, mPassword);

        // The user's existing username is passed along with the new email and password, so the
        // policy checks all three together.
        if (accountPolicy.isValid(SetEmailPasswordActivity.this)) {
            Utils.trackThisEventWithGA(this, getString(R.string.ga_category_email_sign_up_activity),
                    getString(R.string.ga_action_on_submit),
                    getString(R.string.ga_label_valid_credentials));
            isValid = true;
        } else {
            Utils.trackThisEventWithGA(this, getString(R.string.ga_category_email_sign_up_activity),
                    getString(R.string.ga_action_on_submit),
                    getString(R.string.ga_label_invalid_credentials));

            // On failure the steps run in this order: mark the bad fields, fade out the overlay,
            // then show the policy's own message in a dialog.
            showInvalidFields(accountPolicy);
            hideDimmingOverlay();
            Utils.showErrorMsgDialog(this, accountPolicy.getErrorMessage());

            isValid = false;
        }

        return isValid;
    }

    /**
     * Turns the policy's invalid-field codes into EditTexts, tracks one event for each code, and
     * hands the list back to the policy to draw the error state. The switch has no default, so
     * codes other than the two handled are ignored. A list with no recognised codes is still
     * passed on, empty.
     */
    private void showInvalidFields(AccountPolicy accountPolicy) {
        // Show error UI for any invalid fields (1: email, 2: password)
        ArrayList<EditText> invalidFields = new ArrayList<>();
        for (int field : accountPolicy.getInvalidFields()) {
            switch (field) {
                case 1:
                    Utils.trackThisEventWithGA(SetEmailPasswordActivity.this,
                            getString(R.string.ga_category_email_sign_up_activity),
                            getString(R.string.ga_action_on_submit),
                            getString(R.string.ga_label_invalid_email));
                    invalidFields.add(mEtEmail);

                    break;
                case 2:
                    Utils.trackThisEventWithGA(SetEmailPasswordActivity.this,
                            getString(R.string.ga_category_email_sign_up_activity),
                            getString(R.string.ga_action_on_submit),
                            getString(R.string.ga_label_invalid_password));
                    invalidFields.add(mEtPassword);

                    break;
            }
        }
        accountPolicy.showErrorStateOnInvalidFields(invalidFields);
    }

    /**
     * Check whether the entered email is already in use.
     * If yes, display invalid UI, otherwise, continue with finishing the signup.
     */
    private void checkEmailThenSignUp() {
        // The first Runnable continues to the save. The second handles an email already in use: it
        // re-arms submission, hides the overlay, shows the "already taken" dialog and tints the
        // email icon red until the user types again.
        Utils.checkEmailAvailability(mEmail, new Runnable() {
            @Override
            public void run() {
                // The flag stays set through the save and is cleared only if the save fails.
                finishSavingUserInformationThenSignUp();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mValidating = false;
                hideDimmingOverlay();
                Utils.showErrorMsgDialog(SetEmailPasswordActivity.this,
                        getString(R.string.policy_message_email_already_taken));
                Utils.drawableToError(SetEmailPasswordActivity.this, mEtEmail.getCompoundDrawables()[0]);
            }
        });
    }

    /**
     * Save the user's email and password in the backend.
     */
    private void finishSavingUserInformationThenSignUp() {
        // Set the user's password to the password they entered.
        mUser.setPassword(mPassword);

        // Set the user's email and reset the follower count
        mUser.setEmail(mEmail);
        // The password, the email and a follower count of 0 go out together in the single save
        // below.
        mUser.setTotalFollowers(0);

        // The save runs in the background and reports back through done(). A null exception means
        // success and closes the activity. Any exception re-arms submission, hides the overlay,
        // prints the stack trace only when BuildConfig.DEBUG_MODE is set, records a sign-up error
        // event and shows a fixed retry message.
        mUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    finish();
                } else {
                    mValidating = false;
                    hideDimmingOverlay();

                    if (BuildConfig.DEBUG_MODE) {
                        e.printStackTrace();
                    }
                    Utils.trackThisEventWithGA(SetEmailPasswordActivity.this,
                            getString(R.string.ga_category_email_sign_up_activity),
                            getString(R.string.ga_action_on_submit),
                            getString(R.string.ga_label_sign_up_error));
                    Utils.showErrorMsgDialog(SetEmailPasswordActivity.this,
                            "There was a problem signing up. Please try again later.");
                }
            }
        });
    }

    /**
     * Fade in the dimming loading overlay.
     */
    private void showDimmingOverlay() {
        // Does nothing if the overlay or its animation was not set up.
        if ((mRlProgressOverlay != null) && (mProgressOverlayFadeIn != null)) {
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeIn);
        }
    }

    /**
     * Fade out the dimming loading overlay.
     */
    private void hideDimmingOverlay() {
        if ((mRlProgressOverlay != null) && (mProgressOverlayFadeOut != null)) {
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeOut);
        }
    }


    /*****************************
     *  Lifecycle Methods
     *****************************/

    @Override
    protected void onPause() {
        super.onPause();
        closeKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets both fields' left icons to normal as the activity is destroyed, so no error tint
        // is left on them.
        Utils.drawableToNormal(mEtEmail.getCompoundDrawables()[0]);
        Utils.drawableToNormal(mEtPassword.getCompoundDrawables()[0]);
    }


    /******************************************************
     *  RelativeKeyboardListenerLayout Interface Methods
     ******************************************************/

    @Override
    public void onSoftKeyboardShow() {
        handleKeyboardShown();
    }

    @Override
    public void onSoftKeyboardHide() {
        handleKeyboardHidden();
    }


    /*******************************
     *  General Helper Methods
     *******************************/

    /**
     * Reduce the app title image's margins to provide more space for the keyboard and 2 edittexts.
     */
    private void handleKeyboardShown() {
        // Animates the logo from its current margins to 20 dp top and 10 dp bottom over 300 ms.
        // Because each animator starts from the live value, a change of direction midway continues
        // smoothly. For example, if the top margin is at 100 dp, it runs from Utils.dpToPx(100)
        // down to Utils.dpToPx(20) pixels.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
        int targetTopMargin = Utils.dpToPx(20);
        final ValueAnimator marginTopValueAnimator = ValueAnimator.ofInt(params.topMargin, targetTopMargin);
        marginTopValueAnimator.setDuration(300);
        marginTopValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Both animators write to the same LayoutParams object, one setting topMargin and
                // the other bottomMargin. Each frame re-reads the params and changes only its own
                // field, so neither animator overwrites the other's value.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
                params.topMargin = (int) animation.getAnimatedValue();
                mIvLogo.setLayoutParams(params);
            }
        });

        int targetBottomMargin = Utils.dpToPx(10);
        final ValueAnimator marginBottomValueAnimator = ValueAnimator.ofInt(params.bottomMargin, targetBottomMargin);
        marginBottomValueAnimator.setDuration(300);
        marginBottomValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
                params.bottomMargin = (int) animation.getAnimatedValue();
                mIvLogo.setLayoutParams(params);
            }
        });

        // The no-argument Handler is bound to the calling thread's looper, so the post delays both
        // starts until the current keyboard callback returns. The hidden-keyboard version below
        // starts its animators right away.
        Handler animationHandler = new Handler();
        Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                marginTopValueAnimator.start();
                marginBottomValueAnimator.start();
            }
        };
        animationHandler.post(animationRunnable);
    }

    /**
     * Restore the app title image's margins once the keyboard is hidden.
     */
    private void handleKeyboardHidden() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
        // Restores the larger resting layout: 100 dp top and 40 dp bottom, again over 300 ms from
        // whatever margins are current.
        int targetMargin = Utils.dpToPx(100);
        final ValueAnimator marginTopValueAnimator = ValueAnimator.ofInt(params.topMargin, targetMargin);
        marginTopValueAnimator.setDuration(300);
        marginTopValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
                params.topMargin = (int) animation.getAnimatedValue();
                mIvLogo.setLayoutParams(params);
            }
        });

        int targetBottomMargin = Utils.dpToPx(40);
        final ValueAnimator marginBottomValueAnimator = ValueAnimator.ofInt(params.bottomMargin, targetBottomMargin);
        marginBottomValueAnimator.setDuration(300);
        marginBottomValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
                params.bottomMargin = (int) animation.getAnimatedValue();
                mIvLogo.setLayoutParams(params);
            }
        });

        marginTopValueAnimator.start();
        marginBottomValueAnimator.start();
    }
}
