/*
 * Checks where the splash screen leads: the intro on the first open and landing after that, or a
 * message with a retry button when the server config turns sign-in off or the device is offline.
 * settle(splash, 1500) yields the screen the splash ended on. next() returning null shows the
 * splash stayed put until retry was tapped. Each retry case then fixes the cause and expects retry
 * to go on.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.quaratec.AppHost;
import com.quaratec.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppHost {

	private Activity openSplash() {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	@Test
	public void firstOpenShowsTheIntroThenLandingNextTime() throws Exception {
		// Both opens run in one test and share the app's stored state, which is what changes the
		// second destination.
		assertEquals(ActivityAppIntro.class, settle(openSplash(), 1500).getClass());
		assertEquals(LandingActivity.class, settle(openSplash(), 1500).getClass());
	}

	@Test
	public void signInAndSignUpDisabledShowsTheServerMessageAndRetry() throws Exception {
		setServerConfig("{\"platformSignInEnabled\":false,\"platformSignUpEnabled\":false,"
				+ "\"platformSignInDisabledMessage\":\"Down for maintenance\"}");
		Activity splash = openSplash();
		TextView message = splash.findViewById(R.id.splash_tv_message);
		// The config is fetched in the background, so the message is awaited rather than read at
		// once.
		waitUntil(() -> message.getVisibility() == View.VISIBLE, 10000);
		assertEquals("Down for maintenance", message.getText().toString());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_btn_retry).getVisibility());
		assertEquals(null, next());
		// Sign-in is back on: retry asks again and goes on.
		setServerConfig("{\"platformSignInEnabled\":true}");
		splash.findViewById(R.id.splash_btn_retry).performClick();
		assertEquals(ActivityAppIntro.class, settle(splash, 1500).getClass());
	}

	@Test
	public void offlineShowsNoInternetAndRetry() throws Exception {
		// An earlier screen of this process has loaded the config.
		config();
		ConnectivityManager connectivity = (ConnectivityManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is kept so that it can be restored before retrying.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network is how the shadow reports being offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity splash = openSplash();
		idle();
		TextView message = splash.findViewById(R.id.splash_tv_message);
		assertEquals(splash.getString(R.string.error_message_internet), message.getText().toString());
		assertTrue(splash.findViewById(R.id.splash_btn_retry).isShown());
		assertEquals(null, next());
		// Back online, retry goes on.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		splash.findViewById(R.id.splash_btn_retry).performClick();
		assertEquals(ActivityAppIntro.class, settle(splash, 1500).getClass());
	}
}
