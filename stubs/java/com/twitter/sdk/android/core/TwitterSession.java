// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
package com.twitter.sdk.android.core;

public class TwitterSession {
	private final TwitterAuthToken mAuthToken;
	private final long mUserId;
	private final String mUserName;
	private final String mEmail;

	public TwitterSession(TwitterAuthToken authToken, long userId, String userName, String email) {
		mAuthToken = authToken;
		mUserId = userId;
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
