/*
 * Static check of network state: it asks the ConnectivityManager for the active network and
 * reports whether that network is connected, logging the result through Dlog only while
 * DEBUG_CLASS is true.
 */
package com.quaratec.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtils {

	public static final boolean DEBUG_CLASS = false;
	public static final String CLASS_NAME = ConnectionUtils.class.getSimpleName();

	/**
	 * True when the active network is connected. Needs the ACCESS_NETWORK_STATE permission.
	 */
	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null; the null test turns that into
		// false instead of throwing.
		boolean connected = networkInfo != null && networkInfo.isConnected();
		Dlog.d(CLASS_NAME + ".isConnectedToInternet()", "connected = " + connected, DEBUG_CLASS);
		return connected;
	}
}
