// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
	public TwitterAuthToken(String token, String secret) {
	}
}
