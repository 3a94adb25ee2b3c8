/*
 * Covers the sign-in screen. signIn() opens it, types a username and password and taps the button.
 * Each test then checks where that leads, which dialog text appears or, for Twitter, the sign-up
 * path that follows the OAuth callback. The current ParseUser shows whether a session was made.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.quaratec.R;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignInActivityTest extends AccountHost {

	private static Activity signIn(String username, String password) {
		Activity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.sign_in_et_username)).setText(username);
		((EditText) screen.findViewById(R.id.sign_in_et_password)).setText(password);
		screen.findViewById(R.id.sign_in_btn_sign_in).performClick();
		return screen;
	}

	@Test
	public void signInGoesHome() throws Exception {
		ParseUser user = member();
		// Spaces around the name check that it is trimmed before logging in.
		Activity screen = signIn(" " + user.getUsername() + " ", PASSWORD);
		assertEquals(HomeMainActivity.class.getName(), screenAsked());
		assertTrue(screen.isFinishing());
		assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
	}

	@Test
	public void aWrongPasswordOrABadFieldShowsItsMessage() throws Exception {
		ParseUser user = member();
		Activity screen = signIn(user.getUsername(), "Wrong1");
		assertEquals(screen.getString(R.string.policy_message_login_credentials_invalid), dialogText());
		// A short password and a four-character name with a hyphen are refused by their own
		// messages, and no user is left signed in.
		signIn(user.getUsername(), "ab");
		assertEquals("Passwords need at least 3 characters.", dialogText());
		signIn("ab-c", PASSWORD);
		assertEquals("Usernames need 5 to 24 characters: letters, numbers, periods and underscores.", dialogText());
		assertNull(ParseUser.getCurrentUser());
	}

	@Test
	public void twitterSignUpTakesTheNameThenAUsername() throws Exception {
		long id = System.nanoTime();
		TwitterOAuth.account = "user_id=" + id + "&screen_name=ada" + id;
		// The active Twitter session carries the display name that the username screen is expected
		// to show, and from which it derives the suggested username.
		TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("at", "as"), id, "Ada Byron", null));
		Robolectric.buildActivity(SignInActivity.class).setup().get().findViewById(R.id.sign_in_btn_twitter).performClick();
		redirect("twitter-oauth://complete?oauth_token=rt&oauth_verifier=v" + id);
		Intent next = nextIntent();
		// EXTRA_TWITTER tells the username screen that the account comes from Twitter.
		assertTrue(next.getBooleanExtra(UsernameSignUpActivity.EXTRA_TWITTER, false));
		ParseUser user = signUpAs(usernameScreen(next, "Ada Byron", "adabyron"), "t" + id, "Ada Byron");
		assertTrue(ParseTwitterUtils.isLinked(user));
	}
}
