// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.AccountService;

public class TwitterApiClient {
	private final TwitterSession mSession;

	public TwitterApiClient(TwitterSession session) {
		mSession = session;
	}

	public AccountService getAccountService() {
		return new AccountService(mSession);
	}
}
