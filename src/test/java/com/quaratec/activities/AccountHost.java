package com.quaratec.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.cloud.User;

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
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the account tests: the screen the app asks for next, the dialog it shows, a registered user to sign in
 * with, and Facebook's and Twitter's servers (unreachable here) played at the HTTP layer their SDKs use and on
 * their login pages. The account tests share one sandbox, the one with these servers.
 */
@Config(shadows = {AccountHost.FacebookGraph.class, AccountHost.TwitterOAuth.class})
public abstract class AccountHost extends AppHost {

	static final String PASSWORD = "Pw1";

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

	/** A registered account made through the SDK, signed out again; its password is PASSWORD. */
	static ParseUser newUser() throws Exception {
		ParseUser user = new User();
		String name = "u" + System.nanoTime();
		user.setUsername(name);
		user.setPassword(PASSWORD);
		user.setEmail(name + "@example.com");
		user.put("registered", true);
		user.signUp();
		ParseUser.logOut();
		return user;
	}

	/** The account as the backend now holds it. */
	static ParseUser stored(String id) {
		try {
			return ParseUser.getQuery().get(id);
		} catch (ParseException e) {
			throw new AssertionError(e);
		}
	}

	/** Plays the service's login page: once it is shown, the user agrees and the page redirects to url. */
	static void redirect(String url) throws InterruptedException {
		WebView[] page = new WebView[1];
		waitUntil(() -> {
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (int i = dialogs.size() - 1; i >= 0 && page[0] == null; i--)
				page[0] = webView(dialogs.get(i).getWindow().getDecorView());
			return page[0] != null;
		}, 20000);
		shadowOf(page[0]).getWebViewClient().shouldOverrideUrlLoading(page[0], url);
	}

	private static WebView webView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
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
