/*
 * Checks the account field rules, both through the static validators and through `AccountPolicy`
 * instances built from a context and a username, email and password. An instance reports its first
 * failing field as a message from `getErrorMessage` and all of them through `getInvalidFields`.
 * `setSignIn` switches the password check from the new-password rule to the plain one.
 */
package com.quaratec.utility;

import android.content.Context;

import com.quaratec.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static com.quaratec.utility.AccountPolicy.isValidEmail;
import static com.quaratec.utility.AccountPolicy.isValidNewPassword;
import static com.quaratec.utility.AccountPolicy.isValidPassword;
import static com.quaratec.utility.AccountPolicy.isValidUsername;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccountPolicyTest extends AppHost {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void usernamesHave5To24LettersDigitsPeriodsOrUnderscores() {
		assertTrue(isValidUsername("Ab_c.1"));
		// The 24-letter name passes and the 25-letter one on the next line fails, so 24 is the
		// inclusive maximum. "abcd" below sets 5 as the minimum.
		assertTrue(isValidUsername("abcdefghijklmnopqrstuvwx"));
		assertFalse(isValidUsername("abcdefghijklmnopqrstuvwxy"));
		assertFalse(isValidUsername("abcd"));
		assertFalse(isValidUsername("ab cde"));
		assertFalse(isValidUsername(null));
		assertEquals("Usernames can have at most 24 characters.", new AccountPolicy(context, "abcdefghijklmnopqrstuvwxy").getErrorMessage());
		assertEquals("Usernames may only contain letters, numbers, periods and underscores.", new AccountPolicy(context, "ab-cde").getErrorMessage());
		assertEquals("", new AccountPolicy(context, "abcde", "abc").getErrorMessage());
	}

	@Test
	public void emailsLookLikeAnAddressWithADomain() {
		assertTrue(isValidEmail("a+b.c@ex-ample.co.uk"));
		assertFalse(isValidEmail("ab@cd"));
		assertFalse(isValidEmail("ab@cd.e"));
		assertFalse(isValidEmail("ab.cd@"));
		// "a.b" has 3 characters, under 6, so the length message is given rather than the format
		// one.
		assertEquals("Email addresses need at least 6 characters.", new AccountPolicy(context, "abcde", "a.b", "abc").getErrorMessage());
		// "abcdef" meets the length but has no "@" or domain, so the format message follows.
		assertEquals("Please enter a valid email address.", new AccountPolicy(context, "abcde", "abcdef", "abc").getErrorMessage());
	}

	@Test
	public void passwordsNeed3CharactersAndNewOnesADigitAndAnUppercaseLetter() {
		assertTrue(isValidPassword("abc"));
		assertFalse(isValidPassword("ab"));
		assertTrue(isValidNewPassword("aB1"));
		assertFalse(isValidNewPassword("abc1"));
		assertFalse(isValidNewPassword("ABC"));
		AccountPolicy policy = new AccountPolicy(context, "abcde", "ab@cd.ef", "abc");
		// "abc" has no digit and no uppercase letter, so a new-account policy flags only the
		// password.
		assertEquals(Collections.singletonList(AccountPolicy.TYPE_PASSWORD), policy.getInvalidFields());
		policy.setSignIn(true);
		// When signing in only the 3-character rule applies, so "abc" passes.
		assertEquals(Collections.emptyList(), policy.getInvalidFields());
		policy.setPassword("");
		assertEquals(Collections.singletonList(AccountPolicy.TYPE_PASSWORD), policy.getInvalidFields());
		// An empty password fails even the sign-in rule, and the message names the 3-character
		// minimum.
		assertEquals("Passwords need at least 3 characters.", policy.getErrorMessage());
	}
}
