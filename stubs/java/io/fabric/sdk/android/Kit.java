// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
	protected void onStart(Context context) {
	}
}
