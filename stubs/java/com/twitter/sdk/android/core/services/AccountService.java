// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
// Twitter's API is not reachable: the account is the one the session carries.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

public class AccountService {
	private final TwitterSession mSession;

	public AccountService(TwitterSession session) {
		mSession = session;
	}

	public void verifyCredentials(Boolean includeEntities, Boolean skipStatus, Callback<User> callback) {
		User user = new User();
		user.name = mSession.getUserName();
		user.email = mSession.getEmail();
		callback.success(new Result<>(user));
	}
}
