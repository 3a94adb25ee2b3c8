// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
package com.twitter.sdk.android.core.identity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
	/** Hands back the email address the signed-in account carries; none is a failure. */
	public void requestEmail(TwitterSession session, Callback<String> callback) {
		if (session == null || session.getEmail() == null)
			callback.failure(new TwitterException("No email address for this Twitter account"));
		else
			callback.success(new Result<>(session.getEmail()));
	}
}
