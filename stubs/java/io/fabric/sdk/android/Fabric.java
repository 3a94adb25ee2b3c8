// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	/** The kits here have nothing to start. */
	public static void with(Context context, Kit... kits) {
	}
}
