/*
 * Lets the signed-in Parse user change their password from a screen with three password fields and
 * a Done menu item. Tapping Done starts UpdatePasswordTask. Its onPreExecute copies the field text
 * on the UI thread and hides Done. doInBackground checks the new password against the confirmation
 * and the AccountPolicy, then logs in again with the old password before saving the new one.
 * onPostExecute restores Done and the progress indicator, then either shows the error text in a
 * toast or pops the fragment off the back stack.
 */
package com.quaratec.profile;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.quaratec.R;
import com.quaratec.utility.AccountPolicy;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.ParseException;
import com.parse.ParseUser;

public class FragmentChangePassword extends Fragment {
    public static final String FRAGMENT_TAG = "FragmentChangePassword";
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;
    public static final String CLASS_NAME = FragmentChangePassword.class.getName();

    /**
     * Read only in UpdatePasswordTask.onPreExecute, so the background work uses copied strings and
     * never touches the views.
     */
    private EditText mEtOldPassword, mEtNewPassword, mEtConfirmPassword;
    Typeface avenir;
    /**
     * Set in onCreateOptionsMenu and null until the menu is built, which is why every use is
     * null-checked; the task hides it while running and shows it again afterwards.
     */
    private MenuItem itemDone;

    public FragmentChangePassword() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment system attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_changepassword, container, false);

        // Load the font before applying it to the fields
        avenir = Typeface.createFromAsset(getActivity().getAssets(), "avenir.ttf");

        mEtOldPassword = (EditText) view.findViewById(R.id.change_password_et_old_password);
        mEtOldPassword.setTypeface(avenir);

        mEtNewPassword = (EditText) view.findViewById(R.id.change_password_et_new_password);
        mEtNewPassword.setTypeface(avenir);

        mEtConfirmPassword = (EditText) view.findViewById(R.id.change_password_et_confirm_password);
        mEtConfirmPassword.setTypeface(avenir);

        Utils.initActionBar((AppCompatActivity) getActivity(), true, "EDIT PASSWORD", false);

        // Without this call neither onCreateOptionsMenu nor onOptionsItemSelected is invoked for
        // this fragment, so there would be no Done item.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_edit_password, menu);
        super.onCreateOptionsMenu(menu, inflater);

        itemDone = menu.findItem(R.id.menuDone);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        // Each tap on Done builds a new task because an AsyncTask instance can execute only once;
        // other items fall through to the default handling.
        switch (item.getItemId()) {
            case R.id.menuDone:

                UpdatePasswordTask updatePasswordTask = new UpdatePasswordTask();
                updatePasswordTask.execute();
                returnValue = true;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }// end switch

        return returnValue;
    }// end onOptionsItemSelected()

    @Override
    public void onDestroy() {
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_THIS);

        super.onDestroy();
    }

    /**
     * Returns true only when every check passes and the save completes; every failure path sets
     * errorMessage before returning false, and onPostExecute shows that text.
     */
    private class UpdatePasswordTask extends AsyncTask<Void, Void, Boolean> {
        Exception e;
        String errorMessage;
        String mOldPassword, mNewPassword, mConfirmPassword;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Copied on the UI thread because views must not be read from doInBackground.
            mOldPassword = mEtOldPassword.getText().toString();
            mNewPassword = mEtNewPassword.getText().toString();
            mConfirmPassword = mEtConfirmPassword.getText().toString();

            getActivity().setProgressBarIndeterminateVisibility(true);

            if (itemDone != null) {
                itemDone.setVisible(false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // Checked before the policy and before any network call, so "abc" against "abd"
                // fails at once with "Please match password".
                if (!mNewPassword.equals(mConfirmPassword)) {
                    errorMessage = "Please match password";
                    return false;
                }

                // The policy is given only the new password (the second argument is null); on
                // failure its own message is shown.
                AccountPolicy policy = new AccountPolicy(getActivity(), null, mNewPassword);

                if (policy.isValid(getActivity())) {
                    // Logging in again with the old password makes the server check it. Rejected
                    // credentials are shown below as a wrong old password.
                    ParseUser user = ParseUser.logIn(ParseUser.getCurrentUser().getUsername(),
                            mOldPassword);
                    // logIn, setPassword and save are blocking Parse calls, which is acceptable
                    // here only because doInBackground runs off the UI thread.
                    user.setPassword(mNewPassword);
                    user.save();
                } else {
                    errorMessage = policy.getErrorMessage();
                    return false;
                }

                Dlog.i(CLASS_NAME + ".doInBackground()", "Password changed successFully", DEBUG_THIS);

            } catch (ParseException ex) {
                e = ex;
                // Only the OBJECT_NOT_FOUND code is reported as a wrong old password; any other
                // Parse error shows the library's message as is.
                errorMessage = ex.getCode() == ParseException.OBJECT_NOT_FOUND
                        ? "Please enter correct old password" : ex.getMessage();
                return false;
            } catch (Exception e) {
                this.e = e;
                errorMessage = e.getMessage();
                Dlog.e(CLASS_NAME + ".UpdatePasswordTask.doInBackground()",
                        "Exception: " + e.getMessage(), DEBUG_THIS);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The fragment may have been detached while the task ran,
            // so only touch the activity if it still exists
            Activity activity = getActivity();
            if (activity != null) {
                activity.setProgressBarIndeterminateVisibility(false);
                if (itemDone != null) {
                    itemDone.setVisible(true);
                }
            }

            // On failure the user stays on the screen to correct the input; on success the back
            // stack is popped, which returns to the previous screen.
            if (!result) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT)
                        .show();
            } else {
                if (e != null) {
                    Dlog.e(CLASS_NAME + ".onPostExecute()",
                            "Exception updating profile, e=" + e.getMessage(), DEBUG_THIS);
                } else if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }

        }// end onPostExecute()
    }

}// end FragmentChangePassword
