/*
 * Runs the sign-in screen: it reads a username and password, checks them, and hands them to a
 * background SigninTask that logs in with Parse, first looking up the username through the
 * "queryUsername" cloud function when an email address is typed. The task reports back through a
 * weak reference to onSignin, which closes the progress dialog and either registers the install or
 * picks an error dialog from the exception message. onActivityCreated must run before any click,
 * since it binds the fields and the Navigator. The dialog and the task are static, so they are
 * shared by every instance, and onPause cancels any running task.
 */
package com.quaratec.fragments;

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
import com.quaratec.listeners.SigninListener;
import com.quaratec.navigation.Navigator;
import com.quaratec.utility.CamoPhotoException;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

public class SigninFragment extends Fragment implements View.OnClickListener, SigninListener {
	
	public static final String CLASS_NAME = SigninFragment.class.getSimpleName();
	/**
	 * DEBUG flags
	 */
	public final static boolean DEBUG_THIS = false;
	public final static boolean DEBUG_METHOD_CALLS = false;

	// LoadingDialog reference
	private static MaterialDialog mLoadingDialog = null;
	/**
	 * Set only in onActivityCreated when the view exists; signIn reads them without a null check.
	 */
	private EditText etUserName, etPassword;
	private Navigator navigator;

	/**
	 * AsyncTask that runs the sign-in call off the UI thread
	 */
	private static SigninTask signinTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Utils.trackThisFragmentWithGA(getActivity(), this);
        return inflater.inflate(R.layout.fragment_signin, container, false);
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View v = getView();
		if (v != null) {
			// set-up username & password
			etUserName = (EditText) v.findViewById(R.id.fragment_signin_username);
			etPassword = (EditText) v.findViewById(R.id.fragment_signin_password);

			// Index 0 of getCompoundDrawables is the left drawable; the array also holds top,
			// right and bottom.
			if (etPassword.getCompoundDrawables()[0] != null) {
				Utils.drawableToNormal(etPassword.getCompoundDrawables()[0]);
			}
			// Puts the username icon on the left and clears the other three sides by passing 0.
			etUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sign_username, 0, 0, 0);
			// Copies the username field's typeface so both fields render in the same font.
			etPassword.setTypeface(etUserName.getTypeface());
			etPassword.setTransformationMethod(new PasswordTransformationMethod());

			// signin button
			View btnSignIn = v.findViewById(R.id.fragment_signin_submit);
			btnSignIn.setOnClickListener(this);

			// forgot password
			View forgotPassword = v.findViewById(R.id.tv_forgot_username_password);
			forgotPassword.setOnClickListener(this);
		}

		// get a reference to the Camo Navigator
		navigator = new Navigator();
	}
	
	@Override
	public void onPause() {
		Dlog.d(CLASS_NAME + " .onPause()", "onPause", DEBUG_METHOD_CALLS);
		super.onPause();
		// Cancelling with true interrupts the background work, and AsyncTask skips onPostExecute
		// for a cancelled task, so onSignin never runs after the pause.
		hideProgress();
		if (signinTask != null) {
			signinTask.cancel(true);
			signinTask = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fragment_signin_submit://sign in
				Utils.hideKeyboard(getActivity());
				signIn();
				break;
			case R.id.tv_forgot_username_password:
				goToForgotPassword();
				break;

		}
	}
	
	/**
	 * Tracks the click and navigates to the forgot password screen
	 */
	private void goToForgotPassword() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			Utils.trackThisEventWithGA(activity, getString(R.string.ga_category_sign_in_fragment), getString(R.string.ga_action_click), getString(R.string.forgot_username));

			navigator.navigateToForgotPassword(activity);
		}
	}

	/**
	 * show dialog
	 */
	private void showProgress() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// No dialog is shown while the fragment is detached. Any dialog shown earlier is
			// dismissed first.
			hideProgress();
			mLoadingDialog = Utils.showLoadingDialog(activity, "Signing in ...");
		}
	}

	/**
	 * dismiss dialog
	 */
	private void hideProgress() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing())
			mLoadingDialog.dismiss();
	}
	
	private void gotoSignUp() {
	}

	/**
	 * Called after a successful sign-in; currently does nothing further
	 */
	private void gotoMain() {
		Dlog.d(CLASS_NAME + " .gotoMain()", "SigninSuccessful, finish this n go to main", DEBUG_METHOD_CALLS);

		getActivity();
	}
	
	private void signIn() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			Utils.trackThisEventWithGA(activity, getString(R.string.ga_category_sign_in_fragment), getString(R.string.ga_action_click), getString(R.string.ga_label_sign_in));
			
			String username = etUserName.getText().toString().trim().toLowerCase(Locale.ROOT);
			String password = etPassword.getText().toString().trim();
			// When this check fails, an error dialog is shown and no task starts.
			if (Utils.isNullOrEmpty(username, password)) {
				Utils.showErrorMsgDialog(getActivity(), "Username and password can't be empty.");
			} else {//start login task
				// clean up the old async task - if exists
				if (signinTask != null) {
					signinTask.cancel(true);
					signinTask = null;
				}
				showProgress(); // show the progress
				// The task holds this fragment weakly, so it does not keep a destroyed fragment
				// alive.
				signinTask = new SigninTask(this);
				signinTask.execute(username, password);
			}
		}
	}

	@Override
	public void onSignin(Exception e) {
		hideProgress();
		if (e == null) {
			// A successful Parse logIn sets the current user, which is read here as the app's User
			// type.
			User myUser = (User) User.getCurrentUser();
			myUser.registerInstall();
			gotoMain();
		} else {
			FragmentActivity activity = getActivity();
			
			if (activity != null) {
				Dlog.e(CLASS_NAME + ".onSignin()", "onSignin e=" + e.getMessage(), DEBUG_THIS);

				// some exceptions carry no message
				String message = e.getMessage() != null ? e.getMessage() : e.toString();
				// Dialogs are chosen by substring. For example, a message containing "invalid
				// login parameters" gets the friendly wrong-credentials text, and anything
				// unmatched is shown as it is.
				if (message.contains("UnknownHostException") || message.contains("i/o failure")) {
					Utils.showNoInternetDialog(getActivity());
				} else if (message.contains("invalid login parameters")) {
					Utils.showErrorMsgDialog(getActivity(), "Oops! Looks like your username or password is incorrect.");
				} else {
					Utils.showErrorMsgDialog(getActivity(), message);
				}
			}
		}
	}

	@Override
		public void onDestroy() {
		super.onDestroy();
		// Clearing the static field keeps a destroyed fragment's dialog from being reused by the
		// next instance.
		if (mLoadingDialog != null) {
			mLoadingDialog.cancel();
			mLoadingDialog = null;
		}
	}

	/**
	 * Being a static nested class, the task holds no implicit reference to the fragment.
	 */
	private static class SigninTask extends AsyncTask<String, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
		 * visible on the UI thread.
		 */
		private Exception e = null;
		private WeakReference<SigninListener> signinListenerRef;

		public SigninTask(SigninListener listener) {
			this.signinListenerRef = new WeakReference<SigninListener>(listener);
		}

		@Override
		protected Void doInBackground(String... args) {
			// With fewer than two arguments, the task reports an IllegalArgumentException instead
			// of throwing.
			if (args.length < 2) {
				e = new IllegalArgumentException("incomplete argument list for user signup");
			} else {
				String username = args[0];
				String password = args[1];
				try {
					// An email address costs two network calls: one to find the username and one
					// to log in.
					if (Utils.isEmailAddress(username)) {
						Dlog.d(CLASS_NAME + ".SigninTask() .doInBackground()", "valid email:" + username, DEBUG_THIS);
						//get username by email
						String usernameByEmail = getUserNameByEmail(username);
						Dlog.d(CLASS_NAME + ".SigninTask() .doInBackground()", "email to username=" + usernameByEmail, DEBUG_THIS);
						userSignin(usernameByEmail, password);
					} else {//continue as username
						userSignin(username, password);
					}
				} catch (Exception e) {
					this.e = e;
					Dlog.e(CLASS_NAME + ".SigninTask()", "signin exception e=" + e.getMessage(), DEBUG_THIS);
				}
			}
			// The result is always null; success or failure is carried only by the stored
			// exception.
			return null;
		}

		public static void userSignin(String username, String password) throws ParseException, CamoPhotoException {
			// Fails before any network call when either value is empty.
			if (Utils.isNullOrEmpty(username, password))
				throw new CamoPhotoException("userSignin: username and password cannot be null");

			// A blocking call, which is why it runs only inside doInBackground.
			ParseUser.logIn(username, password);
		}

		/**
		 * Sends {"email": email} to the cloud function and returns the response's string form as
		 * the username.
		 */
		public static String getUserNameByEmail(String email) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("email", email);
			Object response = null;
			try {
				response = ParseCloud.callFunction("queryUsername", params);
			} catch (ParseException parseException) {
				parseException.printStackTrace();
				// Rethrown unchecked so that doInBackground's catch records it.
				throw new RuntimeException(parseException);
			}
			Dlog.d(CLASS_NAME + " .getUserNameByEmail()", "getUserNameByEmail: response=" + response.toString(), DEBUG_METHOD_CALLS);
			return response.toString();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// If the fragment has already been collected, the result is dropped and no UI is
			// touched.
			SigninListener callback = signinListenerRef.get();
			if (callback != null) {
				callback.onSignin(e);
			}
		}

	}

}
