/*
 * Tests of email sign-up through Parse against the backend. signUp builds the screen, fills
 * username, email and password, and taps Sign up. The tests then check the next screen asked for,
 * the dialog text, or the stored user. Names carry System.nanoTime so that every run creates new
 * accounts. The third test checks the limit on accounts made on one device in one day, and shows
 * that a failed attempt does not count toward it.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.quaratec.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EmailSignUpActivityTest extends AccountHost {

	private static Activity signUp(String username, String email, String password) {
		Activity screen = Robolectric.buildActivity(EmailSignUpActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.email_sign_up_et_username)).setText(username);
		((EditText) screen.findViewById(R.id.email_sign_up_et_email)).setText(email);
		((EditText) screen.findViewById(R.id.email_sign_up_et_password)).setText(password);
		screen.findViewById(R.id.email_sign_up_btn_sign_up).performClick();
		return screen;
	}

	@Test
	public void signUpGoesHomeAsARegisteredUserOfThisDevice() throws Exception {
		String name = "u" + System.nanoTime();
		// A leading space and upper case in the name, and a capital and trailing space in the
		// email. Both are stored trimmed and in lower case.
		Activity screen = signUp(" " + name.toUpperCase(), name + "@Example.com ", PASSWORD);
		assertEquals(HomeMainActivity.class.getName(), screenAsked());
		assertTrue(screen.isFinishing());
		ParseUser me = ParseUser.getCurrentUser();
		// The user record is written after the screen moves on, so the test waits until
		// totalVisits reads 1.
		waitUntil(() -> stored(me).getInt("totalVisits") == 1, 10000);
		ParseUser user = stored(me);
		assertEquals(name, user.getUsername());
		assertEquals(name + "@example.com", user.getEmail());
		assertTrue(user.getBoolean("registered"));
		assertEquals(0, user.getInt("totalFollowers"));
		assertEquals(0, user.getInt("totalFollowing"));
		// The device's installation points at the new user.
		assertEquals(user.getObjectId(), ParseInstallation.getCurrentInstallation().getParseUser("user").getObjectId());
		ParseUser.logOut();
		// A fresh login with the same password succeeds.
		assertEquals(name, ParseUser.logIn(name, PASSWORD).getUsername());
	}

	@Test
	public void aTakenUsernameOrBadFieldsShowTheirMessage() throws Exception {
		ParseUser taken = member();
		// The username is taken, while the email, prefixed with n, is new, so only the username
		// message shows.
		Activity screen = signUp(taken.getUsername(), "n" + taken.getEmail(), PASSWORD);
		assertEquals(screen.getString(R.string.policy_message_username_already_taken), dialogText());
		screen = signUp("ab", "ab@cd", "");
		// All field errors come in one dialog, separated by blank lines: ab is under five
		// characters, ab@cd fails the email check, and the empty password is under three.
		assertEquals("Usernames need at least 5 characters.\n\nPlease enter a valid email address.\n\nPasswords need at least 3 characters.", dialogText());
		// No attempt succeeded, so there is no current user.
		assertEquals(null, ParseUser.getCurrentUser());
	}

	@Test
	public void aThirdAccountOnOneDeviceInOneDayIsRefused() throws Exception {
		String first = "u" + System.nanoTime();
		signUp(first, first + "@example.com", PASSWORD);
		assertEquals(HomeMainActivity.class.getName(), screenAsked());
		ParseUser.logOut();
		// A sign-up that fails (here on the email already in use) gives its place back.
		Activity screen = signUp("n" + first, first + "@example.com", PASSWORD);
		assertEquals(screen.getString(R.string.policy_message_email_already_taken), dialogText());
		String second = "u" + System.nanoTime();
		// Since the failed attempt gave its place back, this is the second account of the day and
		// it is allowed.
		signUp(second, second + "@example.com", PASSWORD);
		assertEquals(HomeMainActivity.class.getName(), screenAsked());
		ParseUser.logOut();

		String third = "u" + System.nanoTime();
		screen = signUp(third, third + "@example.com", PASSWORD);
		// The third account is refused with a dialog. Its positive button opens a mailto intent to
		// support.
		assertEquals(screen.getString(R.string.prevent_user_creation_dialog), waitForDialog().getContentView().getText().toString());
		waitForDialog().getActionButton(DialogAction.POSITIVE).performClick();
		Intent contact = nextIntent();
		assertEquals(Intent.ACTION_SENDTO, contact.getAction());
		assertEquals("mailto:support@example.com", contact.getDataString());
		// No user with the third name reached the server.
		assertEquals(0, ParseUser.getQuery().whereEqualTo("username", third).count());
	}
}
