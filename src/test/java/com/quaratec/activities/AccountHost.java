package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseUser;
import com.quaratec.R;
import com.quaratec.AppHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the account tests: the screen the app asks for next, the dialog it shows, and Facebook's and Twitter's
 * servers (unreachable here) played at the HTTP layer their SDKs use and on their login pages. The account tests share one sandbox, the one with these servers.
 */
@Config(shadows = {AccountHost.FacebookGraph.class, AccountHost.TwitterOAuth.class})
public abstract class AccountHost extends AppHost {

	/** Waits until the app asks for a screen; returns that request. */
	static Intent nextIntent() throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitUntil(() -> app.peekNextStartedActivity() != null, 20000);
		return app.getNextStartedActivity();
	}

	static String screenAsked() throws InterruptedException {
		return nextIntent().getComponent().getClassName();
	}

	static MaterialDialog waitForDialog() throws InterruptedException {
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing(), 20000);
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	static String dialogText() throws InterruptedException {
		String text = waitForDialog().getContentView().getText().toString();
		ShadowDialog.getLatestDialog().dismiss();
		ShadowDialog.reset();
		return text;
	}

	/** The username screen a sign-up through Facebook or Twitter goes on to, once it shows the name and the username it proposes. */
	static Activity usernameScreen(Intent next, String name, String proposed) throws Exception {
		Activity screen = start(next);
		waitUntil(() -> text(screen, R.id.username_sign_up_tv_name_label).length() > 0, 20000);
		assertEquals(name, text(screen, R.id.username_sign_up_tv_name_label));
		assertEquals(proposed, text(screen, R.id.username_sign_up_et_username));
		return screen;
	}

	/** Signs up on that screen with the username; the app goes home. Returns the registered account the backend now holds. */
	static ParseUser signUpAs(Activity screen, String username, String name) throws Exception {
		((EditText) screen.findViewById(R.id.username_sign_up_et_username)).setText(username);
		screen.findViewById(R.id.username_sign_up_btn_sign_up).performClick();
		assertEquals(HomeMainActivity.class.getName(), screenAsked());
		ParseUser user = stored(ParseUser.getCurrentUser());
		assertEquals(username, user.getUsername());
		assertEquals(name, user.getString("name"));
		assertTrue(user.getBoolean("registered"));
		return user;
	}

	/** The mails the backend sent to the address, each a line of JSON as the stand-in's email adapter writes it. */
	static List<String> mails(String to) throws IOException {
		return Files.readAllLines(Paths.get("stubs/backend/data/mails.jsonl")).stream()
				.filter(line -> line.contains("\"to\":\"" + to + "\"")).collect(Collectors.toList());
	}

	/** A remote server's answer with the given body. */
	static HttpURLConnection answer(URL url, String body) {
		return new HttpURLConnection(url) {
			@Override
			public void connect() {
			}

			@Override
			public void disconnect() {
			}

			@Override
			public boolean usingProxy() {
				return false;
			}

			@Override
			public int getResponseCode() {
				return HTTP_OK;
			}

			@Override
			public InputStream getInputStream() {
				return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
			}
		};
	}

	/** Facebook's Graph API: `me` is the account the test sets; nothing else answers. */
	@Implements(className = "com.facebook.GraphRequest", isInAndroidSdk = false)
	public static class FacebookGraph {
		public static String me;

		@Implementation
		protected static HttpURLConnection createConnection(URL url) throws IOException {
			if (!url.getPath().endsWith("/me"))
				throw new IOException("unreachable: " + url);
			return answer(url, me);
		}
	}

	/** Twitter's OAuth 1 endpoints: a request token, then an access token for the account the test sets. */
	@Implements(className = "com.parse.internal.signpost.basic.HttpURLConnectionClient", isInAndroidSdk = false)
	public static class TwitterOAuth {
		public static String account;

		@Implementation
		protected HttpURLConnection open(URL url) {
			return answer(url, url.getPath().endsWith("/request_token") ? "oauth_token=rt&oauth_token_secret=rs&oauth_callback_confirmed=true"
					: "oauth_token=at&oauth_token_secret=as&" + account);
		}
	}
}
