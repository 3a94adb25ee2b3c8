// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
package io.fabric.sdk.android;

public abstract class Kit {
}
