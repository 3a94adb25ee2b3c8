// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
// Twitter's sign-in is not rebuilt: the active session is the one the screen or a test sets.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
	private T mActiveSession;

	public T getActiveSession() {
		return mActiveSession;
	}

	public void setActiveSession(T session) {
		mActiveSession = session;
	}
}
