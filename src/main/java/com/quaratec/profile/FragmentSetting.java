/*
 * Builds the settings screen: it inflates the layout, points most rows at this fragment's shared
 * onClick, and gives the private-account controls and the friend rows their own listeners. Each
 * tap leads to another activity, a nested fragment, a support email intent, a dialog or logout,
 * and most taps are also reported to Google Analytics. Many actions first ask the hosting
 * SettingsActivity whether the user is not a guest and otherwise prompt a guest sign-up, so this
 * fragment must be hosted by SettingsActivity. The private-account switch mirrors the current
 * Parse user's "private" field and saves each change in the background. The text row beside it
 * only flips the switch, so both paths reach the same save listener.
 */
package com.quaratec.profile;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.ChangePasswordActivity;
import com.quaratec.activities.ContactsListSimpleActivity;
import com.quaratec.activities.LandingActivity;
import com.quaratec.activities.SettingsActivity;
import com.quaratec.activities.ViewMediaGridActivity;
import com.quaratec.cloud.User;
import com.quaratec.fragments.FragmentBaseContainer;
import com.quaratec.fragments.LinkedAccountsFragment;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Rows registered with `this` in onCreateView reach onClick below, which dispatches on the view
 * id.
 */
public class FragmentSetting extends FragmentBaseContainer implements View.OnClickListener{
    /**
     * Used as the prefix of every log tag in this class, followed by the method name.
     */
    public final static String CLASS_NAME = FragmentSetting.class.getSimpleName();
    /**
     * Passed as the last argument of each Dlog.d call here.
     */
    public final static boolean DEBUG_THIS = false;
    public final static boolean DEBUG_METHOD_CALLS = false;

    public static final String PREFERENCE_MUTE = "mute";
    public static final String PREFERENCE_PRELOAD = "preload";

    public static final String FRAGMENT_TAG = "FragmentSetting";

    ListView lvAllUsers;
    private View mFragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With a null root the view is not attached here; the framework attaches the view that
        // onCreateView returns.
        View v = FontUtil.inflate(inflater, R.layout.fragment_setting, null);
        mFragmentView = v;
        PreferenceManager.getDefaultSharedPreferences(getActivity());

        Utils.trackThisFragmentWithGA(getActivity(), this);
        /**
         * Events
         */
        // Logout
        TextView tvLogout = (TextView) v.findViewById(R.id.header_logout);
        tvLogout.setOnClickListener(this);
        // An anonymous (guest) Parse user sees "Create Account" instead of the logout label, but a
        // tap still goes to logout() through onClick.
        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            tvLogout.setText("Create Account");
        }
        TextView postsLiked = (TextView) v.findViewById(R.id.tv_post_liked);
        postsLiked.setOnClickListener(this);
        // About
        TextView tvAbout = (TextView) v.findViewById(R.id.tv_about);
        tvAbout.setOnClickListener(this);

        // Check for updates
        TextView tvCheckForUpdates = (TextView) v.findViewById(R.id.tv_check_for_updates);
        tvCheckForUpdates.setOnClickListener(this);

        // Terms of Service
        TextView tvTerms = (TextView) v.findViewById(R.id.tv_term);
        tvTerms.setOnClickListener(this);

        // Privacy Policy
        TextView tvPrivacy = (TextView)v.findViewById(R.id.tv_privacy);
        tvPrivacy.setOnClickListener(this);

        // Report Problem
        TextView tvReport = (TextView)v.findViewById(R.id.tv_report);
        tvReport.setOnClickListener(this);

        // Feature Requests
        TextView tvFeatureRequest = (TextView)v.findViewById(R.id.tv_feature_request);
        tvFeatureRequest.setOnClickListener(this);

        // Push Notifications
        TextView tvPush = (TextView) v.findViewById(R.id.header_push);
        tvPush.setOnClickListener(this);

        // Linked accounts
        TextView tvLinked = (TextView) v.findViewById(R.id.tv_linked_account);
        tvLinked.setOnClickListener(this);

        // Change password
        TextView tvChangePassword = (TextView) v.findViewById(R.id.tv_change_password);
        tvChangePassword.setOnClickListener(this);

        // Read once when the view is built and made final so the listeners below can capture it;
        // if the logged-in user changes later, these listeners still hold this object.
        final ParseUser mUser = ParseUser.getCurrentUser();

        // Final so the save callback can revert it. When there is no current user, no listener is
        // attached, so toggling only changes the switch and nothing is saved.
        final SwitchCompat privateUserSwitch = (SwitchCompat) v.findViewById(R.id.switch_account_private);
        if (mUser != null) {
            // ParseObject.getBoolean gives false when the field is absent, so users who never set
            // it start with the switch off.
            privateUserSwitch.setChecked(mUser.getBoolean("private"));
            privateUserSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // The cast throws ClassCastException if the fragment is placed in any other
                    // activity.
                    if(((SettingsActivity)getActivity()).isNotGuestUser()) {
                        Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_settings),
                                getString(R.string.ga_action_click), getString(R.string.ga_label_private_account));
                        // The local user object changes before the save; if the save fails, the object
                        // and the switch get the old value back, without saving again, and the
                        // error is shown.
                        mUser.put("private", isChecked);
                        // The callback needs this listener so it can attach it again after turning
                        // the switch back without firing it.
                        final CompoundButton.OnCheckedChangeListener listener = this;
                        mUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                Dlog.d(CLASS_NAME+" .onCreateView()", "saveProfile: " + (e != null ? e.getMessage() : "null"), DEBUG_THIS);
                                // Example: the user turns the switch on (isChecked true) and the
                                // save fails; "private" becomes false again, the switch shows off,
                                // and the error message is toasted.
                                if (e != null) {
                                    mUser.put("private", !isChecked);
                                    privateUserSwitch.setOnCheckedChangeListener(null);
                                    privateUserSwitch.setChecked(!isChecked);
                                    privateUserSwitch.setOnCheckedChangeListener(listener);
                                    // The save can finish after the fragment has left its
                                    // activity; getActivity() is then null and the toast is
                                    // skipped.
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    } else {
                        // Forcing the switch off enters this listener again with isChecked false.
                        // There the switch is already off, so the inner setChecked(false) fires
                        // nothing more and the recursion stops after one level.
                        privateUserSwitch.setChecked(false);
                        Utils.promptGuestForSignUp(getActivity(), "Settings - Private Account Toggle");
                    }

                }
            });
        }

        TextView tvAccountPrivate = (TextView) v.findViewById(R.id.tv_private_account);
        // Tapping the label flips the switch. The switch listener then runs its own guest check
        // and background save, so this handler does not save anything itself.
        tvAccountPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((SettingsActivity)getActivity()).isNotGuestUser()) {
                    Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_settings),
                            getString(R.string.ga_action_click), getString(R.string.ga_label_private_account));
                    privateUserSwitch.setChecked(!privateUserSwitch.isChecked());
                } else {
                    Utils.promptGuestForSignUp(getActivity(), "Settings - Private Account Toggle");
                }
            }
        });

        //Facebook friends
        View tvFindFriendsFacebook = v.findViewById(R.id.find_facebook_friends);
        tvFindFriendsFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //contacts list
        View tvFindFriendsContacts = v.findViewById(R.id.find_contacts);
        tvFindFriendsContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_settings),
                        getString(R.string.ga_action_click), getString(R.string.ga_label_find_contacts));
                showContacts();
            }
        });

        //invite friends
        View tvInvite = v.findViewById(R.id.invite_friends);
        tvInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_settings),
                        getString(R.string.ga_action_click), getString(R.string.ga_label_invite_friends));
                goToInviteFriendsView();
            }
        });

        return v;
    }

    /**
     * Opens the simple contacts list as a separate activity.
     */
    private void showContacts() {
        startActivity(new Intent(getActivity(), ContactsListSimpleActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the host never routes action bar items to onOptionsItemSelected below.
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        // Refreshes the action bar each time the fragment comes back, so any menu state is rebuilt
        // for this screen.
        Dlog.d(CLASS_NAME + " .onResume()", "onResume", DEBUG_THIS);

        super.onResume();

        // trigger action bar refresh
        getActivity().supportInvalidateOptionsMenu();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handle item selection
        switch (item.getItemId()) {
            // The Up arrow acts like the system Back button. The switch falls through to super, so
            // the value returned is always super's result.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters: the suggested-users flag is reset and the install is unregistered while the
     * current user still exists. Logout then starts in the background, and the landing screen
     * opens without waiting for it.
     */
    private void logout(){
        Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_settings), getString(R.string.ga_action_click), getString(R.string.ga_label_log_out));

        Dlog.d(CLASS_NAME + " .logout()", "logout", DEBUG_THIS);

        Utils.setSuggestedUsersDialogShown(getActivity(), false);

        // unregisterInstall needs the current user, so it runs before logOutInBackground clears
        // that user; with no user it is skipped.
        User currentUser = (User) User.getCurrentUser();
        if (currentUser != null) {
            currentUser.unregisterInstall();
        }
        User.logOutInBackground();

        Intent intent = new Intent(getActivity(), LandingActivity.class);
        // CLEAR_TASK together with NEW_TASK starts LandingActivity in a fresh task with the old
        // back stack removed, so Back cannot return to settings after logout.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here, such as the private-account row and the friend rows, have their own
        // listeners; an unmatched id does nothing.
        switch(v.getId()){
            case R.id.tv_post_liked:
                // Liked posts, push settings and change password are open only to non-guests;
                // guests get the sign-up prompt with a label that names the row.
                if(((SettingsActivity)getActivity()).isNotGuestUser()) {
                    Intent intent = new Intent(getActivity(), ViewMediaGridActivity.class);
                    startActivity(intent);
                } else {
                    Utils.promptGuestForSignUp(getActivity(), "Settings - Liked Posts");
                }
                break;
            case R.id.tv_linked_account:
                Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_settings),
                        getString(R.string.ga_action_click), getString(R.string.ga_label_linked_accounts));
                // Unlike the other account rows, linked accounts has no guest check and opens for
                // every user as a nested fragment.
                LinkedAccountsFragment linkedAccountsFragment = new LinkedAccountsFragment();
                replaceFragment(linkedAccountsFragment, LinkedAccountsFragment.CLASS_NAME, true);
                break;
            case R.id.header_push:
                if(((SettingsActivity)getActivity()).isNotGuestUser()) {
                    Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_settings),
                            getString(R.string.ga_action_click), getString(R.string.ga_label_push_notifications));
                    FragmentNotificationSetting notificationSettingFragment = new FragmentNotificationSetting();
                    // The tag is a string literal here, while the linked-accounts case uses that
                    // fragment's CLASS_NAME.
                    replaceFragment(notificationSettingFragment, "FragmentNotificationSetting", true);
                } else {
                    Utils.promptGuestForSignUp(getActivity(), "Settings - Push Notifications");
                }
                break;
            case R.id.tv_change_password:
                if(((SettingsActivity)getActivity()).isNotGuestUser()) {
                    startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
                } else {
                    Utils.promptGuestForSignUp(getActivity(), "Settings - Change Password");
                }
                break;
            case R.id.tv_report:
                showReportOptions();
                break;
            case R.id.tv_feature_request:
                featureRequest();
                break;
            case R.id.tv_privacy:
                // Records the screen view first, then hands off to the application class to show
                // the policy.
                GoogleAnalyticsUtils
                    .trackThisScreen("Settings_Privacy_Policy");
                CoPhotoApplication.startViewPrivacyPolicy(getActivity());
                break;
            case R.id.tv_term:
                GoogleAnalyticsUtils
                    .trackThisScreen("Settings_Terms_Of_Service");
                CoPhotoApplication.startViewTermsOfService(getActivity());
                break;
            case R.id.tv_about:
               showAboutAppDialog();
                break;
            case R.id.tv_check_for_updates:
                Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_settings),
                        getString(R.string.ga_action_click), getString(R.string.ga_label_check_for_updates));
                // Only the analytics event and the call to Utils happen here; how the update check
                // runs is left entirely to Utils.
                Utils.checkForAppUpdates(getActivity(), false);
                break;
            case R.id.header_logout:
                logout();
                break;
        }
    }

    /**
     * Builds the dialog before showing it so the custom layout's version and credit texts can be
     * filled in. If getCustomView() returns null, the dialog still shows with the layout's own
     * texts.
     */
    private void showAboutAppDialog() {
        Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_settings),
                getString(R.string.ga_action_click), getString(R.string.ga_label_about_app));
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.customView(R.layout.fragment_about_version, false);
        builder.title("About the App");
        builder.positiveText("AWESOME!");
        MaterialDialog dialog = builder.build();
        View dialogView = dialog.getCustomView();
        if (dialogView != null) {
            TextView tvVersion = (TextView) dialogView.findViewById(R.id.tv_version_name);
            TextView tvCompany = (TextView) dialogView.findViewById(R.id.tv_company_name);
            tvVersion.setText("Version 1.7.0");
            tvCompany.setText("Created by\nSample Apps Inc.");
        }
        // A dialog shown for a finishing activity can fail with a window error, so the dialog and
        // its screen tracking are both skipped then. After the about screen is recorded,
        // "Settings" is recorded again as the current screen.
        if(!getActivity().isFinishing()){
            GoogleAnalyticsUtils.trackThisScreen("Settings_About_This_Version");
            GoogleAnalyticsUtils.trackThisScreen("Settings");
            dialog.show();
        }
    }

    /**
     * Opens the support contact intent from Utils with a fixed subject and opening line built from
     * the app_name string. With an app name of Demo, the subject is "Issue report for Demo".
     */
    private void showReportOptions() {
        Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_settings),
                getString(R.string.ga_action_click), getString(R.string.ga_label_report_issue));
        GoogleAnalyticsUtils
            .trackThisScreen("Settings_Report_A_Problem");
        String subject = "Issue report for "+getString(R.string.app_name);
        String typeMessage = "I would like to report an issue on "+ getString(R.string.app_name)+". ";
        startActivity(Utils.getContactSupportIntent(getActivity(), subject, typeMessage));
    }

    /**
     * Same support intent as the problem report, with feature-request wording; unlike the report,
     * it records no screen view.
     */
    private void featureRequest() {
        Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_settings),
                getString(R.string.ga_action_click), getString(R.string.ga_label_request_feature));
        String subject = "Feature Request for "+getString(R.string.app_name);
        String typeMessage = "I would like to request feature for "+getString(R.string.app_name)+". ";
        startActivity(Utils.getContactSupportIntent(getActivity(), subject, typeMessage));
    }

    private void goToInviteFriendsView() {
        // InviteFriendsActivity is not imported, so it comes from this package.
        Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Logs the teardown before handing it to the base class; no state of its own is released
        // here.
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_THIS);
        super.onDestroy();
    }

}
