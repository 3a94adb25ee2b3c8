/*
 * Lets a user request a password reset email by typing either an email address or a username.
 * Tapping submit closes the keyboard and validates the input, preferring a valid email and falling
 * back to a valid username; a username is first looked up with a Parse user query to find its
 * email. Both paths check connectivity, then resetAccount asks Parse for the reset on a background
 * thread and shows either a confirmation dialog that finishes the activity or an error dialog.
 * Separately, the soft keyboard listener animates the logo's margins smaller while the keyboard is
 * open and larger when it closes.
 */
package com.quaratec.activities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.quaratec.R;
import com.quaratec.cloud.User;
import com.quaratec.utility.ConnectionUtils;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.quaratec.views.RelativeKeyboardListenerLayout;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * This activity sends a password reset email for a given email address or username
 */
public class ForgotCredentialsActivity extends Activity implements
        View.OnClickListener, RelativeKeyboardListenerLayout.SoftKeyboardVisibilityChangeListener {

    // Class
    public static final String CLASS_NAME =
            ForgotCredentialsActivity.class.getSimpleName();
    /**
     * Passed to Dlog.e as its flag when a reset request fails.
     */
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    // Intent extra keys
    public static final String EXTRA_USERNAME = "extraUsername";

    // Views
    private ImageView mIvLogo;
    private EditText mEtUsername;
    private EditText mEtEmail;
    private Button mBtnSubmit;
    private RelativeLayout mRlProgressOverlay;
    private RelativeKeyboardListenerLayout mRlParentLayout;

    /**
     * Trimmed copies of the two fields, read when submit is tapped; mEmail is overwritten with the
     * looked-up address on the username path.
     */
    private String mUsername;
    private String mEmail;

    /**
     * Both fades are built once in onCreate and reused each time the overlay is shown or hidden.
     */
    private AlphaAnimation mProgressOverlayFadeIn;
    private AlphaAnimation mProgressOverlayFadeOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackThisActivityWithGA(this);

        setContentView(R.layout.activity_forgot_credentials);

        // Background Image
        ImageView ivBackground = (ImageView) findViewById(R.id.forgot_credentials_iv_background);
        Glide.with(this).load(R.drawable.background).into(ivBackground);

        // Logo
        mIvLogo = (ImageView) findViewById(R.id.forgot_credentials_iv_app_title_logo);
        final Drawable primaryLogo = ContextCompat.getDrawable(this, R.drawable.logo);
        Glide.with(this)
                .load("")
                .placeholder(primaryLogo)
                .into(mIvLogo);
        primaryLogo.setCallback(null);

        mRlParentLayout = (RelativeKeyboardListenerLayout)
                findViewById(R.id.forgot_credentials_rl_parent_layout);
        // Registering this activity is what makes onSoftKeyboardShow and onSoftKeyboardHide fire
        // and drive the logo animations.
        mRlParentLayout.setOnSoftKeyboardVisibilityChangeListener(this);

        // EditText
        mEtUsername = (EditText) findViewById(R.id.forgot_credentials_et_username);
        // Prefills the username from the launching intent; when the extra is absent,
        // getStringExtra gives null and the field is left empty.
        mEtUsername.setText(getIntent().getStringExtra(EXTRA_USERNAME));
        mEtEmail = (EditText) findViewById(R.id.forgot_credentials_et_email);
        // Index 0 of getCompoundDrawables is the drawable on the left side of the field; a field
        // without one is skipped.
        if (mEtEmail.getCompoundDrawables()[0] != null) {
            Utils.drawableToNormal(mEtEmail.getCompoundDrawables()[0]);
        }
        if (mEtUsername.getCompoundDrawables()[0] != null) {
            Utils.drawableToNormal(mEtUsername.getCompoundDrawables()[0]);
        }

        // Button
        mBtnSubmit = (Button) findViewById(R.id.forgot_credentials_btn_submit);
        mBtnSubmit.setOnClickListener(this);

        // Progress Overlay
        mRlProgressOverlay = (RelativeLayout) findViewById(R.id.forgot_credentials_rl_dimming_loading_overlay);
        // Each fade runs for 300 ms, one from fully transparent to opaque and the other back.
        mProgressOverlayFadeIn = Utils.setupFadeAnimation(300, 0.0f, 1.0f, mRlProgressOverlay);
        mProgressOverlayFadeOut = Utils.setupFadeAnimation(300, 1.0f, 0.0f, mRlProgressOverlay);

        // Starts the overlay fading out so the form is visible as soon as the screen opens.
        hideDimmingOverlay();
    }

    /**
     * Returns an intent that starts this activity.
     *
     * @param callingContext Used to create the intent
     */
    public static Intent getCallingIntent(Context callingContext) {
        // No username extra is added, so a screen started this way opens with an empty username
        // field.
        return new Intent(callingContext, ForgotCredentialsActivity.class);
    }

    /**
     * Ensures client input is proper email address or username then sends
     * password reset link to email attached to account for given email address
     * or username
     */
    private void sendPasswordResetLink() {
        Utils.trackThisEventWithGA(this,
                getString(R.string.ga_category_forgot_password_activity),
                getString(R.string.ga_action_click),
                getString(R.string.ga_label_get_link)
        );
        // Email wins when it is filled in and valid. For example, email "bob" with username
        // "bob_1" fails the email check and falls back to the username if it passes
        // Utils.isUsername. Both empty, or neither valid, shows the input error.
        mUsername = mEtUsername.getText().toString().trim();
        mEmail = mEtEmail.getText().toString().trim();
        if (!TextUtils.isEmpty(mEmail)) {
            if (Utils.isEmailAddress(mEmail)) {
                useEmail();
            } else {
                if (!TextUtils.isEmpty(mUsername) && Utils.isUsername(mUsername)) {
                    useUsername();
                } else {
                    showInputError();
                }
            }
        } else if (!TextUtils.isEmpty(mUsername)) {
            if (Utils.isUsername(mUsername)) {
                useUsername();
            } else {
                showInputError();
            }
        } else {
            showInputError();
        }
    }

    private void showInputError() {
        Utils.showErrorMsgDialog(this, "Please enter your valid username or email address.");
    }

    private void useEmail() {
        // Checked before any network call so an offline user gets the no-internet dialog instead
        // of a failed request.
        if (ConnectionUtils.isConnectedToInternet(getApplicationContext())) {
            resetAccount(mEmail);
        } else {
            Utils.showNoInternetDialog(this);
        }
    }

    private void useUsername() {
        if (ConnectionUtils.isConnectedToInternet(getApplicationContext())) {
            getEmailForUsernameThenReset();
        } else {
            Utils.showNoInternetDialog(this);
        }
    }

    /**
     * Uses stored username to get the email address tied to the username
     * then sends password reset email to that email address
     */
    private void getEmailForUsernameThenReset() {
        // Matches the exact trimmed username and takes the first result, which is cast to User.
        ParseQuery<ParseUser> userParseQuery = ParseUser.getQuery();
        userParseQuery.whereEqualTo("username", mUsername);
        userParseQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                // A query error, a null list and an empty list all produce the same message, so
                // the user cannot tell which of these happened.
                if (e == null && objects != null && objects.size() > 0) {
                    User theUser = (User) objects.get(0);
                    mEmail = theUser.getEmail();
                    if (!TextUtils.isEmpty(mEmail)) {
                        // Goes back through useEmail, so connectivity is checked a second time
                        // before the reset request is sent.
                        useEmail();
                    } else {
                        Utils.showErrorMsgDialog(ForgotCredentialsActivity.this,
                                "Sorry, we weren't able to send a link for that username.");
                    }
                } else {
                    Utils.showErrorMsgDialog(ForgotCredentialsActivity.this,
                            "Sorry, we weren't able to send a link for that username.");
                }
            }
        });
    }

    /**
     * Requests a Parse password reset for the given email address in the background,
     * then shows a confirmation dialog or the error message.
     *
     * @param email of the account to submit reset request for
     */
    private void resetAccount(String email) {
        // ParseUser.requestPasswordReset blocks until the server answers, so it runs in
        // doInBackground. Any exception is kept in the field e and read in onPostExecute on the UI
        // thread, where the dialogs can be shown.
        new AsyncTask<String, Void, Void>() {
            Exception e;

            @Override
            protected Void doInBackground(String... params) {
                try {
                    ParseUser.requestPasswordReset(params[0]);
                } catch (ParseException e) {
                    this.e = e;
                    Dlog.e(CLASS_NAME + ".resetAccount()",
                            "Exception: " + e.getMessage(), DEBUG_THIS);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (e == null) {
                    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(ForgotCredentialsActivity.this)
                            .title("Check Your Email!")
                            .content("Thanks! An email has been sent with instructions on how to reset your password.")
                            .positiveText("Alright!")
                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    // Any button on the confirmation dialog closes it and leaves
                                    // this screen, since the reset email is already on its way.
                                    finish();
                                }
                            });
                    MaterialDialog dialog = dialogBuilder.build();
                    dialog.show();
                } else {
                    // Rewrites the Parse error text in sentence case: "INVALID email" becomes
                    // "Invalid email".
                    Utils.showErrorMsgDialog(ForgotCredentialsActivity.this,
                            e.getMessage().substring(0, 1).toUpperCase() +
                                    (e.getMessage()).substring(1).toLowerCase() );
                }
            }
        }.execute(email);
    }

    /**
     * Fades in the dimming loading overlay
     */
    private void showDimmingOverlay() {
        // Fade in the progress overlay
        if (mRlProgressOverlay != null) {
            // Both the overlay and its animation are null-checked, so a call before onCreate has
            // built them does nothing.
            if (mProgressOverlayFadeIn != null) {
                mRlProgressOverlay.startAnimation(mProgressOverlayFadeIn);
            }
        }
    }

    /**
     * Fades out the dimming loading overlay
     */
    private void hideDimmingOverlay() {
        // Fade out the progress overlay
        if (mRlProgressOverlay != null) {
            if (mProgressOverlayFadeOut != null) {
                mRlProgressOverlay.startAnimation(mProgressOverlayFadeOut);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is routed here; closing the keyboard first lets the hide
        // animation run while validation and any dialog proceed.
        switch (view.getId()) {
            case R.id.forgot_credentials_btn_submit:
                closeKeyboard();
                sendPasswordResetLink();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the keyboard when the screen pauses keeps it from staying open over whatever
        // comes next.
        closeKeyboard();
    }

    private void closeKeyboard() {
        if (mRlParentLayout != null) mRlParentLayout.setKeyboardClosed(this);
    }

    @Override
    public void onSoftKeyboardShow() {
        handleKeyboardShown();
    }

    @Override
    public void onSoftKeyboardHide() {
        handleKeyboardHidden();
    }

    /**
     * When keyboard is shown the top and bottom margins of the logo are animated smaller.
     */
    private void handleKeyboardShown() {
        // Setup values for animation depending on current variable positions
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                mIvLogo.getLayoutParams();

        // Start moving the margins over
        int targetTopMargin = Utils.dpToPx(20);
        // Each animator starts from the logo's current margin rather than a fixed value, so
        // toggling the keyboard mid-animation continues smoothly from wherever the margins are.
        // Top margin goes to 20 dp and bottom to 10 dp over 300 ms.
        ValueAnimator marginTopValueAnimator = ValueAnimator.ofInt(
                layoutParams.topMargin,
                targetTopMargin
        );
        marginTopValueAnimator.setDuration(300);
        marginTopValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
                // The layout params are fetched again on every frame and reassigned with
                // setLayoutParams, which makes the view lay itself out again with the new margin.
                layoutParams.topMargin = (Integer) animation.getAnimatedValue();
                mIvLogo.setLayoutParams(layoutParams);
            }
        });
        int targetBottomMargin = Utils.dpToPx(10);
        ValueAnimator marginBottomValueAnimator = ValueAnimator.ofInt(
                layoutParams.bottomMargin,
                targetBottomMargin
        );
        marginBottomValueAnimator.setDuration(300);
        marginBottomValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
                layoutParams.bottomMargin = (Integer) animation.getAnimatedValue();
                mIvLogo.setLayoutParams(layoutParams);
            }
        });
        // Starting both animators through a posted runnable delays them until the current message
        // on the main thread has finished.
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
     * When keyboard is hidden the top and bottom margins of the logo are animated larger.
     */
    private void handleKeyboardHidden() {
        // Setup values for animation depending on current variable positions
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();

        // Start moving the margins over
        int targetMargin = Utils.dpToPx(100);
        // Reverses the shown state: top margin grows to 100 dp and bottom to 30 dp over 300 ms,
        // starting immediately from the current values.
        ValueAnimator marginTopValueAnimator = ValueAnimator.ofInt(
                layoutParams.topMargin,
                targetMargin
        );
        marginTopValueAnimator.setDuration(300);
        marginTopValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
                layoutParams.topMargin = (Integer) animation.getAnimatedValue();
                mIvLogo.setLayoutParams(layoutParams);
            }
        });
        int targetBottomMargin = Utils.dpToPx(30);
        ValueAnimator marginBottomValueAnimator = ValueAnimator.ofInt(
                layoutParams.bottomMargin,
                targetBottomMargin
        );
        marginBottomValueAnimator.setDuration(300);
        marginBottomValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
                layoutParams.bottomMargin = (Integer) animation.getAnimatedValue();
                mIvLogo.setLayoutParams(layoutParams);
            }
        });

        marginTopValueAnimator.start();
        marginBottomValueAnimator.start();

        Handler privacyHandler = new Handler();
        Runnable privacyRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        privacyHandler.post(privacyRunnable);
    }
}
