// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
// Twitter's sign-in is not rebuilt: a click signs in with the active session the screen or a test set.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
	private Callback<TwitterSession> mCallback;

	public TwitterLoginButton(Context context) {
		super(context);
		// As with Twitter's sign-in screen, the answer comes after the click, once the screen is back.
		setOnClickListener(v -> new Handler(Looper.getMainLooper()).post(() -> {
			TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
			if (session != null)
				mCallback.success(new Result<>(session));
			else
				mCallback.failure(new TwitterException("Twitter sign-in was cancelled"));
		}));
	}

	public void setCallback(Callback<TwitterSession> callback) {
		mCallback = callback;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
