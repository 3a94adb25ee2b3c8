/*
 * Drives the forgot-credentials screen under Robolectric and checks what a reset request shows and
 * sends. The forgot helper fills both fields of a newly set-up screen and taps submit. The first
 * test instead reaches the screen from sign-in, so it can check that the typed username is carried
 * over, and then reads the mail sent to the account's address. Accounts, dialogs and mails come
 * from helpers inherited from AccountHost.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseUser;
import com.quaratec.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ForgotCredentialsActivityTest extends AccountHost {

	/**
	 * Each call builds a new screen, so repeated calls in one test never share field contents; the
	 * screen is returned after the submit tap.
	 */
	private static Activity forgot(String username, String email) {
		Activity screen = Robolectric.buildActivity(ForgotCredentialsActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.forgot_credentials_et_username)).setText(username);
		((EditText) screen.findViewById(R.id.forgot_credentials_et_email)).setText(email);
		screen.findViewById(R.id.forgot_credentials_btn_submit).performClick();
		return screen;
	}

	@Test
	public void aResetByUsernameIsMailedToTheAccountsAddress() throws Exception {
		ParseUser user = member();
		Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) signIn.findViewById(R.id.sign_in_et_username)).setText(user.getUsername());
		signIn.findViewById(R.id.sign_in_tv_forgot_username_password).performClick();
		// The tap on the forgot link only starts an intent, so the next started intent is launched
		// here to get the screen that sign-in opens.
		Activity screen = start(nextIntent());
		assertEquals(user.getUsername(), text(screen, R.id.forgot_credentials_et_username));
		screen.findViewById(R.id.forgot_credentials_btn_submit).performClick();
		MaterialDialog sent = waitForDialog();
		assertEquals("Check Your Email!", sent.getTitleView().getText().toString());
		List<String> mails = mails(user.getEmail());
		// The last mail in the list for the address is parsed as JSON, and its text field must
		// hold the username in single quotes.
		assertTrue(new JSONObject(mails.get(mails.size() - 1)).getString("text").contains("'" + user.getUsername() + "'"));
		sent.getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anUnknownUserOrEmailShowsWhyNoLinkWasSent() throws Exception {
		// System.nanoTime makes the address unique, so no account has it; with the username empty,
		// the error is about the email.
		forgot("", "nobody" + System.nanoTime() + "@example.com");
		assertEquals("A user with that email does not exist.", dialogText());
		// The reverse case, an unknown username with an empty email, must give a different
		// message.
		forgot("nobody" + System.nanoTime(), "");
		assertEquals("Sorry, we weren't able to send a link for that username.", dialogText());
	}
}
