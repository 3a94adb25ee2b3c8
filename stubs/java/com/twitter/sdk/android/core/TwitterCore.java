// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
package com.twitter.sdk.android.core;

public class TwitterCore {
	private static final TwitterCore INSTANCE = new TwitterCore();
	private final SessionManager<TwitterSession> mSessionManager = new SessionManager<>();

	public static TwitterCore getInstance() {
		return INSTANCE;
	}

	public SessionManager<TwitterSession> getSessionManager() {
		return mSessionManager;
	}
}
