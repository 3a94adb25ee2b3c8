/*
 * Drives the tutorial's share screen under Robolectric against a Parse server, checking what each
 * share counts. The setup before each test grants INTERNET, makes the ads identifier service
 * unbindable and sets an active Twitter session. `linkedMember` signs in a member with both
 * networks linked. `share` opens the screen, answers "no" and taps a share button; `postOn` then
 * completes that share. The order matters because `postOn` reads the intent that `share` started.
 * `referrals` polls the member's Referral rows until the expected number exist, so each check runs
 * after the background saves.
 */
package com.quaratec.tutorial;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseConfig;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.profile.DeviceContacts;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The tutorial's share step; Facebook's and Twitter's apps and servers are played where their answers reach the app. */
public class ShareAppActivityTest extends AppHost {

	/** The installed app (INTERNET granted) on a host without Google Play services, signed in to Twitter. */
	@Before
	public void device() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// The token pair and screen name are the same values `linkedMember` saves as the member's
		// twitter authData.
		TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("at", "as"), 1, "tw", null));
	}

	/** A signed-in member with Facebook and Twitter accounts linked (authData as the SDKs' links save it). */
	private static ParseUser linkedMember() throws Exception {
		ParseUser me = logIn(member());
		// A nanosecond timestamp gives ids unlikely to be taken by a member linked in an earlier
		// test or run.
		String id = "" + System.nanoTime();
		// `waitForCompletion` blocks until each link is saved, so the member is fully linked
		// before any screen opens.
		me.linkWithInBackground("facebook", map("id", id, "access_token", "t", "expiration_date", "2100-01-01T00:00:00.000Z")).waitForCompletion();
		me.linkWithInBackground("twitter", map("id", id, "screen_name", "tw", "auth_token", "at", "auth_token_secret", "as")).waitForCompletion();
		return me;
	}

	/**
	 * Takes arguments in pairs, key then value: map("id", "7", "access_token", "t") gives {id=7,
	 * access_token=t}. An odd count throws ArrayIndexOutOfBoundsException when it reaches the last
	 * key.
	 */
	private static Map<String, String> map(String... keysAndValues) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	private static List<ParseObject> referrals(ParseUser me, int count) throws Exception {
		// Sorting by createdAt makes index 0 the first share and index 1 the second, which
		// `shareOnBoth` relies on.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Referral").whereEqualTo("referrer", me).orderByAscending("createdAt");
		// Referrals are saved in the background, so this waits, with 10000 as the limit, until
		// exactly `count` rows exist before fetching them.
		waitUntil(() -> query.count() == count, 10000);
		return query.find();
	}

	/** Opens the tutorial, answers its question "no" and taps the share button. */
	private static Activity share(int button) {
		// `setup()` takes the activity through create, start and resume, so its buttons are laid
		// out and clickable.
		Activity tutorial = Robolectric.buildActivity(ShareAppActivity.class).setup().get();
		tutorial.findViewById(R.id.tutorial_no_button).performClick();
		tutorial.findViewById(button).performClick();
		return tutorial;
	}

	private static int button(String network) {
		// Any name other than "facebook" maps to the Twitter button.
		return network.equals("facebook") ? R.id.ivFacebookShare : R.id.ivTwitterShare;
	}

	/** The user posts on the network: Facebook's share page or the composer answers. */
	private static void postOn(Activity tutorial, String network) throws Exception {
		if (network.equals("facebook")) {
			// The redirect that Facebook's share page sends on a completed post, carrying a post
			// id.
			facebookAnswers(tutorial, "fbconnect://success?post_id=1_2");
		} else {
			// The Twitter share is started for a result as an ACTION_SEND intent. Answering it
			// with RESULT_OK stands for a sent tweet.
			ShadowActivity.IntentForResult tweet = shadowOf(tutorial).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_SEND, tweet.intent.getAction());
			shadowOf(tutorial).receiveResult(tweet.intent, Activity.RESULT_OK, null);
		}
		// Runs the queued work so the result's handling, and any counter update, happens before
		// callers assert.
		idle();
	}

	/** Shares on the first network, then on the second, which the counter screen offers: each share counts once, and neither is offered again. */
	private static void shareOnBoth(String first, String second) throws Exception {
		ParseUser me = linkedMember();
		Activity tutorial = share(button(first));
		postOn(tutorial, first);
		assertEquals("1", text(tutorial, R.id.tvCounter));
		assertEquals(first, referrals(me, 1).get(0).getString("method"));

		// After one share, the yes button is relabelled with the network still open, which is how
		// the second share is offered.
		assertEquals(second, text(tutorial, R.id.tutorial_yes_button));
		tutorial.findViewById(R.id.tutorial_yes_button).performClick();
		tutorial.findViewById(button(second)).performClick();
		postOn(tutorial, second);
		assertEquals("2", text(tutorial, R.id.tvCounter));
		// After both shares the button reads "next", so neither network is offered a third time.
		assertEquals("next", text(tutorial, R.id.tutorial_yes_button));
		assertEquals(second, referrals(me, 2).get(1).getString("method"));
	}

	@Test
	public void aFacebookShareCountsAnEntryAndATweetAfterItOneMore() throws Exception {
		shareOnBoth("facebook", "twitter");
	}

	@Test
	public void aTweetFromTheComposerCountsAnEntryAndAFacebookShareAfterItOneMore() throws Exception {
		shareOnBoth("twitter", "facebook");
	}

	@Test
	public void sharesLeftUnsentCountNothing() throws Exception {
		ParseUser me = linkedMember();
		Activity tutorial = share(R.id.ivFacebookShare);
		// The cancel redirect from Facebook's share page: no post id, so nothing may count.
		facebookAnswers(tutorial, "fbconnect://cancel");
		idle();
		assertEquals("Changed your mind? That's alright.",
				((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

		tutorial.findViewById(R.id.ivTwitterShare).performClick();
		// Answering the composer with RESULT_CANCELED stands for a tweet left unsent.
		shadowOf(tutorial).receiveResult(shadowOf(tutorial).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idle();
		// A null counter view means the counter screen was never shown.
		assertNull(tutorial.findViewById(R.id.tvCounter));
		assertEquals(0, ParseQuery.getQuery("Referral").whereEqualTo("referrer", me).count());
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void withoutAnSmsAppTheNextTapMovesOnToTheMails() throws Exception {
		// Bob has only a phone number and Cy only an email address. The SMS step and the email
		// step each then have one contact to reach.
		DeviceContacts.install().add("Bob", null, "555 0105").add("Cy", "c" + System.nanoTime() + "@example.com", null);
		logIn(member());
		// With activity checking on, starting an intent that no installed app resolves throws,
		// which is how "no sms clients" and "no email clients" arise here.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity tutorial = Robolectric.buildActivity(ShareAppActivity.class).setup().get();
		tutorial.findViewById(R.id.tutorial_yes_button).performClick();
		RecyclerView list = tutorial.findViewById(R.id.listView);
		// The tall screen set by the h1000dp qualifier lets both contact rows lay out as children
		// of the list.
		waitUntil(() -> list.getChildCount() == 2, 10000);
		tutorial.findViewById(R.id.tvSelectAll).performClick();
		tutorial.findViewById(R.id.tutorial_yes_button).performClick();
		assertEquals("There are no sms clients installed.", ShadowToast.getTextOfLatestToast());
		// The second tap after the SMS failure moves on to the email contacts, and fails the same
		// way.
		tutorial.findViewById(R.id.tutorial_yes_button).performClick();
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingBeforeTheHeaderImageIsKnownEndsQuietly() throws Exception {
		logIn(member());
		// A config value new to this run, to tell when the screen's own fetch is in.
		String run = "" + System.nanoTime();
		setServerConfig("{\"run\":\"" + run + "\"}");
		// Only `create()` runs, so the screen is finished and destroyed while its config fetch may
		// still be pending.
		ActivityController<ShareAppActivity> tutorial = Robolectric.buildActivity(ShareAppActivity.class).create();
		tutorial.get().finish();
		tutorial.destroy();
		// Once the current config carries this run's value, the screen's fetch has answered after
		// the screen was destroyed. `idle` then runs its callback, and the test passes if nothing
		// throws.
		waitUntil(() -> run.equals(ParseConfig.getCurrentConfig().getString("run")), 10000);
		idle();
	}
}
