/*
 * Tests of the change password screen, reached from Settings while a member is logged in. submit
 * drives the whole path: it opens Settings, follows its Change password item, fills the old, new
 * and confirm fields, and taps the Done menu item. A change that works is proven by logging in
 * again with the new password. A refused change is proven by the dialog text and by the old
 * password still working.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.widget.EditText;

import com.parse.ParseUser;
import com.quaratec.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ChangePasswordActivityTest extends AccountHost {

	/** Opens Change password from Settings and submits the passwords. */
	private static Activity submit(String old, String password, String confirm) throws Exception {
		Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.tv_change_password).performClick();
		// The screen is started from the intent Settings fired, so it opens the way a user reaches
		// it.
		Activity screen = start(nextIntent());
		((EditText) screen.findViewById(R.id.change_password_et_old_password)).setText(old);
		((EditText) screen.findViewById(R.id.change_password_et_new_password)).setText(password);
		((EditText) screen.findViewById(R.id.change_password_et_confirm_password)).setText(confirm);
		shadowOf(screen).clickMenuItem(R.id.menuDone);
		return screen;
	}

	@Test
	public void theNewPasswordIsSavedOnceTheOldOneIsConfirmed() throws Exception {
		String name = logIn(member()).getUsername();
		Activity screen = submit(PASSWORD, "New2", "New2");
		// The screen finishing marks the save as done. The login with New2 afterwards throws if
		// the stored password did not change.
		waitUntil(screen::isFinishing, 10000);
		ParseUser.logOut();
		ParseUser.logIn(name, "New2");
	}

	@Test
	public void aWrongOldPasswordAMismatchOrATooShortPasswordChangesNothing() throws Exception {
		String name = logIn(member()).getUsername();
		Activity screen = submit("Wrong1", "New2", "New2");
		assertEquals("Please enter correct old password", dialogText());
		submit(PASSWORD, "New2", "New3");
		assertEquals("Please match password", dialogText());
		// N1 has two characters, one under the minimum of three named in the message.
		submit(PASSWORD, "N1", "N1");
		assertEquals("Passwords need at least 3 characters.", dialogText());
		assertFalse(screen.isFinishing());
		// screen is the first submission's activity and is still open. Logging in with the old
		// password proves that none of the three attempts changed it.
		ParseUser.logOut();
		ParseUser.logIn(name, PASSWORD);
	}
}
