// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
	public Twitter(TwitterAuthConfig authConfig) {
	}

	public static TwitterApiClient getApiClient(TwitterSession session) {
		return new TwitterApiClient(session);
	}

	public static SessionManager<TwitterSession> getSessionManager() {
		return TwitterCore.getInstance().getSessionManager();
	}
}
