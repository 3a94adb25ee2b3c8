/*
 * Runs a sign-up screen. On submit it shows a progress dialog and asks Utils whether the
 * lowercased username is free. If it is, the fields are read again, normalised and sent down one
 * of four sign-up routes, picked by the isFacebook, isTwitter and isReservedEmail flags. Each
 * route replaces the one static SignupTask, which talks to Parse off the main thread and reports
 * back through SignupListener.onSignup. A separate GetTwitterInfoTask fetches the linked Twitter
 * profile and fills the username and name fields through onTwitterInfo. Both tasks and the loading
 * dialog sit in static fields; onPause cancels the tasks and onDestroy cancels the dialog.
 */
package com.quaratec.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.R;
import com.quaratec.cloud.User;
import com.quaratec.listeners.SignupListener;
import com.quaratec.navigation.Navigator;
import com.quaratec.objects.SocialUserInfo;
import com.quaratec.utility.CamoPhotoException;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SocialMediaUtils;
import com.quaratec.utility.Utils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.twitter.Twitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the submit button's click listener and as the SignupListener that both background
 * tasks call back into; the tasks reach it only through weak references.
 */
public class SignupFragment extends Fragment implements View.OnClickListener, SignupListener {

    public static final boolean DEBUG_METHOD_CALLS = true;
    public static final boolean DEBUG_THIS = true;
    public static final String CLASS_NAME = SignupFragment.class.getSimpleName();
    /**
     * Sent with RESERVED sign-ups; userSignup stores it on the new user under "token" only when it
     * is non-null.
     */
    private static String reservedToken = null;

    private Navigator navigator;

    /**
     * signUp checks this flag first, so it wins over isTwitter and isReservedEmail when more than
     * one is set.
     */
    private boolean isFacebook = false;

    public boolean isFacebook() {
        return isFacebook;
    }

    public void setFacebook(boolean facebook) {
        isFacebook = facebook;
    }

    private boolean isTwitter = false;

    public boolean isTwitter() {
        return isTwitter;
    }

    public void setTwitter(boolean twitter) {
        isTwitter = twitter;
    }

    private boolean isEmail = false;
    /**
     * Consulted only when neither social flag is set; otherwise the plain email route runs.
     */
    private boolean isReservedEmail = false;

    private EditText etUserName;
    private EditText etName;
    private EditText etEmail;
    private EditText etPassword;

    /**
     * Built in setupFieldListeners and attached in onActivityCreated; they stay null until
     * setupFieldListeners has run.
     */
    private View.OnFocusChangeListener mCheckUsernameListener;
    private View.OnFocusChangeListener mCheckNameListener;
    private View.OnFocusChangeListener mCheckEmailListener;
    private View.OnFocusChangeListener mCheckPasswordListener;

    /**
     * Static, so one sign-up task at most is tracked across all instances of this fragment; every
     * route cancels the previous one before storing its own.
     */
    private static SignupTask signupTask;
    private static GetTwitterInfoTask sGetTwitterTask = null;
    /**
     * Static and shared by showProgress, hideProgress and onDestroy, so each new dialog replaces
     * the one referenced before.
     */
    private static MaterialDialog mLoadingDialog = null;

    private SocialUserInfo mSocialUserInfo;
    private SocialMediaUtils mSocialMediaUtils;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Utils.trackThisFragmentWithGA(getActivity(), this);
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSocialMediaUtils = SocialMediaUtils.getInstance(getActivity(), this);

        // When getView() returns null, the fields and listeners stay null, and signUp and the
        // focus listeners, which dereference them, would then fail.
        View view = getView();
        if (view != null) {
            navigator = new Navigator();

            // Controls
            etUserName = (EditText)view.findViewById(R.id.fragment_signup_username);
            etName = (EditText)view.findViewById(R.id.fragment_signup_name);
            etEmail = (EditText)view.findViewById(R.id.fragment_signup_email);
            etPassword = (EditText)view.findViewById(R.id.fragment_signup_password);


            // Must come before the setOnFocusChangeListener calls below, which would otherwise
            // pass null listeners.
            setupFieldListeners();
            etUserName.setOnFocusChangeListener(mCheckUsernameListener);
            etName.setOnFocusChangeListener(mCheckNameListener);
            etEmail.setOnFocusChangeListener(mCheckEmailListener);
            etPassword.setOnFocusChangeListener(mCheckPasswordListener);

            // use the same font face for the password field as for the other fields
            etPassword.setTypeface(etName.getTypeface());
            // Masks the typed characters; it is set after the typeface so the field keeps the
            // shared font face.
            etPassword.setTransformationMethod(new PasswordTransformationMethod());
            view.findViewById(R.id.fragment_signup_submit).setOnClickListener(this);
        }
    }

    /**
     * Each listener runs its field's check when focus is lost and resets the field's left icon
     * when focus is gained. The name and email checks are skipped while the previous field in the
     * form (username or name) holds focus at callback time.
     */
    private void setupFieldListeners() {
        mCheckUsernameListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    checkUsername();

                } else {
                    // Puts back the normal username icon, replacing the error icon that signUp
                    // sets when the name is taken.
                    etUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sign_username, 0, 0, 0);
                }
            }
        };

        mCheckNameListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    if (!etUserName.hasFocus()) {
                        checkName();
                    }
                } else {
                    // Index 0 of getCompoundDrawables() is the left drawable; it is null when none
                    // is set, hence the guard before drawableToNormal.
                    if (etName.getCompoundDrawables()[0] != null) {
                        // change the drawable on the left
                        Utils.drawableToNormal(etName.getCompoundDrawables()[0]);
                    }
                }
            }
        };

        mCheckEmailListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    if (!etName.hasFocus()) {
                        checkEmail();
                    }
                } else {
                    if (etEmail.getCompoundDrawables()[0] != null) {
                        Utils.drawableToNormal(etEmail.getCompoundDrawables()[0]);
                    }
                }
            }
        };
        mCheckPasswordListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    checkPassword();

                } else {
                    if (etPassword.getCompoundDrawables()[0] != null) {
                        Utils.drawableToNormal(etPassword.getCompoundDrawables()[0]);
                    }
                }
            }
        };

    }


    private void checkPassword() {
        String password = etPassword.getText().toString().trim();
    }

    private void checkUsername() {
        String username = etUserName.getText().toString();
    }

    private void checkName() {
        String name = etName.getText().toString().trim();
    }

    private void checkEmail() {

    }


    /**
     * Submission runs in two async stages: first the availability check, then completeSignup,
     * which starts the sign-up task. Both availability callbacks check getActivity() because the
     * fragment may have detached while the check was running.
     */
    private void signUp() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            Utils.trackThisEventWithGA(activity, this.getString(R.string.ga_category_sign_up_fragment), this.getString(R.string.ga_action_click), this.getString(R.string.ga_label_sign_up));

            // The dialog goes up before the availability check. Every exit path hides it: empty
            // fields, a taken username, an exception, or onSignup.
            showProgress();
            final Runnable completeSignup = new Runnable() {
                @Override
                public void run() {

                    // The fields are read when the runnable runs, not when the button was pressed.
                    // Locale.ROOT keeps lowercasing independent of the device locale. For example,
                    // " Jane.Doe " becomes "jane.doe"; the password is only trimmed, so its case
                    // is kept.
                    String username = etUserName.getText().toString().trim().toLowerCase(Locale.ROOT);
                    String password = etPassword.getText().toString().trim();
                    String email = etEmail.getText().toString().trim().toLowerCase(Locale.ROOT);
                    String name = etName.getText().toString().trim();

                    try {
                        // Name is not required. If any of the other three is null or empty, the
                        // method returns before any task starts.
                        if (Utils.isNullOrEmpty(username, password, email)) {
                            hideProgress();
                            Utils.showErrorMsgDialog(getActivity(), "Username, password and email are mandatory.");
                            return;
                        }

                        // The first flag that is true picks the route. When no flag is set, the
                        // plain email route runs.
                        if (isFacebook) {
                            facebookSignup(username, password, email, name);
                        } else if (isTwitter) {
                            twitterSignup(username, password, email, name);
                        }else if(isReservedEmail){
                            reservedSignup(username, password, email, name);
                        } else { // plain email signup
                            emailSignup(username, password, email, name);
                        }
                    } catch (Exception e) {
                        hideProgress();
                        Dlog.e(CLASS_NAME + ".signUp()", "exception validating e=" + e.getMessage(), true);
                    }
                }
            };


            // Checks the text trimmed and lower-cased the same way completeSignup prepares the
            // submitted value.
            Utils.checkUsernameAvailability(etUserName.getText().toString().trim().toLowerCase(Locale.ROOT), new Runnable() {
                @Override
                public void run() {
                    // username available
                    if (getActivity() != null) {
                        etUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sign_username, 0, 0, 0);
                        // Runs only after the server reports the username free, so every sign-up
                        // route is reached only after a passed availability check.
                        completeSignup.run();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        // The error icon stays until the username field next gains focus, when its
                        // focus listener restores the normal icon.
                        etUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sign_username_error, 0, 0, 0);
                        hideProgress();
                        Utils.showErrorMsgDialog(getActivity(), "Username already taken!");
                        etUserName.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Runs on the main thread from GetTwitterInfoTask.onPostExecute. The username comes from the
     * Twitter screen name held by ParseTwitterUtils, not from info. When info is non-null, e is
     * not looked at.
     */
    @Override
    public void onTwitterInfo(TwitterInfo info, Exception e) {
        if (info != null) {
            Dlog.d(CLASS_NAME + " .onTwitterInfo()", "onTwitterInfo: name=" + info.FULL_NAME, DEBUG_THIS);
            Dlog.d(CLASS_NAME + " .onTwitterInfo()", "onTwitterInfo: profilePath=" + info.PHOTO_PATH, DEBUG_THIS);
            etUserName.setText(ParseTwitterUtils.getTwitter().getScreenName());
            etName.setText(info.FULL_NAME);

        } else if (e != null) {
            Dlog.e(CLASS_NAME + ".onTwitterInfo()", "onTwitterInfo: e=" + e.getMessage(), DEBUG_THIS);
        }
    }

    /**
     * Cancelling the previous task with cancel(true) keeps its onPostExecute from running, so only
     * the newest fetch fills the fields. No task starts while the fragment is detached.
     */
    private void startTwitterInfoTask() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (sGetTwitterTask != null) {
                sGetTwitterTask.cancel(true);
                sGetTwitterTask = null;
            }
            sGetTwitterTask = new GetTwitterInfoTask(this);
            sGetTwitterTask.execute();
        }
    }

    /**
     * A blocking network call that must not run on the main thread. It asks the users/show
     * endpoint for the linked user id and parses only the first line of the body. It returns name
     * and profile_image_url, or throws a CamoPhotoException that carries only the message of the
     * IO or JSON error.
     */
    private static TwitterInfo getTwitterInfo() throws CamoPhotoException {
        Twitter twitter = ParseTwitterUtils.getTwitter();

        String url = "https://api.twitter.com/1.1/users/show.json?user_id=" + twitter.getUserId();
        try {
            URL twitterEndpoint = new URL(url);

            HttpsURLConnection con = (HttpsURLConnection)twitterEndpoint.openConnection();
            String result;
            try {
                con.setRequestProperty("User-Agent", "");
                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.connect();

                // For an HTTP error status, getInputStream throws IOException, which ends up as a
                // CamoPhotoException.
                InputStream is = con.getInputStream();

                BufferedReader input = new BufferedReader(new InputStreamReader(is));

                // The nested finally blocks close the reader before disconnecting and still
                // disconnect if reading fails.
                try {
                    result = input.readLine();
                } finally {
                    input.close();
                }
            } finally {
                con.disconnect();
            }

            Dlog.d(CLASS_NAME + " .getTwitterInfo()", "getTwitterInfo: result=" + result, DEBUG_THIS);

            JSONObject JsonResponse = new JSONObject(result);

            // getString throws JSONException when a key is missing or null; it is rethrown as
            // CamoPhotoException below.
            String profilePicPath = JsonResponse.getString("profile_image_url");
            String name = JsonResponse.getString("name");

            TwitterInfo twitterInfo = new TwitterInfo(name, profilePicPath);
            return twitterInfo;
        } catch (IOException | JSONException e) {
            throw new CamoPhotoException(e.getMessage());
        }
    }


    /**
     * Does nothing for null. When both names are present, "Ada" and "Lovelace" give username
     * "ada_lovelace" and name "Ada Lovelace". If either is null, both fields are cleared. An
     * existing email moves focus to the password field; otherwise focus goes to the email field.
     */
    public void prepopulateSignUpWithSocialInfo(SocialUserInfo userInfo) {
        if (userInfo != null) {

            String email = userInfo.getEmail();
            String firstName = userInfo.getFirstName();
            String lastName = userInfo.getLastName();


            if (email != null) {
                Dlog.d(CLASS_NAME + ".getUserFacebookInfo()",
                        "EMAIL: " + email, DEBUG_THIS);
                etEmail.setText(email);
            } else {
                Dlog.d(CLASS_NAME + ".getUserFacebookInfo()",
                        "EMAIL NULL", DEBUG_THIS);
            }

            if (firstName != null && lastName != null) {
                // Lowercases with the default locale; signUp lowercases again with Locale.ROOT
                // when the form is submitted.
                String username = firstName.toLowerCase() + "_" + lastName.toLowerCase();
                String name = firstName + " " + lastName;
                etUserName.setText(username);
                etName.setText(name);
                Dlog.d(CLASS_NAME + ".getUserFacebookInfo()", "\nFIRST_NAME: "
                        + firstName + "\nLAST_NAME: " + lastName, DEBUG_THIS);
            } else {
                Dlog.d(CLASS_NAME + ".getUserFacebookInfo()", "FIRST_NAME OR LAST_NAME NULL", DEBUG_THIS);
                etUserName.setText(null);
                etName.setText(null);
            }

            if (email != null) {
                etPassword.requestFocus();
            } else {
                etEmail.requestFocus();
            }
        }
    }

    /**
     * Setting isTwitter here makes the later submit take the Twitter route. The fields fill in
     * only when the fetch finishes.
     */
    public void prepopulateSignUpWithTwitterInfo() {
        isTwitter = true;
        startTwitterInfoTask();
    }

    /**
     * A null map changes nothing. A missing key clears its field rather than keeping the current
     * text. Both fields are skipped until the views have been bound.
     */
    private void updateView(HashMap<String, String> userDetailsMap) {
        if (userDetailsMap == null) {
            return;
        }

        if (etName != null && etEmail != null) {

            etName.setText(userDetailsMap.containsKey("name") ? userDetailsMap.get("name") : null);
            etEmail.setText(userDetailsMap.containsKey("email") ? userDetailsMap.get("email") : null);
        }
    }


    @Override
    public void onClick(View v) {
        // Only the submit button reacts. The keyboard is hidden before signUp shows the progress
        // dialog.
        switch (v.getId()) {
            case R.id.fragment_signup_submit:
                Utils.hideKeyboard(getActivity());
                signUp();
                break;

            default:
                break;
        }

    }


    private void reservedSignup(String username, String password, String email, String name){
        Bitmap profilePicture = null;
        BitmapDrawable profilePictureDrawable = null;

        if(profilePictureDrawable!=null){
            profilePicture = profilePictureDrawable.getBitmap();
        }

        // Cancelling the previous task keeps its onPostExecute, and so its onSignup call, from
        // running; only the newest sign-up reports back.
        if (signupTask != null) {
            signupTask.cancel(true);
            signupTask = null;
        }
        signupTask = new SignupTask(this,SIGNUP_TYPE.RESERVED,profilePicture);
        // The argument order username, password, email, name must match the indexes read in
        // doInBackground.
        signupTask.execute(username, password, email, name);
    }

    private void emailSignup(String username, String password, String email, String name) {
        Bitmap profilePicture = null;
        BitmapDrawable profilePictureDrawable = null;
        if(profilePictureDrawable!=null){
            profilePicture = profilePictureDrawable.getBitmap();
        }
        if (signupTask != null) {
            signupTask.cancel(true);
            signupTask = null;
        }
        signupTask = new SignupTask(this, SIGNUP_TYPE.EMAIL, profilePicture);
        signupTask.execute(username, password, email, name);
    }

    private void twitterSignup(String username, String password, String email, String name) {
        Bitmap profilePicture = null;
        BitmapDrawable profilePictureDrawable = null;

        if(profilePictureDrawable!=null){
            profilePicture = profilePictureDrawable.getBitmap();
        }


        if (signupTask != null) {
            signupTask.cancel(true);
            signupTask = null;
        }
        signupTask = new SignupTask(this, SIGNUP_TYPE.TWITTER, profilePicture);
        signupTask.execute(username, password, email, name);
    }

    private void facebookSignup(String username, String password, String email, String name) {
        Bitmap profilePicture = null;
        BitmapDrawable profilePictureDrawable = null;
        if(profilePictureDrawable!=null){
            profilePicture = profilePictureDrawable.getBitmap();
        }

        if (signupTask != null) {
            signupTask.cancel(true);
            signupTask = null;
        }
        signupTask = new SignupTask(this, SIGNUP_TYPE.FACEBOOK, profilePicture);
        signupTask.execute(username, password, email, name);
    }

    /**
     * Static, so it holds no implicit reference to the fragment; the listener is held weakly. Any
     * failure is stored in e and delivered in onPostExecute, where null means success.
     */
    public static class SignupTask extends AsyncTask<String, Void, Void> {

        private WeakReference<SignupListener> signupListenerRef;
        private SIGNUP_TYPE signupType;
        private Exception e = null;
        private Bitmap profilePicture = null;

        public SignupTask(SignupListener listener, SIGNUP_TYPE signupType, Bitmap profilePicture) {
            this.signupListenerRef = new WeakReference<SignupListener>(listener);
            this.signupType = signupType;
            this.profilePicture = profilePicture;
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // Fewer than four arguments fail at once without any network call.
            if (arg0.length < 4) {
                e = new CamoPhotoException("SignupTask: incomplete argument list");
                return null;
            }
            String username = arg0[0];
            String password = arg0[1];
            String email = arg0[2];
            String name = arg0[3];
            try {
                // The Facebook and Twitter types share userSocialSignup. The email and reserved
                // types share userSignup and differ only in whether reservedToken is passed.
                if (signupType == SIGNUP_TYPE.FACEBOOK) {
                    userSocialSignup(username, password, email, name, profilePicture);
                } else if (signupType == SIGNUP_TYPE.EMAIL) {
                    userSignup(username, password, email, name, null, profilePicture, null);
                }else if(signupType == SIGNUP_TYPE.RESERVED){
                    userSignup(username, password, email, name, null, profilePicture, reservedToken);

                }else if (signupType == SIGNUP_TYPE.TWITTER) {
                    userSocialSignup(username, password, email, name, profilePicture);
                }
            } catch (ParseException | CamoPhotoException e) {
                this.e = e;
                Dlog.e(CLASS_NAME + ".SignupTask()", "signup exception e=" + e.getMessage(), DEBUG_THIS);
            }
            return null;
        }

        /**
         * Turns the user already logged in with Parse into a full account. It sets email, username
         * and password, signs up, then saves name and the registered flag. It throws when there is
         * no current Parse user or a required value is empty.
         */
        public void userSocialSignup(final String username, String password, String email, final String name, final Bitmap profilePicture)
                throws ParseException, CamoPhotoException {

            if (Utils.isNullOrEmpty(username, password, email)) {
                throw new CamoPhotoException("userFacebookSignup: username, password and email cannot be null");
            }


            final ParseUser currentUser = ParseUser.getCurrentUser();
            if (currentUser == null) {
                throw new CamoPhotoException("userFacebookSignup: currentUser cannot be null");
            }
            Dlog.d(CLASS_NAME + " .userSocialSignup()", "facebook signup: currentUser not null", DEBUG_THIS);

            currentUser.setEmail(email);
            currentUser.setUsername(username);
            currentUser.setPassword(password);
            try {
                currentUser.signUp();
            } catch (IllegalArgumentException e) {
                Dlog.e(CLASS_NAME + ".userSocialSignup()", "Exception: " + e.getMessage(), DEBUG_THIS);
            }

            currentUser.put("name", name);
            currentUser.put("registered", true);
            // A blocking save. Its ParseException propagates to doInBackground and is reported
            // through onSignup.
            currentUser.save();

            // The picture upload does not block: the task can report success before the upload
            // ends, and the picture is attached only if the upload succeeds.
            if (profilePicture != null) {
                byte[] bArray = Utils.getBytes(profilePicture);
                final ParseFile picture = new ParseFile("profilePicture.jpg", bArray);
                picture.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            currentUser.put("picture", picture);
                            currentUser.saveInBackground();
                        }
                    }
                });
            }
        }

        /**
         * Creates a new user. Name, registered and the optional token are set before signUp(), so
         * they are saved together with the account.
         */
        public void userSignup(String username, String password, String email, String name, String
                               photoPath, Bitmap profilePicture, String token) throws CamoPhotoException, ParseException {
            if (Utils.isNullOrEmpty(username, password, email)) {
                throw new CamoPhotoException("userSignup: username, password and email cannot be null");
            }


            final User user = new User();
            user.setEmail(email);
            user.setPassword(password);
            user.setUsername(username);
            user.put("name", name);
            user.put("registered", true);

            if(token!=null){
                user.put("token",token);
            }

            // Blocking. A ParseException here, such as a server-side rejection, propagates to
            // doInBackground and reaches onSignup as the error.
            user.signUp();

            if (profilePicture != null) {
                Dlog.d(CLASS_NAME + " .userSignup()", "profilePhoto bitmap exist, uploading", DEBUG_THIS);
                byte[] bArray = Utils.getBytes(profilePicture);
                final ParseFile picture = new ParseFile("profilePicture.jpg", bArray);
                picture.saveInBackground(new SaveCallback() {

                    @Override
                    public void done(ParseException e) {
                        user.put("picture", picture);
                        user.saveInBackground();
                    }
                });
            }
        }

        /**
         * Runs on the main thread. If the listener has been garbage-collected, the result is
         * dropped.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            SignupListener callback = signupListenerRef.get();
            if (callback != null) {
                callback.onSignup(e);
            }
        }
    }

    /**
     * Cancelling both tasks means neither callback runs for them after the pause, so a sign-up
     * interrupted here reports nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideProgress();
        if (signupTask != null) {
            signupTask.cancel(true);
            signupTask = null;
        }

        if (sGetTwitterTask != null) {
            sGetTwitterTask.cancel(true);
            sGetTwitterTask = null;
        }
    }

    private void showProgress() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Replaces the static reference. Any dialog shown earlier is dismissed first.
            hideProgress();
            mLoadingDialog = Utils.showLoadingDialog(activity, "Signing up ...");
        }
    }

    /**
     * Only dismisses; the static reference is kept, so onDestroy can still cancel it and clear it.
     */
    private void hideProgress() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * On success, the current user runs registerInstall and then gotoMain. Errors are sorted only
     * by substrings of their message: "UnknownHostException" or "i/o failure" shows the
     * no-internet dialog, and anything else shows the message itself.
     */
    @Override
    public void onSignup(Exception e) {
        hideProgress();
        if (e == null) {
            User user = (User)User.getCurrentUser();
            user.registerInstall();
            gotoMain();
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (e.getMessage().contains("UnknownHostException") || e.getMessage().contains("i/o failure")) {
                    Utils.showNoInternetDialog(getActivity());
                } else {
                    Utils.showErrorMsgDialog(getActivity(), e.getMessage());
                }
            }


        }
    }

    private void gotoMain() {

        Dlog.d(CLASS_NAME + " .gotoMain()", "SigninSuccessful, finish this n go to main", DEBUG_THIS);
        getActivity();
    }

    /**
     * Clearing the static field stops it from keeping the dialog, and with it the dialog's
     * context, alive after this fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoadingDialog != null) {
            mLoadingDialog.cancel();
            mLoadingDialog = null;
        }
    }

    /**
     * Static, with the listener held weakly. Because getTwitterInfo either returns a value or
     * throws, the callback gets exactly one of a non-null result and a non-null exception.
     */
    private static class GetTwitterInfoTask extends AsyncTask<Void, Void, TwitterInfo> {
        private WeakReference<SignupListener> signupListenerRef;
        private CamoPhotoException e = null;

        public GetTwitterInfoTask(SignupListener listener) {
            signupListenerRef = new WeakReference<SignupListener>(listener);
        }

        @Override
        protected TwitterInfo doInBackground(Void... params) {
            TwitterInfo twitterInfo = null;
            try {
                twitterInfo = getTwitterInfo();
            } catch (CamoPhotoException e) {
                this.e = e;
            }
            return twitterInfo;
        }

        @Override
        protected void onPostExecute(TwitterInfo result) {
            super.onPostExecute(result);
            SignupListener callback = signupListenerRef.get();
            if (callback != null) {
                callback.onTwitterInfo(result, e);
            }
        }
    }


    /**
     * Immutable holder for the "name" and "profile_image_url" values parsed in getTwitterInfo.
     */
    public static class TwitterInfo {
        public final String FULL_NAME;
        public final String PHOTO_PATH;

        public TwitterInfo(String name, String profilePath) {
            this.FULL_NAME = name;
            this.PHOTO_PATH = profilePath;
        }
    }

    /**
     * Chosen by the route method that builds the task; it decides which sign-up method
     * doInBackground calls.
     */
    private enum SIGNUP_TYPE {
        FACEBOOK, TWITTER, EMAIL,RESERVED;
    }


}
