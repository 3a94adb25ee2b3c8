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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ForgotCredentialsActivityTest extends AccountHost {

	/** The stand-in's email adapter writes each mail as a line of JSON. */
	private static final File MAILS = new File("stubs/backend/data/mails.jsonl");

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
		signIn.findViewById(R.id.sign_in_tv_forgot_username_password).performClick();
		Activity screen = start(nextIntent());
		((EditText) screen.findViewById(R.id.forgot_credentials_et_username)).setText(user.getUsername());
		screen.findViewById(R.id.forgot_credentials_btn_submit).performClick();
		MaterialDialog sent = waitForDialog();
		assertEquals("Check Your Email!", sent.getTitleView().getText().toString());
		String mail = null;
		for (String line : Files.readAllLines(MAILS.toPath(), StandardCharsets.UTF_8))
			if (new JSONObject(line).getString("to").equals(user.getEmail()))
				mail = new JSONObject(line).getString("text");
		assertTrue(mail.contains("'" + user.getUsername() + "'"));
		sent.getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anUnknownUserOrEmailShowsWhyNoLinkWasSent() throws Exception {
		forgot("", "nobody" + System.nanoTime() + "@example.com");
		assertEquals("A user with that email does not exist.", dialogText());
		forgot("nobody" + System.nanoTime(), "");
		assertEquals("Sorry, we weren't able to send a link for that username.", dialogText());
	}
}
