/*
 * Finishes a social sign-up by having the new user confirm a username before the account is saved.
 * onCreate reads whether the flow came from Facebook or Twitter and asks SocialMediaUtils for the
 * profile. Otto bus handlers take the profile and call showUserInfo, which fills the name,
 * suggests a username, shows the photo and may start a DownloadManager download of it. Submitting
 * runs the chain validateUsernameThenSaveThenSignUp, finishSavingUserInformationThenSignUp, the
 * optional uploadProfilePictureToParse, saveUserThenSignUp and finishSignUp, which ends on the
 * home screen. Where that chain stops on an error, it hides the dimming overlay, calls
 * userCreationCancled and shows an error dialog. Bus registration follows onResume and onDestroy,
 * and the download receiver follows onStart and onStop.
 */
package com.quaratec.activities;

import android.animation.ValueAnimator;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.events.FacebookUserInfoEvent;
import com.quaratec.events.TwitterLoginEvent;
import com.quaratec.events.TwitterUserInfoEvent;
import com.quaratec.objects.SocialUserInfo;
import com.quaratec.utility.AccountPolicy;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SocialMediaUtils;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.GlideCircleTransform;
import com.quaratec.views.RelativeKeyboardListenerLayout;
import com.quaratec.widget.ErrorMessageBuilder;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;

import java.util.Locale;

/**
 * Listens for clicks on the photo, the name label and the sign-up button. It also listens for soft
 * keyboard visibility so it can move the logo and show or hide the privacy text.
 */
public class UsernameSignUpActivity extends AppCompatActivity implements View.OnClickListener, RelativeKeyboardListenerLayout.SoftKeyboardVisibilityChangeListener {

	/**
	 * Passed as the last argument to Dlog.d in the save callbacks below.
	 */
	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;
    /**
     * Used as the prefix of the Dlog tags in this class.
     */
    public static final String CLASS_NAME = UsernameSignUpActivity.class.getSimpleName();

    /**
     * These keys are read as booleans in onCreate. When extras exist, SocialMediaUtils is
     * available and neither flag is true, onCreate finishes the activity.
     */
    public static String EXTRA_FACEBOOK = "extraFacebook";
    public static String EXTRA_TWITTER = "extraTwitter";

	private RelativeKeyboardListenerLayout mRlParentLayout;
    private ImageView mIvLogo;
    private RelativeLayout mRlProgressOverlay;
    /**
     * Both fades are built once in onCreate, with 300 ms each way, and reused by
     * showDimmingOverlay and hideDimmingOverlay.
     */
    private AlphaAnimation mProgressOverlayFadeIn;
    private AlphaAnimation mProgressOverlayFadeOut;

    private SocialMediaUtils mSocialMediaUtils;

    private TextView mTvName;
	private EditText mEtUsername;
	private Button mBtnSignUp;
	private TextView mTvPrivacyTerms;

    /**
     * Held in a field so afterTextChanged can detach and reattach this same watcher around its own
     * setText call.
     */
    private TextWatcher mUsernameTextChangeListener;

	/**
	 * Set from the intent extras. If both are true, onCreate follows only the Facebook path.
	 */
	private boolean mIsFacebookSignUp = false;
	private boolean mIsTwitterSignUp = false;

    /**
     * Set only by the two user-info bus handlers. showUserInfo dereferences it without a null
     * check, so it must be assigned before showUserInfo runs.
     */
    private SocialUserInfo mSocialUserInfo = null;
    private ImageView mIvUserPhoto;

    /**
     * Guards the bus so register runs once in onResume and unregister runs once in onDestroy.
     */
    private boolean mSocialBusRegistered = false;

    // Download Manager stuff
    private DownloadManager mDownloadManager;
    /**
     * Non-null only after a download has been started. onStart uses that to decide whether to
     * re-register it.
     */
    private BroadcastReceiver mPictureDownloadCompleteReceiver;
    /**
     * The id returned by enqueue. The receiver ignores completion broadcasts that carry any other
     * id.
     */
    private long mDownloadReference;

    /**
     * The download destination. uploadProfilePictureToParse reads its absolute path to build the
     * photo media.
     */
    private File mProfilePicture;

    /**
     * Assigned from ParseUser.getCurrentUser() in showUserInfo. Until a profile event has been
     * handled it stays null, and submitting then ends in showSignUpError.
     */
    private User mNewUser;
    /**
     * Becomes true only when the photo download succeeds while a Parse user is current. Together
     * with mUserWantsProfilePictureUsed, it decides whether the photo is uploaded.
     */
    private boolean mCanSaveProfileToParse = false;

    /**
     * Defaults to true, so the photo is used unless the user answers no in the photo dialog. It is
     * read only at submit time.
     */
    private boolean mUserWantsProfilePictureUsed = true;

    /**
     * Tracks whether the receiver is currently registered, so that register and unregister calls
     * stay paired across onStart and onStop.
     */
    private boolean mDownloadReceiverRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_username_sign_up);

		// Registers this activity with Utils. Every failure path below calls userCreationCancled
		// on whatever Utils.getUserCreationManager() returns.
		Utils.setUserCreationManager(this);

		mRlParentLayout = (RelativeKeyboardListenerLayout) findViewById(R.id.username_sign_up_rl_parent_layout);
		// Keyboard show and hide events arrive in onSoftKeyboardShow and onSoftKeyboardHide, which
		// animate the logo margins.
		mRlParentLayout.setOnSoftKeyboardVisibilityChangeListener(this);

        mRlProgressOverlay = (RelativeLayout) findViewById(R.id.username_sign_up_rl_dimming_loading_overlay);
        // The fade-in goes from alpha 0 to 1 and the fade-out from 1 to 0, both on the same
        // overlay view.
        mProgressOverlayFadeIn = Utils.setupFadeAnimation(300, 0.0f, 1.0f, mRlProgressOverlay);
        mProgressOverlayFadeOut = Utils.setupFadeAnimation(300, 1.0f, 0.0f, mRlProgressOverlay);

        ImageView ivBackground = (ImageView) findViewById(R.id.username_sign_up_iv_background);
        Glide.with(this).load(R.drawable.background).into(ivBackground);

		mIvLogo = (ImageView) findViewById(R.id.username_sign_up_iv_app_title_logo);
        Drawable primaryLogo = ContextCompat.getDrawable(this, R.drawable.logo);

        Glide.with(this)
                .load("")
                .placeholder(primaryLogo)
                .into(mIvLogo);
        primaryLogo.setCallback(null);

        mIvUserPhoto = (ImageView) findViewById(R.id.username_sign_up_iv_user_photo);

        mTvName = (TextView) findViewById(R.id.username_sign_up_tv_name_label);
        // Stays empty until showUserInfo writes the first and last name from the social profile.
        mTvName.setText("");

		mEtUsername = (EditText) findViewById(R.id.username_sign_up_et_username);
		mBtnSignUp = (Button) findViewById(R.id.username_sign_up_btn_sign_up);
		mTvPrivacyTerms = (TextView) findViewById(R.id.username_sign_up_tv_privacy_terms);

        // May be null. Every use below checks for null first.
        mSocialMediaUtils = SocialMediaUtils.getInstance(this, null);

		// If we already have a registered user logged in, go home.
        User currentUser = (User) ParseUser.getCurrentUser();
        if (currentUser != null) {

            boolean userIsRegistered = currentUser.getBoolean("registered");

            // Both an existing, non-new session and the registered flag are required. A new or
            // unregistered user stays here to finish signing up.
            if (!currentUser.isNew() && userIsRegistered) {
                User.recordNewSession();
                CoPhotoApplication.gotoHome(this, true);
            }
        }

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Missing keys read as false.
			mIsFacebookSignUp = extras.getBoolean(EXTRA_FACEBOOK, false);
			mIsTwitterSignUp = extras.getBoolean(EXTRA_TWITTER, false);

			if (mSocialMediaUtils != null) {
				// The social request is made only for a Facebook or Twitter sign-up. Any other
				// extras close the screen.
				if (mIsFacebookSignUp || mIsTwitterSignUp) {
                    hideDimmingOverlay();

					if (mIsFacebookSignUp) {
                        // onFacebookUserInfo handles the FacebookUserInfoEvent that carries the
                        // profile.
                        mSocialMediaUtils.getFacebookUserInfo();
					}
					else {
						// For Twitter, the login comes first. twitterLoginEvent then asks for the
						// user info, which reaches onTwitterUserInfo.
						mSocialMediaUtils.twitterLogin(false, false);
					}
				}
				else {
					// Can't handle this case.  Just finish();
					finish();
				}
			} // end if we have social utils object
		} // end if we have intent.extras


        mIvUserPhoto.setOnClickListener(this);
        mTvName.setOnClickListener(this);
		mBtnSignUp.setOnClickListener(this);

		// Set the done action on the keyboard to trigger the sign up
		mEtUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the Done action. Any other IME action returns false and
				// gets the editor's default handling.
				boolean userRequestedChange = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					closeKeyboard();
                    showDimmingOverlay();
					// Follows the same sequence as the sign-up button: close the keyboard, show
					// the overlay, then validate.
					validateUsernameThenSaveThenSignUp();

					Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_keyboard_done_sign_up));
					userRequestedChange = true;
				}
				return userRequestedChange;
			}
		});

		Utils.linkPrivacyPolicyAndTermsOfService(this, mTvPrivacyTerms);


        // Keep the username lower case while typing
        mUsernameTextChangeListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Calling setText inside afterTextChanged would run this watcher again. Removing
                // it first and re-adding it afterwards prevents that endless loop.
                mEtUsername.removeTextChangedListener(mUsernameTextChangeListener);
                // Locale.ROOT makes the lowercasing independent of the device language. For
                // example, "I" becomes "i" even under a Turkish locale.
                mEtUsername.setText(s.toString().toLowerCase(Locale.ROOT));
                // setText puts the cursor back at the start, so it is moved to the end. Typing
                // "Ab" leaves "ab" with the cursor at position 2.
                mEtUsername.setSelection(mEtUsername.getText().length());
                mEtUsername.addTextChangedListener(mUsernameTextChangeListener);
            }
        };

        mEtUsername.addTextChangedListener(mUsernameTextChangeListener);

	} // end onCreate

	/**
	 * Bus handler for the Twitter login started in onCreate. User info is requested only when the
	 * event carries no exception; otherwise the event is ignored here.
	 */
	@Subscribe
    public void twitterLoginEvent(TwitterLoginEvent event) {
        if (event.getException() == null) {
            if (mSocialMediaUtils != null) {
                mSocialMediaUtils.getTwitterUserInfo();
            }
        }
    }

	@Override
	public void onClick(View view) {
        switch (view.getId()) {
            case R.id.username_sign_up_iv_user_photo:
                closeKeyboard();
                Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_username_sign_up_photo));

                // The dialog only records the user's choice in mUserWantsProfilePictureUsed. The
                // photo is uploaded or skipped later, in finishSavingUserInformationThenSignUp.
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
                        .title("Use Facebook Profile Picture?")
                        .content("Should we use your Facebook profile picture for your new profile on " + getString(R.string.app_name) + "?\nYou can always change this later in the app.")
                        .positiveText("YES!")
                        .negativeText("NO, THANKS")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Only the flag changes. Nothing is downloaded or deleted here.
                                mUserWantsProfilePictureUsed = true;
                                Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_use_photo_dialog_yes));
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                mUserWantsProfilePictureUsed = false;
                                Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_use_photo_dialog_no));
                            }
                        });


                MaterialDialog dialog = dialogBuilder.build();
                dialog.show();

                break;

            case R.id.username_sign_up_tv_name_label:
                closeKeyboard();
                Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_username_sign_up_name));

                // An information dialog only; the name label cannot be edited on this screen.
                Utils.showMsgDialog(this, "No worries!", "Don't worry! You can change your name or other information by editing your profile later in the app.");
                break;

            case R.id.username_sign_up_btn_sign_up:
                closeKeyboard();
                // The overlay is shown before the asynchronous validation starts. Each branch of
                // the chain that stops on an error fades it out again.
                showDimmingOverlay();
                validateUsernameThenSaveThenSignUp();

                Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_click), getString(R.string.ga_label_submit));
                break;

            default:
                break;
        }

	} // end onClick

	/**
	 * Runs the local AccountPolicy check first and the server availability check second. Only a
	 * name that passes both reaches finishSavingUserInformationThenSignUp.
	 */
	private void validateUsernameThenSaveThenSignUp() {
        // The text is trimmed, so "  jane " is checked as "jane".
        String username = mEtUsername.getText().toString().trim();
        AccountPolicy userInfoPolicy = new AccountPolicy(this, username);

        if (userInfoPolicy.isValid(this, true)) {
            Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_valid_credentials));

            // Check for username clash...
            Utils.checkUsernameAvailability(mEtUsername.getText().toString().trim(), new Runnable() {
                        @Override
                        public void run() {
                            finishSavingUserInformationThenSignUp();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Ends the creation attempt, then hides the overlay and marks the
                            // field's drawable as an error.
                            Utils.getUserCreationManager().userCreationCancled();

                            hideDimmingOverlay();

                            Utils.showErrorMsgDialog(UsernameSignUpActivity.this, getString(R.string.policy_message_username_already_taken));
                            Utils.drawableToError(UsernameSignUpActivity.this, mEtUsername.getCompoundDrawables());
                        }
                    }
            );
        }
        else {
            // The invalid case ends the same way as a taken name, but shows the policy's own error
            // message.
            Utils.getUserCreationManager().userCreationCancled();

            Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_invalid_credentials));

            hideDimmingOverlay();

            Utils.showErrorMsgDialog(UsernameSignUpActivity.this, userInfoPolicy.getErrorMessage());
            Utils.drawableToError(UsernameSignUpActivity.this, mEtUsername.getCompoundDrawables());
        }

	} // end validateUsernameThenSaveThenSignUp()

    /**
     * Copies the form into mNewUser, then either uploads the photo first or saves the user
     * directly.
     */
    private void finishSavingUserInformationThenSignUp() {
        // This is null when no profile event has reached showUserInfo.
        if (mNewUser == null) {
            Utils.getUserCreationManager().userCreationCancled();
            hideDimmingOverlay();
            showSignUpError();
            return;
        }
        mNewUser.setTotalFollowers(0);

        // Lowercased again with Locale.ROOT, so the stored username is lowercase whatever filled
        // the field. For example, "  Jane " is saved as "jane".
        mNewUser.setUsername(mEtUsername.getText().toString().trim().toLowerCase(Locale.ROOT));
        mNewUser.setName(mTvName.getText().toString().trim());

        // If the social profile picture was downloaded and the user wants it,
        // upload it to Parse before saving the user
        if (mCanSaveProfileToParse && mUserWantsProfilePictureUsed) {
            try {
                // The upload's callbacks call saveUserThenSignUp themselves, so there is no save
                // call after this line.
                uploadProfilePictureToParse();
            } catch (IOException e) {
                if (BuildConfig.DEBUG_MODE) {
                    e.printStackTrace();
                }

                // An IOException ends the attempt without saving the user.
                Utils.getUserCreationManager().userCreationCancled();
                hideDimmingOverlay();
                showSignUpError();
            }
        }
        else {
            saveUserThenSignUp();
        }

    } // end finishSavingUserInformationThenSignUp()

    /**
     * A fixed message, used by every failure path except validation and the user save, which show
     * their own text.
     */
    private void showSignUpError() {
        Utils.showErrorMsgDialog(this, "Sorry, we couldn't sign you up at the moment.");
    } // end showSignUpError()

    /**
     * Runs after a bus handler has set mSocialUserInfo. It fills the photo, name and suggested
     * username, and decides when the sign-up button is enabled.
     */
    private void showUserInfo() {
        // The current Parse user becomes the object that later steps fill in and save.
        mNewUser = (User) ParseUser.getCurrentUser();

        hideDimmingOverlay();

        // The sign-up button is enabled right away when the user already has a picture or no
        // social photo exists. Otherwise it waits for the download receiver, which enables it when
        // the download ends.
        if (mNewUser != null && mNewUser.getPicture() != null) {
            mBtnSignUp.setEnabled(true);
        }
        else if (mSocialUserInfo.getPhotoUri() != null) {
            downloadProfilePictureFromFacebook();
        }
        else {
            mBtnSignUp.setEnabled(true);
        }

        // Shows the remote photo straight from its URI as a center-cropped circle, independent of
        // the DownloadManager copy.
        if (mSocialUserInfo.getPhotoUri() != null) {
            Glide.with(this)
                    .load(mSocialUserInfo.getPhotoUri())
                    .centerCrop()
                    .transform(new GlideCircleTransform(this))
                    .placeholder(R.drawable.default_profile_pic)
                    .into(mIvUserPhoto);
        }

        // For example, first name "Jane" and last name "Doe" give "Jane Doe". A last name with no
        // first name leaves name null, so nothing is filled in.
        String name = null;
        if (!TextUtils.isEmpty(mSocialUserInfo.getFirstName())) {
            name = mSocialUserInfo.getFirstName();

            if (!TextUtils.isEmpty(mSocialUserInfo.getLastName())) {
                name = name + " " + mSocialUserInfo.getLastName();
            }
        }

        if (!TextUtils.isEmpty(name)) {
            mTvName.setText(name);
            // The suggested username is the name lowercased with spaces removed, so "Jane Doe"
            // becomes "janedoe". The text watcher then runs on this text as well.
            mEtUsername.setText(name.toLowerCase(Locale.ROOT).replace(" ", ""));
        }

    } // end showUserInfo()

    /**
     * Only starts the fade. The overlay's final visibility comes from how Utils.setupFadeAnimation
     * configured the animation.
     */
    private void showDimmingOverlay() {
        if (mRlProgressOverlay != null && mProgressOverlayFadeIn != null) {
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeIn);
        }
    } // end showDimmingOverlay()

    private void hideDimmingOverlay() {
        if (mRlProgressOverlay != null && mProgressOverlayFadeOut != null) {
            mRlProgressOverlay.startAnimation(mProgressOverlayFadeOut);
        }
    } // end hideDimmingOverlay()

    /**
     * Every activity result is passed unchanged to the Twitter login button handler, to
     * ParseFacebookUtils and to the Facebook callback manager.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mSocialMediaUtils != null) {
			mSocialMediaUtils.setTwitterLoginButtonResult(requestCode, resultCode, data);
		}

		ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);

		if (mSocialMediaUtils != null && mSocialMediaUtils.getFacebookCallbackManager() != null) {
			mSocialMediaUtils.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
		}

	} // end onActivityResult()

	/**
	 * Handle facebook callback
	 */
	@Subscribe
	public void onFacebookUserInfo(FacebookUserInfoEvent event) {
		// When the profile is missing, only a dialog is shown. showUserInfo does not run, so
		// mNewUser is not assigned on this path.
		if (event != null && event.getSocialUserInfo() != null) {
			mSocialUserInfo = event.getSocialUserInfo();

			showUserInfo();
		}
		else {
			Utils.showErrorMsgDialog(this, "Sorry, we were unable to get some information for your new account. You can add this information on your own later by viewing and then editing your profile.");
		}

	} // end onFacebookUserInfo()

    /**
     * Downloads the social photo into the app's external files directory, with no notification and
     * no entry in the Downloads UI. A receiver then waits for the completion broadcast.
     */
    private void downloadProfilePictureFromFacebook() {
        // A fixed file name, so each download targets the same path.
        mProfilePicture = new File(getExternalFilesDir(null), "android-profile-picture.jpg");
        Uri destinationUri = Uri.fromFile(mProfilePicture);


        DownloadManager.Request profilePictureDownloadRequest = new DownloadManager.Request(mSocialUserInfo.getPhotoUri());
        profilePictureDownloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        profilePictureDownloadRequest.setVisibleInDownloadsUi(false);
        profilePictureDownloadRequest.setDestinationUri(destinationUri);

        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once. The result arrives later as an ACTION_DOWNLOAD_COMPLETE
        // broadcast, or through the manual call in onStart.
        mDownloadReference = mDownloadManager.enqueue(profilePictureDownloadRequest);

        mPictureDownloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // get the refid from the download manager
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // If the received broadcast is indeed for this download
                if (mDownloadReference == referenceId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(referenceId);
                    // The query is filtered to this one id, so the cursor holds at most that
                    // download's row.
                    Cursor cursor = mDownloadManager.query(query);

                    // since cursor is just the list of downloads,
                    // we check if the first one matches our download id
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);
                        int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int reason = cursor.getInt(columnReason);

                        // Only the successful and failed statuses act. Any other status, such as
                        // running or paused, leaves the button unchanged until a later call.
                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_view), getString(R.string.ga_label_download_social_photo));

                                // When no Parse user is current, neither flag changes and the
                                // sign-up button keeps its state.
                                User currentUser = (User) ParseUser.getCurrentUser();
                                if (currentUser != null) {
                                    mCanSaveProfileToParse = true;
                                    mBtnSignUp.setEnabled(true);
                                }

                                if (BuildConfig.DEBUG_MODE) {
                                    Dlog.d(CLASS_NAME + ".onReceive() Profile Download", "SUCCESS - " + reason, false);
                                }
                                break;

                            case DownloadManager.STATUS_FAILED:
                                Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_view), getString(R.string.ga_label_download_social_photo_error));

                                // On failure the button is enabled, but mCanSaveProfileToParse
                                // stays false, so sign-up continues without the photo.
                                mBtnSignUp.setEnabled(true);

                                if (BuildConfig.DEBUG_MODE) {
                                    Dlog.d(CLASS_NAME + ".onReceive() Profile Download", "FAILED - " + reason, false);
                                }
                                break;

                            default:
                                break;
                        } // end switch
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }
            } // end onReceive()
        }; // end BroadcastReceiver

        // The receiver is registered only after enqueue, and the flag records that. onStop()
        // unregisters it only when the flag is set, so it is never unregistered twice. A
        // completion broadcast after onStop() is not received here, so onStart() registers it
        // again and checks the download status.
        registerReceiver(mPictureDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        mDownloadReceiverRegistered = true;
    } // end downloadProfilePictureFromFacebook()

    /**
     * Saves the thumbnail first, then the high-res file, then the user. If either file save fails,
     * the user is still saved, just without that picture field.
     */
    private void uploadProfilePictureToParse() throws IOException {
        // When either value is null, the method returns without saving anything.
        if (mNewUser != null && mProfilePicture != null) {
            String fileName = mProfilePicture.getAbsolutePath();

            // Builds the photo media from the downloaded file's path and takes both ParseFiles
            // from it.
            final Media profilePhoto = Media.newPhotoMedia(this, null, fileName, null, null);
            final ParseFile profileImage = profilePhoto.getHiRes();
            final ParseFile profileThumb = profilePhoto.getThumbnail();

            profileThumb.saveInBackground(new SaveCallback() {

                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // The thumbnail is attached only after its own upload has succeeded.
                        mNewUser.put("picture", profileThumb);

                        Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_save_photo));

                        // Nested inside the thumbnail callback, so the high-res upload starts only
                        // after the thumbnail upload has succeeded.
                        profileImage.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_save_photo));
                                    mNewUser.put("pictureHighres", profileImage);
                                    saveUserThenSignUp();
                                }
                                else {
                                    Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_save_photo_error));

                                    // When the high-res upload fails, the user is saved with the
                                    // thumbnail only.
                                    saveUserThenSignUp();

                                    com.quaratec.utility.Dlog.d(CLASS_NAME + " .saveProfile()", "ProfileHiRes - Exception: " + e.getMessage(), DEBUG_CLASS);
                                    if (BuildConfig.DEBUG_MODE) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                    else {
                        Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_save_photo_error));

                        // When the thumbnail upload fails, the high-res upload is skipped and the
                        // user is saved with neither picture.
                        saveUserThenSignUp();

                        com.quaratec.utility.Dlog.d(CLASS_NAME + " .saveProfile()", "ProfileThumb - Exception: " + e.getMessage(), DEBUG_CLASS);
                        if (BuildConfig.DEBUG_MODE) {
                            e.printStackTrace();
                        }
                    }
                } // end done()
            }); // end profileThumb.saveInBackground()
        }

    } // end uploadProfilePictureToParse()


    /**
     * Persists mNewUser in the background. Success continues in finishSignUp, and failure ends the
     * attempt with an ErrorMessageBuilder dialog built from the ParseException.
     */
    private void saveUserThenSignUp() {
        mNewUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    finishSignUp();

                    Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_save_user));
                }
                else {
                    // Failing here ends the chain, so the overlay is faded out before the error
                    // dialog appears.
                    hideDimmingOverlay();

                    Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_save_user_error));

                    com.quaratec.utility.Dlog.d(CLASS_NAME + " .saveUserThenSignUp()", "Profile - Exception: " + e.getMessage(), DEBUG_CLASS);
                    if (BuildConfig.DEBUG_MODE) {
                        e.printStackTrace();
                    }

                    Utils.getUserCreationManager().userCreationCancled();

                    new ErrorMessageBuilder(UsernameSignUpActivity.this, e).startErrorDialog();
                }
            }
        }); // end mNewUser.saveInBackground()
    }

	/**
	 * Chooses a branch by the social account linked to mNewUser, checking Facebook first. Each
	 * linked branch registers the install, sets the registered flag, sets up followers and
	 * following, and then goes home.
	 */
	private void finishSignUp() {

        if (mNewUser != null) {
            // A user linked to both services takes this Facebook branch.
            if (ParseFacebookUtils.isLinked(mNewUser)) {
                mNewUser.registerInstall();

                // Following the callback, the home screen is reached only after both the
                // registered flag and the follower setup succeed.
                mNewUser.setRegistered(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // Setup followers and following before sending the user to
                            // the home screen
                            CloudManager.setupFollowersAndFollowing(new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object obj, ParseException e) {
                                            if (e == null) {
                                                // Only the Facebook branch records a new session
                                                // before going home. The Twitter branch below goes
                                                // home without doing so.
                                                User.recordNewSession();
                                                CoPhotoApplication.gotoHome(UsernameSignUpActivity.this, true);
                                                Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_login));

                                            } else {
                                                if (BuildConfig.DEBUG_MODE) {
                                                    e.printStackTrace();
                                                }

                                                Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_login_error));

                                                hideDimmingOverlay();
                                                Utils.getUserCreationManager().userCreationCancled();
                                                showSignUpError();
                                            }
                                        }
                                    });

                        } else {

                            hideDimmingOverlay();
                            Utils.getUserCreationManager().userCreationCancled();
                            showSignUpError();

                            Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_login_error));

                            if (BuildConfig.DEBUG_MODE) {
                                e.printStackTrace();
                            }
                        }
                    } // end done()
                }); // end setRegistered()
            }
            else if (ParseTwitterUtils.isLinked(mNewUser)) {
                mNewUser.registerInstall();

                mNewUser.setRegistered(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // Setup followers and following before sending the user to
                            // the home screen
                            CloudManager.setupFollowersAndFollowing(new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object obj, ParseException e) {
                                            if (e == null) {
                                                CoPhotoApplication.gotoHome(UsernameSignUpActivity.this, true);
                                                Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_login));

                                            } else {
                                                if (BuildConfig.DEBUG_MODE) {
                                                    e.printStackTrace();
                                                }

                                                Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_login_error));

                                                hideDimmingOverlay();
                                                Utils.getUserCreationManager().userCreationCancled();
                                                showSignUpError();
                                            }
                                        }
                                    });


                        }
                        else {
                            hideDimmingOverlay();
                            Utils.getUserCreationManager().userCreationCancled();
                            showSignUpError();

                            Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_login_error));

                            if (BuildConfig.DEBUG_MODE) {
                                e.printStackTrace();
                            }
                        }

                    } // end done()
                });
            }
            else {
                // A user linked to neither service cannot finish here, so the attempt is
                // cancelled.
                Utils.trackThisEventWithGA(UsernameSignUpActivity.this, getString(R.string.ga_category_username_sign_up_activity), getString(R.string.ga_action_on_submit), getString(R.string.ga_label_login_error));

                hideDimmingOverlay();
                Utils.getUserCreationManager().userCreationCancled();

                showSignUpError();
            }
        }

	} // end finishSignUp()

	/**
	 * Three cases are handled. Valid info fills the form. An exception shows its own message. A
	 * null event or missing info shows the generic text.
	 */
	@Subscribe
	public void onTwitterUserInfo(TwitterUserInfoEvent event) {
		if (event != null && event.getException() == null && event.getSocialUserInfo() != null) {
			mSocialUserInfo = event.getSocialUserInfo();

			showUserInfo();
		}
		else if (event != null && event.getException() != null) {
			Utils.showErrorMsgDialog(UsernameSignUpActivity.this, event.getException().getMessage());
		}
		else {
			Utils.showErrorMsgDialog(this, "Sorry, we were unable to get some information for your new account. You can add this information on your own later by viewing and then editing your profile.");
		}

	} // end onTwitterUserInfo()

	/**
	 * Registers with the bus on the first resume only. Unregistering happens in onDestroy, not
	 * onPause, so events posted while the activity is paused still reach its handlers.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (!mSocialBusRegistered) {
			mSocialBusRegistered = true;
			CoPhotoApplication.getSocialMediaBus().register(this);
		}

		// An overlay left visible when the activity resumes is faded out.
		if (isOverlayShowing()) {
            hideDimmingOverlay();
		}
	} // end onResume()

    /**
     * Checks only the view's visibility flag, not whether a fade is still running.
     */
    private boolean isOverlayShowing() {
        return mRlProgressOverlay != null && mRlProgressOverlay.getVisibility() == View.VISIBLE;
    } // end isOverlayShowing()

    /**
     * After an onStop, the receiver is registered again, but only if a download was ever started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mPictureDownloadCompleteReceiver != null && !mDownloadReceiverRegistered) {
            registerReceiver(mPictureDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            mDownloadReceiverRegistered = true;
            // A disabled button means no final status has been handled yet. Calling onReceive with
            // an intent carrying mDownloadReference makes the receiver query DownloadManager and
            // apply any status reached while the activity was stopped.
            if (!mBtnSignUp.isEnabled()) {
                mPictureDownloadCompleteReceiver.onReceive(this, new Intent().putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, mDownloadReference));
            }
        }
    } // end onStart()

    @Override
    protected void onStop() {
        super.onStop();

        if (mDownloadReceiverRegistered) {
            // The flag is cleared before unregistering, which keeps it in step with onStart's
            // check.
            mDownloadReceiverRegistered = false;
            unregisterReceiver(mPictureDownloadCompleteReceiver);
        }
    } // end onStop()

    @Override
	protected void onPause() {
		super.onPause();

		// The keyboard is closed whenever the activity is paused.
		closeKeyboard();
	} // end onPause()

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mSocialBusRegistered) {
			mSocialBusRegistered = false;

			// The IllegalArgumentException from unregister is caught so teardown still reaches the
			// drawable reset below.
			try {
				CoPhotoApplication.getSocialMediaBus().unregister(this);
			} catch (IllegalArgumentException e) {
				if (BuildConfig.DEBUG_MODE) {
					e.printStackTrace();
				}
			}
		}

		// Index 0 is the left compound drawable. This resets the drawable that drawableToError may
		// have recolored after a failed check.
		Utils.drawableToNormal(mEtUsername.getCompoundDrawables()[0]);
	} // end onDestroy()

	/**
	 * Delegates to the keyboard-aware layout and does nothing if the layout is missing.
	 */
	private void closeKeyboard() {
		if (mRlParentLayout != null) {
			mRlParentLayout.setKeyboardClosed(this);
		}
	} // end closeKeyboard()

	@Override
	public void onSoftKeyboardShow() {
		handleKeyboardShown();
	} // end onSoftKeyboardShow()

	@Override
	public void onSoftKeyboardHide() {
		handleKeyboardHidden();
	} // end onSoftKeyboardHide()

	/**
	 * Moves the logo up while the keyboard is open by animating its top margin to 20 dp and its
	 * bottom margin to 10 dp over 300 ms. It also hides the privacy text.
	 */
	private void handleKeyboardShown() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();

		int topMarginPx = Utils.dpToPx(20);

		// The animation starts from the current margin, so a show that interrupts a hide continues
		// from wherever the logo is, for example from 80 dp down to 20 dp.
		final ValueAnimator logoMarginTopValueAnimator = ValueAnimator.ofInt(params.topMargin, topMarginPx);
		logoMarginTopValueAnimator.setDuration(300);

		logoMarginTopValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Both animators write to the same LayoutParams object, and each one changes only
				// its own margin field.
				final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
				final Integer value = (Integer) valueAnimator.getAnimatedValue();
				layoutParams.topMargin = value;
				mIvLogo.setLayoutParams(layoutParams);
			}
		});

		int bottomMarginPx = Utils.dpToPx(10);
		final ValueAnimator logoMarginBottomValueAnimator = ValueAnimator.ofInt(params.bottomMargin, bottomMarginPx);
		logoMarginBottomValueAnimator.setDuration(300);
		logoMarginBottomValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
				final Integer value = (Integer) valueAnimator.getAnimatedValue();
				layoutParams.bottomMargin = value;
				mIvLogo.setLayoutParams(layoutParams);
			}
		});

		Handler handler;
		Runnable runnable;

		// The posted Runnable starts both animators on a later pass of this thread's message loop,
		// after the privacy text has been hidden.
		handler = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {
				logoMarginTopValueAnimator.start();
				logoMarginBottomValueAnimator.start();
			}
		};

		// INVISIBLE keeps the text's layout space, so the views around it do not shift.
		mTvPrivacyTerms.setVisibility(View.INVISIBLE);
		handler.post(runnable);

	} // end handleKeyboardShown()

	/**
	 * Reverses handleKeyboardShown by animating the margins back to 80 dp on top and 30 dp on the
	 * bottom, then showing the privacy text again.
	 */
	private void handleKeyboardHidden() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();

		int topMarginPx = Utils.dpToPx(80);

		final ValueAnimator logoMarginTopValueAnimator = ValueAnimator.ofInt(params.topMargin, topMarginPx);
		logoMarginTopValueAnimator.setDuration(300);
		logoMarginTopValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
				final Integer value = (Integer) valueAnimator.getAnimatedValue();
				layoutParams.topMargin = value;
				mIvLogo.setLayoutParams(layoutParams);
			}
		});

		int bottomMarginPx = Utils.dpToPx(30);
		final ValueAnimator logoMarginBottomValueAnimator = ValueAnimator.ofInt(params.bottomMargin, bottomMarginPx);
		logoMarginBottomValueAnimator.setDuration(300);
		logoMarginBottomValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
				final Integer value = (Integer) valueAnimator.getAnimatedValue();
				layoutParams.bottomMargin = value;
				mIvLogo.setLayoutParams(layoutParams);
			}
		});

		// Here the animators start at once, unlike the keyboard-shown path. Only making the
		// privacy text visible is posted.
		logoMarginTopValueAnimator.start();
		logoMarginBottomValueAnimator.start();

		Handler handler;
		Runnable runnable;
		handler = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {
				mTvPrivacyTerms.setVisibility(View.VISIBLE);
			}
		};
		// The posted Runnable makes the privacy text visible on a later message-loop pass, after
		// the margin animators have started.
		handler.post(runnable);

	} // end handleKeyboardHidden()
}
