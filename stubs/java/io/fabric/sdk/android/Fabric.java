// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	private static Fabric sInstance;

	/** Starts each kit once with the application context. */
	public static Fabric with(Context context, Kit... kits) {
		if (sInstance == null) {
			sInstance = new Fabric();
			for (Kit kit : kits)
				kit.onStart(context.getApplicationContext());
		}
		return sInstance;
	}
}
