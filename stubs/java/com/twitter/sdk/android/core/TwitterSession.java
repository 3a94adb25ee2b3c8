// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
package com.twitter.sdk.android.core;

public class TwitterSession {
	private final String mUserName;
	private final String mEmail;

	public TwitterSession(TwitterAuthToken authToken, long userId, String userName, String email) {
		mUserName = userName;
		mEmail = email;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getEmail() {
		return mEmail;
	}
}
