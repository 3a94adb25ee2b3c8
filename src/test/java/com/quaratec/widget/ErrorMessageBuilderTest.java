/*
 * Checks which dialog text `ErrorMessageBuilder` shows for a failure: each Parse error code in the
 * table maps to its own string resource, and the dialog is read back from the latest
 * `MaterialDialog`. The exception's own "server text" is never what appears. A code without its
 * own message, like USERNAME_TAKEN, and any non-Parse exception both fall back to the general
 * message.
 */
package com.quaratec.widget;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.activities.LandingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class ErrorMessageBuilderTest extends AppHost {

	@Test
	public void eachParseErrorCodeShowsItsMessage() {
		Activity screen = Robolectric.buildActivity(LandingActivity.class).setup().get();
		// Each row pairs a Parse error code with the string resource it must show.
		int[][] messages = {
				{ParseException.CONNECTION_FAILED, R.string.error_connection},
				{ParseException.INTERNAL_SERVER_ERROR, R.string.error_server_problem},
				{ParseException.INVALID_EMAIL_ADDRESS, R.string.error_invalid_email},
				{ParseException.VALIDATION_ERROR, R.string.error_username_reserved},
				{ParseException.USERNAME_TAKEN, R.string.error_general_message}};
		for (int[] message : messages) {
			new ErrorMessageBuilder(screen, new ParseException(message[0], "server text")).startErrorDialog();
			assertEquals(screen.getString(message[1]), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
		}
		// A non-Parse exception gets the general message, whatever its text.
		new ErrorMessageBuilder(screen, new IllegalStateException("server text")).startErrorDialog();
		assertEquals(screen.getString(R.string.error_general_message), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
	}
}
