/*
 * Lets the signed-in Parse user change their password from three masked fields and a Done menu
 * item. onOptionsItemSelected checks that every field has text, then starts UpdatePasswordTask.
 * The task copies the fields on the UI thread and runs the checks and the save on a worker thread.
 * Those checks are that the new password matches its confirmation, that the account policy accepts
 * it, and that the old password logs in. While it runs, the title-bar spinner shows and the Done
 * item is hidden. onPostExecute restores both, then shows an error dialog or closes the screen.
 */
package com.quaratec.activities;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import com.quaratec.R;
import com.quaratec.utility.AccountPolicy;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.ParseException;
import com.parse.ParseUser;

public class ChangePasswordActivity extends AppCompatActivity {

	public static final String CLASS_NAME = ChangePasswordActivity.class.getName();
	public static final boolean DEBUG_METHOD_CALLS = false;
	public static final boolean DEBUG_THIS = false;
	public static final String EXTRA_USERNAME = "extraUsername";
	private EditText mEtNewPassword, mEtConfirmPassword, mEtOldPassword;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why the task checks it before toggling
	 * visibility.
	 */
	private MenuItem itemDone;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Utils.trackThisActivityWithGA(ChangePasswordActivity.this);

		// Need this line to turn on indeterminate progress spinner
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.fragment_changepassword);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("Edit Password");
		}

		mEtOldPassword = (EditText) findViewById(R.id.change_password_et_old_password);
		mEtNewPassword = (EditText) findViewById(R.id.change_password_et_new_password);
		mEtConfirmPassword = (EditText) findViewById(R.id.change_password_et_confirm_password);

		// A fresh EditText supplies the default typeface, which is applied to each masked field so
		// the three fields share one font.
		Typeface font = new EditText(this).getTypeface();
		mEtOldPassword.setTypeface(font);
		mEtOldPassword.setTransformationMethod(new PasswordTransformationMethod());
		mEtNewPassword.setTypeface(font);
		mEtNewPassword.setTransformationMethod(new PasswordTransformationMethod());
		mEtConfirmPassword.setTypeface(font);
		mEtConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_password, menu);
		// Kept so the background task can hide Done while a save is in flight and show it again
		// afterwards.
		itemDone = menu.findItem(R.id.menuDone);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        switch (itemID) {
            case R.id.menuDone: // save password
				Utils.trackThisEventWithGA(ChangePasswordActivity.this, getString(R.string.ga_category_change_password), getString(R.string.ga_action_click), getString(R.string.ga_label_done));
                // TextUtils.isEmpty is true for null or zero length, so a field holding only
                // spaces still passes this check.
                if(!TextUtils.isEmpty(mEtOldPassword.getText()) && !TextUtils.isEmpty(mEtNewPassword.getText()) && !TextUtils.isEmpty(mEtConfirmPassword.getText()))
                {
                UpdatePasswordTask updatePasswordTask = new UpdatePasswordTask();
                updatePasswordTask.execute();
                }
                else
                {
                    Utils.showErrorMsgDialog(ChangePasswordActivity.this, "You have to fill out the form to change your password!");
                }
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks Done and Up as handled, so the superclass never sees them.
        return true;
    }

	/**
	 * Returns true when the flow completes without an early return or exception. It returns false
	 * with errorMessage set for mismatch, reuse, a policy failure or a wrong old password.
	 */
	private class UpdatePasswordTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Copies of the field text, filled in onPreExecute so the worker thread never reads the
		 * views.
		 */
		String mNewPassword, mNewConfirmPassword, mOldPassword;
		String errorMessage;
		/**
		 * Holds whichever exception was caught so onPostExecute can log it.
		 */
		Exception e;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread, so this is where the views can be read.
			mOldPassword = mEtOldPassword.getText().toString();
			mNewPassword = mEtNewPassword.getText().toString();
			mNewConfirmPassword = mEtConfirmPassword.getText().toString();
			setProgressBarIndeterminateVisibility(true);
			if (itemDone != null) {
				itemDone.setVisible(false);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try
			{
			// Exact, case-sensitive comparison, so "abc" and "ABC" count as a mismatch.
			if(mNewPassword.equals(mNewConfirmPassword))
			{
				// The policy is checked against the current username plus the new password, and
				// getErrorMessage supplies the reason when isValid fails.
				AccountPolicy accountPolicy = new AccountPolicy(ChangePasswordActivity.this, ParseUser.getCurrentUser().getUsername(), mNewPassword);
				if(accountPolicy.isValid(ChangePasswordActivity.this))
				{
                    // Re-authenticates with the old password. Rejected credentials are reported
                    // with the old-password message.
                    ParseUser user = ParseUser.logIn(ParseUser.getCurrentUser().getUsername(),mOldPassword);
                    // Rejects a new password equal to the old one ignoring case, e.g. old
                    // "Secret1" and new "secret1" both fail here.
                    if(!mOldPassword.equalsIgnoreCase(mNewPassword)){
                        user.setPassword(mNewPassword);
                        // setPassword marks the user dirty, and save is a blocking network call,
                        // which is fine on this worker thread.
                        if (user.isDirty()) {
                            user.save();
                            Dlog.i(CLASS_NAME + ".doInBackground()", "Password changed successFully",
                                    false);
                        } else {
                            Dlog.i(CLASS_NAME + ".doInBackground()", "User fields not dirty", false);
                        }

                    } else {
                        errorMessage = "Please enter different password";
                        return false;
                    }
				} else {
					errorMessage = accountPolicy.getErrorMessage();
					return false;
				}
			}
			else
			{
                errorMessage = "Please match password";
                return false;
            }
			} catch (ParseException pe){
                e = pe;
                // OBJECT_NOT_FOUND is the code mapped to the old-password message, and any other
                // Parse code shows the server's own message.
                errorMessage = pe.getCode() == ParseException.OBJECT_NOT_FOUND
                        ? "Please enter correct old password" : pe.getMessage();
                return false;
            }catch (Exception ex) {
				e = ex;
				errorMessage = ex.getMessage();
				Dlog.e(CLASS_NAME + ".UpdatePasswordTask ", "Exception: " + ex.getMessage(), false);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setProgressBarIndeterminateVisibility(false);
			if (itemDone != null) {
				itemDone.setVisible(true);
			}
			// The dialog appears only on failure with a non-empty message; otherwise a stored
			// exception is logged, and with neither the screen closes.
			if (!result && !TextUtils.isEmpty(errorMessage)) {

				Utils.showErrorMsgDialog(ChangePasswordActivity.this, errorMessage);

			} else if (e != null) {
				Dlog.e(CLASS_NAME + ".onPostExecute()",
				       "Exception changing password, e=" + e.getMessage(), false);
			} else {

					finish();
			}
		}
	}
}
