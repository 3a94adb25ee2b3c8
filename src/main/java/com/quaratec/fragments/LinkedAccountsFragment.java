package com.quaratec.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.SetEmailPasswordActivity;
import com.quaratec.activities.SettingsActivity;
import com.quaratec.cloud.User;
import com.quaratec.events.ParseFacebookLinkEvent;
import com.quaratec.events.ParseFacebookUnlinkEvent;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.SocialMediaUtils;
import com.quaratec.utility.Utils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Settings screen that links or unlinks the current Parse user's Facebook and Twitter accounts.
 * Guest users are sent to a sign-up prompt instead. Facebook results arrive as events on the
 * social media bus. Twitter results arrive through Parse callbacks.
 */
public class LinkedAccountsFragment extends Fragment {
    
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = true;
    
    public static final String CLASS_NAME = LinkedAccountsFragment.class.getSimpleName();
    
    // Social media helper
    private SocialMediaUtils mSocialMediaUtils;
    
    // views
    TextView facebookLink;
    TextView twitterLink;
    
    ImageView facebookLogo;
    ImageView twitterLogo;

    static final String TAG = "LinkedAccountsFragment";

    private Bus mSocialMediaBus;
    private boolean mSocialMediaBusRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the SocialMediaUtils class
        mSocialMediaUtils = SocialMediaUtils.getInstance(getActivity(), this);

        Utils.trackThisFragmentWithGA(getActivity(), this);
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.trackThisScreen("Settings_Linked_Accounts");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mSocialMediaBus = CoPhotoApplication.getSocialMediaBus();
        // The flag keeps the fragment from registering on the bus twice when its view is rebuilt
        // while the instance lives on. Registration happens here, but unregistration only happens
        // in onDestroy.
        if(mSocialMediaBus != null && !mSocialMediaBusRegistered){
            mSocialMediaBusRegistered = true;
            mSocialMediaBus.register(this);
        }

        View v = inflater.inflate(R.layout.fragment_linked_accounts, container, false);

        // The host must also be an AppCompatActivity for the action bar setup.
        Utils.initActionBar((AppCompatActivity) getActivity(), true, "Linked Accounts", false);

        facebookLink = (TextView) v.findViewById(R.id.tv_facebook_link);
        twitterLink = (TextView) v.findViewById(R.id.tv_twitter_link);
        
        facebookLogo = (ImageView) v.findViewById(R.id.iv_facebook);
        twitterLogo = (ImageView) v.findViewById(R.id.iv_twitter);
        
        v.findViewById(R.id.facebook_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must be a SettingsActivity, or this cast throws.
                if (((SettingsActivity) getActivity()).isNotGuestUser()) {
                    Utils.trackThisEventWithGA(getActivity(),
                            getString(R.string.ga_category_linked_accounts),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_facebook));
                    if (mSocialMediaUtils != null) {
                        boolean allowToggle = true;
                        // If the facebook link is not showing as linked, then we need to test for user email/email verification
                        if(!ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
                            allowToggle = checkForUserEmailAndEmailVerification();
                        }
                        if(allowToggle) {
                            mSocialMediaUtils.toggleFacebookLinkToParse();
                        }
                    }
                } else {
                    Utils.promptGuestForSignUp(getActivity(), "Link Facebook");
                }
            }

        });

        v.findViewById(R.id.twitter_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same host requirement as the Facebook row.
                if (((SettingsActivity) getActivity()).isNotGuestUser()) {
                    Utils.trackThisEventWithGA(getActivity(),
                            getString(R.string.ga_category_linked_accounts),
                            getString(R.string.ga_action_click),
                            getString(R.string.ga_label_twitter));
                    // Twitter is gated the other way round from Facebook: linking needs no email
                    // check, but unlinking needs a verified email.
                    if (!isLinkedTwitter())
                        twitterSignin();
                    else {
                        if(checkForUserEmailAndEmailVerification()) {
                            twitterLogout();
                        }
                    }
                } else {
                    Utils.promptGuestForSignUp(getActivity(), "Link Twitter");
                }
            }
        });
        
        // The rows are set from the current link state each time the view is created, not from
        // saved state.
        toggleFacebookLinked(SocialMediaUtils.isFacebookLinkedWithParse());
        setTwitterRow(isLinkedTwitter());

        // Consume clicks so touch events aren't passed to the views underneath
        v.findViewById(R.id.linLay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return v;
    }

    /**
     * Check to see that the user has an email address set and if they do, then we check to see that
     * they have verified their current email address.
     *
     * @return true if they have an email address and it is verified. If not, then false is returned.
     */
    private boolean checkForUserEmailAndEmailVerification() {

        // Returns true only when the current user's email is verified. Otherwise a dialog is shown
        // and false comes back at once, without waiting for the user's choice. The caller then
        // skips the link or unlink, and the user has to tap again later.
        boolean emailVerified = false;

        User user = (User) ParseUser.getCurrentUser();
        // Assumes a signed-in current user that is a User. A null user would throw here.
        if (!user.getEmailVerified()) {
            if (TextUtils.isEmpty(user.getEmail())) {
                // No email is set yet. OK opens SetEmailPasswordActivity, and Cancel is tracked as
                // a cancelled sign-up.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                        .title(R.string.linked_accounts_verify_email_first_header)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .content(R.string.linked_accounts_set_email_first)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Add analytics tracking for catching the event where the user clicks to set email & password
                                Utils.trackThisEventWithGA(getActivity(),
                                        getActivity().getClass().getName(),
                                        getActivity().getString(R.string.ga_action_click),
                                        getActivity().getString(R.string.ga_label_email_sign_up));

                                Intent intent = new Intent(getActivity(), SetEmailPasswordActivity.class);
                                startActivity(intent);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Utils.trackThisEventWithGA(getActivity(),
                                        getActivity().getClass().getName(),
                                        getActivity().getString(R.string.ga_action_click),
                                        getActivity().getString(R.string.ga_label_email_sign_up_canceled));
                            }
                        });
                MaterialDialog dialog = builder.build();
                // Back-button dismissal does not trigger either button callback, so it is tracked
                // here separately.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Catch the case where the user presses the back button and cancels the set email
                        // dialog so we can track it
                        Utils.trackThisEventWithGA(getActivity(),
                                getActivity().getClass().getName(),
                                getActivity().getString(R.string.ga_action_click),
                                getActivity().getString(R.string.ga_label_email_sign_up_canceled));
                    }
                });
                dialog.show();
            } else {
                // User has set email, but has not verified given email
                Utils.sendNewVerificationEmail(user, user.getEmail());
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title(R.string.linked_accounts_verify_email_first_header);
                builder.positiveText(R.string.ok);
                builder.content(R.string.linked_accounts_verify_email_first);
                MaterialDialog dialog = builder.build();
                dialog.show();

                // Add Google Analytics tracking to capture users who need to verify their email
                Utils.trackThisEventWithGA(getActivity(),
                        getActivity().getClass().getName(),
                        getActivity().getString(R.string.ga_action_click),
                        getActivity().getString(R.string.ga_label_dialog_shown_email_needs_verification));
            }
        } else {
            emailVerified = true;
        }

        return emailVerified;
    }

    private void twitterSignin() {
        // This is an indeterminate, non-cancelable progress dialog, so the screen stays blocked
        // until the link callback runs.
        final ProgressDialog progress = ProgressDialog.show(getActivity(), "", "Signing in...",
                true, false);
        ParseTwitterUtils.link(ParseUser.getCurrentUser(), getActivity(), new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // A fragment whose screen was closed or recreated meanwhile has no window left to
                // update.
                if (!isAdded()) return;
                // The dialog is dismissed before the branch so it closes on both success and
                // failure.
                progress.dismiss();
                if (e == null) {
                    setTwitterRow(true);
                    Dlog.d(CLASS_NAME + " .twitterSignin()", "twitter linked", false);
                } else {
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                    Dlog.e(CLASS_NAME + ".twitterSignin()", "Exception: " + e.getMessage(), true);
                }
            }
        });
    }

    private void twitterLogout() {
        // Unlinking runs in the background with no progress dialog. The row only changes once the
        // callback reports success.
        ParseTwitterUtils.unlinkInBackground(ParseUser.getCurrentUser(), new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (!isAdded()) return;
                if (e == null) {
                    setTwitterRow(false);
                } else {
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    /**
     * Toggles the Facebook logo and text logo to signify to to the user that it is currently not
     * linked or linked.
     * @param facebookLinked t/f true if currently linked to Facebook; False if not.
     */
    private void toggleFacebookLinked(boolean facebookLinked){
        if(facebookLinked){
            // Facebook is linked
            facebookLogo.setImageDrawable(ContextCompat
                    .getDrawable(getActivity(),
                            R.drawable.fragment_share_facebook_icon_enable));
            facebookLink.setText(R.string.linked_accounts_linked);
        } else {
            // Facebook is not linked
            facebookLogo.setImageDrawable(ContextCompat
                    .getDrawable(getActivity(), R.drawable.fragment_share_facebook_icon));
            facebookLink.setText(R.string.linked_accounts_link);
        }
    }

    /**
     * Twitter counterpart of toggleFacebookLinked. b is true for linked, false for not linked.
     */
    private void setTwitterRow(boolean b) {
        if (b) {
            twitterLogo
                    .setImageDrawable(ContextCompat
                            .getDrawable(getActivity(),
                                    R.drawable.fragment_share_twitter_icon_enable));
            twitterLink.setText(R.string.linked_accounts_linked);
        } else {
            twitterLogo.setImageDrawable(ContextCompat
                    .getDrawable(getActivity(), R.drawable.fragment_share_twitter_icon));
            twitterLink.setText(R.string.linked_accounts_link);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results from the Facebook login started through this fragment return here. They are
        // passed both to Parse's Facebook helper and, when present, to the SocialMediaUtils
        // callback manager.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, intent);
        if (mSocialMediaUtils != null && mSocialMediaUtils.getFacebookCallbackManager() != null) {
            mSocialMediaUtils.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Returns true if Parse reports that current user has an active Twitter association, using
     * {@link com.parse.ParseTwitterUtils#isLinked}
     * 
     * @return true if linked, false otherwise
     */
    public boolean isLinkedTwitter() {
        
        // Check if Twitter is linked
        return ParseTwitterUtils.isLinked(ParseUser.getCurrentUser());
        
    }
    
    @Override
    public void onDestroy() {

        // The flag is true only when registration actually happened, so it also covers the case
        // where getSocialMediaBus() returned null and mSocialMediaBus was never usable.
        if (mSocialMediaBusRegistered) {
            mSocialMediaBusRegistered = false;
            mSocialMediaBus.unregister(this);
        }

        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", false);
        
        super.onDestroy();
    }
    
    /**
     * Receives the result of linking the current user to Facebook from the social media bus and
     * updates the view or reports the error.
     * @param event Result of linking.
     */
    @Subscribe
    public void onParseFacebookLinkDone(ParseFacebookLinkEvent event){
        // If "exception" is null then the event was succesful
        ParseException e = event.getException();

        if(e == null){
            // Toggles the Facebook logo and text
            toggleFacebookLinked(SocialMediaUtils.isFacebookLinkedWithParse());

            Dlog.d(CLASS_NAME + ".onParseFacebookLinkDone()",
                    "Linked Succesfully and SocialMediaUtils:" +
                            SocialMediaUtils.isFacebookLinkedWithParse(), true);
        } else{
            // The link was not succesful, so we display an alert dialog to the user and print the
            // exception message in the Logcat log file
            Utils.showErrorMsgDialog(getActivity(), "Oops! Something went wrong while trying to " +
                    "link your " + getActivity().getResources().getString(R.string.app_name) +
                    " account to Facebook. Please try again later.");

            Dlog.d(CLASS_NAME + ".onParseFacebookLinkDone()", "Link exception: " +
                    e.getLocalizedMessage(), true);
        }
    }

    /**
     * Will receive the event from the unlink to Facebook.
     * @param event Success of unlinking.
     */
    @Subscribe
    public void onParseFacebookUnlinkDone(ParseFacebookUnlinkEvent event){
        // If "exception" is null then the event was succesful
        ParseException e = event.getException();

        if(e == null){
            // Toggles the Facebook logo and text
            toggleFacebookLinked(SocialMediaUtils.isFacebookLinkedWithParse());
        } else{
            // The unlink was not succesful, so we print the exception message in the Logcat log file
            Dlog.d(CLASS_NAME + ".onParseFacebookUnlinkDone()", "Error: " + e.getMessage(),
                    true);

            Utils.showErrorMsgDialog(getActivity(), "Oops! Something went wrong while trying to " +
                    "unlink your " + getActivity().getResources().getString(R.string.app_name) +
                    " account from Facebook. Please try again later.");
        }
    }

}
