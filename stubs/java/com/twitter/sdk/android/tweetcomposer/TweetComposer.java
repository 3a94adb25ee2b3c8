// Stand-in for the Twitter Kit / Fabric SDK, which no registry serves: only the members the app calls.
// Composing goes to whatever app takes a shared text, since the Twitter app is not here.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {
	public static class Builder {
		private String mText;
		private Uri mImage;

		public Builder(Context context) {
		}

		public Builder text(String text) {
			mText = text;
			return this;
		}

		public Builder image(Uri image) {
			mImage = image;
			return this;
		}

		public Intent createIntent() {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, mText);
			intent.putExtra(Intent.EXTRA_STREAM, mImage);
			intent.setType("image/*");
			return intent;
		}
	}
}
