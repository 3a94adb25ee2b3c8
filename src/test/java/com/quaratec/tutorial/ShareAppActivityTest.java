package com.quaratec.tutorial;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.activities.HomeMainActivity;
import com.quaratec.utility.ParseSwitches;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.quaratec.activities.ContactsListSimpleActivityTest.member;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J50: the tutorial's share step; Facebook's and Twitter's apps and servers are played where their answers reach the app. */
public class ShareAppActivityTest extends AppHost {

	private ActivityController<ShareAppActivity> screen;

	/** The screen ends with the test, as with the process: its share fragment leaves the app-wide event bus. */
	@After
	public void close() {
		screen.pause().stop().destroy();
	}

	private ShareAppActivity open(Intent intent) {
		screen = Robolectric.buildActivity(ShareAppActivity.class, intent).setup();
		return screen.get();
	}

	/** A signed-in member whose account is linked with the network (authData as the SDK's link saves it). */
	private static ParseUser linkedMember(String network, Map<String, String> authData) throws Exception {
		ParseUser me = ParseUser.logIn(member().getUsername(), "pw");
		authData.put("id", "" + System.nanoTime());
		me.linkWithInBackground(network, authData).waitForCompletion();
		return me;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static List<ParseObject> referrals(ParseUser me, int count) throws Exception {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Referral").whereEqualTo("referrer", me);
		waitUntil(() -> {
			try {
				return query.count() == count;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		return query.find();
	}

	private static WebView webView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		WebView found = null;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && found == null; i++)
			found = webView(((ViewGroup) view).getChildAt(i));
		return found;
	}

	@Test
	public void homeStartsTheTutorialAndAFacebookShareCountsAnEntry() throws Exception {
		Map<String, String> facebook = new HashMap<>();
		facebook.put("access_token", "t");
		facebook.put("expiration_date", "2100-01-01T00:00:00.000Z");
		ParseUser me = linkedMember("facebook", facebook);
		me.put("totalVisits", 10);
		me.save();
		// A new visit of the installed app (INTERNET granted) on a host without Google Play services; the config is loaded.
		CoPhotoApplication.mShownTutorialThisVisit = false;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		ParseSwitches switches = ParseSwitches.getInstance();
		waitUntil(() -> switches.getWebAppUrl() != null, 10000);

		Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		Activity tutorial = open(shadowOf(home).getNextStartedActivity());
		tutorial.findViewById(R.id.tutorial_no_button).performClick();
		tutorial.findViewById(R.id.ivFacebookShare).performClick();

		// Facebook's share page: the user posts.
		ShadowActivity.IntentForResult share = shadowOf(tutorial).getNextStartedActivityForResult();
		ActivityController<FacebookActivity> page = Robolectric.buildActivity(FacebookActivity.class, share.intent);
		shadowOf(page.get()).setCallingActivity(tutorial.getComponentName());
		page.setup();
		WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?post_id=1_2");
		shadowOf(tutorial).receiveResult(share.intent, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
		idle();

		assertEquals("1", text(tutorial, R.id.tvCounter));
		assertEquals("twitter", text(tutorial, R.id.tutorial_yes_button));
		assertEquals("facebook", referrals(me, 1).get(0).getString("method"));
	}

	@Test
	public void aTweetFromTheComposerCountsAnEntry() throws Exception {
		Map<String, String> twitter = new HashMap<>();
		twitter.put("screen_name", "tw");
		twitter.put("auth_token", "at");
		twitter.put("auth_token_secret", "as");
		ParseUser me = linkedMember("twitter", twitter);
		TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("at", "as"), 1, "tw", null));
		try {
			Activity tutorial = open(new Intent(RuntimeEnvironment.getApplication(), ShareAppActivity.class));
			tutorial.findViewById(R.id.tutorial_no_button).performClick();
			tutorial.findViewById(R.id.ivTwitterShare).performClick();

			// The composer: the user tweets.
			ShadowActivity.IntentForResult tweet = shadowOf(tutorial).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_SEND, tweet.intent.getAction());
			shadowOf(tutorial).receiveResult(tweet.intent, Activity.RESULT_OK, null);
			idle();

			assertEquals("1", text(tutorial, R.id.tvCounter));
			assertEquals("facebook", text(tutorial, R.id.tutorial_yes_button));
			assertEquals("twitter", referrals(me, 1).get(0).getString("method"));
		} finally {
			TwitterCore.getInstance().getSessionManager().setActiveSession(null);
		}
	}
}
