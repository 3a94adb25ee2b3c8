/*
 * Static accessors that give the rest of the app fixed configuration values: the build's debug
 * flag, service identifiers and keys, a people-tag limit and an image-quality switch, each
 * returned as a constant.
 */
package com.quaratec.utility;

import com.quaratec.BuildConfig;

public class Configuration {
	
	/**
	 * Reads the generated build flag, so the result differs by build variant rather than at
	 * runtime.
	 */
	public static boolean isDebug() {
		return BuildConfig.DEBUG_MODE;
	}
	
	public static String getParseApplicationID() {
		return "YOUR_PARSE_APPLICATION_ID";
	}
	
	public static String getParseClientKey() {
		return "YOUR_PARSE_CLIENT_KEY";
	}
	
	public static String getFacebookApplicationID() {
		return "YOUR_FACEBOOK_APPLICATION_ID";
	}
	
	public static String getTwitterKey() {
		return "YOUR_TWITTER_KEY";
	}
	
	public static String getTwitterSecret() {
		return "YOUR_TWITTER_SECRET";
	}
	
	public static int getMaxPeopleTags() {
		return 20;
	}
	
	public static boolean showLowResImages() {
		return false;
	}
	
	public static String getAutoTrackUserID() {
		return "uY9SbDBi07";
	}
	
}
