// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
package com.twitter.sdk.android.core.models;

public class User {
	public String name;
	public String profileImageUrl;
	public String email;
}
